/*
 * Shows the dealer details kept in GlobalData and refreshes them from the server each time the
 * screen resumes. onCreate binds the views and calls displayDealerInfo right away, so any cached
 * copy appears before a network answer arrives. onResume starts a LoadDealerInfoTask with this
 * activity as its first argument. Both DealerInfoListener callbacks call displayDealerInfo again,
 * which reads whatever GlobalData holds at that moment. displayDealerInfo pulls each field out of
 * one stored dealer string with APIManager.getValue and loads an optional logo file with Picasso.
 */
package com.melvodex.ultraconnect.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.melvodex.ultraconnect.asynctasks.LoadDealerInfoTask;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.listeners.DealerInfoListener;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.Utility;
import com.melvodex.ultrasyncplus.R;

import java.io.File;

public class DealerInfoActivity extends BaseActivity implements DealerInfoListener {
    private static final String TAG = DealerInfoActivity.class.getSimpleName();
    private GlobalData globalData = GlobalData.getGlobalData();

    private ImageView logoImageView;
    private TextView certifiedDealerTextView;
    private TextView telTextView, webTextView, emailTextView, addressTextView;
    private TextView companyNameTV;
    private LinearLayout contentLayout;
    private Activity activity;
    private DisplayMetrics metrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalData.setLocale(this);
        setContentView(R.layout.activity_dealer_info);
        activity = this;
        metrics = new DisplayMetrics();
        // The screen width filled in here is used later as the target width when Picasso resizes
        // the logo.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        companyNameTV = (TextView) findViewById(R.id.companyNameTV);
        logoImageView = (ImageView) findViewById(R.id.logoImageView);
        certifiedDealerTextView = (TextView) findViewById(R.id.certifiedDealerTextView);
        telTextView = (TextView) findViewById(R.id.telTextView);
        webTextView = (TextView) findViewById(R.id.webTextView);
        emailTextView = (TextView) findViewById(R.id.emailTextView);
        addressTextView = (TextView) findViewById(R.id.addressTextView);

        addListenerBackButton();
        displayDealerInfo();
    }

    /**
     * Show dealer information from saved dealer values
     */
    private void displayDealerInfo() {
        String dealerInfoStr = globalData.getDealerInfo();
        if (!TextUtils.isEmpty(dealerInfoStr)) {
            contentLayout.setVisibility(View.VISIBLE);
            String company_name = com.melvodex.ultraconnect.utils.APIManager.getValue(dealerInfoStr, "company_name");
            companyNameTV.setText(company_name);
            String appName = getString(R.string.app_name);
            String certifiedText;
            if ("com.melvodex.ultrasyncplus".equalsIgnoreCase("com.melvodex.ultrasyncplus")) {
                appName = "UltraSync";
                certifiedText = getString(R.string.lbl_certified_dealer);
            } else if ("com.melvodex.ultrasyncplus".equalsIgnoreCase("com.melvodex.cor")) {
                appName = "Côr Home Automation";
                certifiedText = getString(R.string.lbl_certified_dealer);
            } else {
                certifiedText = getString(R.string.lbl_certified_dealer);
            }
            // Joins the app name, a trademark sign and the certified-dealer label on two lines,
            // for example "UltraSync ™" on the first line and the label text on the second.
            certifiedDealerTextView.setText(String.format("%1$s \u2122\n%2$s", appName, certifiedText));
            String phone_number_1 = com.melvodex.ultraconnect.utils.APIManager.getValue(dealerInfoStr, "phone_number_1");
            telTextView.setText(phone_number_1);

            String website = com.melvodex.ultraconnect.utils.APIManager.getValue(dealerInfoStr, "website");
            webTextView.setText(website);

            String email = com.melvodex.ultraconnect.utils.APIManager.getValue(dealerInfoStr, "email");
            emailTextView.setText(email);

            String street = com.melvodex.ultraconnect.utils.APIManager.getValue(dealerInfoStr, "street");
            String city = com.melvodex.ultraconnect.utils.APIManager.getValue(dealerInfoStr, "city");
            String state = com.melvodex.ultraconnect.utils.APIManager.getValue(dealerInfoStr, "state");
            String zip = com.melvodex.ultraconnect.utils.APIManager.getValue(dealerInfoStr, "zip");
            // Each missing part becomes "" because String.format would print a null as "null".
            // trim then drops leading and trailing newlines, so an empty street with city "X",
            // state "Y" and zip "Z" gives "\nX\nY\nZ", shown as "X\nY\nZ". An empty city in the
            // middle still leaves a blank line.
            String address = String.format("%1$s\n%2$s\n%3$s\n%4$s", TextUtils.isEmpty(street) ? "" : street,
                    TextUtils.isEmpty(city) ? "" : city, TextUtils.isEmpty(state) ? "" : state,
                    TextUtils.isEmpty(zip) ? "" : zip);
            addressTextView.setText(address.trim());

            String dealerLogoPath = globalData.getDealerLogoPath();
            Trace.d(TAG, "dealerLogoPath:" + dealerLogoPath);
            // The bundled logo is set first so it shows when no path is stored and while Picasso
            // loads the file. error() puts it back if loading fails.
            logoImageView.setImageResource(R.drawable.dealer_logo);
            if ((!TextUtils.isEmpty(dealerLogoPath)) && dealerLogoPath.length() > 0) {
                // Clears Picasso's memory cache entry for this file, so a logo rewritten at the
                // same path is decoded again instead of being served from the cache.
                Picasso.with(getApplicationContext()).invalidate(new File(dealerLogoPath));
                // The bitmap is scaled to fit within the screen width and the dealer_logo_height
                // dimension, and centerInside keeps its aspect ratio.
                Picasso.with(activity).load(new File(dealerLogoPath))
                        .resize(metrics.widthPixels, getResources().getDimensionPixelSize(R.dimen.dealer_logo_height))
                        .centerInside()
                        .error(R.drawable.dealer_logo)
                        .into(logoImageView);
            }
        } else {
            // INVISIBLE rather than GONE keeps the block's space in the layout, and a later
            // callback that finds a stored dealer string makes it visible again.
            contentLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Invoking AsyncTask to fetch dealer information from server
     */
    @Override
    protected void onResume() {
        super.onResume();
        fetchDealerInfoFromServer();
    }

    private void fetchDealerInfoFromServer() {
        String dealerValues = GlobalData.getGlobalData().getDealerValues();
        // Nothing is fetched when no dealer values are stored or they are only whitespace, so the
        // screen keeps whatever displayDealerInfo already showed.
        if (!TextUtils.isEmpty(dealerValues) && dealerValues.trim().length() > 0) {
            new LoadDealerInfoTask(activity, dealerValues).execute();
        }
    }

    private void addListenerBackButton() {
        TextView buttonBack = (TextView) findViewById(R.id.buttonDone);

        buttonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDealerInfoDownloaded(String response) {
        // Redraws from the dealer string stored in GlobalData, not from the response argument.
        displayDealerInfo();
    }

    @Override
    public void onDealerInfoDownloadFailed(String err) {
        // The alert is skipped when the activity is already finishing, because a dialog cannot be
        // attached to a closing window. The stored info is redisplayed either way.
        if (!activity.isFinishing())
            Utility.getInstance().showAlert(activity, err, false);
        displayDealerInfo();
    }
}

package com.melvodex.ultraconnect.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;

import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

/**
 * Asks for the panel PIN of the site given by the "id" extra. OK returns RESULT_OK with the PIN as
 * the path of the result's data Uri ("/1234"); cancel or back returns RESULT_CANCELED.
 */
public class GetSitePinActivity extends BaseActivity {

    private final String TAG = GetSitePinActivity.class.getSimpleName();
    private GlobalData globalData = GlobalData.getGlobalData();

    private long siteId;
    private EditText pinEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalData.setLocale(this);
        setContentView(R.layout.activity_get_site_pin);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        siteId = getIntent().getLongExtra("id", -1);
        Trace.d(TAG, "onCreate: siteId: " + siteId);

        // The site's name tells the user which panel the PIN is for.
        TextView siteNameView = (TextView) findViewById(R.id.get_pin_site_name);
        TableSite tableSite = Database.getDatabase(this).openTableSite();
        Site site = (siteId != -1) ? tableSite.getSiteInformation(siteId) : null;
        if (site != null && !TextUtils.isEmpty(site.getSiteName())) {
            siteNameView.setText(site.getSiteName());
        }

        pinEdit = (EditText) findViewById(R.id.get_pin_edit);

        Button okButton = (Button) findViewById(R.id.get_pin_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPin();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.get_pin_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Same rule as the site form: the trimmed PIN must have at least 4 characters.
     */
    private void returnPin() {
        String pin = pinEdit.getText().toString().trim();
        if (pin.length() < 4) {
            pinEdit.setError(getString(R.string.err_too_short_pin));
            return;
        }
        Intent result = new Intent();
        result.setData(new Uri.Builder().scheme("pin").path("/" + pin).build());
        setResult(RESULT_OK, result);
        finish();
    }
}

/*
 * Runs an eight-page swipeable tutorial: full-screen images in a ViewPager, with a row of dot
 * indicators, previous/next buttons and caption text that follow the selected page. onCreate sets
 * the adapter, then addDots builds the dots and registers a page listener, so every page change
 * goes through selectDot. selectDot repaints the dots, toggles the buttons and calls
 * updateSlideInfoText, which sets the captions and moves the caption box. The cancel/done button
 * clears the shared "btOnboardScreens" flag and opens the site list, passing on any add-site link
 * URI that came with the launching intent.
 */
package com.melvodex.ultraconnect.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import java.util.ArrayList;
import java.util.List;

public class AppTourActivity extends BaseActivity {

    private static final String TAG = AppTourActivity.class.getSimpleName();
    /**
     * Page count shared by the adapter, the dot loop, the button bounds and selectDot; positions
     * run 0..7 and must match the cases in getResourceID and updateSlideInfoText.
     */
    private int NUM_PAGES = 8;
    private TextView nextTextView, prevTextView, cancelTextView, appNameTV, slideInfoHeaderTV, slideInfoDescTV;
    private LinearLayout pageInfoContainer;
    private ViewPager viewPager;
    /**
     * One indicator per page, where list index equals page position; filled by addDots and
     * repainted by selectDot.
     */
    private List<ImageView> dots;
    /**
     * Stays null unless the launching intent carried the add-site extra; it is then forwarded
     * unchanged to SiteListActivity.
     */
    private Uri addUserUri;

    @Override
    protected void applyRedcareBrandChanges() {
        //do nothing...
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_tour);
        // Inherited field that the adapter and the cancel intent use as their context.
        mActivity = this;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        hideSystemUI();

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("com.melvodex.ultraconnect.APP_LINK_ADD_SITE")) {
            addUserUri = intent.getParcelableExtra("com.melvodex.ultraconnect.APP_LINK_ADD_SITE");
            Trace.d(TAG, ">>Intent to add new user: " + addUserUri);
        }

        nextTextView = (TextView) findViewById(R.id.nextTextView);
        prevTextView = (TextView) findViewById(R.id.prevTextView);
        cancelTextView = (TextView) findViewById(R.id.cancelTextView);

        pageInfoContainer = findViewById(R.id.pageInfoContainer);
        appNameTV = findViewById(R.id.appNameTV);
        slideInfoHeaderTV = findViewById(R.id.slideInfoHeaderTV);
        slideInfoDescTV = findViewById(R.id.slideInfoDescTV);

        viewPager = (ViewPager) findViewById(R.id.appTourViewPager);
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(mActivity);
        viewPager.setAdapter(viewPagerAdapter);

        // Must run after the three button views and caption views are found, because its closing
        // selectDot(0) changes their visibility and text straight away.
        addDots();

        prevTextView.setOnClickListener(v -> {
            if (viewPager == null) return;
            int currentPos = viewPager.getCurrentItem();
            // On the first page this is a no-op, so pressing previous never asks for position -1.
            if (currentPos > 0) {
                viewPager.setCurrentItem(currentPos - 1, true);
            }
        });

        nextTextView.setOnClickListener(v -> {
            if (viewPager == null) return;
            int currentPos = viewPager.getCurrentItem();
            // With NUM_PAGES 8, at position 7 the test 7 < 7 fails, so next does nothing on the
            // last page.
            if (currentPos < NUM_PAGES - 1) {
                viewPager.setCurrentItem(currentPos + 1, true);
            }
        });

        cancelTextView.setOnClickListener(v -> {
            // The flag is cleared before the site list opens, whether the tour was cancelled early
            // or finished with done.
            GlobalData.getGlobalData().putSharedBool("btOnboardScreens", false);
            Intent siteListIntent = new Intent(mActivity, SiteListActivity.class);
            if (addUserUri != null) {
                siteListIntent.putExtra("com.melvodex.ultraconnect.APP_LINK_ADD_SITE", addUserUri);
            }
            startActivity(siteListIntent);
        });
    }

    /**
     * Sticky immersive mode hides the status and navigation bars; a swipe from the edge shows them
     * only briefly, and the layout flags keep the content size stable while they appear.
     */
    public void hideSystemUI() {
        // Set the IMMERSIVE flag.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void addDots() {
        dots = new ArrayList<>();

        LinearLayout dotsHolder = (LinearLayout) findViewById(R.id.dotsHolder);
        LinearLayout.LayoutParams params = null;

        // Each dot is a 16dp by 16dp square, converted to pixels for the current screen density.
        for (int ii = 0; ii < NUM_PAGES; ii++) {
            ImageView img = new ImageView(this);
            Drawable drawable = getResources().getDrawable(R.drawable.bt_dot_indicator_default);
            img.setImageDrawable(drawable);
            params = new LinearLayout.LayoutParams((int) GlobalData.convertDpToPixel(16, this),
                    (int) GlobalData.convertDpToPixel(16, this));
            dotsHolder.addView(img, params);
            dots.add(img);
        }

        // Only onPageSelected matters; the scroll callbacks are left empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // ViewPager does not send onPageSelected for the first page it shows, so the first dot,
        // buttons and captions are set up directly here.
        selectDot(0);
    }

    /**
     * Example idx 7: dot 7 gets the selected drawable, previous is visible, next is gone and the
     * cancel button reads the done string.
     */
    public void selectDot(int idx) {
        Resources res = getResources();
        for (int ii = 0; ii < NUM_PAGES; ii++) {
            int resId = ii == idx ? R.drawable.digi_dot_indicator_selected : R.drawable.digi_dot_indicator_default;
            Drawable drawable = res.getDrawable(resId);
            dots.get(ii).setImageDrawable(drawable);
        }
        prevTextView.setVisibility(idx == 0 ? View.GONE : View.VISIBLE);
        nextTextView.setVisibility(idx != (NUM_PAGES - 1) ? View.VISIBLE : View.GONE);
        cancelTextView.setText(getString(idx == (NUM_PAGES - 1) ? R.string.str_done : R.string.cancel_button));
        updateSlideInfoText(idx);
    }

    /**
     * Picks the header and description by page index; indices outside 0..7 change neither text.
     */
    private void updateSlideInfoText(int idx) {
        // Centring is reset on every call, so the bottom alignment set for page 5 does not stay
        // when the user moves to another page.
        infoCenterInParent();
        // The app name is followed by "Tutorial" in white, coloured through an HTML font tag
        // parsed by getSpannedText.
        appNameTV.setText(getSpannedText(getString(R.string.app_name) + " <font color='#FFFFFF'>Tutorial</font>"));
        if (idx == 0) {
            slideInfoHeaderTV.setText("MY SITE SETTINGS");
            slideInfoDescTV.setText("General site Settings and get help videos");
        } else if (idx == 1) {
            slideInfoHeaderTV.setText("ADD A SITE");
            slideInfoDescTV.setText("Add new Smart Home sites simply and easily all in The Smart Home App");
        } else if (idx == 2) {
            slideInfoHeaderTV.setText("SITE INFORMATION");
            slideInfoDescTV.setText("General site information with options to add other Smart Devices");
        } else if (idx == 3) {
            slideInfoHeaderTV.setText("SITE OVERVIEW MENU");
            slideInfoDescTV.setText("Quick access menu to all Devices and \"My Site\" settings");
        } else if (idx == 4) {
            slideInfoHeaderTV.setText("HOME");
            slideInfoDescTV.setText("See your site overview");
        } else if (idx == 5) {
            infoAlignParentBottom();
            slideInfoHeaderTV.setText("ARMING YOUR HOME");
            slideInfoDescTV.setText("Arm Away for when you are leaving the location. \nArm Stay for when you are remaining inside the location. \nDisarm your alarm system.");
        } else if (idx == 6) {
            slideInfoHeaderTV.setText("CAMERA VIEW");
            slideInfoDescTV.setText("View your cameras and watch your video history in \"Clips\"");
        } else if (idx == 7) {
            slideInfoHeaderTV.setText("MY SMART DEVICES");
            slideInfoDescTV.setText("Quick and easy access to all your Smart devices and Camera viewing");
        }
    }

    /**
     * Sets the opposite rule to 0 before adding its own, because RelativeLayout would otherwise
     * keep both rules at once. The catch covers a failed cast if the container's parent is not a
     * RelativeLayout.
     */
    private void infoCenterInParent() {
        try {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pageInfoContainer.getLayoutParams();
            if (params != null) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                pageInfoContainer.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of infoCenterInParent; used only for page 5 so its caption sits at the bottom.
     */
    private void infoAlignParentBottom() {
        try {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pageInfoContainer.getLayoutParams();
            if (params != null) {
                params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                pageInfoContainer.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the flag-taking fromHtml on API 24 and later, and the single-argument form on older
     * devices.
     */
    private Spanned getSpannedText(String text) {
        Spanned spanned = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
        } else {
            spanned = Html.fromHtml(text);
        }
        return spanned;
    }

    /**
     * Inflates a new row each time a position is needed and returns the row itself as the page
     * key, so isViewFromObject can compare by identity and destroyItem can remove it directly.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public ViewPagerAdapter(Activity activity) {
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.app_tour_row, container, false);
            ImageView imgv = view.findViewById(R.id.appTourImageView);
            imgv.setImageResource(getResourceID(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Positions 0 to 7 map in order to wizard1 to wizard8; any other position falls back to
         * wizard1.
         */
        private int getResourceID(int position) {
            if (position == 0) return R.drawable.wizard1;
            else if (position == 1) return R.drawable.wizard2;
            else if (position == 2) return R.drawable.wizard3;
            else if (position == 3) return R.drawable.wizard4;
            else if (position == 4) return R.drawable.wizard5;
            else if (position == 5) return R.drawable.wizard6;
            else if (position == 6) return R.drawable.wizard7;
            else if (position == 7) return R.drawable.wizard8;
            return R.drawable.wizard1;
        }
    }

}

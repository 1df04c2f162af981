/*
 * Runs a three-page swipeable onboarding flow; on the last page, the next button records that
 * onboarding is done and opens BTHomeActivity, passing on any add-site link Uri the activity was
 * started with. onCreate wires up the pager, the dot indicators and the next and back buttons, and
 * each page change goes through selectDot, which updates the dots and both buttons. The inner
 * adapter builds each page. The second page offers a customer-or-installer choice stored as a
 * shared boolean. The last page's text is picked from that boolean through the shared
 * lastPageContentText field.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import java.util.ArrayList;
import java.util.List;

public class BTOnboardingActivity extends BaseActivity
{
    private ViewPager viewPager;
    private List<ImageView> dots;
    private BTOnboardingActivity mActivity;
    private Uri addUserUri;
    private String TAG = BTOnboardingActivity.class.getSimpleName();
    /**
     * Sets the adapter's page count, the number of dots and the last-page checks, but
     * instantiateItem only fills pages 0, 1 and NUM_PAGES - 1, so a larger value would leave
     * middle pages blank.
     */
    private int NUM_PAGES = 3;
    /**
     * Stays null until the adapter builds the last page; until then setLastPageContent does
     * nothing.
     */
    private TextView lastPageContentText;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        GlobalData.getGlobalData().setLocale(this);
        setContentView(R.layout.activity_onboarding);
        mActivity = this;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        Intent intent = getIntent();
        // The link is kept only so it can be handed on to the home screen when the flow ends.
        if (intent != null && intent.hasExtra("com.melvodex.ultraconnect.APP_LINK_ADD_SITE")) {
            addUserUri = intent.getParcelableExtra("com.melvodex.ultraconnect.APP_LINK_ADD_SITE");
            Trace.d(TAG, "<>Intent to add new user: " + addUserUri);
        }

        viewPager = findViewById(R.id.viewPager);
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        // Must run after the adapter is set, because addDots registers a listener on viewPager and
        // shows the state of page 0.
        addDots();

        findViewById(R.id.nextButton).setOnClickListener(v -> {
            if (viewPager == null)
                return;

            int currentPage = viewPager.getCurrentItem();
            // With three pages, pages 0 and 1 move forward one page; on page 2 the flow ends
            // instead.
            if (currentPage < NUM_PAGES - 1) {
                viewPager.setCurrentItem(currentPage + 1, true);
            } else { // go to home screen...
                // Stores false under "btOnboardScreens" before leaving, marking the onboarding
                // screens as seen.
                GlobalData.getGlobalData().putSharedBool("btOnboardScreens", false);
                Intent intentForNextActivity = new Intent(mActivity, BTHomeActivity.class);

                if (addUserUri != null)
                    intentForNextActivity.putExtra("com.melvodex.ultraconnect.APP_LINK_ADD_SITE", addUserUri);

                startActivity(intentForNextActivity);
            }
        });

        Button prevButton = findViewById(R.id.backButton);
        // Starts hidden; selectDot shows it only on the last page, so earlier pages can only be
        // swiped back.
        prevButton.setVisibility(View.GONE);
        prevButton.setText(String.format("< %1$s", getString(R.string.back_button)));
        prevButton.setOnClickListener(v -> {
            if (viewPager == null)
                return;

            int currentPage = viewPager.getCurrentItem();
            // On page 0 there is nowhere to go back to, so the tap is ignored.
            if (currentPage > 0) {
                viewPager.setCurrentItem(currentPage - 1, true);
            }
        });
    }

    /**
     * Adds one dot per page to dotsHolder, keeps them in dots for selectDot, and links page
     * changes to selectDot.
     */
    public void addDots() {
        dots = new ArrayList<ImageView>();

        LinearLayout dotsHolder = findViewById(R.id.dotsHolder);
        int dpWidth = 15;
        int dpHeight = 15;
        for (int i = 0; i < NUM_PAGES; i++) {
            ImageView imageView = new ImageView(this);

            Drawable dot = getResources().getDrawable(R.drawable.bt_dot_indicator_default);
            imageView.setImageDrawable(dot);

            // 15 dp is turned into pixels, so dots are the same physical size on any screen
            // density.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) GlobalData.convertDpToPixel(dpWidth, this), (int) GlobalData.convertDpToPixel(dpHeight, this));
            dotsHolder.addView(imageView, layoutParams);

            dots.add(imageView);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Only a finished page selection matters; scroll progress and scroll state are
                // ignored.
                selectDot(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Sets the state of the first page at start, before any swipe has happened.
        selectDot(0);
    }

    public void selectDot(int index) {
        Button nextButton = findViewById(R.id.nextButton);
        Button prevButton = findViewById(R.id.backButton);
        Resources res = getResources();
        for (int i = 0; i < NUM_PAGES; i++) {
            // Exactly one dot, the one at index, gets the selected image; all others get the
            // default image.
            int drawableId = (i == index) ? (R.drawable.bt_dot_indicator_selected) : (R.drawable.bt_dot_indicator_default);
            Drawable dot = res.getDrawable(drawableId);
            dots.get(i).setImageDrawable(dot);
            
            // The button updates depend only on index, so repeating them on each loop pass gives
            // the same result. Example: with NUM_PAGES 3, index 2 shows the back button and the
            // go-to-app text, and indexes 0 and 1 hide it.
            if (index == NUM_PAGES - 1) { // last page...
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setText(getString(R.string.bt_onboard_goto_app_btn));
                nextButton.setBackgroundResource(R.drawable.rounded_corner_pink);
            } else {
                prevButton.setVisibility(View.GONE);
                nextButton.setText(getString(R.string.bt_onboard_next_btn));
                // Resource 0 removes the background that was set on the last page.
                nextButton.setBackgroundResource(0);
            }

        }
    }

    @Override
    protected void applyRedcareBrandChanges() {
        int colorId = R.color.white;
        updateStatusAndNavBarColor4BT(this, colorId);
        changeViewBg4BT(findViewById(R.id.rootLayout), getResources().getColor(colorId));
    }

    // page adapter for pager view...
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
        public Object instantiateItem(ViewGroup container, int pos) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.bt_onboarding_layout, container, false);

            TextView headerText = layout.findViewById(R.id.onboardHeaderText);
            TextView contentText = layout.findViewById(R.id.onboardContentText);
            ImageView bgImageView = layout.findViewById(R.id.redcareBgImageView);

            // profile screen properties...
            LinearLayout userProfileLayout = layout.findViewById(R.id.userProfileLayout);
            LinearLayout customerProfileLayout = layout.findViewById(R.id.customerProfileLayout);
            CheckBox customerCB = layout.findViewById(R.id.customerCheckBox);
            LinearLayout installerProfileLayout = layout.findViewById(R.id.installerProfileLayout);
            CheckBox installerCB = layout.findViewById(R.id.installerCheckBox);

            // Together the two rows act as a pair of radio buttons. Choosing customer stores true
            // under "BTUserProfileType", and the last page's text is refreshed if that page has
            // already been built.
            customerProfileLayout.setOnClickListener(v -> {
                customerCB.setChecked(true);
                installerCB.setChecked(false);
                GlobalData.getGlobalData().putSharedBool("BTUserProfileType", true);
                setLastPageContent();
            });

            installerProfileLayout.setOnClickListener(v -> {
                customerCB.setChecked(false);
                installerCB.setChecked(true);
                GlobalData.getGlobalData().putSharedBool("BTUserProfileType", false);
                setLastPageContent();
            });

            // Ticking a box runs its row's click, so the other box is unticked and the choice is
            // saved. When the row sets the box to checked again, the box is already checked, so no
            // new change event fires and the loop stops. Unticking is ignored.
            customerCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    customerProfileLayout.performClick();
                }
            });

            installerCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    installerProfileLayout.performClick();
                }
            });

            // A stored value of false, which is also the default, means installer.
            boolean profileType = GlobalData.getGlobalData().getSharedBool("BTUserProfileType", false);

            if (pos == 0) {
                userProfileLayout.setVisibility(View.GONE);
                headerText.setText(getSpannedText(getString(R.string.bt_onboard_scr1_header)));
                contentText.setText(getSpannedText(getString(R.string.bt_onboard_scr1_content)));
                bgImageView.setImageDrawable(getResources().getDrawable(R.drawable.redcare_bg));
            } else if (pos == 1) {
                userProfileLayout.setVisibility(View.VISIBLE);
                // Clicking the row applies the saved choice to both checkboxes and, through the
                // row listener, stores it again and refreshes the last page's text.
                if (profileType) {
                    customerProfileLayout.performClick();
                } else {
                    installerProfileLayout.performClick();
                }

                headerText.setText(getSpannedText(getString(R.string.bt_onboard_scr2_header)));
                contentText.setText(getSpannedText(getString(R.string.bt_onboard_scr2_content)));
                bgImageView.setImageDrawable(getResources().getDrawable(R.drawable.obd3_redcare));
            } else if (pos == NUM_PAGES - 1) {
                userProfileLayout.setVisibility(View.GONE);
                headerText.setText(getSpannedText(getString(R.string.bt_onboard_scr3_header)));

                // Keeps this page's content view so later profile choices can change its text.
                lastPageContentText = contentText;
                setLastPageContent();
                bgImageView.setImageDrawable(getResources().getDrawable(R.drawable.obd2_redcare));
            }

            // The adapter adds the page itself and returns the same view as its key, which
            // destroyItem removes and isViewFromObject matches.
            container.addView(layout);

            return layout;
        }

        // The last page is built while the profile page shows, before the choice is made there, so
        // each choice sets its text again.
        private void setLastPageContent() {
            if (lastPageContentText == null)
                return;
            boolean profileType = GlobalData.getGlobalData().getSharedBool("BTUserProfileType", false);
            // true picks the customer text and false the installer text. The four format arguments
            // are two pairs of bold open and close tags, which surround the parts of the string
            // marked by its placeholders.
            String clickSnippet = profileType ? (getString(R.string.bt_onboard_scr3_content_customer)) : (getString(R.string.bt_onboard_scr3_content_installer));
            lastPageContentText.setText(getSpannedText(String.format(clickSnippet, "<b>", "</b>", "<b>", "</b>")));
        }

        @SuppressWarnings("deprecation")
        private Spanned getSpannedText(String html) {
            Spanned spanned;
            // API 24 and later require the flags argument; older versions only have the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
            else
                spanned = Html.fromHtml(html);
            return spanned;
        }

        @Override
        public void destroyItem(ViewGroup container, int pos, Object object) {
            container.removeView((LinearLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}

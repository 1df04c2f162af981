/*
 * Wraps each subclass layout in a drawer layout and builds a navigation drawer with an expandable
 * menu, but only when GlobalData reports the Redcare brand; otherwise every override simply defers
 * to BaseActivity. The setContentView override nests the subclass layout inside the drawer
 * layout's activity_content frame. onPostCreate then wires the drawer toggle, the expandable list
 * adapter and the floating add-site button. onConfigurationChanged and onOptionsItemSelected
 * forward to that toggle, so they depend on onPostCreate having run. The inner adapter builds the
 * menu once from a stored profile flag and turns taps on leaf groups or children into activity
 * launches, some followed by a local LOGOUT broadcast.
 */
package com.melvodex.ultraconnect.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.ChildItem;
import com.melvodex.ultraconnect.models.GroupItem;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import java.util.ArrayList;

/**
 * Activity which displays a navigation drawer with navigation items in BT connect mode.
 */

public abstract class NavigationDrawerActivity extends BaseActivity {

    /**
     * TAG for debug logging
     */
    private String TAG = NavigationDrawerActivity.class.getSimpleName();

    /**
     * These drawer fields are filled by setUpNav, which runs only in the branded path of
     * onPostCreate.
     */
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public ActionBarDrawerToggle drawerToggle;

    /**
     * A new adapter is created on each setUpNav call, and its menu contents are fixed when it is
     * constructed.
     */
    private ExpandableListAdapter expandableListAdapter;
    public ExpandableListView expandableListView;

    /**
     * Every branded step below checks the brand through this singleton, so drawer setup, toggle
     * forwarding and content wrapping all follow the same branch.
     */
    private GlobalData globalData = GlobalData.getGlobalData();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (globalData.isRedcareBrand()) {
            // will be replaced by derived classes after this method
            setContentView(R.layout.activity_navigation_drawer);
        }
    }

    /**
     * Example: a subclass passes its own layout id; the drawer layout is inflated without a
     * parent, the subclass layout is attached inside the activity_content FrameLayout, and the
     * combined tree becomes the content, so later lookups of drawer_layout, expandableListView and
     * fab find views in one hierarchy.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (globalData.isRedcareBrand()) {
            DrawerLayout fullLayout = (DrawerLayout) getLayoutInflater()
                    .inflate(R.layout.activity_navigation_drawer, null);
            FrameLayout activityContainer = (FrameLayout) fullLayout.findViewById(R.id.activity_content);
            // With attachToRoot set to true, the inflated subclass views are added as children of
            // the frame and take their layout params from it.
            getLayoutInflater().inflate(layoutResID, activityContainer, true);
            super.setContentView(fullLayout);
        } else {
            // Unbranded activities get their layout directly, with no drawer around it.
            super.setContentView(layoutResID);
        }
    }
    /**
     * Every lookup here depends on the wrapped layout from setContentView, so this must run after
     * the content is set; onPostCreate calls it.
     */
    private void setUpNav() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // No toolbar is passed, so the toggle drives the action bar's home indicator; the two
        // string ids are the open and closed descriptions.
        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,          /* DrawerLayout object */
                R.string.drawer_opened,  /* "open drawer" description */
                R.string.drawer_closed  /* "close drawer" description */
        );

        // Registered as a drawer listener so the toggle's indicator follows the drawer as it
        // opens, slides and closes.
        drawerLayout.addDrawerListener(drawerToggle);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);

        //drawer expandable list view
        expandableListView = (ExpandableListView)findViewById(R.id.expandableListView);
        // mActivity is used only for its inflater service; building the adapter also builds the
        // whole menu list.
        expandableListAdapter = new ExpandableListAdapter(mActivity);
        expandableListView.setAdapter(expandableListAdapter);

        ActionBar actionBar = getSupportActionBar();
        // Without an action bar these display flags are skipped and the toggle keeps its default
        // indicator setting.
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // When the inherited homeAsUpEnabled flag is true the drawer indicator is switched
            // off, so the home button shows the up arrow instead of the drawer icon.
            drawerToggle.setDrawerIndicatorEnabled(!homeAsUpEnabled);
        }

        // Aligns the indicator with the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // By onPostCreate the content view is set and any saved state has been restored, so the
        // drawer views can be found and synced here.
        super.onPostCreate(savedInstanceState);

        if (globalData.isRedcareBrand()) {
            setUpNav();

            drawerToggle.syncState();

            // The click listener is attached in every branded activity; making the button visible
            // is a separate step below.
            setupFAB();

            // Only show the add site button on the site list
            if (mActivity != null && ((Object) mActivity) instanceof SiteListActivity) {
                // The cast to Object lets instanceof compile against the type mActivity is
                // declared with.
                findViewById(R.id.fab).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Requires the wrapped layout to contain a view with id fab; the click opens
     * SiteAddEditActivity with the extra action set to add.
     */
    private void setupFAB() {
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> {
            Trace.d(TAG, "fab clicked...");
            Intent intent = new Intent(this, SiteAddEditActivity.class);
            intent.putExtra("action", "add");
            startActivity(intent);
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The toggle exists only in the branded path, so the forward is guarded by the same check.
        if (globalData.isRedcareBrand()) {
            // Pass any configuration change to the drawer toggls
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (globalData.isRedcareBrand()) {
            // The toggle consumes taps on the home button, opening or closing the drawer; any
            // other item falls through to the base class.
            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }



    //Adapter class for expandable list
    private class ExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Built once in the constructor; group positions index straight into this list.
         */
        private ArrayList<GroupItem> groupItems;
        private Activity activity;

        // constructor
        public ExpandableListAdapter(Activity act){
            this.activity = act;
            this.groupItems = prepareSourceData();
        }

        @Override
        public int getGroupCount() {
            // Returns 0 when the list is null, so the drawer shows no groups.
            return (groupItems != null) ? groupItems.size() : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A null child list marks a leaf group and counts as 0 children, so the list has
            // nothing to expand for it.
            return (groupItems.get(groupPosition).getChildAL() != null) ? groupItems.get(groupPosition).getChildAL().size() : 0;
        }

        @Override
        public GroupItem getGroup(int groupPosition) {
            return groupItems.get(groupPosition);
        }

        @Override
        public ChildItem getChild(int groupPosition, int childPosition) {
            // Only valid for groups with a child list; leaf groups hold null here.
            return groupItems.get(groupPosition).getChildAL().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, and hasStableIds reports false, so the list does not rely
            // on them across data changes; a child id is unique only within its group.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            // Inflate the group view
            final GroupItem group = getGroup(groupPosition);
            // Rows are recycled, so a reused convertView gets its arrow image and click listener
            // set or cleared here for this group.
            if (convertView == null) {
                LayoutInflater inf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the row takes its layout params from the list when
                // it is added.
                convertView = inf.inflate(R.layout.list_group_view, null);
            }
            ImageView arrowImageView = convertView.findViewById(R.id.groupIndicatorIV);
            // only groups with children get an expand arrow
            if (group.getChildAL() !=null && group.getChildAL().size() > 0) {
                // Example: the FAQ group shows arrow_down while open and bt_menu_arrow while
                // closed.
                if (isExpanded) {
                    arrowImageView.setImageResource(R.drawable.arrow_down);
                } else {
                    arrowImageView.setImageResource(R.drawable.bt_menu_arrow);
                }
            } else {
                // Clears any arrow left on a recycled row by an expandable group.
                arrowImageView.setImageDrawable(null);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.groupTextView);
            tv.setText(group.getTitle());

            // for clickable item, set a click listener
            if (group.getChildAL() == null) {
                // this menu item doesn't expand, add a click listner which redirect the user to the
                // corresponding activity
                convertView.setOnClickListener(v -> {
                    // The drawer is closed before any launch, so it is shut when the user comes
                    // back.
                    drawerLayout.closeDrawers();
                    // These ids are the ones assigned in prepareSourceData, for example 501 for
                    // the bt_menu_home group; 505 never arrives here because it has children and
                    // gets no listener.
                    switch (group.getId()) {
                        case 501: {
                            Intent newActivity = new Intent(mActivity, BTHomeActivity.class);
                            startActivity(newActivity);
                            // Example: tapping home from SiteListActivity starts BTHomeActivity
                            // and broadcasts LOGOUT; tapping it while already in BTHomeActivity
                            // starts it again with no broadcast.
                            if (!(mActivity instanceof BTHomeActivity)) {
                                // let the current activity know that it should logout
                                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent(
                                        "com.melvodex.ultraconnect.LOGOUT"));
                            }
                            break;
                        }
                        case 502: {
                            // navigate to sites list
                            Intent newActivity = new Intent(mActivity, SiteListActivity.class);
                            startActivity(newActivity);
                            // The same pattern as 501: the broadcast is skipped when the current
                            // activity is already SiteListActivity.
                            if (!(((Object) mActivity) instanceof SiteListActivity)) {
                                // let the current activity know that it should logout
                                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent(
                                        "com.melvodex.ultraconnect.LOGOUT"));
                            }
                            break;
                        }
                        case 503: {
                            // Items 503, 504, 508 and 509 all open BTWebviewActivity with a title
                            // string and a bundled HTML file name as extras.
                            Intent newActivity = new Intent(mActivity, BTWebviewActivity.class);
                            newActivity.putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_TITLE",
                                    getString(R.string.bt_menu_installation_manuals));
                            newActivity.putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_SOURCE",
                                    "bt_installation_manuals.html");
                            startActivity(newActivity);
                            // Unlike 501 and 502, the web page items send LOGOUT with no check on
                            // the current activity.
                            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent(
                                    "com.melvodex.ultraconnect.LOGOUT"));
                            break;
                        }
                        case 504: {
                            Intent newActivity = new Intent(mActivity, BTWebviewActivity.class);
                            newActivity.putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_TITLE",
                                    getString(R.string.bt_menu_training_videos));
                            newActivity.putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_SOURCE",
                                    "bt_training_videos.html");
                            startActivity(newActivity);
                            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent(
                                    "com.melvodex.ultraconnect.LOGOUT"));
                            break;
                        }
                        case 508: {
                            Intent newActivity = new Intent(mActivity, BTWebviewActivity.class);
                            newActivity.putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_TITLE",
                                    getString(R.string.bt_menu_support_material));
                            newActivity.putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_SOURCE",
                                    "bt_cust_support_material.html");
                            startActivity(newActivity);
                            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent(
                                    "com.melvodex.ultraconnect.LOGOUT"));
                            break;
                        }
                        case 509: {
                            Intent newActivity = new Intent(mActivity, BTWebviewActivity.class);
                            newActivity.putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_TITLE",
                                    getString(R.string.bt_menu_our_products));
                            newActivity.putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_SOURCE",
                                    "bt_products.html");
                            startActivity(newActivity);
                            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent(
                                    "com.melvodex.ultraconnect.LOGOUT"));
                            break;
                        }
                        case 511: {
                            //settings
                            Intent newActivity = new Intent(mActivity, SettingsActivity.class);
                            // Settings, licences and about (511 to 513) are plain launches that
                            // send no broadcast.
                            startActivity(newActivity);
                            break;
                        }
                        case 512: {
                            // licences
                            Intent newActivity = new Intent(mActivity, EulaActivity.class);
                            startActivity(newActivity);
                            break;
                        }
                        case 513: {
                            // about
                            Intent newActivity = new Intent(mActivity, AboutActivity.class);
                            startActivity(newActivity);
                            break;
                        }
                        case 510: {
                            // news
                            Intent newsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.alarm-vendor.example/news-and-events/news.html"));
                            // The news item opens an external viewer through ACTION_VIEW; if no
                            // app can handle it, startActivity throws ActivityNotFoundException.
                            startActivity(newsIntent);
                            break;
                        }
                    }
                });
            } else {
                // an expandable group leaves the tap to the list, which expands or collapses it
                convertView.setOnClickListener(null);
                convertView.setClickable(false);
            }
            // Leaf groups return a clickable row with a listener, and expandable groups return one
            // with no listener and clicking off.
            return convertView;
        }

         // This Function used to inflate child rows view
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            final ChildItem child = getChild(groupPosition, childPosition);
            // Child rows are recycled like group rows, so the title and listener are set again on
            // each bind.
            if (convertView == null) {
                LayoutInflater inf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inf.inflate(R.layout.list_child_view, null);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.childTextView);
            tv.setText(child.getTitle());
            // The listener is replaced on every bind, so the lambda always holds the child shown
            // in this row.
            convertView.setOnClickListener(v -> {
                drawerLayout.closeDrawers();

                // Both FAQ children open BTWebviewActivity with no LOGOUT broadcast; any other id
                // only closes the drawer.
                switch (child.getId()) {
                    case 506: {
                        //GEN FAQs
                        Intent newActivity = new Intent(mActivity, BTWebviewActivity.class);
                        newActivity.putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_TITLE",
                                getString(R.string.bt_menu_gen_faqs));
                        newActivity.putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_SOURCE",
                                "bt_general_faqs.html");
                        startActivity(newActivity);
                        break;
                    }
                    case 507: { //App FAQs
                        Intent newActivity = new Intent(mActivity, BTWebviewActivity.class);
                        newActivity.putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_TITLE",
                                getString(R.string.bt_menu_app_faqs));
                        newActivity.putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_SOURCE",
                                "bt_app_faqs.html");
                        startActivity(newActivity);
                        break;
                    }
                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child reports itself as selectable.
            return true;
        }

        // Build the drawer menu items
        private ArrayList<GroupItem> prepareSourceData(){
            GlobalData g = GlobalData.getGlobalData();
            // An unset flag reads as false, which gives the longer non-admin menu.
            boolean isAdmin = g.getSharedBool("BTUserProfileType", false);
            ArrayList<GroupItem> groupItemsTemp = new ArrayList<GroupItem>();

            groupItemsTemp.add(new GroupItem(501, getString(R.string.bt_menu_home), null));
            // Example: an admin gets 501 and 502 followed by the 7 shared items, 9 groups in all;
            // others also get 503 and 504, 11 groups in all.
            if (isAdmin) {
                groupItemsTemp.add(new GroupItem(502, getString(R.string.bt_menu_mng_sites), null));
            } else {
                groupItemsTemp.add(new GroupItem(502, getString(R.string.bt_menu_mng_sites), null));
                groupItemsTemp.add(new GroupItem(503, getString(R.string.bt_menu_installation_manuals), null));
                groupItemsTemp.add(new GroupItem(504, getString(R.string.bt_menu_training_videos), null));
            }
            ArrayList<ChildItem> groupChild = new ArrayList<ChildItem>();
            groupChild.add(new ChildItem(506, getString(R.string.bt_menu_gen_faqs)));
            groupChild.add(new ChildItem(507, getString(R.string.bt_menu_app_faqs)));
            // 505 is the only group with a non-null child list, so it is the only one that expands
            // and the only one with no click listener.
            groupItemsTemp.add(new GroupItem(505, getString(R.string.bt_menu_faqs), groupChild));
            groupItemsTemp.add(new GroupItem(508, getString(R.string.bt_menu_support_material), null));
            groupItemsTemp.add(new GroupItem(509, getString(R.string.bt_menu_our_products), null));
            groupItemsTemp.add(new GroupItem(510, getString(R.string.bt_menu_news), null));
            groupItemsTemp.add(new GroupItem(511, getString(R.string.action_settings), null));
            groupItemsTemp.add(new GroupItem(512, getString(R.string.licence_button_title), null));
            groupItemsTemp.add(new GroupItem(513, getString(R.string.about_label), null));

            // Insertion order is the order the drawer shows the groups.
            return groupItemsTemp;
        }
    }
}

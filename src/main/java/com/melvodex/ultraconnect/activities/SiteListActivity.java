/*
 * Lists the saved sites in a drag-sortable list that a database cursor feeds, and lets the user
 * open, add, edit, reorder or delete them. Shared global state holds the edit-mode flag and a few
 * flags read from site data. onCreate opens the site table. If an app link carries encrypted
 * parameters, it starts a background task that decrypts them, downloads an encrypted credential
 * payload, decrypts that and inserts a new site. onResume reloads both the Site list and the
 * cursor, and those two must stay in the same row order because item clicks index into the list.
 * onPause writes the dragged order back to the table.
 */
package com.melvodex.ultraconnect.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;
import com.squareup.picasso.Picasso;
import com.melvodex.ultraconnect.aescipher.AESCipher;
import com.melvodex.ultraconnect.aescipher.CipherTextIv;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.geosphere.GeofenceUtils;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.Utility;
import com.melvodex.ultrasyncplus.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SiteListActivity extends AppCompatActivity {

    private final String TAG = SiteListActivity.class.getSimpleName();

    /**
     * Holds this activity so that anonymous listeners, the adapter and the background task can
     * start activities and show dialogs with it.
     */
    private SiteListActivity context;

    private DragSortListView siteListView = null;
    /**
     * Latest cursor from getAllSites, replaced on every refresh; onPause walks it to save the
     * order and onDestroy closes it.
     */
    private Cursor siteCursor = null;
    private MAdapter siteListAdapter = null;

    private TableSite tableSite = null;
    private GlobalData globalData = GlobalData.getGlobalData();
    /**
     * Site objects in the order getAllSitesList returns them; item clicks look sites up here by
     * list position, so this order must match the adapter's rows, and drop keeps it in step.
     */
    private ArrayList<Site> sites = new ArrayList<Site>();

    TextView addButton;
    ImageView menuButton;
    TextView helpNote;
    /**
     * Filled once in onCreate; its pixel width is the target width when Picasso resizes row
     * backgrounds.
     */
    private DisplayMetrics metrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Trace.d(TAG, "onCreate: entered");

        super.onCreate(savedInstanceState);

        globalData.setLocale(this);

        setContentView(R.layout.activity_site_list);

        this.context = this;

        this.metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(this.metrics);
        Trace.d(TAG, ">>screen width x height (px): "+ this.metrics.widthPixels + " x " + this.metrics.heightPixels);

        Database db = Database.getDatabase(this);
        // The table handle opened here is used by every later method, so nothing else may run
        // before onCreate.
        this.tableSite = db.openTableSite();
        sites.clear();

        Intent intent = getIntent();
        // The extra is read as a Uri and is only acted on when its host matches the fixed value;
        // any exception while reading it shows the cached-credential error alert.
        if(intent != null && intent.hasExtra("com.melvodex.ultraconnect.APP_LINK_ADD_SITE")) {
            try {
                Uri addUserUri = intent.getParcelableExtra("com.melvodex.ultraconnect.APP_LINK_ADD_SITE");
                Trace.d(TAG, "<>App link to add new site: " + (addUserUri != null ? addUserUri.getHost() : null));

                if (addUserUri != null && "deeplink.vendor.example".equalsIgnoreCase(addUserUri.getHost())) {
                    // The query parameters s, k, i and u carry Base64 text for the encrypted
                    // serial number, the key, the IV and the encrypted credential URL; any of them
                    // may be null if absent.
                    String sidCipherB64 = addUserUri.getQueryParameter("s");
                    String sKeyB64 = addUserUri.getQueryParameter("k");
                    String ivB64 = addUserUri.getQueryParameter("i");
                    String credUrlCipherB64 = addUserUri.getQueryParameter("u");

                    Trace.d(TAG, "<>extracted from app link URL " + "# sidCipherB64(s): "
                                    + sidCipherB64 + " \n ivB64(i): " + ivB64 + "\n credUrlCipherB64(u): " + credUrlCipherB64);

                    DownloadCredentialsTask downloadCredTask = new DownloadCredentialsTask(sidCipherB64, sKeyB64, ivB64, credUrlCipherB64);
                    // Using the thread pool executor lets this task start without queuing behind
                    // other AsyncTasks on the default serial executor.
                    downloadCredTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utility.getInstance().showAlert(context, getString(R.string.error_cache_cred), false);
            }
        }

        // Loaded here for click lookups, but the list view itself only gets a cursor later, when
        // onResume calls refreshSitesList.
        this.sites = this.tableSite.getAllSitesList();

        this.setupHelpNote();

        this.menuButton = (ImageView) findViewById(R.id.site_list_menu);
        this.menuButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(final View v) {
                Intent menu = new Intent(context,  MenuActivity.class);
                menu.putExtra("menuMode", "global");
                startActivity(menu);
            }
        });

        this.addButton = (TextView) findViewById(R.id.site_list_edit);
        this.addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent addint = new Intent(SiteListActivity.this, SiteAddEditActivity.class);
                addint.putExtra("action", "add");
                startActivity(addint);
            }
        });
        addListenerSettingsButton();

        this.siteListView = (DragSortListView) this.findViewById(R.id.site_listview);
        this.setupListView();

        ArrayList<Long> siteIdsList = this.tableSite.getGeoFeaturesEnabledSiteIds();
        Trace.i(TAG, "GeoFeatures Enabled Sites: "+siteIdsList);
        // The location prompt only appears when at least one site has geo features enabled and
        // location services are off; the dialog cannot be dismissed by tapping outside it.
        if((siteIdsList != null) && ((siteIdsList.size()) > 0)) {
            boolean isLocationEnabled = GeofenceUtils.isLocationEnabled(this);
            Trace.i(TAG, "isLocationEnabled: "+isLocationEnabled);
            if (!isLocationEnabled) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.enable_location_services));
                builder.setCancelable(false);

                builder.setPositiveButton(getString(R.string.action_settings),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
                builder.setNegativeButton(getString(R.string.cancel_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        this.updateAddButtonText();
    }

    /**
     * Does nothing for an empty payload. Each field is pulled from the payload with
     * APIManager.getValue, and missing fields are stored as empty strings. When SiteName is
     * absent, the table derives a name from the serial number.
     */
    private void addNewSite(String userDetails) {
        Trace.d(TAG, "<>adding new site in database table...");

        if(!TextUtils.isEmpty(userDetails)) {
            String siteName = APIManager.getValue(userDetails, "SiteName");
            if(!TextUtils.isEmpty(siteName)) {
                siteName = siteName.trim();
            } else {
                siteName = tableSite.getSiteName(APIManager.getValue(userDetails,"SerialNumber"));
            }

            // The new site goes after the current highest arrange value: if getNextValueForArrange
            // returns 4, the site is stored with 5.
            long nextArrangeValue = tableSite.getNextValueForArrange() + 1;

            int nextValueForSiteName = tableSite.getNextValueForSiteName(siteName);
            Trace.d(TAG, "<>nextValueForSiteName: "+nextValueForSiteName+" | nextArrangeValue: "+nextArrangeValue);

            // Adds a count suffix when the name is already taken: a return of 2 for "Home" stores
            // "Home (2)", while 0 stores "Home" unchanged.
            String siteCountStr = (nextValueForSiteName > 0)?" (" + (nextValueForSiteName) + ")":"";

            String serialNumber = APIManager.getValue(userDetails,"SerialNumber");
            String passcode = APIManager.getValue(userDetails,"Passcode");
            String userName = APIManager.getValue(userDetails,"UserName");
            String pin = APIManager.getValue(userDetails,"PIN");

            long siteId = this.tableSite.insert(siteName + siteCountStr,
                    "",
                    TextUtils.isEmpty(serialNumber) ? "" : serialNumber.trim(),
                    TextUtils.isEmpty(passcode) ? "" : passcode.trim() ,
                    TextUtils.isEmpty(userName) ? "" : userName.trim(),
                    TextUtils.isEmpty(pin) ? "" : pin.trim(), 0, nextArrangeValue);

            Trace.d(TAG,"<>new site added successfully - site id: "+siteId);

            //Refresh the list view on updating a site
            refreshSitesList();
        }
    }

    private void setupListView() {
        //SITE LIST
        String[] cols = new String[] { "siteName", "description" };
        // Starts with a null cursor, mapping the siteName and description columns to the row's two
        // text views; refreshSitesList swaps in the real cursor.
        this.siteListAdapter = new MAdapter( this, R.layout.site_list_row, null, cols, new int[] { R.id.site_name, R.id.site_description }, 0);
        this.siteListView.setAdapter(this.siteListAdapter);

        this.setOnLIstItemClick();
    }

    private void setOnLIstItemClick() {
        this.siteListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> listView, final View view, final int position, final long id) {
                // Taps are ignored in edit mode so that dragging and deleting rows does not open a
                // site; otherwise the tapped position selects from sites and is passed on as the
                // selected index.
                if (!globalData.isEditMode()) {
                    Site site = sites.get(position);
                    if(site != null) {
                        long siteId = site.getId();
                        Trace.d(TAG,"site selected: "+site.getSiteName());
                        Trace.d(TAG,"site sid: "+site.getSerialNumber());
                        Intent intent = new Intent(context, WebAppWebViewActivity.class);
                        intent.putExtra("id", siteId);
                        intent.putExtra("KEY_SELECTED_SITE_INDEX", position);
                        context.startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        Trace.d(TAG, "onDestroy: entered");

        super.onDestroy();

        // Closes only the cursor held at the time; the check avoids closing it twice if it was
        // already closed.
        if ((this.siteCursor != null) && !this.siteCursor.isClosed()) {
            this.siteCursor.close();
        }
    }

    /**
     * Removes the table row first, then the site's background image, which is stored as the site
     * id plus ".jpg" in the app's files directory (site 12 uses 12.jpg).
     */
    protected void deleteSite(final long siteId) {
        this.tableSite.delete(siteId);

        //deleting background image associated with Site id:
        String fileName = siteId +".jpg";
        final File dir = this.getFilesDir();
        File file = new File(dir, fileName);
        file.delete();
        Trace.d(TAG,"is deleted the background image associated with site[:"+siteId+"]: "+this.context.deleteFile(fileName));

        // Calls onResume directly to re-run its refresh, so the deleted row disappears from the
        // list.
        this.onResume();
    }

    @Override
    protected void onResume() {
        Trace.d(TAG, "onResume: entered");

        super.onResume();

        //Refresh the list view on updating a site
        refreshSitesList();
    }

    /**
     * Rebuilds both the Site list and the cursor from the table. It clears the dealer values in
     * global data when no sites remain, then updates the background, help note, list visibility
     * and edit-mode controls to match the row count.
     */
    private void refreshSitesList() {
        this.sites = this.tableSite.getAllSitesList();
        boolean isSitesAvailable = (this.sites != null && this.sites.size() > 0);

        if(!isSitesAvailable) {
            this.globalData.clearDealerValues();
            this.globalData.clearDealerInfo();
            this.globalData.clearDealerLogoPath();
        }

        this.siteCursor = this.tableSite.getAllSites();

        if (this.siteCursor != null) {
            this.siteListAdapter.changeCursor(this.siteCursor);
            int numberOfSites = this.siteCursor.getCount();
            final boolean welcome = (numberOfSites == 0);
            // Exactly one site gives a black background; zero or two and more give white.
            if (numberOfSites == 1) {
                findViewById(R.id.contentLayout).setBackgroundResource(android.R.color.black);
            } else {
                findViewById(R.id.contentLayout).setBackgroundResource(android.R.color.white);
            }
            // With zero sites, the welcome note replaces the list; otherwise the list is shown and
            // the note hidden.
            this.helpNote.setVisibility(welcome ? View.VISIBLE : View.INVISIBLE);
            this.siteListView.setVisibility(!welcome ? View.VISIBLE : View.INVISIBLE);
            // In edit mode the add button becomes a Done button, with no icon and dragging
            // enabled. Tapping it leaves edit mode, restores the plus icon and rebinds the
            // original add-site handler.
            if (this.globalData.isEditMode()) {
                this.addButton.setText(getResources().getString(R.string.str_done));
                this.addButton.setCompoundDrawables(null, null, null, null);
                this.siteListView.setDragEnabled(true);
                this.addButton.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(final View v) {
                        updateAddButtonText();
                        addButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.plus), null);
                        globalData.setEditMode(false);
                        siteListView.setDragEnabled(false);
                        // Re-running getView hides the drag handles and delete icons now that edit
                        // mode is off.
                        siteListAdapter.notifyDataSetChanged();
                        addButton.setOnClickListener(new OnClickListener() {
                            @Override public void onClick(final View v) {
                                Intent addint = new Intent(SiteListActivity.this, SiteAddEditActivity.class);
                                addint.putExtra("action", "add");
                                startActivity(addint);
                            }
                        });
                    }
                });
            }
            // Only the first row in cursor order is checked. Its description is trimmed and
            // lowercased, then searched for two marker strings whose results set the two flags in
            // global data. The resource strings are not lowercased, so they match only as written
            // in lowercase.
            if(!this.siteCursor.isClosed()) {
                if(this.siteCursor.moveToFirst()) {

                    Site site = this.tableSite.getSiteInformation(this.siteCursor); //database call

                    String description = site.getSiteDescription().trim().toLowerCase();
                    boolean openSesame = description.contains(getString(R.string.string_open_sesame));
                    this.globalData.setOpenSesame(openSesame);

                    boolean webInspect = description.toLowerCase().contains(getString(R.string.string_webview_inspect));
                    this.globalData.setWebviewInspect(webInspect);
                }
            }
        }
    }

    /**
     * Shows the "add" text only when the language tag starts with "en", such as "en-US"; for any
     * other or empty tag the button text is cleared.
     */
    private void updateAddButtonText() {
        String language = this.globalData.toLanguageTag(this);
        if(!TextUtils.isEmpty(language) && language.startsWith("en")) {
            this.addButton.setText(getResources().getString(R.string.add));
        } else {
            this.addButton.setText("");
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        Trace.d(TAG, "onConfigurationChanged: entered");

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        Trace.d(TAG, "onPause: entered");

        super.onPause();

        // Saves the drag-sorted order: i counts cursor rows, and getListPosition maps each one to
        // its current list position, which becomes the site's arrange value. For example, the
        // cursor's first row dragged to the third slot gets arrange 2. Rows that map to -1 are
        // skipped.
        if ((this.siteCursor != null) && !this.siteCursor.isClosed()) {

            int i = 0;
            if(this.siteCursor.moveToFirst()) {
                do {
                    Site site = this.tableSite.getSiteInformation(this.siteCursor);
                    int position = this.siteListAdapter.getListPosition(i);
                    if(position != -1) {
                        site.setArrange(position);
                        this.tableSite.update(site);
                    }
                    i++;

                } while (this.siteCursor.moveToNext());
            }
        }
    }

    @Override
    public void onBackPressed() {
        Trace.d(TAG, "onBackPressed: entered");

        super.onBackPressed();
    }

    /**************************************************************************************************************************************
     * @ Site List
     *  - if no site is available, then will display a text message telling instructions on  how to use the app
     **************************************************************************************************************************************
     */
    private void setupHelpNote() {
        this.helpNote = (TextView) findViewById(R.id.site_list_welcome);
        // Fills the welcome template with the app name after removing every "+" character, so a
        // name such as "Sync+" is shown as "Sync".
        final String welcomeNote = String.format(this.getString(R.string.str_welcome_note), this.getString(R.string.app_name).replace("+", ""));
        this.helpNote.setText(welcomeNote);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_page, menu);
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit_site:
                // Edit mode only toggles when the table has at least one site;
                // notifyDataSetChanged rebinds every row so the handles and delete icons follow
                // the new mode.
                int numberOfSites = tableSite.entryCount();
                if (numberOfSites != 0) {
                    boolean editMode = globalData.isEditMode();
                    globalData.setEditMode(!editMode);
                    siteListAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.action_add_site: //Add New Site in the List
                // Same add-site launch as the add button, reached from the options menu.
                Intent intent = new Intent(this, SiteAddEditActivity.class);
                intent.putExtra("action", "add");
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /*************************************************************************************************************************************
     * @ Settings
     * - settings button opens the app settings screen
     *************************************************************************************************************************************
     */
    //Settings Button
    private void addListenerSettingsButton() {

        final Button button = (Button) findViewById(R.id.button_settings);
        button.setOnClickListener(new OnClickListener() {
            // click listener called by Android
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(context, SettingsActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Cursor adapter for the drag-sortable list. The library base class tracks the moved row
     * positions; this subclass also mirrors drops into sites and binds each row's controls and
     * background.
     */
    protected class MAdapter extends SimpleDragSortCursorAdapter {

        private SiteListActivity mContext = null;

        private ArrayList<Object> bgImagesList;

        public MAdapter(final SiteListActivity ctxt, final int layout, final Cursor c, final String[] cols, final int[] ids, final int flags) {
            super(ctxt, layout, c, cols, ids, flags);

            this.mContext = ctxt;

            // Default backgrounds; setDefaultBg skips the first two entries and cycles through the
            // rest.
            this.bgImagesList = GlobalData.preLoadedBackgroundImages();
        }

        @Override
        public void drop(final int from, final int to) {
            // The base class records the new order first; the swaps below then move the same entry
            // within sites so that click lookups stay aligned.
            super.drop(from, to);

            Trace.d("SITE LIST", "SITE LIST DROP : from: " + from + " to: " + to);

            // Adjacent swaps shift the dragged item one slot at a time. With from 3 and to 1, the
            // swaps are (3,2) then (2,1), so item 3 lands at 1 and the old items 1 and 2 move down
            // one slot.
            if (from > to) {
                for (int idx = from; idx != to; idx--) {
                    Collections.swap(sites, idx, idx - 1);
                }
            } else {
                for (int idx = from; idx != to; idx++) {
                    Collections.swap(sites, idx, idx + 1);
                }
            }

        }

        @Override
        public void remove(final int which) {
            // Reads the _id column of the row at this list position and deletes that site through
            // the activity, which also refreshes the list.
            final Cursor c = (Cursor) super.getItem(which);
            final String id = c.getString(c.getColumnIndex("_id"));
            final long siteId = Long.parseLong(id);
            this.mContext.deleteSite(siteId);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View rowView = super.getView(position, convertView, parent);

            // Each bind loads the full Site by the row's _id so that its mode image can choose the
            // background.
            final Cursor cursor = (Cursor) super.getItem(position);
            final String id = cursor.getString(cursor.getColumnIndex("_id"));
            final long siteId = Long.parseLong(id);
            final Site site = tableSite.getSiteInformation(siteId);

            // Forces every row to the fixed row height, which also sets the height used when
            // backgrounds are resized.
            rowView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.site_list_row_height)));

            ImageView dragHandle = (ImageView) rowView.findViewById(R.id.drag_handle);
            // The drag handle is visible and enabled only in edit mode.
            if (dragHandle != null) {
                dragHandle.setEnabled(globalData.isEditMode());
                if (globalData.isEditMode()) {
                    dragHandle.setVisibility(View.VISIBLE);
                } else {
                    dragHandle.setVisibility(View.GONE);
                }
            }

            ImageView siteSettings = (ImageView) rowView.findViewById(R.id.site_settings);
            if (siteSettings != null) {
                // Row settings are hidden in edit mode; the tag carries the site id so the click
                // handler can read it back from the view.
                siteSettings.setVisibility(globalData.isEditMode() ? View.INVISIBLE : View.VISIBLE);
                siteSettings.setTag(siteId);
                siteSettings.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        long id = ((Long) v.getTag()).longValue();

                        Intent intent = new Intent(context, SiteAddEditActivity.class);
                        intent.putExtra("id", id);
                        intent.putExtra("action", "edit");
                        // The position is captured when the row is bound, so the edit screen
                        // receives the index the row had at that time.
                        intent.putExtra("KEY_SELECTED_SITE_INDEX", position);
                        mContext.startActivity(intent);
                    }
                });
            }

            final ImageView siteClickRemove = (ImageView) rowView.findViewById(R.id.site_click_remove);
            if (siteClickRemove != null) {
                // The delete icon shows and is clickable only in edit mode.
                siteClickRemove.setVisibility(globalData.isEditMode() ? View.VISIBLE : View.GONE);
                siteClickRemove.setClickable(globalData.isEditMode());
                siteClickRemove.setImageResource(R.drawable.ic_del);

                final ImageView clickRemove = (ImageView) rowView.findViewById(R.id.click_remove);
                if (clickRemove != null) {
                    // The inner remove control starts hidden on every bind, and each tap on the
                    // delete icon toggles it between shown and hidden.
                    clickRemove.setVisibility(View.GONE);
                    siteClickRemove.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            final int visibility = clickRemove.getVisibility();
                            if (visibility != View.VISIBLE) {
                                clickRemove.setVisibility(View.VISIBLE);
                            } else {
                                clickRemove.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }

            TextView siteDescriptionTV = (TextView) rowView.findViewById(R.id.site_description);
            // When the global option is on, the serial number is prefixed to the description
            // already bound, e.g. "ABC123:Home office".
            if (siteDescriptionTV != null && globalData.isSerialNumberSiteDescriptionPrefix()) {
                String siteSerialNumber = cursor.getString(cursor.getColumnIndex("serialNumber"));
                siteDescriptionTV.setText(siteSerialNumber + ":" + siteDescriptionTV.getText().toString().trim());
            }

            // getView runs on the UI thread, where runOnUiThread executes the runnable at once, so
            // the background is set before the row is returned.
            context.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            /*Background Image associated with each site */
                            String modeImage = site.getModeImage();
                            if(!TextUtils.isEmpty(modeImage)) {
                                if(modeImage.startsWith("default://")) {

                                    setDefaultBg(position, rowView);

                                } else if(modeImage.startsWith("preset://")) {

                                    String presetImagePath = modeImage.replace("preset://", "");
                                    if (presetImagePath.contains("#")) {
                                        String pathParts[] = presetImagePath.split("#");
                                        if (pathParts != null && pathParts.length > 0) {
                                            presetImagePath = pathParts[0];
                                        }
                                    }
                                    setPresetImageBg(presetImagePath, rowView);
                                }

                            } else {
                                setDefaultBg(position, rowView);
                            }

                        }
                    }
            );

            return rowView;
        }

        /**
         * Picks default image position % (size - 2) + 2, so the list needs more than two entries.
         * With 6 entries, positions 0 to 3 use images 2 to 5 and position 4 wraps back to image 2.
         * Only Integer entries are loaded, as resource ids.
         */
        private void setDefaultBg(int position, View rowView) {
            ImageView siteBgImageView = (ImageView) rowView.findViewById(R.id.siteBgImageView);

            //skip the first two preloaded images and cycle through the rest
            int defaultImgIdx = position % (bgImagesList.size() - 2);
            Object customBgImage = bgImagesList.get(defaultImgIdx + 2);
            if(customBgImage instanceof Integer) {
                Picasso.with(context).load(((Integer) customBgImage)).resize(metrics.widthPixels, getResources().getDimensionPixelSize(R.dimen.site_list_row_height)).centerCrop().noFade().into(siteBgImageView);
            }

        }

        private void setPresetImageBg(String presetImagePath, View rowView) {
            ImageView siteBgImageView = (ImageView) rowView.findViewById(R.id.siteBgImageView);

            // Loads the preset file from disk, resized to screen width by row height and
            // center-cropped without a fade.
            Picasso.with(context).load(new File(presetImagePath)).resize(metrics.widthPixels, getResources().getDimensionPixelSize(R.dimen.site_list_row_height)).centerCrop().noFade().into(siteBgImageView);
        }
    }

    /**
     * Turns the app-link parameters into a new site. A busy dialog shows while the background step
     * decrypts the URL and serial number and downloads the payload. The UI-thread step then
     * decrypts the reply with the same key and IV and inserts the site.
     */
    private class DownloadCredentialsTask extends AsyncTask<Void, Void, String> {

        private AESCipher aesCipher = AESCipher.getInstance();

        /**
         * Set in doInBackground and reused in onPostExecute to decrypt the reply; it stays null if
         * key decoding fails, and the later decryption error is then caught and shown as an alert.
         */
        private SecretKey secretKey;

        private String sidCipherB64;
        private String sKeyB64;
        private String ivB64;
        private String credUrlCipherB64;

        public DownloadCredentialsTask(String sidCipherB64, String sKeyB64, String ivB64, String credUrlCipherB64) {
            this.sidCipherB64 = sidCipherB64;
            this.sKeyB64 = sKeyB64;
            this.ivB64 = ivB64;
            this.credUrlCipherB64 = credUrlCipherB64;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utility.getInstance().displayBusyDialog(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            try {
                // CipherTextIv is built from "iv:ciphertext", and the one IV from the link is
                // paired with both encrypted parameters and with the downloaded reply.
                CipherTextIv credUrlCipherTxtIV = new CipherTextIv(ivB64+":"+credUrlCipherB64);

                // The key parameter is decoded as URL-safe Base64 and used as a raw AES key.
                byte[] encodedKey       = Base64.decode(sKeyB64, Base64.URL_SAFE);
                secretKey  = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");

                String decryptedCredUrl = aesCipher.decryptString(credUrlCipherTxtIV, secretKey);
                Trace.d(TAG, "<>decryptedCredUrl: "+decryptedCredUrl);

                CipherTextIv snoCipherTxtIV = new CipherTextIv(ivB64+":"+sidCipherB64);

                String decryptedSno = aesCipher.decryptString(snoCipherTxtIV, secretKey);
                Trace.d(TAG, "<>decryptedSno: "+decryptedSno);

                // Any exception in these steps leaves the result null, which onPostExecute ends up
                // reporting as an error.
                result = APIManager.downloadCredentilas(decryptedSno, decryptedCredUrl);

            } catch(Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            Utility.getInstance().dismissBusyDialog();

            // A reply that starts with "{" is treated as an error envelope. A non-null error stops
            // here with an alert, and blank or literal "null" messages are replaced by the generic
            // cached-credential text.
            if(!TextUtils.isEmpty(response) && response.trim().startsWith("{")) {
                String error = APIManager.getError(response, getString(R.string.error_cache_cred));
                if (error != null) {
                    if(error.trim().equalsIgnoreCase("null") || error.trim().equalsIgnoreCase("")) {
                        error = getString(R.string.error_cache_cred);
                    }
                    Utility.getInstance().showAlert(context, error, false);
                    return;
                }
            }

            try {
                // Otherwise the reply is taken as ciphertext under the link's IV. A null reply or
                // failed decryption falls to the catch below and shows the generic alert.
                CipherTextIv cipherTextIv = new CipherTextIv(ivB64+":"+response);

                String decryptedStr = aesCipher.decryptString(cipherTextIv, secretKey);
                Trace.d(TAG, "<>decryptedStr received");

                // The decrypted payload is parsed field by field in addNewSite, which then
                // refreshes the list.
                addNewSite(decryptedStr);

            } catch (Exception e) {
                e.printStackTrace();
                Utility.getInstance().showAlert(context, getString(R.string.error_cache_cred), false);
            }
        }
    }

}

package com.melvodex.ultraconnect.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvodex.ultraconnect.asynctasks.LogoutUserTask;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSetting;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import java.util.Locale;

/**
 * Activity to handle the list of menu items.
 */
public class MenuActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnClickListener {

    /** The tag that is used for logging from this activity. */
    private String TAG = MenuActivity.class.getSimpleName();

    /** The global data to keep track of certain properties. */
    private GlobalData globalData = GlobalData.getGlobalData();

    /** Close button menu item ImageView. */
    private ImageView closeButton;
    /** Users button menu item TextView. */
    private TextView usersButton;
    /**  Divider line above Help Video menu item */
    private View helpVideosDivider;
    /** The ID given to a site from the database. */
    private long siteID;
    /** The Sites button menu item TextView. */
    private TextView sitesButton;
    /** Settings button menu item TextView. */
    private TextView settingsButton;
    /** Advanced button menu item TextView. */
    private TextView advancedButton;
    /** The button for setting up a new camera, Wifi camera AP that is. */
    private TextView newDeviceSetupBtn;
    /** Help Video menu item layout. */
    private LinearLayout helpVideosLayout;
    /**
     * The "new" badge label and the title text of the help-videos item.
     */
    private TextView helpVideosNewLbl, helpVideosTitleLbl;
    /**  Divider line above Hub Setup menu item */
    private View hubSetupDivider;
    /**
     * Hub setup item, with its "new" badge and title labels, shown in the general menu.
     */
    private LinearLayout hubSetupLayout;
    private TextView hubSetupNewLbl, hubSetupTitleLbl;
    /**  Divider line above Dealer Info menu item */
    private View dealerInfoDivider;
    /** Languages button menu item TextView. */
    private TextView languagesButton;
    /** History button menu item TextView. */
    private TextView historyButton;
    /** The Global Settings button TextView. */
    private TextView globalSettingsButton;
    /** The edit list/edit mode button TextView. */
    private TextView editSiteList;
    /** The About button TextView. */
    private TextView aboutButton;
    /** The Change PIN button TextView. */
    private TextView changePINButton;
    /** Dealer Info TextView. */
    private TextView dealerInfoTv;
    /** Overview button menu item for site specific TextView. */
    private TextView overviewButton;
    /** Lights button menu item for site specific TextView. */
    private TextView lightsButton;
    /** Thermostats button menu item for site specific TextView. */
    private TextView thermostatsButton;
    /** Cameras button menu item TextView. */
    private TextView camerasButton;
    /** Locks button menu item TextView. */
    private TextView locksButton;
    /** Sensors button menu item TextView. */
    private TextView sensorsButton;
    /** ScrollView for the site specific menu items. */
    private ScrollView menuSite;
    /** LinearLayout for the general menu items. */
    private LinearLayout menuGeneral;
    /** The mode the menu is in: app or web. */
    private String menuMode;
    /** Legacy session variable. */
    private String legacySession;
    /** Legacy server string variable. */
    private String legacyServer;
    /** Legacy web key. */
    private String webkey;
    /** The panel PIN. */
    private String panelPin;

    /**
     * Alexa setup item, hidden unless setVisibility shows it in web mode.
     */
    private LinearLayout menuAlexaSetupLayout;
    private TextView menuAlexaSetupTxt1, menuAlexaSetupTxt2;

    /** Database helper. */
    private Database db;
    /** TableSite helper. */
    private TableSite tableSite;
    /** TableSetting helper. */
    private TableSetting tableSetting;

    /** CTS access token of the site. */
    private String ctsAccessToken;

    /**
     * Dividers hidden together with their menu items so no orphan lines remain.
     */
    private View dividerUsers;
    private View dividerChangePin;
    private View dividerHistory;
    private View dividerSettings;
    private View dividerAdvanced;
    private View dividerNewDeviceSetup;

    /**
     * Capability flags from the web bundle; each stays false unless the bundle sets it.
     */
    private boolean hasJsHistory = false;
    private boolean hasJsUser = false;
    private boolean supportWifiAPI = false;
    private boolean supportCameraSync = false;

    /**
     * Menu bits default to true, which in app mode leaves every site item visible, though the
     * whole site menu is hidden there.
     */
    private boolean hasAdv = true;
    private boolean hasUsers = true;
    private boolean hasHistory = true;
    private boolean hasSetting = true;
    private boolean hasLightsLocksThermostats = true;
    private boolean hasCameras = true;

    /* Context for the class. */
    private MenuActivity context;

    /**
     * onCreate: Used to instantiate the UI. Called when activity starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Applies the stored locale before setContentView so the inflated layout and getString
        // calls below use the chosen language.
        globalData.setLocale(this);

        // Default of -1, if a web menu, will be set to the right siteID below
        siteID = -1L;

        setContentView(R.layout.activity_menu);

        // Callers that pass no extras (or no "menuMode") get the global menu.
        Bundle bundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        menuMode = bundle.getString("menuMode", "global");
        legacyServer = bundle.getString("legacyServer");
        legacySession = bundle.getString("legacySession");
        webkey = bundle.getString("legacyWebKey");
        // panelPin stays null when the key is absent, and onClick then forwards null to
        // WebViewActivity.
        if (bundle.containsKey("panelPin")) {
            panelPin = bundle.getString("panelPin", "");
        }

        // open our connection to the database
        db = Database.getDatabase(this);
        // Both tables are opened before the web branch, which reads the site row through
        // tableSite.
        tableSite = db.openTableSite();
        tableSetting = db.openTableSetting();

        // Setup the OnClick events
        setOnClicks();

        // determine if using web menu items
        if (menuMode.equals("web")) {
            // getLong returns 0 when "siteID" is missing, which replaces the -1 default. In app
            // mode siteID stays -1 and is still forwarded as "id" by onClick.
            siteID = bundle.getLong("siteID"); // Get the site id from the bundle
            Site siteData = tableSite.getSiteInformation(siteID);
            if (siteData != null) {
                // A missing site row leaves ctsAccessToken null, and setVisibility treats that the
                // same as an empty token.
                ctsAccessToken = siteData.getCtsAccessToken();
            }
            // These six flags use getBoolean with no default, so a missing key reads as false and
            // hides the item. The field defaults of true apply only in app mode. This branch must
            // run after setOnClicks and before setVisibility, which reads these flags.
            hasAdv = bundle.getBoolean("MENU_BITS_ADV"); // Get if has adv setting.
            hasUsers = bundle.getBoolean("MENU_BITS_USER"); // Get if has users setting.
            hasHistory = bundle.getBoolean("MENU_BITS_HISTORY"); // Get if has history setting.
            hasSetting = bundle.getBoolean("MENU_BITS_SETTING"); // Get if has settings setting.
            hasLightsLocksThermostats = bundle.getBoolean("MENU_LIGHTS_LOCKS_THERMOSTATS"); // Get if it has Lights/Locks/Thermostats .
            hasCameras = bundle.getBoolean("MENU_CAMERAS"); // Get if it has Cameras .
            // The JS and capability flags default to false, so the legacy web pages and hidden
            // extras are used unless the caller opts in.
            hasJsHistory = bundle.getBoolean("MENU_BITS_HISTORY_JS", false);
            hasJsUser = bundle.getBoolean("MENU_BITS_USER_JS", false);
            supportWifiAPI = bundle.getBoolean("MENU_SUPPORT_WIFI_API", false);
            supportCameraSync = bundle.getBoolean("MENU_SUPPORT_CAMERA_SYNC", false);
        }

        // Setup visibility rules
        setVisibility(menuMode);
    }

    /**
     * Determines if either the general menu items or the site specific menu
     * items should be visible on screen.
     *
     * @param mode
     *            The mode of the menu, in app or in web.
     */
    private void setVisibility(String mode) {
        menuSite = (ScrollView) findViewById(R.id.menu_site_specific);
        menuGeneral = (LinearLayout) findViewById(R.id.menu_general);

        // Set menu items to visible based on mode
        if (mode.equals("web")) {
            menuSite.setVisibility(View.VISIBLE);
            menuGeneral.setVisibility(View.GONE);
            if (!hasHistory) {
                historyButton.setVisibility(View.GONE);
                dividerHistory.setVisibility(View.GONE);
            }
            if (!hasSetting) {
                settingsButton.setVisibility(View.GONE);
                dividerSettings.setVisibility(View.GONE);
            }
            if (!hasAdv) {
                advancedButton.setVisibility(View.GONE);
                dividerAdvanced.setVisibility(View.GONE);
            }

            if (!hasLightsLocksThermostats) {
                lightsButton.setVisibility(View.GONE);
                locksButton.setVisibility(View.GONE);
                // Thermostats stay visible without lights or locks if the site has a CTS access
                // token.
                if (TextUtils.isEmpty(ctsAccessToken)) {
                    thermostatsButton.setVisibility(View.GONE);
                }
            }
            if (!hasCameras) {
                camerasButton.setVisibility(View.GONE);
            }

            if (!hasUsers) {
                usersButton.setVisibility(View.GONE);
                dividerUsers.setVisibility(View.GONE);
            } else {
                // Change PIN is shown only when users are enabled and handled in-app. When users
                // are disabled, both items are governed only by hasUsers.
                if (!hasJsUser) {
                    changePINButton.setVisibility(View.GONE);
                    dividerChangePin.setVisibility(View.GONE);
                }
            }
            // This branch only makes the item visible; nothing in this class hides it.
            if (supportCameraSync) {
                dividerNewDeviceSetup.setVisibility(View.VISIBLE);
                newDeviceSetupBtn.setVisibility(View.VISIBLE);
            }

            // Alexa menu option only shown when users are handled in-app
            if (hasUsers && hasJsUser) {
                // Alexa setup appears only when hasUsers and hasJsUser are both true.
                menuAlexaSetupLayout.setVisibility(View.VISIBLE);
            }
            // The logout-ignore flag is global: web mode clears it and app mode sets it, so it
            // always reflects the last menu opened.
            GlobalData.shouldIgnoreLogout = false;

        } else {
            menuSite.setVisibility(View.GONE);
            menuGeneral.setVisibility(View.VISIBLE);
            GlobalData.shouldIgnoreLogout = true;
        }

        // Also called from onResume, because dealer values can change while another screen is
        // open.
        toggleDealerInfoOpt();
    }

    /**
     * Used to assign views to variables, and assign OnClickListeners to views
     * that needed.
     */
    private void setOnClicks() {
        closeButton = (ImageView) findViewById(R.id.menu_close);
        aboutButton = (TextView) findViewById(R.id.menu_about);
        globalSettingsButton = (TextView) findViewById(R.id.menu_global);
        languagesButton = (TextView) findViewById(R.id.menu_languages);
        editSiteList = (TextView) findViewById(R.id.menu_edit_list);
        helpVideosDivider = findViewById(R.id.help_videos_divider);
        helpVideosLayout = (LinearLayout) findViewById(R.id.menu_help_videos_layout);
        helpVideosNewLbl = (TextView) findViewById(R.id.menu_help_videos_txt1);
        helpVideosTitleLbl = (TextView) findViewById(R.id.menu_help_videos_txt2);
        // Builds the "new" badge, for example "*NEW* ". toUpperCase() uses the default locale, and
        // the same pattern is repeated for hub setup and Alexa.
        String helpVideosLbl = String.format("*%1$s* ", getResources().getString(R.string.str_new)).toUpperCase();
        helpVideosNewLbl.setText(helpVideosLbl);
        helpVideosTitleLbl.setText(String.format("%1$s", getString(R.string.help_videos_title)));
        helpVideosLayout.setOnClickListener(this);

        // Help videos are only offered for some languages
        String selectedLan = GlobalData.toLanguageTag(this);
        // An empty language tag skips both branches and leaves the help-video rows as the layout
        // declares them.
        if (!TextUtils.isEmpty(selectedLan)) {
            // A case-insensitive exact match, so "en" matches only the bare tag, not "en-US" or
            // "en-GB".
            if (selectedLan.equalsIgnoreCase("es-MX") ||
                    selectedLan.equalsIgnoreCase("fr-CA") ||
                    selectedLan.equalsIgnoreCase("en-AU") ||
                    selectedLan.equalsIgnoreCase("pt-BR") ||
                    selectedLan.equalsIgnoreCase("en")) {
                helpVideosDivider.setVisibility(View.VISIBLE);
                helpVideosLayout.setVisibility(View.VISIBLE);
            } else {
                helpVideosDivider.setVisibility(View.GONE);
                helpVideosLayout.setVisibility(View.GONE);
            }
        }

        hubSetupDivider = findViewById(R.id.hub_setup_divider);
        hubSetupLayout = findViewById(R.id.menu_hub_setup_layout);
        hubSetupNewLbl = findViewById(R.id.menu_hub_setup_txt1);
        hubSetupTitleLbl = findViewById(R.id.menu_hub_setup_txt2);
        String hubSetupLbl = String.format("*%1$s* ", getResources().getString(R.string.str_new)).toUpperCase();
        hubSetupNewLbl.setText(hubSetupLbl);
        hubSetupTitleLbl.setText(String.format("%1$s", getString(R.string.lbl_hub_setup)));
        hubSetupLayout.setOnClickListener(this);

        dealerInfoDivider = findViewById(R.id.dealer_info_divider);
        dealerInfoTv = (TextView) findViewById(R.id.menu_dealer_info);

        closeButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        dealerInfoTv.setOnClickListener(this);
        globalSettingsButton.setOnClickListener(this);
        languagesButton.setOnClickListener(this);
        editSiteList.setOnClickListener(this);

        // site specific menu items
        usersButton = (TextView) findViewById(R.id.menu_users);
        dividerUsers = findViewById(R.id.divider_users);
        usersButton.setOnClickListener(this);
        changePINButton = (TextView) findViewById(R.id.menu_change_pin);
        dividerChangePin = findViewById(R.id.divider_change_pin);
        changePINButton.setOnClickListener(this);
        settingsButton = (TextView) findViewById(R.id.menu_settings);
        dividerSettings = findViewById(R.id.divider_settings);
        settingsButton.setOnClickListener(this);
        advancedButton = (TextView) findViewById(R.id.menu_advanced);
        dividerAdvanced = findViewById(R.id.divider_advanced);
        advancedButton.setOnClickListener(this);
        historyButton = (TextView) findViewById(R.id.menu_history);
        dividerHistory = findViewById(R.id.divider_history);
        historyButton.setOnClickListener(this);
        newDeviceSetupBtn = (TextView) findViewById(R.id.menu_new_device_setup);
        dividerNewDeviceSetup = findViewById(R.id.divider_new_device_setup);
        newDeviceSetupBtn.setOnClickListener(this);
        menuAlexaSetupLayout = (LinearLayout) findViewById(R.id.menu_alexa_setup_layout);
        menuAlexaSetupTxt1 = (TextView) findViewById(R.id.menu_alexa_setup_txt1);
        menuAlexaSetupTxt2 = (TextView) findViewById(R.id.menu_alexa_setup_txt2);
        String alexaLbl = String.format("*%1$s* ", getResources().getString(R.string.str_new)).toUpperCase();
        menuAlexaSetupTxt1.setText(alexaLbl);
        // The Alexa "new" badge text is set but always hidden.
        menuAlexaSetupTxt1.setVisibility(View.GONE);
        menuAlexaSetupTxt2.setText(String.format("%1$s", "AMAZON\u00AE ALEXA").toUpperCase());
        menuAlexaSetupLayout.setOnClickListener(this);

        // Sites
        sitesButton = (TextView) findViewById(R.id.menu_sites);
        sitesButton.setOnClickListener(this);

        // devices
        overviewButton = (TextView) findViewById(R.id.menu_devices_overview);
        lightsButton = (TextView) findViewById(R.id.menu_devices_lights);
        thermostatsButton = (TextView) findViewById(R.id.menu_devices_thermostat);
        camerasButton = (TextView) findViewById(R.id.menu_devices_camera);
        locksButton = (TextView) findViewById(R.id.menu_devices_locks);
        sensorsButton = (TextView) findViewById(R.id.menu_devices_sensors);
        overviewButton.setOnClickListener(this);
        lightsButton.setOnClickListener(this);
        thermostatsButton.setOnClickListener(this);
        camerasButton.setOnClickListener(this);
        locksButton.setOnClickListener(this);
        sensorsButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        toggleDealerInfoOpt();
    }

    /** Method to hide the dealer info option if global data is empty. */
    private void toggleDealerInfoOpt() {
        // Guards against running before setOnClicks has assigned the views.
        if (dealerInfoTv != null && dealerInfoDivider != null) {
            // Hide dealer info, if there are no values in global data
            String dealerValue = globalData.getDealerValues();
            // A whitespace-only dealer value counts as empty and hides the item.
            boolean dealerValExists = (!TextUtils.isEmpty(dealerValue) && dealerValue.trim().length() > 0) ? true
                    : false;

            // Show or hide based on value
            dealerInfoTv.setVisibility(dealerValExists ? View.VISIBLE : View.GONE);
            dealerInfoDivider.setVisibility(dealerValExists ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Used to determine what button was selected.
     */
    @Override
    public void onClick(View v) {
        // This intent is built on every click but started only by the legacy web-page cases. Each
        // of those sets "legacyWebPath" just before startActivity.
        Intent i = new Intent(context, WebViewActivity.class);

        i.putExtra("id", siteID);
        i.putExtra("panelPin", panelPin);
        i.putExtra("legacySession", legacySession);
        i.putExtra("legacyServer", legacyServer);
        i.putExtra("isCalledFromMenu", true);

        // An empty result intent. The caller tells menu choices apart only by result code: 1–6 for
        // device screens, 7 for sites, 1000–1003 for in-app history, users, change PIN and Alexa.
        // Changing a code breaks the caller.
        Intent result = new Intent();
        switch (v.getId()) {
            case R.id.menu_close:
                // Closing sets no result, so the caller sees the default canceled result.
                finish();
                break;
            case R.id.menu_about:

                // Create the intent for about and start it
                Intent openAbout = new Intent(context, AboutActivity.class);
                startActivity(openAbout);

                // finish off intent activity
                finish();
                break;
            case R.id.menu_global:

                // Create the intent for settings and start it
                Intent openSettings = new Intent(context, SettingsActivity.class);
                startActivity(openSettings);

                // finish off intent activity
                finish();
                break;
            case R.id.menu_languages:
                Intent openLanguages = new Intent(this, LanguageSelectionActivity.class);
                startActivity(openLanguages);
                // finish off intent activity
                finish();
                break;
            case R.id.menu_edit_list:

                // Change edit mode value to allow for re-ordering of sites
                globalData.setEditMode(true);

                // finish off intent activity
                finish();
                break;

            case R.id.menu_help_videos_layout:
                Intent video = new Intent(context, HelpVideosActivity.class);
                startActivity(video);
                finish();
                break;

            case R.id.menu_hub_setup_layout:
                displayHubSetupConfirmationDialog();
                break;

            case R.id.menu_dealer_info:

                // Create the intent for dealer info and start it
                Intent openDealerInfo = new Intent(context, DealerInfoActivity.class);
                startActivity(openDealerInfo);

                // finish off intent activity
                finish();
                break;
            case R.id.menu_sites:
                // logout of the session.
                if (menuMode.equals("web")) {
                    if (!TextUtils.isEmpty(legacyServer) && !TextUtils.isEmpty(legacySession)) {
                        // The logout runs only in web mode and only when both server and session
                        // are non-empty. Result 7 is still returned either way.
                        new LogoutUserTask(this, legacyServer, legacySession).execute();
                    }
                }

                setResult(7, result);
                finish();
                break;
            case R.id.menu_devices_overview:
                setResult(1, result);
                finish();
                break;
            case R.id.menu_devices_lights:
                setResult(2, result);
                finish();
                break;
            case R.id.menu_devices_thermostat:
                setResult(3, result);
                finish();
                break;
            case R.id.menu_devices_camera:
                setResult(4, result);
                finish();
                break;
            case R.id.menu_devices_locks:
                setResult(5, result);
                finish();
                break;
            case R.id.menu_devices_sensors:
                setResult(6, result);
                finish();
                break;
            case R.id.menu_users:
                // With in-app users the caller handles the screen (1001). Otherwise the legacy PIN
                // page opens directly, and the result stays the default canceled one.
                if (hasJsUser) {
                    setResult(1001, result);
                } else {
                    i.putExtra("legacyWebPath", "/user/configpins.htm");
                    startActivity(i);
                }
                finish();
                break;
            case R.id.menu_change_pin:
                // Change PIN opens the same legacy page as Users when hasJsUser is false.
                if (hasJsUser) {
                    setResult(1002, result);
                } else {
                    i.putExtra("legacyWebPath", "/user/configpins.htm");
                    startActivity(i);
                }
                finish();
                break;
            case R.id.menu_history:
                if (hasJsHistory) {
                    // 1000 hands history to the caller. Only the legacy history page receives the
                    // web key.
                    setResult(1000, result);
                } else {
                    i.putExtra("legacyWebPath", "/user/history.htm");
                    i.putExtra("legacyWebKey", webkey);

                    startActivity(i);
                }
                finish();
                break;
            case R.id.menu_settings:
                i.putExtra("legacyWebPath", "/muser/config2.htm");
                startActivity(i);

                // finish off intent activity
                finish();
                break;
            case R.id.menu_advanced:
                i.putExtra("legacyWebPath", "/protect/config1.htm");
                startActivity(i);

                // finish off intent activity
                finish();
                break;
            case R.id.menu_new_device_setup:
                Intent openCamWizard = new Intent(context, CameraSetupWizardActivity.class);
                // In app mode siteID is -1 here. The wizard receives supportWifiAPI, which is
                // false unless the web bundle set it.
                openCamWizard.putExtra("id", siteID);
                openCamWizard.putExtra("MENU_SUPPORT_WIFI_API", supportWifiAPI);
                startActivity(openCamWizard);
                finish();
                break;
            case R.id.menu_alexa_setup_layout:
                setResult(1003, result);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Asks for dealer confirmation before opening hub setup. The menu closes only if the user
     * confirms.
     */
    private void displayHubSetupConfirmationDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(getString(R.string.hub_setup_confirmation_msg));
        // The dialog cannot be dismissed by back or by tapping outside, so one of the two buttons
        // must be chosen.
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(R.string.str_im_dealer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(context, HubSetupActivity.class));
                finish();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });

        //create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // Showing a dialog on a finishing activity can raise a window-leak error, so it is skipped
        // then.
        if (!context.isFinishing())
            alertDialog.show();
    }

    /**
     * Handles a choice from a language list dialog. position indexes getLangValues() and must be
     * within its bounds, or an exception is thrown.
     */
    @Override
    public void onClick(DialogInterface dialog, int position) {
        Locale locale = globalData.getLangValues()[position];

        boolean isUnsupported = ((locale.getISO3Language()==null) || (locale.getISO3Country()==null));
        if (!isUnsupported) {
            String language = locale.getLanguage();
            String country = locale.getCountry();
            // Save all values
            globalData.putSharedString("userLanguage", language);
            globalData.putSharedString("userCountry", country);
            Trace.d("Menu Activity", "Selected Locale language ["+language+"] country ["+country+"]");
        }
        dialog.dismiss();

        // Relaunches the app's launch activity, clearing activities above it, so screens rebuild
        // with the saved language. getLaunchIntentForPackage can return null, which would throw at
        // addFlags.
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}

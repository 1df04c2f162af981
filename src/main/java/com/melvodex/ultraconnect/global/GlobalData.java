/*
 * Holds process-wide app state in one lazily created instance: in-memory flags such as edit mode,
 * values kept in two SharedPreferences stores, the language lists, and helpers for the network,
 * Wi-Fi, screen orientation, streams and XML text. One store is the "default" file, which each
 * method opens through the application instance on every call. The other is the settings object
 * handed to setAppInfor, and the getShared and putShared methods use only that one. setAppInfor
 * must run before the settings-based methods: until then settings is null, reads fall back to -1,
 * null or the given default, and writes are dropped.
 */
package com.melvodex.ultraconnect.global;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.iid.InstanceID;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.MemoryUtils;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class GlobalData
{
    /**
     * The only instance, created on the first getGlobalData call and returned by every later call.
     */
    private static GlobalData singletonGlobalData = null;

    public static int LAUNCH_IMAGE_TIME_TO_DISPLAY = 3000;

    // Turned off by default, but global so it can be turned on for testing (either in code or via the debugger)
    public static boolean shouldIgnoreLogout = false;

    // language tag such as "en-US", derived from the current configuration locale
    private static String langTag = "";

    public static String DEEP_LINK_URL = "https://deeplink.vendor.example/dp/ultrasyncplus/site";
    public static String APP_STORE_LINK = "com.melvodex.ultrasyncplus".equalsIgnoreCase("com.melvodex.ultrasyncplus") ? "https://itunes.apple.com/in/app/ultrasync/id1103085533?mt=8" : "https://itunes.apple.com/" ;
    public static String PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=com.melvodex.ultrasyncplus";

    // Link which opens homeowner help videos.
    public static final String HOMEOWNER_HELP_VIDEOS_LINK = ("com.melvodex.ultrasyncplus".equalsIgnoreCase("com.melvodex.cor")) ? "https://home-support.example/en/us/home-automation/support/" :  "http://help.vendor.example/help-videos/ultrasync";

    // Selectable xserver URLs, indexed by the stored selected position
    public static final String xserver_url_array[] =
        {
            "https://auth-a.vendor.example",
            "https://auth-qa1.vendor.example",
            "https://relay-devel1.vendor.example",
            "https://tunnel-eu1a.vendor.example"
        };

    // Default background images
    public static ArrayList<Object> preLoadedBackgroundImages() {
        // A new list is built on each call, so a caller may change it without affecting others.
        // Indexes 0 and 1 hold the two reserved string keys and every later entry is a drawable
        // resource id; cacheDefaultBgImage relies on this layout when it skips the first two.
        return new ArrayList<>(Arrays.asList(
                new Serializable[]{
                        "UploadPic",        // feature key special value for upload button
                        "Default",          // feature key special value for "Default" background
                        R.drawable.cbg_brushed_metal,
                        R.drawable.cbg_living_room1,
                        R.drawable.cbg_living_room2,
                        R.drawable.cbg_welcome_mat,
                        R.drawable.cbg_lantern,
                        R.drawable.cbg_night_sky,
                }
        ));
    }

    /**
     * Scales by the screen density relative to the 160 dpi baseline: on a 480 dpi screen, 10 dp
     * gives 10 * (480 / 160) = 30 px. Dividing by 160f keeps the ratio fractional, so 240 dpi
     * gives 1.5 rather than 1.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }


    //Global variable editMode.
    //It will be set when user click "Edit" button or Cancel when edit site layout.
    private boolean editMode = false;
    /**
     * Edit mode and the flags below live only in memory on the singleton, so they start false
     * again whenever the process restarts.
     */
    public boolean isEditMode() {
        return editMode;
    }
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    ///This control difference mode between Prompt Description and Prompt S.N
    private boolean serialNumberSiteDescriptionPrefix = false;
    public boolean isSerialNumberSiteDescriptionPrefix() {
        return serialNumberSiteDescriptionPrefix;
    }

    public void setSerialNumberSiteDescriptionPrefix(boolean serialNumberSiteDescriptionPrefix) {
        this.serialNumberSiteDescriptionPrefix = serialNumberSiteDescriptionPrefix;
    }

    //Use to decide to use UltraSyncPlus cloud or UltraSync Cloud in Add Site Manually.
    private boolean openSesame = false;
    public boolean isOpenSesame() {
        return openSesame;
    }
    /**
     * Besides setting the in-memory flag, switching it off writes the current server position back
     * to the "default" file with a synchronous commit. In either case the Trace debug logging
     * level follows the new flag.
     */
    public void setOpenSesame(boolean openSesame) {

        this.openSesame = openSesame;

        if (!openSesame)
        {
            SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = spSettings.edit();
            editor.putInt("delectedXServerPosition", getxServer_selected());
            editor.commit();
        }

        Trace.setDebugLoggingLevel(openSesame);
    }

    private boolean webviewInspect = false;
    public boolean isWebviewInspect() {
        return webviewInspect;
    }
    public void setWebviewInspect(boolean webviewInspect) {
        this.webviewInspect = webviewInspect;
    }

    private boolean isInBackground = false;
    public boolean isInBackground() {
        return isInBackground;
    }
    public void setIsInBackground(boolean isInBackground) {
        this.isInBackground = isInBackground;
    }

    /**
     * Stored under "delectedXServerPosition" with commit, which finishes the write before
     * returning, so an immediate getxServer_URL call sees the new position.
     */
    public void setxServer_selected(int xServer_selected) {

        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spSettings.edit();
        editor.putInt("delectedXServerPosition", xServer_selected);
        editor.commit();
    }

    /**
     * Returns 0, the first server entry, when no position has been stored yet.
     */
    public int getxServer_selected() {

        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);

        return spSettings.getInt("delectedXServerPosition", 0);
    }

    /**
     * The stored position is used directly as an index into xserver_url_array, so only positions 0
     * to 3 map to a URL.
     */
    public String getxServer_URL() {

        int seletedXServerPos = getxServer_selected();
        Trace.d("GlobalData", "seletedXServerPos: " + seletedXServerPos);

        return xserver_url_array[seletedXServerPos];
    }

    /**
     * The dealer info, values and logo path share one pattern. Each is a string under its own key
     * in the "default" file, reads return null when nothing is cached, and writes and removals use
     * commit, so they finish before the method returns.
     */
    public String getDealerInfo() {

        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);

        return spSettings.getString("dealerInfo", null);
    }

    /**
     * Passing null has the same effect as clearDealerInfo, since SharedPreferences treats a null
     * string put as a removal of the key.
     */
    public void cacheDealerInfo(String dealerInfo) {

        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spSettings.edit();
        editor.putString("dealerInfo", dealerInfo);
        editor.commit();
    }

    public void clearDealerInfo() {

        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spSettings.edit();
        editor.remove("dealerInfo");
        editor.commit();
    }

    public String getDealerValues() {

        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);

        return spSettings.getString("dealerValues", null);
    }

    public void cacheDealerValues(String dealerValues) {

        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spSettings.edit();
        editor.putString("dealerValues", dealerValues);
        editor.commit();
    }

    public void clearDealerValues() {

        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spSettings.edit();
        editor.remove("dealerValues");
        editor.commit();
    }

    public String getDealerLogoPath() {

        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);

        return spSettings.getString("dealerLogoPath", null);
    }

    public void cacheDealerLogoPath(String dealerLogoPath) {

        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spSettings.edit();
        editor.putString("dealerLogoPath", dealerLogoPath);
        editor.commit();
    }

    public void clearDealerLogoPath() {

        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spSettings.edit();
        editor.remove("dealerLogoPath");
        editor.commit();
    }

    /**
     * Starts from the currently stored value and replaces it only when the input is non-empty and
     * all digits, so input such as "abc" or "-5" keeps the previous setting. Parsed values are
     * clamped to 100..3000: "50" becomes 100, "2500" stays 2500 and "5000" becomes 3000.
     */
    public void storeVlcNetworkCache(String netCacheStr) {

        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spSettings.edit();

        int previousValue = getVlcNetworkCache();
        int value = previousValue > 0 ? previousValue : 1200;
        if (!TextUtils.isEmpty(netCacheStr) && TextUtils.isDigitsOnly(netCacheStr)) {
            try {
                value = Integer.parseInt(netCacheStr.trim());
            } catch (NumberFormatException e) {
                // Too many digits for an int: above the range, so it is clamped like "5000".
                value = 3000;
            }
            value = value < 100 ? 100 : value;
            value = value > 3000 ? 3000 : value;
        }
        editor.putInt("com.melvodex.ultrasyncplus.NET_CACHE", value);
        // apply writes to disk in the background, unlike the commit used by the dealer and server
        // setters. The in-memory preferences change at once, so a following getVlcNetworkCache
        // already returns the new value.
        editor.apply();
    }

    public int getVlcNetworkCache() {

        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);

        // Defaults to 1200 when nothing is stored, and clamps any stored value into 100..3000, so
        // a 50 written elsewhere reads back as 100.
        int value = spSettings.getInt("com.melvodex.ultrasyncplus.NET_CACHE", 1200);
        value = value < 100 ? 100 : value;
        value = value > 3000 ? 3000 : value;

        return value;
    }

    /**
     * These return the arrays themselves, not copies. The first pair follows the list chosen by
     * setAppInfor, while the Global pair always returns the 18-entry global list whatever list is
     * active.
     */
    public Locale[] getLangValues() {
        return langValues;
    }

    public CharSequence[] getChoiceList() {
        return choiceList;
    }

    public Locale[] getGlobalLangValues() {
        return langValues_GLOBAL;
    }

    public CharSequence[] getGlobalLangChoiceList() {
        return choiceList_GLOBAL;
    }

    // static method to create instance of GlobalData class
    public static GlobalData getGlobalData() {
        if (null != singletonGlobalData) {
            return singletonGlobalData;

        } else {

            Trace.i("GlobalData", "Init the singleton");
            // Created without arguments; the app id, version and settings only become real once
            // setAppInfor has run on this instance.
            singletonGlobalData = new GlobalData();

            return singletonGlobalData;
        }
    }

    private GlobalData() {

    }

    /**
     * Starts as the package name of this class and is replaced by the app id passed to
     * setAppInfor. getAppName returns the same value with "fcm." in front.
     */
    private String appName = this.getClass().getPackage().getName();
    public String getAppName( ) { return "fcm." + appName; }
    public String getAppIdentifier( ) {	return appName;	}

    /**
     * Brand checks on the application id (the package name given to setAppInfor), like the
     * fixed brand checks above. Redcare is the "BT" brand with the navigation drawer screens.
     */
    public boolean isRedcareBrand() {
        return "com.melvodex.redcare".equalsIgnoreCase(appName);
    }

    /**
     * True for the UltraSync+ app, whose camera proxy serves the live RTSP streams on the token
     * port 8054 (the port the web app screen always uses); other brands use port 80.
     */
    public boolean isDV() {
        return "com.melvodex.ultrasyncplus".equalsIgnoreCase(appName);
    }

    /**
     * These version defaults hold only until setAppInfor overwrites them; getAppVersion formats
     * whichever values are current.
     */
    private String appVersionName = "1.11.11";
    public String getAppVersionName() {
        return appVersionName;
    }

    private int appVersionCode = 44;
    public int getAppVersionCode() {
        return appVersionCode;
    }

    private SharedPreferences settings = null;
    /**
     * The active list and its labels start as the EU pair, so any code reading them before
     * setAppInfor sees that list.
     */
    private Locale[] langValues = langValues_EU;
    private CharSequence[] choiceList = choiceList_EU;
    /**
     * Returns -1, not defVal, while settings is unset; after setAppInfor, defVal is returned for a
     * missing key.
     */
    public int getSharedInt(String key, int defVal) {
        return (settings == null) ? -1 : settings.getInt(key, defVal);
    }

    /**
     * Returns null, not defVal, while settings is unset; after setAppInfor, defVal is returned for
     * a missing key.
     */
    public String getSharedString(String key, String defVal) {
        return (settings == null) ? null : settings.getString(key, defVal);
    }

    /**
     * LAN addresses of the camera's soft-AP and the Z-Wave hub: settings, with the devices' own
     * addresses as defaults, so that runs and tests point them at this machine.
     */
    public String getCameraApAddress() {
        // With settings set and no stored key, the device's own address given here is returned;
        // before setAppInfor the result is null.
        return getSharedString("cameraApAddress", "192.168.2.70");
    }

    public String getZwHubAddress() {
        return getSharedString("zwHubAddress", "192.168.1.3");
    }

    /**
     * Unlike the int and string getters, this one falls back to defValue while settings is unset.
     */
    public boolean getSharedBool(String key, boolean defValue) {
        return (settings != null) ? settings.getBoolean(key, defValue) : defValue;
    }

    /**
     * The put methods do nothing while settings is unset. They use apply, so the in-memory value
     * changes at once and the disk write follows in the background.
     */
    public void putSharedInt(String key, int value) {
        if(settings != null){
            SharedPreferences.Editor edit = settings.edit();
            edit.putInt(key, value);
            edit.apply();			//only call on GINGERBREAD and later
        }
    }

    public void putSharedString(String key, String value) {
        if(settings != null){
            SharedPreferences.Editor edit = settings.edit();
            edit.putString(key, value);
            edit.apply();            //only call on GINGERBREAD and later
        }
    }

    public void putSharedBool(String key, boolean value) {
        if(settings != null){
            SharedPreferences.Editor edit = settings.edit();
            edit.putBoolean(key, value);
            edit.apply();
        }
    }

    /**
     * Applies the stored language and country to the activity's base resources and to the JVM
     * default locale, then refreshes the static language tag; with no stored language nothing
     * changes. getISO3Language and getISO3Country throw MissingResourceException for a code
     * without a three-letter form, so the stored codes must be known ISO codes.
     */
    public void setLocale(Activity ac) {

        String userLanguage = getSharedString("userLanguage", null);
        String userCountry = getSharedString("userCountry", "");
        if(userLanguage != null && !userLanguage.isEmpty()){

            Locale locale = new Locale(userLanguage, userCountry);

            if(locale.getISO3Language() != null && locale.getISO3Country() != null){

                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                ac.getBaseContext().getResources().updateConfiguration(config, ac.getBaseContext().getResources().getDisplayMetrics());

                // set language tag
                langTag = GlobalData.toLanguageTag(ac.getApplicationContext());
            }
        }
    }

    // Builds a "language-COUNTRY" tag from the current configuration locale
    public static String toLanguageTag(Context context) {

        // Reads the locale from the given context's configuration and overwrites the static
        // langTag as a side effect, so every call changes what getLanguageTag returns. For
        // example, en_GB gives "en-GB", and de with no country gives just "de".
        Locale current = context.getResources().getConfiguration().locale;
        String lang = current.getLanguage();
        String country = current.getCountry();
        if(!country.isEmpty()) lang = lang + "-" + country;
        langTag = lang;

        return lang;
    }

    // language tag of the user's chosen locale
    public String getLanguageTag() {
        // Empty until setLocale or toLanguageTag has run in this process.
        return langTag;
    }

    /**
     * Returns the stored name, or the device model, with spaces and apostrophes removed and
     * lower-cased, so "My Phone's" becomes "myphones". putDeviceName cleans a name the same way
     * before storing it.
     */
    public String getDeviceName() {
        String name = getSharedString("deviceName", android.os.Build.MODEL);
        return name.replace(" ", "").replace("'", "").toLowerCase();
    }

    public void putDeviceName(String value){
        // A null or empty name falls back to the device model, so an empty name is never stored as
        // given.
        if(value == null || value.isEmpty()) value = android.os.Build.MODEL;
        value = value.replace(" ", "").replace("'", "");
        value = value.toLowerCase();
        putSharedString("deviceName", value);
    }

    /*
    * 	MUST BE EXECUTED BEFORE ALL OTHER FUNCTIONS
    */
    public void setAppInfor(String appName, String versionName, int  versionCode, String languages, int xServerSelected,SharedPreferences settings) {

        // settings is assigned before the language steps below because their lookups and puts go
        // through it.
        this.appName = appName;
        this.appVersionName = versionName;
        this.appVersionCode = versionCode;
        this.settings = settings;

        // The languages argument picks the list case-insensitively: "global" gives the 18-entry
        // list, "us" the 4-entry list, and any other value the 13-entry EU list. The labels are
        // chosen by the same test, so both arrays stay index-aligned.
        boolean global = languages.toLowerCase().equals("global");
        langValues = global ? langValues_GLOBAL : (languages.toLowerCase().equals("us") ? langValues_US : langValues_EU);
        choiceList = global ? choiceList_GLOBAL : (languages.toLowerCase().equals("us") ? choiceList_US : choiceList_EU);

        String userLanguage = getSharedString("userLanguage", null);
        // Runs only when a language is already stored from an earlier run.
        if(!TextUtils.isEmpty(userLanguage)) setHomeSecureEnglishLangRegion(userLanguage,langValues);

        // On first run, or when no language is stored, the closest entry in the active list is
        // picked and its language, country and index are stored, so that later setLocale calls
        // have something to apply. For a device in fr_CA with the US list, this stores "fr", "CA"
        // and 2.
        if(userLanguage == null || userLanguage.isEmpty()){

            int langPosition = getUserLocale();

            Locale userLocale = langValues[langPosition];

            putSharedString("userLanguage", userLocale.getLanguage());
            putSharedString("userCountry", userLocale.getCountry());
            putSharedInt("selectedLangPosition", langPosition);
            Trace.d("GlobalData","auto selected locale ["+ userLocale+ "]");
        }

        // The position passed in always overwrites the stored one, including any choice made
        // earlier through setxServer_selected.
        setxServer_selected(xServerSelected);
    }

    /*
    *   FIND USER LANGUAGE
    */
    public int getUserLocale(){

        // The stored language and country win; the device's default locale fills in whichever of
        // them is missing.
        Locale device = Locale.getDefault();

        String userLanguage = getSharedString("userLanguage", device.getLanguage());
        String userCountry = getSharedString("userCountry", device.getCountry());

        Locale ultra = new Locale(userLanguage, userCountry);

        //exact match
        int langPosition = 0;
        // Position 0 doubles as "not found", so a locale that exactly matches entry 0 still goes
        // through the language pass below. That pass stops at entry 0 because its language is the
        // same, so the result stays 0.
        for(int i = 0; i < langValues.length; i++){
            Locale l = langValues[i];
            if(l.equals(ultra)){
                langPosition = i;
                Trace.d("GlobalData","ultra locale exact matched ["+l+"]");
                break;
            }
        }
        //only language match
        if(langPosition == 0){

            // Falls back to the first entry with the same language, ignoring country: with the EU
            // list, fr_CH gives index 5 ("fr") and de_AT gives index 2. With no language match at
            // all, for example "ja", the first entry is used.
            for(int i = 0; i < langValues.length; i++){

                Locale l = langValues[i];
                if(l.getLanguage().equals(userLanguage)){
                    langPosition = i;
                    Trace.d("GlobalData","ultra locale language family matched ["+l+"]");
                    break;
                }
            }
        }

        return langPosition;
    }

    private void setHomeSecureEnglishLangRegion(String userLanguage, Locale[] langValues) {

        if("com.melvodex.ultrasyncplus".equalsIgnoreCase("com.melvodex.homesecure") && userLanguage.equalsIgnoreCase("en"))
        {
            int selectedLangPos = getSharedInt("selectedLangPosition", 0);
            if(selectedLangPos == 0 && langValues != null && langValues.length > selectedLangPos){
                Locale locale = langValues[selectedLangPos];
                putSharedString("userLanguage", locale.getLanguage());
                putSharedString("userCountry", locale.getCountry());
                putSharedInt("selectedLangPosition", selectedLangPos);
            }
        }
    }


    /*
    *
    * Choice List
    *
    */

    private static final Locale[] langValues_EU = {	new Locale("en", "GB"),
            new Locale("da"), new Locale("de"), new Locale("el"), new Locale("es"), new Locale("fr"), new Locale("fr", "BE"), new Locale("it"), new Locale("nl"), new Locale("nl", "BE"), new Locale("pt"), new Locale("tr"), new Locale("sv")};
    /**
     * Each label array is index-aligned with the locale array before it, so label i describes
     * locale i. The chosen index is stored as "selectedLangPosition", so adding or reordering an
     * entry in one array needs the same change in the other. The EU pair holds 13 entries.
     */
    private static final CharSequence[] choiceList_EU = {	Html.fromHtml("<b>English (U.K.)</b>        <br><i><small>English (U.K.)</small></i>"),	            //en-gb
            Html.fromHtml("<b>Danske</b>                <br><i><small>Danish</small></i>"),                          //da
            Html.fromHtml("<b>Deutsch</b>               <br><i><small>German</small></i>"),                          //de
            Html.fromHtml("<b>Ελληνική</b>              <br><i><small>Greek</small></i>"),                           //el
            Html.fromHtml("<b>Español</b>               <br><i><small>Spanish</small></i>"),                         //es
            Html.fromHtml("<b>Français</b>              <br><i><small>French</small></i>"),			                 //fr
            Html.fromHtml("<b>Français (Belgique)</b>   <br><i><small>French (Belgium)</small></i>"),                //fr-be
            Html.fromHtml("<b>Italiano</b>              <br><i><small>Italian</small></i>"),                         //it
            Html.fromHtml("<b>Nederlands</b>            <br><i><small>Dutch</small></i>"),                           //nl
            Html.fromHtml("<b>Nederlands (België)</b>   <br><i><small>Dutch (Belgium)</small></i>"),                 //nl-be
            Html.fromHtml("<b>Português</b>             <br><i><small>Portuguese</small></i>"),                      //pt
            Html.fromHtml("<b>Türkçe</b>                <br><i><small>Turkish</small></i>"),                         //tr
            Html.fromHtml("<b>Svenska</b>                <br><i><small>Swedish</small></i>")                         //sv
    };

    /**
     * The US pair holds 4 entries and starts with plain "en", which makes English the fallback for
     * any locale with no match.
     */
    private static final Locale[] langValues_US = {	new Locale("en"), new Locale("es", "MX"), new Locale("fr", "CA"), new Locale("pt", "BR")};
    private static final CharSequence[] choiceList_US = {	Html.fromHtml("<b>English</b>               <br><i><small>English</small></i>"),                         //en
            Html.fromHtml("<b>Español (LATAM)</b>      <br><i><small>Spanish (LATAM)</small></i>"),                    //es-MX
            Html.fromHtml("<b>Français (Canada)</b>     <br><i><small>French (Canada)</small></i>"),                 //fr-CA
            Html.fromHtml("<b>Português (Brasil)</b>    <br><i><small>Portuguese (Brazil)</small></i>")              //pt-BR
    };


    /**
     * The global pair holds 18 entries and contains every locale of the EU and US lists. Its
     * labels keep the same order as these locales.
     */
    private static final Locale[] langValues_GLOBAL = {	new Locale("en"), new Locale("en", "GB"),
            new Locale("en", "AU"), new Locale("fr"), new Locale("fr", "BE"),
            new Locale("fr", "CA"), new Locale("de"), new Locale("nl"),
            new Locale("nl", "BE"), new Locale("it"), new Locale("es"),
            new Locale("es", "MX"), new Locale("pt"), new Locale("pt", "BR"),
            new Locale("da"), new Locale("el"), new Locale("tr"),
            new Locale("sv") };
    private static final CharSequence[] choiceList_GLOBAL = {	Html.fromHtml("<b>English (U.S.)</b>    <br><i><small>English (U.S.)</small></i>"),	            //en
            Html.fromHtml("<b>English (U.K.)</b>    <br><i><small>English (U.K.)</small></i>"),	            //en-gb
            Html.fromHtml("<b>English (Australia)</b>     <br><i><small>English (Australia)</small></i>"),               //en-AU
            Html.fromHtml("<b>Français</b>      <br><i><small>French</small></i>"),			                 //fr
            Html.fromHtml("<b>Français (Belgique)</b>       <br><i><small>French (Belgium)</small></i>"),                //fr-be
            Html.fromHtml("<b>Français (Canada)</b>     <br><i><small>French (Canada)</small></i>"),            //fr-CA
            Html.fromHtml("<b>Deutsch</b>       <br><i><small>German</small></i>"),                          //de
            Html.fromHtml("<b>Nederlands</b>        <br><i><small>Dutch</small></i>"),                           //nl
            Html.fromHtml("<b>Nederlands (België)</b>       <br><i><small>Dutch (Belgium)</small></i>"),                 //nl-be
            Html.fromHtml("<b>Italiano</b>      <br><i><small>Italian</small></i>"),                         //it
            Html.fromHtml("<b>Español</b>       <br><i><small>Spanish</small></i>"),                          //es
            Html.fromHtml("<b>Español (LATAM)</b>      <br><i><small>Spanish (LATAM)</small></i>"),                  //es-MX
            Html.fromHtml("<b>Português</b>     <br><i><small>Portuguese</small></i>"),                      //pt
            Html.fromHtml("<b>Português (Brasil)</b>    <br><i><small>Portuguese (Brazil)</small></i>"),              //pt-BR
            Html.fromHtml("<b>Danske</b>       <br><i><small>Danish</small></i>"),                          //da
            Html.fromHtml("<b>Ελληνική</b>      <br><i><small>Greek</small></i>"),                           //el
            Html.fromHtml("<b>Türkçe</b>      <br><i><small>Turkish</small></i>"),                         //tr
            Html.fromHtml("<b>Svenska</b>      <br><i><small>Swedish</small></i>")                         //sv
    };

    /**
     * A network that is still connecting counts as online; with no active network the result is
     * false.
     */
    public boolean isOnline(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnectedOrConnecting();

    }

    public void cacheDefaultBgImage(Context context, Site site, int selectedSiteIndex) {

        if(!TextUtils.isEmpty(site.getModeImage()))
        {
            ArrayList<Object> bgImagesList = GlobalData.preLoadedBackgroundImages();
            if(site.getModeImage().startsWith("default://"))
            {
                int defaultImgIdx = selectedSiteIndex % (bgImagesList.size() - 2); // sub by 2 for the uploadBtn and default label
                Object customBgImage = bgImagesList.get(defaultImgIdx + 2); // add to bypass for the 2 reserved item for upload-button and default-label

                if(customBgImage instanceof Integer)
                {
                    int resourceId = ((Integer)customBgImage).intValue();
                    String path = MemoryUtils.storeImageInInternalMemory(context, resourceId, site.getId());
                    site.setModeImage("default://" + path);

                    Database database = Database.getDatabase(context);
                    TableSite tableSite = database.openTableSite();
                    tableSite.update(site);
                }
            }
        }
    }

    /**
     * Returns the SSID only when Wi-Fi is on and the supplicant state maps to connected or
     * obtaining an address; otherwise it returns null. A named network is reported wrapped in
     * double quotes, so when both ends are quotes every quote is removed, turning the quoted form
     * of Home into Home.
     */
    public String getCurrentWifiHotSpotName(Context context) {

        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm.isWifiEnabled()) {

            WifiInfo wifiInfo = wm.getConnectionInfo();
            if(wifiInfo != null) {

                NetworkInfo.DetailedState connectionState = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (connectionState == NetworkInfo.DetailedState.CONNECTED || connectionState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {

                    String wifiSSID = wifiInfo.getSSID();

                    if(!TextUtils.isEmpty(wifiSSID)) {
                        if (wifiSSID.startsWith("\"") && wifiSSID.endsWith("\"")) {
                            Trace.d("GlobalData", ">>getCurrentWifiHotSpotName # wifiSSID has double cotes, removing them");
                            wifiSSID = wifiSSID.replace("\"", "");
                        }
                    }
                    return wifiSSID;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same connection checks as getCurrentWifiHotSpotName, but returns the BSSID, which
     * is the MAC address of the access point the device is joined to, not the device's own
     * address.
     */
    public String getCurrentWifiMac(Context context) {

        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm.isWifiEnabled()) {

            WifiInfo wifiInfo = wm.getConnectionInfo();
            if(wifiInfo != null) {

                NetworkInfo.DetailedState connectionState = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if(connectionState == NetworkInfo.DetailedState.CONNECTED || connectionState == NetworkInfo.DetailedState.OBTAINING_IPADDR)
                    return wifiInfo.getBSSID();
            }
        }

        return null;
    }

    /**
     * readLine strips line endings and the lines are appended without them, so "a\nb" comes back
     * as "ab". A null stream returns null. An IOException is printed, and whatever was read before
     * it is returned. Closing the reader in finally also closes the stream, so the caller cannot
     * read from it afterwards.
     */
    public String readStream(InputStream is) {

        String response = null;

        if (is != null) {

            StringBuilder sb = new StringBuilder();
            BufferedReader bReader = null;

            try {

                bReader = new BufferedReader(new InputStreamReader(is));
                String line;

                while ((line = bReader.readLine()) != null)
                    sb.append(line);

            } catch (IOException e) {
                e.printStackTrace();

            } finally {

                if (bReader != null) {

                    try {
                        bReader.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            response = sb.toString();
        }

        return response;
    }

    /**
     * Escapes the five XML special characters so the text can be placed in element content or in a
     * quoted attribute value.
     */
    public String escapedStringForXML(String origString) {

        String result = origString;

        // The ampersand must be replaced first. Otherwise the "&" inside "&lt;" and the other
        // entities would be escaped again, as in "&amp;lt;". For example, a<"b" becomes
        // a&lt;&quot;b&quot;.
        result = result.replace("&", "&amp;");
        result = result.replace("\"", "&quot;");
        result = result.replace("'", "&apos;");
        result = result.replace("<", "&lt;");
        result = result.replace(">", "&gt;");

        return result;
    }

    /**
     * Reads the Instance ID for the application context from Play services and logs it at debug
     * level before returning it.
     */
    public static String clientDeviceID() {

        InstanceID myID = InstanceID.getInstance(UltraApp.getAppInstance().getApplicationContext());
        String clientDeviceID = myID.getId();

        Trace.d("GlobalData", "clientDeviceID: " + clientDeviceID);

        return clientDeviceID;
    }

    /**
     * Zero-pads the build number to four digits: version "1.11.11" and code 44 give "V1.11.11
     * B0044".
     */
    public String getAppVersion() {

        return String.format("V%1$s B%2$s", this.getAppVersionName(), String.format(Locale.getDefault(), "%04d", this.getAppVersionCode()));
    }

    /**
     * Reads the isTablet boolean resource, whose value can differ by resource qualifier. Tablets
     * are locked to landscape and phones to portrait, and the sensor variants still allow both
     * directions of that orientation. All of this method's logging uses the error level.
     */
    public void autoOrientation(Activity activity) {

        // Device-wise screen rotation:
        //          : Tablet : Landscape
        //          : Phone  : Portrait

        boolean tabletSize = activity.getResources().getBoolean(R.bool.isTablet);

        Trace.e("GlobalData", ">>tabletSize: " + tabletSize);

        if (tabletSize)
        {
            Trace.e("GlobalData", ">>Set to landscape orientation...");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            Trace.e("GlobalData", ">>Set to portrait orientation...");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Only reports the orientation a setting implies and changes nothing on the activity. A
     * setting of 0 follows the isTablet resource, 1 gives false, 2 gives true, and any other value
     * gives false.
     */
    public boolean isInLandscapeMode(Activity activity, int orientationSetTo) {

        Trace.e("GlobalData", ">>orientationSetTo:" + orientationSetTo);

        boolean inLandscapeMode = false;

        // orientationSetTo:
        //   0 : device-wise (Tablet : Landscape, Phone : Portrait)
        //   1 : Portrait
        //   2 : Landscape

        if (orientationSetTo == 0)
        {
            boolean tabletSize = activity.getResources().getBoolean(R.bool.isTablet);

            Trace.e("GlobalData", ">>tabletSize: " + tabletSize);

            if (tabletSize)
            {
                Trace.e("GlobalData", ">>Set to landscape orientation...");
                inLandscapeMode = true;
            }
            else
            {
                Trace.e("GlobalData", ">>Set to portrait orientation...");
            }
        }
        else if (orientationSetTo == 1)
        {
            Trace.e("GlobalData", ">>Set to portrait orientation...");
        }
        else if (orientationSetTo == 2)
        {
            Trace.e("GlobalData", ">>Set to landscape orientation...");

            inLandscapeMode = true;
        }

        return inLandscapeMode;
    }

    /**
     * Read from the "default" file; returns null until cacheHtml5AppUrl has stored a value.
     */
    public String getHtml5AppUrl() {

        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);
        return spSettings.getString("html5AppUrl", null);
    }

    /**
     * Stored with apply, so getHtml5AppUrl sees the value at once while the disk write happens in
     * the background.
     */
    public void cacheHtml5AppUrl(String html5AppUrl) {

        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spSettings.edit();
        editor.putString("html5AppUrl", html5AppUrl);
        editor.apply();
    }
}

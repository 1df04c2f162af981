/*
 * Holds one site's panel login data, notification targets, map location, geofence flags and
 * thermostat tokens as a Parcelable model. writeToParcel and readFromParcel move the fields in one
 * fixed sequence, and CREATOR rebuilds a Site through the Parcel constructor. getServiceHash turns
 * the notification, geofence and thermostat state into a service JSON object. The name,
 * description, serial, passcode, PIN and notification setters trim their input and keep null as
 * null. modeImage is replaced by a default marker whenever it is empty.
 */
package com.melvodex.ultraconnect.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Site extends BaseModel {
    private long id;
    private String siteName;
    private String siteDescription;
    private String serialNumber;
    private String passcode;
    private String panelPin;
    private String panelUserName;

    private int requirePinForLogin;
    private String notificationDest;
    private String notificationEvents;
    private String notificationMsg;
    private Float locationZoom;
    private Double locationLng;
    private Double locationLat;

    private int geoActions;
    private int statusOnLeaving;
    private int arrange;
    /**
     * Starts at -1 rather than 0. The parcel carries it, so a Site rebuilt from a parcel keeps the
     * value.
     */
    private int geoSphereUserState = -1;

    // CTS TEMPERATURE TOKEN
    private String ctsAccessToken;
    private String ctsRefreshToken;
    private double ctsTokenExpiresIn;

    // CTS ENABLED THERMOSTAT
    private String ctsEnabledThermostat;

    //Thermostat UserName
    private String ctsUserName;

    private String modeImage;

    private String sunriseSunsetLoc;

    private String hdCameraMacs;

    /**
     * 1 when the site is listed on the BT home page (with more than one site stored).
     */
    private int showOnHome;

    // Number registered for sms notifications, de-registered together with push.
    private String smsNumber;

    /**
     * Leaves numeric fields at zero except geoSphereUserState, which is -1. Strings stay null, and
     * modeImage stays null until first read.
     */
    public Site() {

    }

    /**
     * Used by CREATOR. Fields are filled in the exact order readFromParcel reads them.
     */
    public Site(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * notification is 1 when notificationDest is non-empty, geolocation is 1 when geoActions or
     * statusOnLeaving equals 1, and sms_report is always 0. For example, notificationDest "x",
     * geoActions 0, statusOnLeaving 1 and no access token give
     * {"geolocation":1,"notification":1,"sms_report":0,"tpv_devices":[{}]}.
     */
    public JSONObject getServiceHash() {
        JSONObject serviceJson = new JSONObject();

        boolean boolNotify = false;
        if (!TextUtils.isEmpty(notificationDest)) {
            boolNotify = true;
        }

        boolean boolGeo = false;

        try {
            //thermostat object
            JSONObject tpvT = new JSONObject(); //tpv

            //if token is available add thermostat type to send to api
            //or else send empty values
            if (!TextUtils.isEmpty(ctsAccessToken)) {

                // The provider defaults to "ecobee3" and is replaced by ctsEnabledThermostat,
                // unchanged, when that is non-empty.
                String thermoType = "ecobee3";

                if (!TextUtils.isEmpty(ctsEnabledThermostat)) {
                    thermoType = ctsEnabledThermostat;
                }


                tpvT.put("id", 1);
                tpvT.put("type", "thermo");
                tpvT.put("provider", thermoType);

            }

            if (geoActions == 1 || statusOnLeaving == 1) {
                boolGeo = true;
            }

            serviceJson.put("geolocation", boolGeo ? 1 : 0);
            serviceJson.put("notification", boolNotify ? 1 : 0);
            serviceJson.put("sms_report", 0);

            JSONArray tpvArray = new JSONArray();


            tpvArray.put(tpvT);
            serviceJson.put("tpv_devices", tpvArray);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return serviceJson;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match readFromParcel field for field. For example, panelUserName is
        // written before panelPin and read back the same way, so reordering only one side shifts
        // every later field.
        dest.writeLong(id);
        dest.writeString(siteName);
        dest.writeString(siteDescription);
        dest.writeString(serialNumber);
        dest.writeString(passcode);
        dest.writeString(panelUserName);
        dest.writeString(panelPin);
        dest.writeInt(requirePinForLogin);
        dest.writeString(notificationDest);
        dest.writeString(notificationEvents);
        dest.writeString(notificationMsg);
        // locationZoom, locationLng and locationLat are boxed and may be null, so they go as values.
        dest.writeValue(locationZoom);
        dest.writeValue(locationLng);
        dest.writeValue(locationLat);

        dest.writeInt(geoActions);
        dest.writeInt(statusOnLeaving);
        dest.writeInt(arrange);
        dest.writeInt(geoSphereUserState);

        dest.writeString(ctsAccessToken);
        dest.writeString(ctsRefreshToken);
        // ctsTokenExpiresIn is a double on both sides, so writeDouble here pairs with readDouble
        // on read.
        dest.writeDouble(ctsTokenExpiresIn);
        dest.writeString(ctsEnabledThermostat);
        //thermostat user name
        dest.writeString(ctsUserName);

        dest.writeString(getModeImage());

        dest.writeString(sunriseSunsetLoc);

        dest.writeString(hdCameraMacs);
    }

    /**
     * Reads in the same sequence writeToParcel writes. Strings written as null come back as null.
     */
    public void readFromParcel(Parcel in) {
        id = in.readLong();
        siteName = in.readString();
        siteDescription = in.readString();
        serialNumber = in.readString();
        passcode = in.readString();
        panelUserName = in.readString();
        panelPin = in.readString();
        requirePinForLogin = in.readInt();
        notificationDest = in.readString();
        notificationEvents = in.readString();
        notificationMsg = in.readString();
        // readValue returns the boxed value or null, matching the writeValue calls, so missing
        // coordinates stay null.
        locationZoom = (Float) in.readValue(Float.class.getClassLoader());
        locationLng = (Double) in.readValue(Double.class.getClassLoader());
        locationLat = (Double) in.readValue(Double.class.getClassLoader());

        geoActions = in.readInt();
        statusOnLeaving = in.readInt();
        arrange = in.readInt();

        geoSphereUserState = in.readInt();

        ctsAccessToken = in.readString();
        ctsRefreshToken = in.readString();
        ctsTokenExpiresIn = in.readDouble();
        ctsEnabledThermostat = in.readString();
        ctsUserName = in.readString();

        setModeImage(in.readString());

        sunriseSunsetLoc = in.readString();

        hdCameraMacs = in.readString();
    }


    @Override
    public void setId(long value) {
        this.id = value;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setArrange(int value) {
        this.arrange = value;
    }

    public int getArrange() {
        return arrange;
    }

    public void setSiteName(String value) {
        // Trims surrounding whitespace, so "  Home " becomes "Home"; null stays null.
        siteName = (value == null ? null : value.trim());
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteDescription(String value) {
        this.siteDescription = (value == null ? null : value.trim());
    }

    public String getSiteDescription() {
        return siteDescription;
    }

    public void setSerialNumber(String value) {
        this.serialNumber = (value == null ? null : value.trim());
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setPasscode(String value) {
        this.passcode = (value == null ? null : value.trim());
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPanelUsername(String value) {
        // Stored exactly as given, without the trim that the other login setters apply.
        this.panelUserName = (value == null ? null : value);
    }

    public String getPanelUsername() {
        return panelUserName;
    }

    public void setPanelPin(String value) {
        this.panelPin = (value == null ? null : value.trim());
    }

    public String getPanelPin() {
        return panelPin;
    }

    public int getRequirePinForLogin() {
        return requirePinForLogin;
    }

    public void setRequirePinForLogin(int requirePinForLogin) {
        this.requirePinForLogin = requirePinForLogin;
    }

    public void setNotificationDest(String value) {
        this.notificationDest = (value == null ? null : value.trim());
    }

    public String getNotificationDest() {
        return notificationDest;
    }

    public void setNotificationEvents(String value) {
        this.notificationEvents = (value == null ? null : value.trim());
    }

    public String getNotificationEvents() {
        return notificationEvents;
    }

    public void setNotificationMsg(String value) {
        this.notificationMsg = (value == null ? null : value.trim());
    }

    public String getNotificationMsg() {
        return notificationMsg;
    }

    public void setLocationZoom(Float value) {
        this.locationZoom = value;
    }

    public Float getLocationZoom() {
        return locationZoom;
    }

    public void setLocationLng(Double value) {
        this.locationLng = value;
    }

    public Double getLocationLng() {
        return locationLng;
    }

    public void setLocationLat(Double value) {
        this.locationLat = value;
    }

    public Double getLocationLat() {
        return locationLat;
    }

    public int getGeoActions() {
        return geoActions;
    }

    public void setGeoActions(int geoActions) {
        this.geoActions = geoActions;
    }

    public int getStatusOnLeaving() {
        return statusOnLeaving;
    }

    public void setStatusOnLeaving(int statusOnLeaving) {
        this.statusOnLeaving = statusOnLeaving;
    }

    public int getGeoSphereUserState() {
        return geoSphereUserState;
    }

    public void setGeoSphereUserState(int geoSphereUserState) {
        this.geoSphereUserState = geoSphereUserState;
    }

    public String getCtsAccessToken() {
        return ctsAccessToken;
    }

    public void setCtsAccessToken(String ctsAccessToken) {
        this.ctsAccessToken = ctsAccessToken;
    }

    public String getCtsRefreshToken() {
        return ctsRefreshToken;
    }

    public void setCtsRefreshToken(String ctsRefreshToken) {
        this.ctsRefreshToken = ctsRefreshToken;
    }

    public double getCtsTokenExpiresIn() {
        return ctsTokenExpiresIn;
    }

    public void setCtsTokenExpiresIn(double ctsTokenExpiresIn) {
        this.ctsTokenExpiresIn = ctsTokenExpiresIn;
    }

    public String getCtsEnabledThermostat() {
        return ctsEnabledThermostat;
    }

    public void setCtsEnabledThermostat(String ctsEnabledThermostat) {
        this.ctsEnabledThermostat = ctsEnabledThermostat;
    }

    public String getCtsUserName() {
        return ctsUserName;
    }

    public void setCtsUserName(String ctsUserName) {
        this.ctsUserName = ctsUserName;
    }

    /**
     * Trims the stored name but not the argument, then compares ignoring case. A stored " Ecobee3
     * " matches "ecobee3", but an argument with spaces around it does not match.
     */
    public boolean isEnabledGivenThermostat(String thermostatToCheck) {
        return !TextUtils.isEmpty(ctsEnabledThermostat) && (ctsEnabledThermostat.trim().equalsIgnoreCase(thermostatToCheck));
    }

    public boolean isAnyThermostatEnabled() {
        // Returns false for null, empty or whitespace-only names; for example "  " gives false.
        return !TextUtils.isEmpty(ctsEnabledThermostat) && ctsEnabledThermostat.trim().length() > 0;
    }

    public boolean isAccessTokenAvailable() {
        // Returns false for a null, empty or whitespace-only token, so a blank token counts as
        // unavailable.
        return !TextUtils.isEmpty(ctsAccessToken) && ctsAccessToken.trim().length() > 0;
    }


    public String getModeImage() {

        if (TextUtils.isEmpty(modeImage))
            modeImage = "default://";

        return modeImage;
    }

    public void setModeImage(String modeImage) {
        this.modeImage = TextUtils.isEmpty(modeImage) ? "default://" : modeImage;
    }

    public String getSunriseSunsetLoc() {
        return sunriseSunsetLoc;
    }

    public void setSunriseSunsetLoc(String sunriseSunsetLoc) {
        this.sunriseSunsetLoc = sunriseSunsetLoc;
    }

    public String getHdCameraMacs() {
        return hdCameraMacs;
    }

    public void setHdCameraMacs(String hdCameraMacs) {
        this.hdCameraMacs = hdCameraMacs;
    }

    /**
     * Returns the int flag itself rather than a boolean.
     */
    public int isShowOnHome() {
        return showOnHome;
    }

    public String getSmsNumber() {
        return smsNumber;
    }


    /**
     * Declared for BaseModel, but createFromParcel builds Site objects and newArray returns a Site
     * array usable as BaseModel[].
     */
    public static final Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
        @Override
        public BaseModel createFromParcel(Parcel source) {
            return new Site(source);
        }

        @Override
        public BaseModel[] newArray(int size) {
            return new Site[size];
        }
    };
}

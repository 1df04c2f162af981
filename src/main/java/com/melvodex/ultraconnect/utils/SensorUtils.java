package com.melvodex.ultraconnect.utils;

import android.text.TextUtils;

import com.melvodex.ultraconnect.models.SensorData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazy singleton without synchronization.
 */
public class SensorUtils {

    private static SensorUtils instance;

    private SensorUtils() {
    }

    public static SensorUtils getInstance() {
        if (instance == null) {
            instance = new SensorUtils();
        }
        return instance;
    }

    /**
     * Parses only the sensor default values needed; missing keys become -1.
     *
     * @param mDefaultsDataResponse : Default sensor response from server.
     * @return parsed sensor data, or null for an empty response or invalid JSON.
     */
    public SensorData parseSensorDefaults(String mDefaultsDataResponse) {
        SensorData mData = null;
        try {
            // Skip blank or empty-object responses.
            if (!TextUtils.isEmpty(mDefaultsDataResponse) && !mDefaultsDataResponse.replace(" ", "").equalsIgnoreCase("{}")) {
                JSONObject jObject = new JSONObject(mDefaultsDataResponse);

                //1.Important constants.

                SensorData.Builder builder = new SensorData.Builder();

                // Check valid keys exists or not before put.

                builder.setDeviceType(jObject.has("deviceType") ? jObject.optInt("deviceType") : -1);

                // Keys present with non-numeric values give 0 through optInt, not -1.
                builder.setAllowedDT(jObject.has("allowedDT") ? jObject.optInt("allowedDT") : -1);

                //2.Zone type and options.
                builder.setType(jObject.has("zoneType") ? jObject.optInt("zoneType") : -1);

                builder.setOpt(jObject.has("zoneOptions") ? jObject.optInt("zoneOptions") : -1);

                //3.AreaGroup.
                builder.setAgrp(jObject.has("areaGroup") ? jObject.optInt("areaGroup") : -1);

                //4.Tamper.
                builder.setTamper(jObject.has("tamper") ? jObject.optInt("tamper") : -1);

                mData = builder.build();
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return mData;
    }
}

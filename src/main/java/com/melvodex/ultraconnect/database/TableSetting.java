package com.melvodex.ultraconnect.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvodex.ultraconnect.utils.Trace;

/**
 * create settings table; it holds one row with the app-wide settings
 */
public class TableSetting {

    private String settingTableName;
    private SQLiteDatabase sqlite;
    private String TAG = TableSetting.class.getSimpleName();

    /**
     * constructor
     *
     * @param database  - database
     * @param tablename - name of table to create
     */
    public TableSetting(Database database, String tablename) {
        settingTableName = tablename;
        sqlite = database.getSQLite();
    }

    /**
     * create settings table
     */
    public void create() {
        // appOrientation: 0 auto (tablet landscape, phone portrait), 1 portrait, 2 landscape
        String createSettingTable = "Create Table " + settingTableName + " ( _id INTEGER Primary Key,"
                + "serialNumberPrefix INTEGER DEFAULT 0,betaFeatures INTEGER DEFAULT 0,"
                + "appOrientation INTEGER DEFAULT 0 ) ";
        Trace.d(TAG, "createSettingTable:" + createSettingTable);
        sqlite.execSQL(createSettingTable);
    }

    /**
     * get count of settings rows in db; 0 means the app has not run before
     *
     * @return number of table entries
     */
    public int entryCount() {
        int count = 0;
        Cursor cursor = sqlite.rawQuery("select _id from " + settingTableName, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * insert the settings row
     *
     * @return row ID of the new row
     */
    public long insert(boolean serialNumberSiteDescriptionPrefix, boolean betaFeatures, int appOrientation) {
        ContentValues newValues = new ContentValues();
        newValues.put("serialNumberPrefix", serialNumberSiteDescriptionPrefix ? 1 : 0);
        newValues.put("betaFeatures", betaFeatures ? 1 : 0);
        newValues.put("appOrientation", appOrientation);
        return sqlite.insert(settingTableName, null, newValues);
    }

    /**
     * log the stored settings
     */
    public void printSettings() {
        Trace.d(TAG, "settings: serialNumberPrefix=" + getSerialNumberSiteDescriptionPrefix()
                + ", betaFeatures=" + getBetaFeaturesStatus()
                + ", appOrientation=" + getAppOrientation());
    }

    public boolean getSerialNumberSiteDescriptionPrefix() {
        return getValue("serialNumberPrefix", 0) == 1;
    }

    public void updateSerialNumberSiteDescriptionPrefix(boolean enabled) {
        updateValue("serialNumberPrefix", enabled ? 1 : 0);
    }

    public boolean getBetaFeaturesStatus() {
        return getValue("betaFeatures", 0) == 1;
    }

    public void updateBetaFeaturesStatus(boolean enabled) {
        updateValue("betaFeatures", enabled ? 1 : 0);
    }

    public int getAppOrientation() {
        return getValue("appOrientation", 0);
    }

    public void updateAppOrientation(int orientation) {
        updateValue("appOrientation", orientation);
    }

    /**
     * read a column of the settings row
     *
     * @return the stored value, or defaultValue when there is no row yet
     */
    private int getValue(String column, int defaultValue) {
        int value = defaultValue;
        Cursor cursor = sqlite.query(settingTableName, new String[]{column}, null, null, null, null, "_id asc", "1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getInt(0);
            }
            cursor.close();
        }
        return value;
    }

    /**
     * write a column of the settings row
     */
    private void updateValue(String column, int value) {
        ContentValues upDateValues = new ContentValues();
        upDateValues.put(column, value);
        int rows = sqlite.update(settingTableName, upDateValues, null, null);
        Trace.d(TAG, "update " + column + "=" + value + " rows:" + rows);
    }
}

/*
 * Stores and reads sites in an SQLite table through a handle taken from the Database given to the
 * constructor. create() builds the schema, and its column defaults fill every column that insert()
 * does not write. update() then rewrites all columns from a Site, matched by _id. Reads run
 * through rawQuery cursors, and getSiteInformation(Cursor) is the shared step that turns a
 * cursor's current row into a Site. The single-row, by-serial, full-list and geo-filtered lookups
 * all use it, and list order comes from the arrange column.
 */
package com.melvodex.ultraconnect.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.ThermostatType;
import com.melvodex.ultraconnect.utils.Trace;

import java.util.ArrayList;

/**
 * create site table
 */
public class TableSite {

    /**
     * Name of the table that every query, insert, update and delete targets; create() writes its
     * schema under the literal name site_tb instead.
     */
    private String siteTableName;
    /**
     * Handle fetched once in the constructor and shared by all methods; nothing in this class
     * opens or closes it.
     */
    private SQLiteDatabase sqlite;
    /**
     * Log tag used for the traced SQL strings and the query error in getAllSites.
     */
    private String TAG = TableSite.class.getSimpleName();

    /**
     * constructor
     *
     * @param database  - database
     * @param tablename - name of table to create
     */
    public TableSite(Database database, String tablename) {
        siteTableName = tablename;
        // The handle is read at construction, so the Database must already be able to return its
        // SQLite instance at that point.
        sqlite = database.getSQLite();
    }

    /**
     * create sites table
     */
    public void create() {
        String createSiteTable = "Create Table site_tb ( _id INTEGER Primary Key,siteName TEXT,description TEXT,serialNumber TEXT,passcode TEXT,userName TEXT,pin TEXT,"
                + "requirePinForLogin INTEGER DEFAULT 0,"
                + "notificatinDest TEXT,notificatinEvents TEXT,notificatinMsg TEXT,locationZoom "
                + "FLOAT,locationLat DOUBLE,locationLng DOUBLE,GeoActions INTEGER DEFAULT 0,"
                + "StatusOnLeaving INTEGER DEFAULT 0,arrange INTEGER,GeoSphereUserState INTEGER DEFAULT -1, "
                + "ctsAccessToken TEXT, ctsRefreshToken TEXT, ctsTokenExpiresIn DOUBLE DEFAULT 0, "
                + "ctsEnabledThermostat TEXT DEFAULT '" + ThermostatType.CARRIER.getStringValue() + "', "
                + "ctsUserName TEXT, "
                + "modeImage TEXT DEFAULT 'default://', "
                + "sunriseSunsetLoc TEXT, hdCameraMacs TEXT ) ";
        // Logs the whole CREATE statement before it runs, so a failing schema shows up in the
        // trace.
        Trace.d(TAG, "createSiteTable:" + createSiteTable);
        sqlite.execSQL(createSiteTable);
    }

    /**
     * get count of sites in db
     *
     * @return number of table entries
     */
    public int entryCount() {
        int count = 0;
        // Counts rows by fetching every row and reading the cursor's count; a null cursor leaves
        // the count at 0.
        Cursor cursor = sqlite.rawQuery("select * from " + siteTableName, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * insert site into site table
     *
     * @return row ID of the new site
     */
    public long insert(String siteName, String siteDescription, String serialNumber,
                       String passcode, String panelUsername, String panelPin,
                       int requirePinForLogin, long arrange) {
        // Only the panel login fields and arrange go in here; notification, location, geo and cts
        // values are written later through update().
        ContentValues newValues = new ContentValues();
        newValues.put("siteName", siteName);
        newValues.put("description", siteDescription);
        newValues.put("serialNumber", serialNumber);
        newValues.put("passcode", passcode);
        newValues.put("userName", panelUsername);
        newValues.put("pin", panelPin);
        newValues.put("requirePinForLogin", requirePinForLogin);
        newValues.put("arrange", arrange);
        // Returns the new _id, or -1 if SQLiteDatabase.insert fails.
        return sqlite.insert(siteTableName, null, newValues);
    }

    /**
     * update site
     *
     * @param site
     */
    public void update(Site site) {
        ContentValues upDateValues = new ContentValues();
        // The Site's id is the only key; the row matching it is the one rewritten.
        String rowId = Long.toString(site.getId());
        // Every column is overwritten from the Site, so the Site should first be loaded with
        // getSiteInformation and then changed, or fields it does not hold replace the stored
        // values.
        upDateValues.put("siteName", site.getSiteName());
        upDateValues.put("description", site.getSiteDescription());
        upDateValues.put("serialNumber", site.getSerialNumber());
        upDateValues.put("passcode", site.getPasscode());
        upDateValues.put("userName", site.getPanelUsername());
        upDateValues.put("pin", site.getPanelPin());
        upDateValues.put("requirePinForLogin", site.getRequirePinForLogin());
        upDateValues.put("notificatinDest", site.getNotificationDest());
        upDateValues.put("notificatinEvents", site.getNotificationEvents());
        upDateValues.put("notificatinMsg", site.getNotificationMsg());
        upDateValues.put("locationZoom", site.getLocationZoom());
        upDateValues.put("locationLat", site.getLocationLat());
        upDateValues.put("locationLng", site.getLocationLng());
        upDateValues.put("GeoActions", site.getGeoActions());
        upDateValues.put("StatusOnLeaving", site.getStatusOnLeaving());
        upDateValues.put("arrange", site.getArrange());
        upDateValues.put("GeoSphereUserState", site.getGeoSphereUserState());
        upDateValues.put("ctsAccessToken", site.getCtsAccessToken());
        upDateValues.put("ctsRefreshToken", site.getCtsRefreshToken());
        upDateValues.put("ctsTokenExpiresIn", site.getCtsTokenExpiresIn());
        upDateValues.put("ctsEnabledThermostat", site.getCtsEnabledThermostat());
        upDateValues.put("ctsUserName", site.getCtsUserName());
        upDateValues.put("modeImage", site.getModeImage());
        upDateValues.put("sunriseSunsetLoc", site.getSunriseSunsetLoc());
        upDateValues.put("hdCameraMacs", site.getHdCameraMacs());
        String where = "_id = ?";
        String whereArgs[] = {rowId};
        // An id that matches no row changes nothing, and the affected-row count is dropped, so the
        // caller gets no sign of it.
        sqlite.update(siteTableName, upDateValues, where, whereArgs);
    }

    /**
     * delete selected site from the site table
     *
     * @param _id - site row ID
     */
    public void delete(long _id) {
        String where = "_id= ?";
        String whereArgs[] = {Long.toString(_id)};
        // Removes at most one row because _id is the primary key; an unknown id deletes nothing.
        sqlite.delete(siteTableName, where, whereArgs);
    }

    /**
     * get a cursor that selects all relevant columns from all rows in the sites table
     *
     * @return cursor containing all relevant rows in dB
     */
    public Cursor getAllSites() {
        // Ascending arrange is the display order shared with getAllSitesList.
        String query = "select * from " + siteTableName + " order by arrange asc";
        Cursor cursor = null;
        try {
            cursor = sqlite.rawQuery(query, null);
        } catch (Exception ex) {
            // On a query error the method logs it and returns null; on success the caller owns the
            // cursor and must close it.
            Trace.e(TAG, "Sql exception: " + ex.getMessage());
        }
        return cursor;
    }

    /**
     * get site from the current row of the cursor
     *
     * @param cursor
     * @return site, or null if cursor is null
     */
    public Site getSiteInformation(Cursor cursor) {
        // Reads whatever row the cursor is on now and never moves it, so callers must call
        // moveToFirst or moveToNext first.
        Site site = null;
        if (cursor == null) {
            site = null;
        } else {
            site = new Site();
            int column_index;
            column_index = cursor.getColumnIndex("_id");
            // Each column is looked up by name and skipped when absent, so a cursor with only some
            // columns still works and the missing fields keep the Site's own defaults.
            if (column_index != -1) {
                site.setId(cursor.getLong(column_index));
            }
            column_index = cursor.getColumnIndex("siteName");
            if (column_index != -1) {
                site.setSiteName(cursor.getString(column_index));
            }
            column_index = cursor.getColumnIndex("description");
            if (column_index != -1) {
                site.setSiteDescription(cursor.getString(column_index));
            }
            column_index = cursor.getColumnIndex("serialNumber");
            if (column_index != -1) {
                site.setSerialNumber(cursor.getString(column_index));
            }
            column_index = cursor.getColumnIndex("passcode");
            if (column_index != -1) {
                site.setPasscode(cursor.getString(column_index));
            }
            column_index = cursor.getColumnIndex("userName");
            if (column_index != -1) {
                site.setPanelUsername(cursor.getString(column_index));
            }
            column_index = cursor.getColumnIndex("pin");
            if (column_index != -1) {
                site.setPanelPin(cursor.getString(column_index));
            }
            column_index = cursor.getColumnIndex("requirePinForLogin");
            if (column_index != -1) {
                site.setRequirePinForLogin(cursor.getInt(column_index));
            }
            column_index = cursor.getColumnIndex("notificatinDest");
            if (column_index != -1) {
                site.setNotificationDest(cursor.getString(column_index));
            }
            column_index = cursor.getColumnIndex("notificatinEvents");
            if (column_index != -1) {
                site.setNotificationEvents(cursor.getString(column_index));
            }
            column_index = cursor.getColumnIndex("notificatinMsg");
            if (column_index != -1) {
                site.setNotificationMsg(cursor.getString(column_index));
            }
            column_index = cursor.getColumnIndex("locationZoom");
            if (column_index != -1) {
                // locationZoom is FLOAT in the schema and read back as a float, while latitude and
                // longitude use double.
                site.setLocationZoom(cursor.getFloat(column_index));
            }
            column_index = cursor.getColumnIndex("locationLat");
            if (column_index != -1) {
                site.setLocationLat(cursor.getDouble(column_index));
            }
            column_index = cursor.getColumnIndex("locationLng");
            if (column_index != -1) {
                site.setLocationLng(cursor.getDouble(column_index));
            }
            column_index = cursor.getColumnIndex("GeoActions");
            if (column_index != -1) {
                site.setGeoActions(cursor.getInt(column_index));
            }
            column_index = cursor.getColumnIndex("StatusOnLeaving");
            if (column_index != -1) {
                site.setStatusOnLeaving(cursor.getInt(column_index));
            }
            column_index = cursor.getColumnIndex("arrange");
            if (column_index != -1) {
                // arrange is read as an int although insert() takes it as a long, so values beyond
                // int range would not round-trip.
                site.setArrange(cursor.getInt(column_index));
            }
            column_index = cursor.getColumnIndex("GeoSphereUserState");
            if (column_index != -1) {
                // A row never given a geo state reads back as -1, the column default.
                site.setGeoSphereUserState(cursor.getInt(column_index));
            }
            column_index = cursor.getColumnIndex("ctsAccessToken");
            if (column_index != -1) {
                site.setCtsAccessToken(cursor.getString(column_index));
            }
            column_index = cursor.getColumnIndex("ctsRefreshToken");
            if (column_index != -1) {
                site.setCtsRefreshToken(cursor.getString(column_index));
            }
            column_index = cursor.getColumnIndex("ctsTokenExpiresIn");
            if (column_index != -1) {
                // ctsTokenExpiresIn is DOUBLE in the schema and defaults to 0 for rows that never
                // stored a token.
                site.setCtsTokenExpiresIn(cursor.getDouble(column_index));
            }
            column_index = cursor.getColumnIndex("ctsEnabledThermostat");
            if (column_index != -1) {
                site.setCtsEnabledThermostat(cursor.getString(column_index));
            }
            column_index = cursor.getColumnIndex("ctsUserName");
            if (column_index != -1) {
                site.setCtsUserName(cursor.getString(column_index));
            }
            column_index = cursor.getColumnIndex("modeImage");
            if (column_index != -1) {
                site.setModeImage(cursor.getString(column_index));
            }
            column_index = cursor.getColumnIndex("sunriseSunsetLoc");
            if (column_index != -1) {
                site.setSunriseSunsetLoc(cursor.getString(column_index));
            }
            column_index = cursor.getColumnIndex("hdCameraMacs");
            if (column_index != -1) {
                site.setHdCameraMacs(cursor.getString(column_index));
            }
        }
        return site;
    }

    /**
     * gets information for a specific site when you know the site ID
     *
     * @param _id - site row ID
     * @return site
     */
    public Site getSiteInformation(long _id) {
        Site site = null;
        String where[] = {Long.toString(_id)};
        String query = "select * from " + siteTableName + " where _id= ?;";
        // The id is bound as a string argument; at most one row can match because _id is the
        // primary key.
        Cursor cursor = sqlite.rawQuery(query, where);
        // With no match the method returns null.
        if (cursor.getCount() != 0) {
            // The cursor has to be positioned on the row before getSiteInformation reads it.
            cursor.moveToFirst();
            site = getSiteInformation(cursor);
        }
        cursor.close();
        return site;
    }

    /**
     * get a list of all sites
     *
     * @return ArrayList<Site> list of all sites
     */
    public ArrayList<Site> getAllSitesList() {
        ArrayList<Site> sitesList = new ArrayList<Site>();
        Cursor cursor = this.getAllSites();
        // The cursor from getAllSites can be null, and this loop does not check for it; an empty
        // table gives an empty list.
        cursor.moveToFirst();
        // Walks each row in arrange order and builds one Site per row, so the list keeps the
        // display order.
        while (!cursor.isAfterLast()) {
            Site panelSite = this.getSiteInformation(cursor);
            sitesList.add(panelSite);
            cursor.moveToNext();
        }
        cursor.close();
        return sitesList;
    }

    /**
     * get site information for a selected panel
     *
     * @param sid - panel serial number
     * @return site selected sites information
     */
    public Site getSiteInformationByPanelSid(String sid) {
        Site site = null;
        String where[] = {sid};
        String query = "select * from " + siteTableName
                + " where serialNumber= ? order by arrange asc";
        Cursor cursor = sqlite.rawQuery(query, where);
        // If several rows share a serial number, the ORDER BY makes the one with the lowest
        // arrange value the result; with no match it returns null.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            site = getSiteInformation(cursor);
        }
        cursor.close();
        return site;
    }

    /**
     * get the current maximum value of the arrangement column
     *
     * @return max existing arrange value
     */
    public long getNextValueForArrange() {
        // max(arrange) gives the largest stored value; the caller derives the next arrange from
        // it.
        String query = "select max(arrange) from " + siteTableName;
        SQLiteStatement sqlStatement = sqlite.compileStatement(query);
        // An aggregate query always yields exactly one row, so simpleQueryForLong reads that
        // single value.
        long nextArrangeValue = sqlStatement.simpleQueryForLong();
        sqlStatement.close();
        return nextArrangeValue;
    }

    /**
     * get the IDs of sites that have geofence features enabled.
     *
     * @return ArrayList<Long> of site IDs, or null if there are none
     */
    public ArrayList<Long> getGeoFeaturesEnabledSiteIds() {
        ArrayList<Long> sitesAL = null;
        Cursor cursor = sqlite
                .rawQuery("SELECT " + "_id FROM " + siteTableName + " WHERE GeoActions = 1 OR " +
                                "StatusOnLeaving = 1",
                        new String[]{});
        // With no matching rows sitesAL stays null instead of becoming an empty list, so callers
        // must check for null.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sitesAL = new ArrayList<Long>();
                while (cursor.isAfterLast() == false) {
                    // A row matches when either GeoActions or StatusOnLeaving is 1, so a site with
                    // both set appears once.
                    long siteId = cursor.getLong(cursor.getColumnIndex("_id"));
                    sitesAL.add(siteId);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return sitesAL;
    }

    /**
     * Same filter as getGeoFeaturesEnabledSiteIds but returns full Sites built by
     * getSiteInformation, or null when no row matches; with no ORDER BY, row order is whatever
     * SQLite returns.
     */
    public ArrayList<Site> getGeoFeaturesEnabledSitesList() {
        ArrayList<Site> sitesAL = null;
        Cursor cursor = sqlite.rawQuery("SELECT * FROM " + siteTableName +
                " WHERE GeoActions = 1 OR StatusOnLeaving = 1", new String[]{});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sitesAL = new ArrayList<Site>();
                while (!cursor.isAfterLast()) {
                    Site site = getSiteInformation(cursor);
                    sitesAL.add(site);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return sitesAL;
    }

    /**
     * Counts sites whose name contains siteName anywhere; for example "Home" matches "Home", "Home
     * 2" and "My Home", giving 3, and SQLite LIKE ignores ASCII case.
     */
    public int getNextValueForSiteName(String siteName) {
        int result = 0;
        // A null or empty name skips the query and returns 0.
        if (!TextUtils.isEmpty(siteName)) {
            String sqlQuery = "select * from " + siteTableName + " where siteName " +
                    "LIKE ?";
            Trace.d(TAG, "<>sqlQuery: " + sqlQuery);
            // The % wildcards are added around the bound value, so the name is never spliced into
            // the SQL text.
            Cursor cursor = sqlite.rawQuery(sqlQuery, new String[]{"%" + siteName + "%"});
            if (cursor != null) {
                result = cursor.getCount();
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Looks up the name for a panel serial number; a null serial returns null without querying,
     * and no match also returns null.
     */
    public String getSiteName(String sid) {
        String siteName = null;
        if (sid == null) {
            return siteName;
        }
        String sqlQuery = "select siteName from " + siteTableName + " where serialNumber = "
                + "?;";
        Trace.d(TAG, "<>sqlQuery: " + sqlQuery);
        Cursor cursor = sqlite.rawQuery(sqlQuery, new String[]{sid});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Each matching row overwrites siteName, so with duplicate serials the last row
                // the cursor returns wins.
                while (!cursor.isAfterLast()) {
                    siteName = cursor.getString(cursor.getColumnIndex("siteName"));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return siteName;
    }

    /**
     * update hd camera macs
     *
     * @return number of rows effected
     */
    public int updateCameraMacs(long _id, String macAddress) {
        // A null or empty address list is stored as an empty string, not NULL.
        macAddress = TextUtils.isEmpty(macAddress) ? "" : macAddress;
        String rowId = Long.toString(_id);
        ContentValues upDateValues = new ContentValues();
        upDateValues.put("hdCameraMacs", macAddress);
        String where = "_id = ?";
        String whereArgs[] = {rowId};
        // Returns the affected-row count: 1 for an existing id, 0 when none matches.
        return sqlite.update(siteTableName, upDateValues, where, whereArgs);
    }

    /**
     * get mac addresses of HD cameras
     *
     * @param _id - site row ID
     * @return stored HD camera mac addresses, or empty string if none
     */
    public String getHdCameraMacs(long _id) {
        String id = Long.toString(_id);
        String macAddresses = "";
        // The id is quoted as text; SQLite applies the _id column's integer affinity to the
        // literal, so '12' matches row 12.
        String sqlQuery = "select hdCameraMacs from " + siteTableName + " where _id = '" + id + "' ;";
        Trace.d(TAG, ">>sqlQuery: " + sqlQuery);
        Cursor cursor = sqlite.rawQuery(sqlQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // At most one row matches the primary key, so the loop reads a single value at
                    // most.
                    macAddresses = cursor.getString(cursor.getColumnIndex("hdCameraMacs"));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        // A NULL column, a missing row or an empty value all come back as "", so callers never
        // receive null.
        if (TextUtils.isEmpty(macAddresses))
            macAddresses = "";

        return macAddresses;
    }
}

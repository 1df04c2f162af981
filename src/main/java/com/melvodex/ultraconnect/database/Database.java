package com.melvodex.ultraconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvodex.ultraconnect.utils.Trace;

/**
 * The app database: one SQLite file holding the site table (site_tb) and the settings table
 * (setting_tb). One instance per process, shared by activities, receivers and services.
 */
public class Database extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ultraconnect.db";
    private static final int DATABASE_VERSION = 1;
    // TableSite.create() always creates "site_tb", so the table classes must be opened with it.
    private static final String SITE_TABLE = "site_tb";
    private static final String SETTING_TABLE = "setting_tb";

    private static Database instance;

    private String TAG = Database.class.getSimpleName();
    private Context appContext;
    private SQLiteDatabase sqlite;

    private Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;
    }

    /**
     * Returns the shared database; a new one is made when none exists yet or when the
     * application context has changed.
     */
    public static synchronized Database getDatabase(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != appContext) {
            instance = new Database(appContext);
        }
        return instance;
    }

    /**
     * The open database; while the tables are being created this is the database passed to
     * onCreate, so the table classes can use it without opening the file again.
     */
    public synchronized SQLiteDatabase getSQLite() {
        if (sqlite == null || !sqlite.isOpen()) {
            sqlite = getWritableDatabase();
        }
        return sqlite;
    }

    public TableSite openTableSite() {
        return new TableSite(this, SITE_TABLE);
    }

    public TableSetting openTableSetting() {
        return new TableSetting(this, SETTING_TABLE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Trace.d(TAG, "onCreate: creating tables");
        sqlite = db;
        new TableSite(this, SITE_TABLE).create();
        new TableSetting(this, SETTING_TABLE).create();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far, so there is nothing to migrate.
        Trace.w(TAG, "onUpgrade: no migration from " + oldVersion + " to " + newVersion);
    }
}

/*
 * Serves two settings tables from a local SQLite database to other components through one content
 * authority with the paths weatherSetting and weatherUpdate. onCreate opens or upgrades the
 * database through SettingDBHelper, then seeds one default row into each table that is empty.
 * query and update map the URI path to a table and pass the caller's projection, selection and
 * values straight through, and update also notifies observers of the URI. insert, delete and
 * getType do nothing and return null or 0.
 */
package com.lge.sizechangable.weather.platform.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lge.sizechangable.weather.platform.util.SettingUtils;

/**
 * Bridge between app's specific setting data.
 */
public class SettingProvider extends ContentProvider {
    private SQLiteDatabase mDatabase = null;
    private static final int sMATCH_SETTING_TABLE = 100;
    private static final int sMATCH_UPDATE_TABLE = 200;

    private static final String DATABASE_NAME = "WEATHER_SETTING.db";
    private static final int DATABASE_VERSION = 2;

    /**
     * URIs other than the two registered paths match NO_MATCH, so query returns null and update
     * changes no rows.
     */
    private static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.lge.sizechangable.weather.platform.setting", "weatherSetting", sMATCH_SETTING_TABLE);
        sUriMatcher.addURI("com.lge.sizechangable.weather.platform.setting", "weatherUpdate", sMATCH_UPDATE_TABLE);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        SettingDBHelper helper =
                new SettingDBHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);

        // Creates the tables on first use, or runs onUpgrade for an older version, before any
        // seeding happens.
        mDatabase = helper.getWritableDatabase();
        if (mDatabase == null) {
            throw new NullPointerException("mDatabase == null!");
        }

        final Context context = getContext();
        if (context != null) {
            initDBValues(context);
        }

        return true;
    }

    /**
     * Runs on every provider start but inserts only into empty tables, so each table keeps a
     * single row. A unit code of 0 becomes C or m/s and any other code becomes F or mi/h;
     * lastChangedTime starts as the text 0 and isOnProcessing as false.
     */
    private void initDBValues(Context context){
        if ( isEmptyTable("weatherSetting") ){
            ContentValues values = new ContentValues();
            values.put("updateInterval", Integer.toString(SettingUtils.getUpdateInterval(getContext())));
            values.put("tempUnit", SettingUtils.getTempUnit(context)==0? "C":"F");
            values.put("windUnit", SettingUtils.getWindUnit(context)==0? "m/s":"mi/h");
            values.put("lastChangedTime", "0");
            mDatabase.insert("weatherSetting", null, values);
        }

        if ( isEmptyTable("weatherUpdate") ){
            ContentValues values = new ContentValues();
            values.put("isOnProcessing", "false");
            mDatabase.insert("weatherUpdate" , null, values);
        }
    }
    /**
     * A null cursor counts as empty, and the cursor is closed before returning so none is left
     * open.
     */
    private boolean isEmptyTable(String tableName){
        boolean isEmpty = true;
        Cursor cursor = mDatabase.query(tableName, null, null, null, null, null, null);
        if(cursor != null && cursor.getCount() != 0) {
            isEmpty = false;
        }
        if(cursor != null) {
            cursor.close();
        }
        return isEmpty;
    }

    /**
     * The caller owns and must close the returned cursor; it is null for an unmatched URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        switch (sUriMatcher.match(uri)) {
            case sMATCH_SETTING_TABLE:
                cursor = mDatabase.query("weatherSetting", projection,
                                selection, selectionArgs, null, null, sortOrder);
                break;
            case sMATCH_UPDATE_TABLE:
                cursor = mDatabase.query("weatherUpdate", projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int rows = 0;
        switch (sUriMatcher.match(uri)) {
            case sMATCH_SETTING_TABLE:
                rows = mDatabase.update("weatherSetting", values,
                        selection, selectionArgs);
                break;
            case sMATCH_UPDATE_TABLE:
                rows = mDatabase.update("weatherUpdate", values,
                        selection, selectionArgs);
                break;
        }

        // Observers of the URI are notified even when no row changed or the URI did not match.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    /**
     * Every setting column is declared TEXT, so numbers and flags are stored and returned as
     * strings.
     */
    private class SettingDBHelper extends SQLiteOpenHelper {

        public SettingDBHelper(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ").append("weatherSetting").append(" (")
                    .append("_id integer primary key autoincrement, ")
                    .append("updateInterval").append( " TEXT, ")
                    .append("tempUnit").append(" TEXT, ")
                    .append("windUnit").append(" TEXT, ")
                    .append("lastChangedTime").append(" TEXT")
                    .append(")");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE ").append("weatherUpdate").append(" (")
                    .append("_id integer primary key autoincrement, ")
                    .append("isOnProcessing").append(" TEXT ")
                    .append(")");
            db.execSQL(sb.toString());
        }

        /**
         * Adds the lastChangedTime column to databases older than version 2;
         * recreates both tables if that fails.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            // A fresh install already gets lastChangedTime from onCreate, so this branch runs only
            // for databases created at version 1.
            if ( oldVersion < 2 ){
                try {
                    db.execSQL("ALTER TABLE weatherSetting ADD COLUMN lastChangedTime TEXT;");
                    ContentValues values = new ContentValues();
                    // Every existing row gets the upgrade time in milliseconds, kept as text by
                    // the TEXT column.
                    values.put("lastChangedTime", System.currentTimeMillis());
                    db.update("weatherSetting", values, null, null);
                } catch( SQLException e ){
                    e.printStackTrace();
                    // Recreated tables are empty, and the provider's initDBValues refills them
                    // after getWritableDatabase returns.
                    db.execSQL("DROP TABLE IF EXISTS weatherSetting");
                    db.execSQL("DROP TABLE IF EXISTS weatherUpdate");
                    onCreate(db);
                }
            }
        }
    }
}

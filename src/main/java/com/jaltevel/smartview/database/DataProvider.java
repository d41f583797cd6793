/*
 * Content provider that serves the single Camera table in smarthome.db through the DataContract
 * URIs. Only the table URI supports query, insert, update and delete. A per-row URI is answered by
 * getType alone, and the other operations throw for it. Each operation gets the writable database
 * from the helper, matches the URI, runs the statement and notifies observers of that URI. Query
 * registers the notification URI, so cursors see these changes. A delete with a null selection
 * empties the table and resets its id counter.
 */
package com.jaltevel.smartview.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

public class DataProvider extends ContentProvider {
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Match codes only need to differ from each other and from UriMatcher.NO_MATCH.
     */
    private static final int ROUTE_CAMERA = 13;
    private static final int ROUTE_CAMERA_ID = 14;
    /**
     * Same value as DataContract.CONTENT_AUTHORITY, so URIs built from the contract route here.
     */
    private static final String AUTHORITY = "com.jaltevel.doorbell";

    static {
        sUriMatcher.addURI(AUTHORITY, DataContract.Camera.TABLE_NAME, ROUTE_CAMERA);
        sUriMatcher.addURI(AUTHORITY, DataContract.Camera.TABLE_NAME + "/*", ROUTE_CAMERA_ID);
    }

    private DatabaseHelper helper;
    /**
     * Overwritten by each operation with the helper's writable database; it holds no state between
     * calls.
     */
    private SQLiteDatabase sqDb;

    public DataProvider() {
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        sqDb = helper.getWritableDatabase();
        final int uriMatch = sUriMatcher.match(uri);
        // Stays 0 on the null-selection path, so clearing a table of, say, 12 rows still returns
        // 0; only a filtered delete returns the row count.
        int count = 0;
        switch (uriMatch) {
            case ROUTE_CAMERA:
                String tableName = DataContract.Camera.TABLE_NAME;
                if (selection == null){
                    deleteTableData(tableName);
                    assert getContext() != null;
                    getContext().getContentResolver().notifyChange(uri, null, false);
                }else {
                    count =  sqDb.delete(tableName, selection, selectionArgs);
                    assert getContext() != null;
                    getContext().getContentResolver().notifyChange(uri, null, false);
                }
                return count;

            case ROUTE_CAMERA_ID:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);


            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public String getType(@NonNull Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case ROUTE_CAMERA:
                return DataContract.Camera.CONTENT_TYPE;
            case ROUTE_CAMERA_ID:
                return DataContract.Camera.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        sqDb = helper.getWritableDatabase();
        final int uriMatch = sUriMatcher.match(uri);
        Uri uriReturn;
        switch (uriMatch) {
            case ROUTE_CAMERA:
                String tableName = DataContract.Camera.TABLE_NAME;
                Uri CONTENT_URI = DataContract.Camera.CONTENT_URI;
                long id = sqDb.insertOrThrow(tableName, null, values);
                uriReturn = Uri.parse(CONTENT_URI + "/" + id);
                assert getContext() != null;
                // Observers are notified on the table URI passed in, not on the returned row URI.
                getContext().getContentResolver().notifyChange(uri, null, false);
                return uriReturn;

            case ROUTE_CAMERA_ID:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);


            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the database; that happens on the first
        // getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // ROUTE_CAMERA_ID has no case here, so a per-row URI reaches default and throws as
        // unknown.
        sqDb = helper.getWritableDatabase();
        final int uriMatch = sUriMatcher.match(uri);
        Cursor c;
        switch (uriMatch) {
            case ROUTE_CAMERA:
                String tableName = DataContract.Camera.TABLE_NAME;
                c = sqDb.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                assert getContext() != null;
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }


    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        sqDb = helper.getWritableDatabase();
        final int uriMatch = sUriMatcher.match(uri);
        final int count;
        switch (uriMatch) {
            case ROUTE_CAMERA:
                String tableName = DataContract.Camera.TABLE_NAME;
                // A null selection updates every row; the count is the number of rows changed.
                count = sqDb.update(tableName, values, selection, selectionArgs);
                assert getContext() != null;
                getContext().getContentResolver().notifyChange(uri, null, false);
                return count;
            case ROUTE_CAMERA_ID:
                throw new UnsupportedOperationException("update not supported on URI: " + uri);


            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

    }

    /**
     * Runs one statement in its own transaction; if execSQL throws, the transaction is never
     * marked successful and endTransaction rolls it back.
     */
    private void execSQL(String sqlstr) {
        sqDb = helper.getWritableDatabase();
        sqDb.beginTransaction();
        try {

            sqDb.execSQL(sqlstr);
            sqDb.setTransactionSuccessful();
        } finally {
            sqDb.endTransaction();
        }
    }

    // Clears the table and resets its AUTOINCREMENT counter
    private void deleteTableData(String tablename) {
        String str = "delete from " + tablename;
        execSQL(str);
        // sqlite_sequence holds the AUTOINCREMENT counters; after seq is set to 0, the next insert
        // receives _id 1.
        str = "update sqlite_sequence set seq=0 where name='" + tablename + "';";
        execSQL(str);
    }

    /**
     * Creates and upgrades smarthome.db, which holds only the Camera table.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "smarthome.db";
        private static final int DATABASE_VERSION = 1;
        /**
         * Carries a trailing comma, so the last column, status, is written out without it to close
         * the column list.
         */
        private static final String TEXT_NULL = " TEXT DEFAULT null,";
        private static final String SQL_CREATE_CAMERA = "CREATE TABLE " + DataContract.Camera.TABLE_NAME + " (" +
                DataContract.Camera._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                DataContract.Camera.COLUMN_NAME_DEVID + TEXT_NULL +
                DataContract.Camera.COLUMN_NAME_USERNAME + TEXT_NULL +
                DataContract.Camera.COLUMN_NAME_PASS + TEXT_NULL +
                DataContract.Camera.COLUMN_NAME_SNAPSHOT + TEXT_NULL +
                DataContract.Camera.COLUMN_NAME_SNAPSHOTLEN + TEXT_NULL +
                DataContract.Camera.COLUMN_NAME_DESCRIPTION + TEXT_NULL +
                DataContract.Camera.COLUMN_NAME_USERID + TEXT_NULL +
                DataContract.Camera.COLUMN_NAME_STATUS + " TEXT DEFAULT null" +
                ");";

        private static final String SQL_DELETE_CAMERA =
                "DROP TABLE IF EXISTS " + DataContract.Camera.TABLE_NAME;




        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A creation error is only logged and not rethrown, so the open still succeeds without
            // the table.
            try {
                Log.e("tempa", SQL_CREATE_CAMERA);
                db.execSQL(SQL_CREATE_CAMERA);
            } catch (Exception e) {
                Log.d("tempa", "Create DB error = " + e.getMessage());
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("tempa", "DatabaseHelper onUpgrade oldVersion = " + oldVersion + " , newVersion = " + newVersion);
            try {
                Log.e("tempa", SQL_CREATE_CAMERA);
                db.execSQL(SQL_DELETE_CAMERA);
                onCreate(db);
            } catch (Exception e) {
                Log.d("tempa", "Upgrade DB error = " + e.getMessage());
            }
        }
    }
}

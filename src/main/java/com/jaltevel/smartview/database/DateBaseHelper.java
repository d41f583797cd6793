/*
 * Creates doorbell.db with a user table (_user) and a camera table (_camerainfo) the first time
 * the database is opened. The column names are public constants for the code that reads and writes
 * these tables. onUpgrade is empty, so a higher version number leaves the existing schema and data
 * unchanged.
 */
package com.jaltevel.smartview.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DateBaseHelper extends SQLiteOpenHelper {

    public static final int DATEBASE_VERSION = 1;
    public static final String DATEBASE_NAME = "doorbell.db";
    public static final String DATEBASE_CAMERA_FROMS = "_camerainfo";
    public static final String DATEBASE_USER_FROMS = "_user";
    /**
     * Primary key of the camera table, declared INTEGER PRIMARY KEY AUTOINCREMENT in onCreate.
     */
    public static final String DATEBASE_CAMERA_ID = "_callid";
    public static final String DATEBASE_CAMERA_PSW = "_camerapsw";
    public static final String DATEBASE_CAMERA_USERNAME = "_camerusername";
    public static final String DATEBASE_CAMERA_NAME = "_cameraname";
    public static final String DATEBASE_CAMERA_ICONURI = "_cameraconuri";
    public static final String DATEBASE_CAMERA_TYPE = "_cameratype";
    public static final String DATEBASE_CAMERA_RATIO = "_camerratio";
    public static final String DATEBASE_CAMERA_UUID = "_camerauuid";
    public static final String DATEBASE_USER_NAME = "_name";
    public static final String DATEBASE_USER_EMAIL = "_email";
    public static final String DATEBASE_USER_CAMERASDATA = "_camerasdata";
    public static final String DATEBASE_USER_ICONURI = "_iconuri";
    /**
     * Primary key of the user table.
     */
    public static final String DATEBASE_USER_ID = "_id";
    public static final String DATEBASE_USER_TOKEN = "_token";
    public static final String DATEBASE_USER_PASSWORD = "_password";

    // The name, factory and version arguments are ignored; fixed values are always used
    public DateBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATEBASE_NAME, null, DATEBASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Email is the only NOT NULL column, so inserting a user row without it fails.
        String init_user_table = "CREATE TABLE " + DATEBASE_USER_FROMS + "(" + DATEBASE_USER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                DATEBASE_USER_NAME + " VARCHAR(20) ," +
                DATEBASE_USER_EMAIL + " VARCHAR NOT NULL," +
                DATEBASE_USER_ICONURI + " VARCHAR," +
                DATEBASE_USER_CAMERASDATA + " VARCHAR," +
                DATEBASE_USER_TOKEN + " VARCHAR," +
                DATEBASE_USER_PASSWORD + " VARCHAR)";
        // Neither CREATE uses IF NOT EXISTS; they are safe only because SQLiteOpenHelper calls
        // onCreate once, when the file has no schema version yet.
        db.execSQL(init_user_table);
        Log.v("cao", "本地user表创建成功:" + db.getPath());
        String init_camera_table = "CREATE TABLE " + DATEBASE_CAMERA_FROMS + "(" + DATEBASE_CAMERA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                DATEBASE_CAMERA_NAME + " VARCHAR ," +
                DATEBASE_CAMERA_PSW + " VARCHAR ," +
                DATEBASE_CAMERA_USERNAME + " VARCHAR," +
                DATEBASE_CAMERA_ICONURI + " VARCHAR," +
                DATEBASE_CAMERA_TYPE + " VARCHAR," +
                DATEBASE_CAMERA_RATIO + " VARCHAR," +
                DATEBASE_CAMERA_UUID + " VARCHAR)";
        db.execSQL(init_camera_table);
        Log.v("cao", "本地camera表创建成功" + db.getPath());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

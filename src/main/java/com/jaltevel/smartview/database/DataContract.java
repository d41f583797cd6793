/*
 * Defines the content URIs, MIME types and column names for the Camera table that DataProvider
 * serves. All members are static constants, and the private constructors stop instantiation.
 */
package com.jaltevel.smartview.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DataContract {
    public static final String CONTENT_AUTHORITY = "com.jaltevel.doorbell";
    private static final String PATH_CAMERA = "Camera";
    private static final Uri BASE_CONTENT_URI =
            Uri.parse("content://" + CONTENT_AUTHORITY);

    private DataContract() {}

    /**
     * Inherits the _ID column name from BaseColumns, which DataProvider uses as the AUTOINCREMENT
     * key.
     */
    public static final class Camera implements BaseColumns {
        public static final String TABLE_NAME = "Camera";
        public static final String COLUMN_NAME_DEVID = "devid";
        public static final String COLUMN_NAME_USERNAME = "username";
        public static final String COLUMN_NAME_PASS = "passwd";
        public static final String COLUMN_NAME_SNAPSHOT = "snapshot";
        public static final String COLUMN_NAME_SNAPSHOTLEN = "snapshotlen";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_USERID = "userid";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_CAMERA).build();

        /**
         * MIME types that DataProvider.getType returns for the table URI and the per-row URI.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.smarthome.Cameras";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.smarthome.Camera";

        private Camera() {}
    }

}

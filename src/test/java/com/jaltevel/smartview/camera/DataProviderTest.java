/*
 * Exercises the camera table of the app's content provider through a ContentResolver: insert,
 * query, update and delete, id numbering after a deletion and after a full clear, the two MIME
 * types, and the URIs the provider refuses with UnsupportedOperationException.
 */
package com.jaltevel.smartview.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.jaltevel.smartview.AppTestBase;
import com.jaltevel.smartview.database.DataContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The camera table of the content provider registered under com.jaltevel.doorbell. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest extends AppTestBase {
    /**
     * Appending an id to this table URI gives an item URI; getType recognises it, but the provider
     * refuses every operation on it.
     */
    private static final Uri CAMERAS = Uri.parse("content://com.jaltevel.doorbell/Camera");

    /**
     * Only devid and passwd differ between rows; the description is always Garden.
     */
    private static ContentValues camera(String devid, String pass) {
        ContentValues v = new ContentValues();
        v.put(DataContract.Camera.COLUMN_NAME_DEVID, devid);
        v.put(DataContract.Camera.COLUMN_NAME_PASS, pass);
        v.put(DataContract.Camera.COLUMN_NAME_DESCRIPTION, "Garden");
        return v;
    }

    /**
     * Lists rows as id:devid=passwd ordered by _ID and separated by spaces; an empty table gives
     * an empty string.
     */
    private String passwords(ContentResolver r) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = r.query(CAMERAS, null, null, null, DataContract.Camera._ID)) {
            while (c.moveToNext()) {
                sb.append(c.getLong(c.getColumnIndexOrThrow(DataContract.Camera._ID))).append(':')
                        .append(c.getString(c.getColumnIndexOrThrow(DataContract.Camera.COLUMN_NAME_DEVID))).append('=')
                        .append(c.getString(c.getColumnIndexOrThrow(DataContract.Camera.COLUMN_NAME_PASS))).append(' ');
            }
        }
        return sb.toString().trim();
    }

    @Test
    public void queryInsertUpdateDelete() {
        ContentResolver r = app().getContentResolver();
        // The first insert into an empty table returns the item URI with id 1.
        assertEquals(Uri.parse("content://com.jaltevel.doorbell/Camera/1"), r.insert(CAMERAS, camera("CMK0L3T5V8V8K1O8L0X6", "password")));
        r.insert(CAMERAS, camera("DBA3R0P0V5D4O7X7Y0L9", "door1234"));
        assertEquals("1:CMK0L3T5V8V8K1O8L0X6=password 2:DBA3R0P0V5D4O7X7Y0L9=door1234", passwords(r));

        ContentValues pass = new ContentValues();
        pass.put(DataContract.Camera.COLUMN_NAME_PASS, "new12345");
        // The devid selection matches exactly one row, so the update reports a count of 1.
        assertEquals(1, r.update(CAMERAS, pass, "devid=?", new String[]{"DBA3R0P0V5D4O7X7Y0L9"}));
        // The projection names the column passwd directly, which has to be the same column the
        // update wrote through COLUMN_NAME_PASS.
        try (Cursor c = r.query(CAMERAS, new String[]{"passwd"}, "devid=?", new String[]{"DBA3R0P0V5D4O7X7Y0L9"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("new12345", c.getString(0));
        }

        assertEquals(1, r.delete(CAMERAS, "devid=?", new String[]{"CMK0L3T5V8V8K1O8L0X6"}));
        assertEquals("2:DBA3R0P0V5D4O7X7Y0L9=new12345", passwords(r));
    }

    @Test
    public void clearingRestartsTheIdsAndItemUrisAreRefused() {
        ContentResolver r = app().getContentResolver();
        r.insert(CAMERAS, camera("A", "a"));
        r.insert(CAMERAS, camera("B", "b"));
        r.delete(CAMERAS, "devid=?", new String[]{"B"});
        // With B (id 2) deleted, the next insert gets id 3: ids are not reused while other rows
        // remain.
        assertEquals(Uri.parse("content://com.jaltevel.doorbell/Camera/3"), r.insert(CAMERAS, camera("C", "c")));
        // Although it reports 0, the null-selection delete empties the table, as the next line
        // checks.
        assertEquals("a null selection answers 0", 0, r.delete(CAMERAS, null, null));
        assertEquals("", passwords(r));
        // After the full clear, numbering starts again at 1.
        assertEquals(Uri.parse("content://com.jaltevel.doorbell/Camera/1"), r.insert(CAMERAS, camera("D", "d")));

        assertEquals(DataContract.Camera.CONTENT_TYPE, r.getType(CAMERAS));
        assertEquals(DataContract.Camera.CONTENT_ITEM_TYPE, r.getType(Uri.withAppendedPath(CAMERAS, "1")));
        Uri item = Uri.withAppendedPath(CAMERAS, "1");
        Runnable[] refused = {
                () -> r.query(item, null, null, null, null),
                () -> r.insert(item, camera("E", "e")),
                () -> r.update(item, camera("E", "e"), null, null),
                () -> r.delete(item, null, null),
                () -> r.query(Uri.parse("content://com.jaltevel.doorbell/User"), null, null, null, null),
        };
        // The fail call throws an AssertionError, which the catch does not take, so any call that
        // is accepted fails the test.
        for (Runnable call : refused) {
            try {
                call.run();
                fail("accepted");
            } catch (UnsupportedOperationException expected) {
                // as the provider says
            }
        }
        // The refused calls changed nothing: only D remains.
        assertEquals("1:D=d", passwords(r));
    }
}

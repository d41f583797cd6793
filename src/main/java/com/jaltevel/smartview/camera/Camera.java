/*
 * Holds one camera's details and saves them as rows of the _camerainfo table, where the
 * _camerauuid column holds uid and picks out a camera's row. Each static helper gets a writable
 * database from the given helper, does one insert, update, query or delete, and closes it before
 * returning, so callers keep no open handle between calls. Rows are inserted with a ratio of 0.
 * Single-column update helpers change name, password or ratio later, and the two query methods
 * read rows back into Camera objects.
 */
package com.jaltevel.smartview.camera;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jaltevel.smartview.database.DateBaseHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class Camera implements Serializable {
    public String userid;
    public String uid;
    public String type;
    public String time;
    public String id;
    public boolean ischecked = false;    //判断当前选项是否打钩
    /**
     * Static, so one value is shared by all Camera objects and is not part of their serialized
     * state.
     */
    public static boolean bisVideoSwitch = true;
    public static boolean bisAudioSwitch = true;

    public String mUserEmail;
    public String mName;
    public String mPsw;
    public String mConuri;
    public String mRatio;
    public String ip;//lanlink ip

    public int port;//lanlink port

    /**
     * Inserts a new row from uid, name, password, connection URI and user email. The ratio column
     * always starts at 0 whatever mRatio holds.
     */
    public static void addCameraLoder(Camera camera, DateBaseHelper mDateBaseHelper) {
        SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_camerauuid", camera.uid);
        values.put("_cameraname", camera.mName);
        values.put("_camerapsw", camera.mPsw);
        values.put("_cameraconuri", camera.mConuri);
        values.put("_camerusername", camera.mUserEmail);
        values.put("_camerratio", 0);

        db.insert("_camerainfo", null, values);
        Log.e("Camera", "uuid:" + camera.uid + ",mName:" + camera.mName
                + ",mConuri:" + camera.mConuri + ",mUserEmail" + camera.mUserEmail);

        values.clear();
        db.close();
    }

    /**
     * Rewrites only the name column of each row whose uid matches. If no row matches, update
     * changes nothing and no error is raised.
     */
    public static void upDataLocalCameraName(Camera iCamera, DateBaseHelper mDateBaseHelper) {
        SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_cameraname", iCamera.mName);

        String whereClause = "_camerauuid" + " = ?";             //修改条件
        String[] whereArgs = {iCamera.uid};                         //修改条件的参数
        db.update("_camerainfo", values, whereClause, whereArgs);

        db.close();
    }

    /**
     * Same pattern as the name update, but for the password column alone.
     */
    public static void upDataLocalCameraPsw(Camera iCamera, DateBaseHelper mDateBaseHelper) {
        SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_camerapsw", iCamera.mPsw);

        String whereClause = "_camerauuid" + " = ?";             //修改条件
        String[] whereArgs = {iCamera.uid};                         //修改条件的参数
        db.update("_camerainfo", values, whereClause, whereArgs);

        db.close();
    }

    /**
     * Stores mRatio as text. Concatenating with an empty string turns a null mRatio into the text
     * "null" rather than clearing the column.
     */
    public static void upDataLocalCameraRation(Camera iCamera, DateBaseHelper mDateBaseHelper) {
        SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_camerratio", iCamera.mRatio + "");
        String whereClause = "_camerauuid" + " = ?";             //修改条件
        String[] whereArgs = {iCamera.uid};                         //修改条件的参数
        db.update("_camerainfo", values, whereClause, whereArgs);
        db.close();
        Log.v("cao", "更新本地CameraRation信息:mRatio" + iCamera.mRatio);
    }

    /**
     * Fills name, password, URI and ratio of the given camera from the first row matching its uid,
     * and returns true only when such a row exists. With a null uid no query runs, the camera's
     * fields stay as they were, and false is returned.
     */
    public static boolean queryCameraLoder(Camera camera, DateBaseHelper mDateBaseHelper) {
        SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();

        boolean flag = true;

        if (camera.uid != null) {
            Cursor cursor = db.query("_camerainfo", null, "_camerauuid"
                    + "= ?", new String[]{camera.uid}, null, null, null);

            if (cursor.moveToFirst() && camera != null) {
                camera.mName = cursor.getString(cursor.getColumnIndex("_cameraname"));
                camera.mPsw = cursor.getString(cursor.getColumnIndex("_camerapsw"));
                camera.mConuri = cursor.getString(cursor.getColumnIndex("_cameraconuri"));
                // Ratio is read back as a string, so the 0 written on insert comes back as "0".
                camera.mRatio = cursor.getString(cursor.getColumnIndex("_camerratio"));
                Log.e("Camera", "uuid:" + camera.uid + ",mName:" + camera.mName
                        + ",mConuri:" + camera.mConuri);

                cursor.close();
                db.close();
            } else {
                flag = false;
                cursor.close();
                db.close();
                Log.v("Camera", "查询camera信息失败");
            }
        } else {
            flag = false;
            Log.v("Camera", "查询camera信息失败");
        }

        return flag;
    }

    /**
     * Builds a fresh, unchecked Camera for each row in cursor order, taking uid from the row
     * itself. Returns null rather than an empty list when the table has no rows, so callers must
     * test for null.
     */
    public static ArrayList<Camera> queryCameraLoderAll(ArrayList<Camera> iCamera, DateBaseHelper mDateBaseHelper) {
        SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();

        Cursor cursor = db.query("_camerainfo", null, null, null, null, null, null);
        ArrayList<Camera> cameraList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Camera camera = new Camera();
                camera.uid = cursor.getString(cursor.getColumnIndex("_camerauuid"));
                camera.mName = cursor.getString(cursor.getColumnIndex("_cameraname"));
                camera.mPsw = cursor.getString(cursor.getColumnIndex("_camerapsw"));
                camera.mConuri = cursor.getString(cursor.getColumnIndex("_cameraconuri"));
                camera.mRatio = cursor.getString(cursor.getColumnIndex("_camerratio"));
                camera.ischecked = false;
                cameraList.add(camera);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
        } else {
            cursor.close();
            db.close();
            cameraList = null;
        }
        return cameraList;
    }

    /**
     * Deletes every row whose uid matches the camera's uid. The camera's other fields play no
     * part.
     */
    public static void deleteCamera(Camera iCamera, DateBaseHelper mDateBaseHelper) {

        SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();
        db.delete("_camerainfo", "_camerauuid" + "= ?", new String[]{iCamera.uid});
        db.close();
        Log.v("cao", "执行了删除Camera操作！");
    }

    /**
     * A null where clause makes delete remove all rows of the table.
     */
    public static void deleteAllCamera(DateBaseHelper mDateBaseHelper) {

        SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();
        db.delete("_camerainfo", null, null);
        db.close();
        Log.v("cao", "执行了删除所有Camera操作！");
    }

}

/*
 * Base fragment that hands user actions to the hosting Activity through a callback interface and
 * makes a layout's toolbar the action bar. Its static helpers read and write the local user record
 * in the "_user" SQLite table through DateBaseHelper. Each helper opens a writable database, runs
 * one update, delete or query, and closes the database before returning. The update methods copy
 * one User field into the row whose _id equals user.mid, and the query methods fill the passed-in
 * User in place. onAttach sets mContext and mListener and onDetach clears mListener, so the
 * listener is usable only between those two calls.
 */
package com.jaltevel.smartview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.user.User;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MyBaseFragment extends Fragment {
    // 碎片的基类

    public interface OnFragmentInteractionListener{
        //将碎片中的操作逻辑交给 Activity 来处理
        public void onFragmentInteraction(int action);
        /**
         * Overload that carries a payload with the action code; the Activity decides what the
         * object holds for each action.
         */
        public void onFragmentInteraction(int action, Object object);
    }

    //将界面中的 Toolbar 设为 ActionBar
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Layouts without an R.id.toolbar view return null here, so the cast to AppCompatActivity
        // only runs when a toolbar exists, and the host must then be an AppCompatActivity.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }
    }

    /**
     * Set in onAttach; closeSoftKeyboard reads the input service through it, so that method needs
     * the fragment to have been attached at least once.
     */
    protected Context mContext;
    protected OnFragmentInteractionListener mListener;//接口，定义方法 对应的数据由Fragment 来提供，具体操作逻辑 由Activity处理
    private static final String TAG = "MyBaseFragment";
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        // Checking at attach time lets subclasses call mListener without testing the host's type
        // each time.
        if(context instanceof OnFragmentInteractionListener){
            // context 是否实现了接口中的方法
            mListener = (OnFragmentInteractionListener)context;//强制转换
        }else{
            //直接抛出异常
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Any callback made after detach will see null here.
        mListener = null;//放手设置为null
    }


    /**
     * 关闭软键盘
     */
    public void closeSoftKeyboard(){
        FragmentActivity mActivity = getActivity();
        // getActivity is null while the fragment is detached, and getCurrentFocus is null when no
        // view holds focus; in both cases there is no keyboard window to hide.
        if(mActivity != null){
            View v = mActivity.getCurrentFocus();
            if(v != null){
                InputMethodManager  imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);;
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }


    /**
     * Empty default, so subclasses only override it when they react to these events.
     */
    public void handlerServiceEvent(int arg1,int arg2,String obj){

    }

    /**
     * If no row has _id equal to user.mid, the update changes nothing and raises no error; for mid
     * 7 the where argument is {"7"}.
     */
    public static void upDataLocalImg(DateBaseHelper mDateBaseHelper,User user){

        SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_iconuri", user.mIconURI);
        String whereClause = "_id" + " = ?";
        String[] whereValues = {Integer.toString(user.mid)};
        db.update("_user", values, whereClause, whereValues);
        db.close();
    }

    /**
     * Same keyed update as the icon helper, writing user.token into _token.
     */
    public static void upDataLocalToken(DateBaseHelper mDateBaseHelper,User user){

        SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_token", user.token);
        String whereClause = "_id" + " = ?";
        String[] whereValues = {Integer.toString(user.mid)};
        db.update("_user", values, whereClause, whereValues);
        db.close();
    }

    /**
     * Writes user.mPassword into _password for the row matching user.mid.
     */
    public static void upDataLocalPsw(DateBaseHelper mDateBaseHelper,User user){

        SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_password", user.mPassword);
        //条件性查询
        String whereClause = "_id" + " = ?";
        String[] whereValues = {Integer.toString(user.mid)};
        db.update("_user", values, whereClause, whereValues);
        db.close();
    }

    /**
     * Writes user.mNickName into the _name column for the row matching user.mid.
     */
    public static void upDataLocalNickName(DateBaseHelper mDateBaseHelper,User user){

        SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_name", user.mNickName);
        //条件性查询
        String whereClause = "_id" + " = ?";
        String[] whereValues = {Integer.toString(user.mid)};
        db.update("_user", values, whereClause, whereValues);
        db.close();
    }

    /**
     * 更新本地门铃数据（仅在 result 为 0 时写入）
     * */
    public static void upDoorBellData(DateBaseHelper dateBaseHelper,User user,String data){
        Log.e("as","更新本地数据DollBellData时传递的数据："+data);
        if(data != null){

            try {
                JSONObject jsonDate = new JSONObject(data);
                // getInt throws JSONException when "result" is missing or not numeric; the catch
                // below then skips the write.
                int res = jsonDate.getInt("result");
                // Example: {"result":0,...} is stored, while {"result":1} is only logged and the
                // row is left unchanged.
                if(res==0){
                    SQLiteDatabase db = dateBaseHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    // The whole JSON text is stored as-is, including the result field.
                    values.put("_camerasdata", data);
                    String whereClause = "_id" + " = ?";
                    String[] whereValues = {Integer.toString(user.mid)};
                    db.update("_user", values, whereClause, whereValues);
                    values.clear();
                    db.close();
                }else {
                    Log.v("cao","更新本地数据DollBellData时传递的数据不是有效的："+data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            Log.v("cao", "更新本地数据DollBellData时传递的数据为空："+data);

        }
    }

    /**
     * Matches on _email rather than _id, so every row with that email is removed.
     */
    public static void deleteUser(User user,DateBaseHelper mDateBaseHelper) {
        SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();
        db.delete("_user", "_email"+"= ?",new String[]{user.mEmail});
        db.close();
        Log.v("cao", "执行了删除User操作！");
    }

    /**
     * Reads the first row of the unfiltered table and does not compare emails; on an empty table
     * the User is left unchanged.
     */
    public static void queryUserData(DateBaseHelper mdateBaseHelper, User user){
        SQLiteDatabase db = mdateBaseHelper.getWritableDatabase();
        Cursor cursor= db.query("_user",null,null,null,null,null,null);
        if (cursor.moveToFirst()){
            user.mid = cursor.getInt(cursor.getColumnIndex("_id"));
            user.mNickName = cursor.getString(cursor.getColumnIndex("_name"));
            user.mEmail = cursor.getString(cursor.getColumnIndex("_email"));
            user.mPassword = cursor.getString(cursor.getColumnIndex("_password"));
            user.mIconURI = cursor.getString(cursor.getColumnIndex("_iconuri"));
            user.cameraData =cursor.getString(cursor.getColumnIndex("_camerasdata"));
            user.token =cursor.getString(cursor.getColumnIndex("_token"));
            Log.v(TAG,"执行了查询本地"+user.mEmail+
                    "的用户信息：user.mid:"+user.mid+",user.mNickName:"+user.mNickName+
                    ",user.mIconURI:"+user.mIconURI
                    +",cameraData:"+user.cameraData);

        }else {
            Log.v("cao","查询失败:");
        }
        cursor.close();
        db.close();
    }
    public static void queryDate(DateBaseHelper dateBaseHelper, User user){
        SQLiteDatabase db = dateBaseHelper.getWritableDatabase();
        Cursor cursor= db.query("_user",null,null,null,null,null,null);
        // Loads the row only when the table has one and the caller's email is null or equal to the
        // stored email. Example: stored "a@x" with user.mEmail "b@x" takes the else branch.
        if (cursor.moveToFirst() && (user.mEmail == null || user.mEmail.equals(cursor.getString(cursor.getColumnIndex("_email"))))){
            user.mid = cursor.getInt(cursor.getColumnIndex("_id"));
            user.mNickName = cursor.getString(cursor.getColumnIndex("_name"));
            user.mEmail = cursor.getString(cursor.getColumnIndex("_email"));
            user.mPassword = cursor.getString(cursor.getColumnIndex("_password"));
            user.mIconURI = cursor.getString(cursor.getColumnIndex("_iconuri"));
            user.cameraData =cursor.getString(cursor.getColumnIndex("_camerasdata"));
            user.token =cursor.getString(cursor.getColumnIndex("_token"));
            Log.v(TAG,"执行了查询本地"+user.mEmail+
                    "的用户信息：user.mid:"+user.mid+",user.mNickName:"+user.mNickName+
                    ",user.mIconURI:"+user.mIconURI
                    +",cameraData:"+user.cameraData);

        }else {
            //用户表为空或存的是别的账号，换成当前用户
            db.delete("_user", null, null);
            // The new row gets only name, email, password and token, so _iconuri and _camerasdata
            // start empty.
            ContentValues values = new ContentValues();
            values.put("_name", user.mNickName);
            values.put("_email", user.mEmail);
            values.put("_password", user.mPassword);
            values.put("_token",user.token);
            db.insert("_user", null, values);
            Log.v(TAG,"本地没有数据库，登录执行添加本地数据");
        }
        // The cursor is closed before the database it reads from.
        cursor.close();
        db.close();
    }

}

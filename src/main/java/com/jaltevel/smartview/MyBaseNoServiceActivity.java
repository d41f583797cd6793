/*
 * Base activity that warns when no network is usable, tracks live instances in a static list, and
 * offers static helpers for a centred custom action-bar title, user logout and image-extension
 * checks. onCreate adds the instance to the list and onPause removes it, so the list holds
 * activities created but not yet paused. exit() finishes every listed activity and then ends the
 * process. userExit resets several SharedPreferences flags, remembers the email, deletes the local
 * user row through MyBaseFragment.deleteUser and cancels notification id 0.
 */
package com.jaltevel.smartview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.MyApplication;
import com.jaltevel.smartview.PushService.PushNotification;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.user.User;

import java.util.ArrayList;
import java.util.List;

public abstract class MyBaseNoServiceActivity extends AppCompatActivity{


    /**
     * The cast needs the app's Application class to be MyApplication, otherwise onCreate throws
     * ClassCastException.
     */
    private MyApplication myApplication;
    /**
     * ActY管理对象
     * */
    private static List<Activity> activities = new ArrayList<Activity>();
    private static SharedPreferences msp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("cao", "MyBaseNoServiceActivity  onCreate ");
        ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only a Toast is shown when there is no active network or background data is off; the
        // activity still starts normally.
        if(info == null||(!manager.getBackgroundDataSetting())){
            Toast.makeText(this, R.string.check_network,Toast.LENGTH_SHORT).show();
        }
        // Only onCreate adds to the list, so an activity that pauses and later resumes is not
        // listed again.
        addActivity(this);
        myApplication = (MyApplication)getApplication();
    }
    /**
     * 关闭系统软键盘
     */
    protected void closeSoftKeyboard(){
        View v = getCurrentFocus();
        if(v!= null){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);;
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * 自定义标题栏
     */
    public static void actionbar(ActionBar bar, Context mContext, String titile){
        // 自定义标题栏
        bar.setDisplayShowTitleEnabled(false);//禁止显示标题
        bar.setDisplayShowCustomEnabled(true);
        // Inflated with no parent; the layout params come from the setCustomView call below.
        View actionbarLayout = LayoutInflater.from(mContext).inflate(R.layout.action_bar, null);
        TextView tv = (TextView) actionbarLayout.findViewById(R.id.anctionbar_title);
        tv.setText(titile);
        bar.setCustomView(actionbarLayout, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
        // 重新布局工具栏
        ActionBar.LayoutParams mP = (ActionBar.LayoutParams)actionbarLayout.getLayoutParams();
        // Clears the horizontal gravity bits and keeps the vertical ones, then adds
        // CENTER_HORIZONTAL. Example: LEFT|CENTER_VERTICAL becomes
        // CENTER_HORIZONTAL|CENTER_VERTICAL.
        mP.gravity = (mP.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK)| Gravity.CENTER_HORIZONTAL;
        // Second call applies the adjusted params to the already-attached custom view.
        bar.setCustomView(actionbarLayout, mP);
    }
    /**
     * 自定义标题栏
     */
    public static void actionbar(ActionBar bar, Context mContext, int titile){
        // 自定义标题栏
        bar.setDisplayShowTitleEnabled(false);//禁止显示标题
        bar.setDisplayShowCustomEnabled(true);
        View actionbarLayout = LayoutInflater.from(mContext).inflate(R.layout.action_bar, null);
        TextView tv = (TextView) actionbarLayout.findViewById(R.id.anctionbar_title);
        tv.setTextColor(mContext.getResources().getColor(R.color.white)); // 设置文字颜色
        tv.setText(titile);
        bar.setCustomView(actionbarLayout, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
        // 重新布局工具栏
        ActionBar.LayoutParams mP = (ActionBar.LayoutParams)actionbarLayout.getLayoutParams();
        mP.gravity = (mP.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK)| Gravity.CENTER_HORIZONTAL;
        bar.setCustomView(actionbarLayout, mP);
    }
    @Override
    protected void onPause() {
        super.onPause();
        removeActivity(this);
    }
    /**
     * 添加Activity到容器中
     * */
    private void addActivity(Activity activity)
    {
        // contains uses Activity equality, which is instance identity, so each instance is listed
        // at most once.
        if (activity != null && !activities.contains(activity))
        {
            Log.v("cao", "添加了：activity："+activity.getClass().getName().toString());
            activities.add(activity);
        }
    }

    /**
     * 删除ActY在容器
     * */
    private void removeActivity(Activity activity)
    {
        if (activity != null && activities.contains(activity))
        {
            activities.remove(activity);
        }
    }

    /**
     * 遍历所有Activity并finish
     * */
    public static void exit()
    {
        Log.v("cao", "activities.size() :"+activities.size());
        if (activities != null && activities.size() > 0)
        {
            for (Activity activity:activities)
            {
                Log.v("cao", "销毁了：activity："+activity.getClass().getName().toString());
                // Only activities still in the list, meaning not paused since creation, are
                // finished here.
                activity.finish();
            }
        }
        // Runs even when the list is empty, so the process always terminates.
        System.exit(0);
    }

    /**
     * 用户退出
     * */
    public static void userExit(User user,Context mContext,DateBaseHelper mDateBaseHelper)
    {
        SharedPreferences sp_switchCall = mContext.getSharedPreferences("switchCall", Context.MODE_PRIVATE);
        SharedPreferences.Editor switchCall_editor = sp_switchCall.edit();
        // Both switches are stored as the string "0", not a boolean.
        switchCall_editor.putString("switchCall", "0");
        switchCall_editor.apply();

        SharedPreferences sp_switchAmotion = mContext.getSharedPreferences("switchAmotion", Context.MODE_PRIVATE);
        SharedPreferences.Editor switchAmotion_editor = sp_switchAmotion.edit();
        switchAmotion_editor.putString("switchAmotion", "0");
        switchAmotion_editor.apply();

        /**
         * 保存当前无用户登录
         * */
        SharedPreferences sp_user_has_user = mContext.getSharedPreferences("user_has_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor user_has_user_editor = sp_user_has_user.edit();
        // GlobalDefinition.NO records that no user is logged in.
        user_has_user_editor.putInt("user_has_user",GlobalDefinition.NO);
        user_has_user_editor.apply();
        Log.v("cao", "执行了修改用户状态：");
        /**
         * 清空推送服务标记
         * */
        SharedPreferences sp_pushservice = mContext.getSharedPreferences("pushservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor pushservice_editor = sp_pushservice.edit();
        pushservice_editor.putString("pushservice", "");
        pushservice_editor.apply();
        // The preference resets above always happen; a null user only skips the email save, row
        // delete and notification cancel.
        if(user!=null){
            if(user.mEmail!=null){
                SharedPreferences sp_user_name = mContext.getSharedPreferences("user_name", Context.MODE_PRIVATE);
                SharedPreferences.Editor user_name_editor = sp_user_name.edit();
                // The email is kept after logout under the "user_name" preference.
                user_name_editor.putString("user_name", user.mEmail);
                user_name_editor.apply();
            }
            MyBaseFragment.deleteUser(user,mDateBaseHelper);
            if(PushNotification.notificationManager!=null){
                // Only the notification with id 0 is cancelled.
                PushNotification.notificationManager.cancel(0);
            }
        }
    }

    /**
     *  判断文件类型是否是图片
     * @Return true:图片格式,false:非图片格式
     * */
    public static boolean checkIsImageFile(String fName) {
        boolean isImageFile = false;
        //获取拓展名
        String FileEnd = fName.substring(fName.lastIndexOf(".") + 1,fName.length()).toLowerCase();
        if (FileEnd.equals("jpg") || FileEnd.equals("png") || FileEnd.equals("gif")
                || FileEnd.equals("jpeg")|| FileEnd.equals("bmp")) {
            isImageFile = true;
        } else {
            isImageFile = false;
        }
        return isImageFile;
    }
}

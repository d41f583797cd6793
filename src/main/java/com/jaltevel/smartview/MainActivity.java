/*
 * Runs the main screen after sign-in. It picks a push service and token, then either sends the
 * user to the sign-in screen (no saved user) or builds the toolbar and drawer. When the
 * application's visit flag is 0 it logs in to the cloud API; it then loads the doorbell list from
 * the local LitePal table or the server and shows a FragmentMenu. OkHttp callbacks run off the
 * main thread and only post message codes to MyHandler, which does all the follow-up on the main
 * thread: retries, dialogs, logout and navigation. Network work and handler cases share
 * doorbellInfos, mDialog, dialog, failTime and the static flags COOKIES and startChooce.
 */
package com.jaltevel.smartview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.GrayService;
import com.MyApplication;
import com.bumptech.glide.Glide;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaltevel.smartview.camera.ActivityAbout;
import com.jaltevel.smartview.camera.ActivityAddCamera;
import com.jaltevel.smartview.camera.FragmentMenu;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.entity.BaseInfoBean;
import com.jaltevel.smartview.entity.DoorbellInfo;
import com.jaltevel.smartview.mycenter.ActivityCallInfo;
import com.jaltevel.smartview.user.ActivityUserModify;
import com.jaltevel.smartview.user.User;
import com.jaltevel.smartview.user.UserActivity;
import com.jaltevel.smartview.utils.DoorbellAPI;
import com.jaltevel.smartview.utils.LocalDataChange;
import com.jaltevel.smartview.utils.ResultFailCode;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class MainActivity extends MyBaseNoServiceActivity implements
        MyBaseFragment.OnFragmentInteractionListener, NavigationView.OnNavigationItemSelectedListener,
        FragmentManager.OnBackStackChangedListener {

    public static final String CAMERAS_LIST = "Cameras_JSON";

    /**
     * Push token of the service chosen in onCreate; it is sent with every login and checked again
     * when the server reports no stored push token.
     */
    public static String token;
    private String FCMpushToken;
    private String uJpushToken;

    /**
     * Set when the server answers "not logged in"; together with startChooce it tells a later
     * successful login to repeat the logout that was refused.
     */
    private static  boolean COOKIES=false;//是否需要从新获取cookies
    private static final String TAG = "MainActivity";

    public static final String EXTRA_ADD_CAMERA = "extra_add_camera";
    private static final int DELAY_TIME = 2800;
    private String CameraData;

    /**
     * Copy of the application's visit flag; 0 means this process has no server session yet, so
     * onCreate logs in first.
     */
    private int isLogin;
    /**
     * These ids drive both setFragment and onFragmentInteraction; FRAGMENT_CALL is only handled by
     * onFragmentInteraction, and FRAGMENT_SETTING never commits a fragment.
     */
    public static final int FRAGMENT_CAMERA = 0;
    public static final int FRAGMENT_SETTING = 1;
    public static final int FRAGMENT_CALL = 2;
    public static final int FRAGMENT_BLANK = 3;
    /**
     * What value for the two-argument onFragmentInteraction, whose object is then taken as the
     * uuid.
     */
    public static final int GOTO_ADD_CAMERA = 1;
    public static final String DOORBELL_DATACHANGE = "datachange";
    /**
     * onActivityResult reloads the device list for this code whatever the result code is.
     */
    private static final int REQUEST_ADD_CAMERA = 110;
    private final int REQUEST_UPDATE_USER = 111;

    private FragmentManager mFragmentManager = null;

    private MyBaseFragment mCurFragment = null;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private NavigationView navigationView;
    private TextView head_NikeName;
    private TextView head_email;
    private CircleImageView head_iv;
    /**
     * Time of the last back press, so a second press within 1000 ms exits.
     */
    private long mExitTime;
    /**
     * Created during construction on the main thread, so it posts to the main looper; network
     * callbacks use it to get back onto the UI thread.
     */
    private final MyHandler mMyHandler = new MyHandler(this);
    private User user;
    private Context mContext;
    private ProgressDialog mDialog;
    private AlertDialog dialog;
    private DateBaseHelper dateBaseHelper;
    private SharedPreferences msp;
    private String szImei;
    /**
     * Download target name for the user photo, set once in onCreate to the current millis plus
     * ".png".
     */
    private static String localTempImgFileName;
    /**
     * Either "fcm" or "jiguang" after onCreate; sent as the pushservice form field at login.
     */
    public static String pushservice=null;
    /**
     * Folder scanned for a local avatar and used for the photo download: app-specific external
     * pictures, or internal files when external storage is unavailable.
     */
    private static File dir;
    private final String picFormat = Bitmap.CompressFormat.PNG.toString().toLowerCase();
    /**
     * Records which request the server refused as not logged in; only logOut sets it, and
     * MSG_GETCOOKIES_LOGOUT clears it.
     */
    private static String startChooce;
    /**
     * Counts MSG_REQUEST_FAIL messages and is only incremented here, so the first failure retries
     * the login and every later one shows the re-login dialog.
     */
    private int failTime=0;
    /**
     * Device list handed to FragmentMenu; replaced by a LitePal query or by the parsed server
     * reply.
     */
    private ArrayList<DoorbellInfo> doorbellInfos = new ArrayList<>();
    /**
     * Set only through GOTO_ADD_CAMERA; while it is null, FRAGMENT_SETTING just shows a toast.
     */
    private String uuid;
    private MyApplication myApplication;
    private GoogleApiClient client;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before the service choice below, which depends on whether an FCM token was
        // found.
        getTOken();
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(this);
        // FCM is chosen only when Play services report SUCCESS and the FCM token is non-empty;
        // otherwise JPush ("jiguang") is used. For example, Play services present but an empty
        // token gives "jiguang".
        if (result == ConnectionResult.SUCCESS) {
            Log.v(TAG, "Google Play is OK");
            if (FCMpushToken!=null && FCMpushToken.length()>0){
                pushservice = "fcm";
                Log.v(TAG, "umeng推送关闭，开启的是FCM推送  pushservice :"+pushservice);
            }else {
                pushservice = "jiguang";
                Log.v(TAG, "开启的是umeng推送  pushservice :" + pushservice);
            }
        }else{
            pushservice = "jiguang";
        }

        // Each branch above assigns pushservice, so the choice is always stored for other screens
        // to read.
        if (pushservice != null){
            SharedPreferences pref = getSharedPreferences("pushservice", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("pushservice", pushservice);
            editor.apply();
        }
        if (pushservice.equals("fcm")){
            token = FCMpushToken;
        }else if (pushservice.equals("jiguang")){
            token = uJpushToken;
        }
        // A null token is not saved, so any token saved earlier stays in the "token" preferences.
        if (token != null){
            SharedPreferences pref = getSharedPreferences("token", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("token", token);
            editor.apply();
        }
        // Without a saved user, this activity hands over to UserActivity and finishes, and none of
        // the setup in the else branch runs.
        SharedPreferences user_has_user = getSharedPreferences("user_has_user", MODE_PRIVATE);
        int userHasUser = user_has_user.getInt("user_has_user", GlobalDefinition.NO);
        if (GlobalDefinition.NO == userHasUser) {
            Intent intent = new Intent(this, UserActivity.class);
            startActivity(intent);
            finish();
        } else {
            mContext = this;
            user = User.getInstance();
            // Opens the local user database, version 1, that queryUserData and upDataLocalImg read
            // and write.
            dateBaseHelper = new DateBaseHelper(mContext,"doorbell.db",null,1);
            msp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    bar.setDisplayHomeAsUpEnabled(true);
                    actionbar(bar, getApplicationContext(), R.string.devices);
                }
            }
            // Creating a new name on each onCreate means each photo download writes a new file
            // instead of overwriting an older one.
            localTempImgFileName = System.currentTimeMillis() + "." + picFormat;
            // getExternalFilesDir returns null when shared storage is not available, which is why
            // the internal directory is the fallback.
            dir =  getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) {
                dir = getFilesDir();
            }

            drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
            initDrawerLayout();
            navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            // Fetch navigation view header layout
            View drawview = navigationView.inflateHeaderView(R.layout.nav_header_main);

            head_iv = (CircleImageView) drawview.findViewById(R.id.imageView);
            head_NikeName = (TextView)drawview.findViewById(R.id.text_nickname);
            head_email = (TextView)drawview.findViewById(R.id.text_email);
            // Loads the stored email, nickname, password and icon into the User singleton before
            // the header, the login and the avatar lookup read them.
            MyBaseFragment.queryUserData(dateBaseHelper, user);
            // The avatar opens the profile editor with the current credentials and finishes this
            // activity, so coming back goes through onCreate again.
            head_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.closeDrawer(navigationView);
                    Intent intent = new Intent(mContext, ActivityUserModify.class);
                    intent.putExtra("user_name", user.mEmail);
                    intent.putExtra("user_nickname", user.mNickName);

                    intent.putExtra("user_password", user.mPassword);
                    intent.putExtra("user_uri", user.mIconURI);

                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left2);
                    Log.d("Log:", "头部被点击了！");
                    finish();
                }
            });
            mFragmentManager = getSupportFragmentManager();
            Intent grayIntent = new Intent(getApplicationContext(), GrayService.class);
            startService(grayIntent);

            // Sent as clientname in the login form; it is the same fixed value on every device.
            szImei = "android";
            myApplication = (MyApplication) getApplication();
            // Visit flag 0 shows a spinner that cannot be cancelled and logs in; the login reply
            // dismisses the spinner or turns it into an error dialog.
            isLogin = myApplication.getVisitService();
            if(isLogin == 0) {//退出登录时候进行login(user);
                mDialog = new ProgressDialog(this);
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setMessage(getString(R.string.please_wait));
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(false);
                mDialog.show();
                login(user);
            }else {
                Log.v(TAG, "查询本地数据库 :");
                // doorbellInfos is still the empty list from construction here, so onCreate always
                // asks MSG_GET_DOORBELL to load the devices.
                if (doorbellInfos.size()==0){
                    mMyHandler.sendEmptyMessage(MyHandler.MSG_GET_DOORBELL);
                }else {
                    gowhere();
                }
            }
            // Built only on the signed-in path; onStart and onStop connect and disconnect it
            // around the app-indexing action.
            client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        }
    }
    /**
     * The overrides only call super; syncState after adding the listener shows the drawer icon for
     * the drawer's current open or closed state.
     */
    private void initDrawerLayout() {
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                //收取完成
                super.onDrawerClosed(drawerView);
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }
    /////////////检查密码开始////////////////////
    public void login( User  user){
        // Posts the saved credentials, push service and token as a form, then maps the "result"
        // field of the JSON reply to handler messages; a result of 0 starts the device and avatar
        // loading.
        OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
        //POST提交的地址
        String url = "https://api.cloud-service.example:8080/cloud_platform_api/v1/user/login";
        // "" + value turns a null field into the text "null" rather than failing; client is the
        // fixed code 2 and appname is sent empty.
        RequestBody body = new FormBody.Builder()
                .add("username", "" + user.mEmail)
                .add("password", "" + user.mPassword)
                .add("client", "2")
                .add("clientname", szImei)
                .add("pushservice",""+pushservice)
                .add("pushToken",""+token)
                .add("appname","").build();
        Log.v(TAG, "登录时候传递的数据:" +
                "username: " + user.mEmail +
                ",client :2"  +
                ",pushservice :"+pushservice+
                ",token :"+token+
                ",szImei:"+szImei);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Content-Type","application/x-www-form-urlencoded")//Form请求
                .addHeader("Accept", "application/json")
                .build();
        //新建一个call对象
        Call call = okHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {
            // Transport failures count toward failTime: the first one logs in again, and later
            // ones ask the user to sign in again.
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败

                mMyHandler.sendEmptyMessage(MyHandler.MSG_REQUEST_FAIL);
                Log.v(TAG, "登录失败：" + e.getMessage());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //请求成功
                JSONObject object;
                try {
                    if (response.isSuccessful()) {
                        object = new JSONObject(response.body().string());
                        Log.v(TAG, "登录成功" + object.toString());
                        int res = object.getInt("result");
                        // Success cancels the spinner, queues the device and avatar loads, and
                        // sets the visit flag to 1 so a new MainActivity skips the login.
                        if (res == 0) {
                            if (mDialog != null) {
                                mDialog.cancel();
                                mDialog = null;
                            }
                            mMyHandler.sendEmptyMessage(MyHandler.MSG_GET_DOORBELL);
                            mMyHandler.sendEmptyMessage(MyHandler.MSG_GET_USER_IMG);
                            myApplication.setVisitService(1);
                            String userinfo = object.getString("data");
                            JSONObject userobj = new JSONObject(userinfo);
                            // The fallback given to optString stands in for a missing pushTokenAd;
                            // in that case the login is repeated so the current token reaches the
                            // server.
                            String checktoken= userobj.optString("pushTokenAd","123456");
                            if (checktoken.equals("123456")){
                                mMyHandler.sendEmptyMessage(MyHandler.MSG_NO_PUSHTOKEN);//上传推送信息
                            }else {

                                // The server's motion and button push switches are copied into two
                                // preference files for the settings screens to read.
                                String pushPirFlag = userobj.getString("pushPirFlag");
                                String pushButtonFlag = userobj.getString("pushButtonFlag");
                                SharedPreferences sharedPreferences = mContext.getSharedPreferences("switchAmotion", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("switchAmotion", pushPirFlag);
                                editor.apply();
                                Log.v(TAG, "switchAmotion: " + pushPirFlag);

                                SharedPreferences sharedPreferences1 = mContext.getSharedPreferences("switchCall", MODE_PRIVATE);
                                SharedPreferences.Editor editor1 = sharedPreferences1.edit();
                                editor1.putString("switchCall", pushButtonFlag);
                                editor1.apply();
                                Log.v(TAG, "switchCall: " + pushButtonFlag);

                                Log.v(TAG, "登录成功");

                                // Only true when an earlier logout was refused as not logged in;
                                // this re-login restored the session, so the logout is sent again.
                                if (COOKIES&&"v1/user/logout".equals(startChooce)){
                                    mMyHandler.sendEmptyMessage(MyHandler.MSG_GETCOOKIES_LOGOUT);
                                }
                            }
                        } else if (res == GlobalDefinition.ERR_USER_PSW_ERROR) {//密码错误
                            // Each error code is posted unchanged as the message's what value, so
                            // these GlobalDefinition codes must not match any MyHandler constant.
                            mMyHandler.sendEmptyMessage(GlobalDefinition.ERR_USER_PSW_ERROR);
                        } else if (res == GlobalDefinition.ERR_USER_NOT_LOGIN) {//需要Cookoes重新登录
                            mMyHandler.sendEmptyMessage(GlobalDefinition.ERR_USER_NOT_LOGIN);

                        }else if (GlobalDefinition.ERR_OTHERDEVICE_LOGIN == res){//用户在其他设备已经登录
                            mMyHandler.sendEmptyMessage(GlobalDefinition.ERR_OTHERDEVICE_LOGIN);

                        }else {

                            // An unknown result code is handled like a network failure.
                            mMyHandler.sendEmptyMessage(MyHandler.MSG_REQUEST_FAIL);

                        }
                    }else {
                        //请求失败
                        mMyHandler.sendEmptyMessage(MyHandler.MSG_REQUEST_FAIL);
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged and no message is posted, so a spinner
                    // shown before the login stays up.
                    e.printStackTrace();
                }


            }
        });
    }
    /////////////检查密码结束////////////////////
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on key down; the first press shows a toast, and a second press within
        // 1000 ms calls exit(). For example, presses at 0 ms and 600 ms exit, while presses at 0
        // ms and 1500 ms show the toast twice.
        boolean isConsume;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Back pressed
            if ((System.currentTimeMillis() - mExitTime) > 1000) {
                Toast.makeText(this, R.string.msg_presstwoexit, Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                exit();
            }
            isConsume = true;
        } else {
            isConsume = super.onKeyDown(keyCode, event);
        }
        return isConsume;
    }
    /**
     * Registered by gowhere. Popping the last entry finishes the activity; otherwise the top
     * entry's name is used as a fragment tag to update mCurFragment.
     */
    @Override
    public void onBackStackChanged() {

        int count = mFragmentManager.getBackStackEntryCount();
        if (count == 0) {

            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
        } else {
            FragmentManager.BackStackEntry topEntry = mFragmentManager.getBackStackEntryAt(count - 1);
            if (topEntry != null) {
                String name = topEntry.getName();
                mCurFragment = (MyBaseFragment) mFragmentManager.findFragmentByTag(name);
            }
        }
    }

    /**
     * Uses the tokens saved in preferences first and asks the SDKs directly only when a saved
     * value is empty. FirebaseInstanceId.getToken can return null before a token exists, which
     * onCreate then treats as FCM unavailable.
     */
    public void getTOken() {
        SharedPreferences sharedPreferences = getSharedPreferences("token_jpush", MODE_PRIVATE);
        uJpushToken = sharedPreferences.getString("token_jpush","");
        Log.e(TAG,"uJpushToken:"+uJpushToken);
        if (uJpushToken.equals("")){
            uJpushToken= JPushInterface.getRegistrationID(this);
            Log.v(TAG,"主动获取uJpushToken="+JPushInterface.getRegistrationID(this));

        }
        SharedPreferences sharedPreferences2 = getSharedPreferences("token_FCM", MODE_PRIVATE);
        FCMpushToken = sharedPreferences2.getString("token_FCM","");
        Log.e(TAG,"token_FCM:"+FCMpushToken);
        if (FCMpushToken.equals("")){
            FCMpushToken = FirebaseInstanceId.getInstance().getToken();
        }

    }

    /**
     * Posts an empty JSON body to the logout endpoint. Success signs the user out locally, and a
     * "not logged in" reply triggers the re-login-then-logout sequence through COOKIES and
     * startChooce.
     */
    private  void logOut(){
        // Obtained before the request so the "not logged in" branch can post it with its what set.
        final Message msg = mMyHandler.obtainMessage();
        String url = "https://api.cloud-service.example:8080/cloud_platform_api/v1/user/logout";
        OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();

        String jsonstring = "";

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, jsonstring);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();//创建一个Request
        //新建一个call对象
        Call call = okHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mMyHandler.sendEmptyMessage(MyHandler.MSG_REQUEST_FAIL);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //请求成功
                try {
                    if (response.isSuccessful()) {
                        if (response.code() == 200) {
                            String bodyStr = response.body().string();
                            Log.v(TAG, "LogOutThread:" + bodyStr);
                            JSONObject jsonObject1 = new JSONObject(bodyStr);

                            int res = jsonObject1.getInt("result");
                            if (res == 0) {
                                mMyHandler.sendEmptyMessage(MyHandler.MSG_USER_LOGOUT);
                            } else if (res == GlobalDefinition.ERR_USER_NOT_LOGIN) {
                                // Must be set before the message is sent: the re-login checks this
                                // value to decide whether to call logOut again.
                                startChooce = "v1/user/logout";
                                msg.what = GlobalDefinition.ERR_USER_NOT_LOGIN;
                                mMyHandler.sendMessage(msg);
                            }else if (GlobalDefinition.ERR_OTHERDEVICE_LOGIN == res){//用户在其他设备已经登录
                                mMyHandler.sendEmptyMessage(GlobalDefinition.ERR_OTHERDEVICE_LOGIN);

                            }else {
                                mMyHandler.sendEmptyMessage(MyHandler.MSG_REQUEST_FAIL);
                            }
                        } else {

                            mMyHandler.sendEmptyMessage(MyHandler.MSG_REQUEST_FAIL);
                        }

                    }else {
                        //请求失败
                        mMyHandler.sendEmptyMessage(MyHandler.MSG_REQUEST_FAIL);
                    }

                } catch (Exception e ) {
                    // Any exception here, JSON or I/O, is only logged and nothing is posted to the
                    // handler.
                    e.printStackTrace();

                }
            }
        });

    }
    /**
     * Refreshes the drawer header from the User singleton each time the screen returns; with no
     * icon URI it shows the default profile drawable.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "MainActivityonResume()------------user.mIconURI:"+user.mIconURI);
        if(user.mEmail != null) {
            head_email.setText(user.mEmail);
        }
        if(user.mNickName != null){
            head_NikeName.setText(user.mNickName);
        }
        if(user.mIconURI != null) {
            head_iv.setImageURI(Uri.parse(user.mIconURI));
        }else {
            head_iv.setImageResource(R.drawable.profileicon);
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v(TAG, "MainActivityonRestart()------------");
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            // This is the app's own R.id.home, not android.R.id.home.
            case R.id.home://点击 返回
                Log.v(TAG, "点击了返回键");
                backToWhere();
                break;
            // The result comes back through onActivityResult, which reloads the device list.
            case R.id.action_add_doorbell:
                Intent intent = new Intent(this, ActivityAddCamera.class);
                startActivityForResult(intent, REQUEST_ADD_CAMERA);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left2);
                break;
        }
        // Always returns false, even for the cases handled above.
        return false;
    }
    /**
     * Closing the keyboard before popping means the next fragment does not open under it; popping
     * the only entry ends the activity through onBackStackChanged.
     */
    private void backToWhere(){
        closeSoftKeyboard();
        mFragmentManager.popBackStack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG,"MainActivityonActivityResult requestCode="+requestCode+",resultCode="+resultCode);
        if (requestCode == REQUEST_ADD_CAMERA) {
            Log.v(TAG, "查询数据库 doorbellInfo");
            // The list is reread from LitePal because the add screen may have stored devices; an
            // empty result leaves the current fragment in place.
            doorbellInfos.clear();
            doorbellInfos = (ArrayList<DoorbellInfo>) DataSupport.findAll(DoorbellInfo.class);
            Log.v(TAG, "doorbellInfos.size()" + doorbellInfos.size());

            if (doorbellInfos.size()>0) {
                setFragment(FRAGMENT_CAMERA);
            }
        }else {
            Log.v(TAG,"requestCode!=REQUEST_ADD_CAMERA");
        }

    }
    /**
     * Builds the fragment for typeid and adds a replace transaction to the back stack, tagged with
     * the class's toString. FRAGMENT_SETTING creates no fragment, so nothing is committed for it.
     */
    private void setFragment(int typeid) {
        mCurFragment = null;
        switch (typeid) {
            case FRAGMENT_CAMERA:
                // The device list is ready by this point, so any login spinner still showing is
                // closed here.
                if (mDialog != null) {
                    mDialog.cancel();
                    mDialog = null;
                }
                Log.v(TAG,"MainActivitysetFragment  FRAGMENT_CAMERA  :"+doorbellInfos.size());
                Log.v(TAG,"MainActivity"+ new Gson().toJson(doorbellInfos));

                mCurFragment = FragmentMenu.newInstance(doorbellInfos);
                break;

            case FRAGMENT_SETTING:
                if (uuid == null) {
                    Toast.makeText(this, "Add doorbell", Toast.LENGTH_LONG).show();
                }
                break;

            case FRAGMENT_BLANK:
                // The variant without arguments is used when no devices are known.
                mCurFragment = FragmentMenu.newInstance();
                break;

            default:
                break;
        }
        if (mCurFragment != null) {
            mFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.main_content, mCurFragment,mCurFragment.getClass().toString())
                    .addToBackStack(mCurFragment.getClass().getName())
                    .commit();
        }
    }


    /**
     * Implemented from MyBaseFragment.OnFragmentInteractionListener
     *
     * @param id Data include value
     */
    @Override
    public void onFragmentInteraction(int id) {
        Intent intnet;
        switch (id) {
           case FRAGMENT_CAMERA:
               Log.v(TAG,"onFragmentInteraction setFragment 0");
               setFragment(FRAGMENT_CAMERA);
                break;
            case FRAGMENT_SETTING:
                // Here FRAGMENT_SETTING opens the add-device screen, unlike setFragment, where the
                // same id creates no fragment.
                intnet = new Intent(this, ActivityAddCamera.class);
                startActivityForResult(intnet, REQUEST_ADD_CAMERA);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left2);
                break;
            case FRAGMENT_CALL:
                intnet = new Intent(this, ActivityCallInfo.class);
                startActivity(intnet);
                break;

            default:
                break;
        }
    }
    @Override
    public void onFragmentInteraction(int id, Object obj) {
        switch (id) {
            case GOTO_ADD_CAMERA:
                // The object must be a String; anything else throws ClassCastException at this
                // cast.
                uuid = (String) obj;
                setFragment(FRAGMENT_SETTING);
                break;

            default:
                break;
        }
    }

    /**
     * Chooses the device menu when devices are known and the empty menu otherwise. The back-stack
     * listener is added before the commit, so back navigation updates mCurFragment or finishes the
     * activity.
     */
    private void gowhere() {
        if (doorbellInfos!=null&&doorbellInfos.size()>0) {
            mFragmentManager.addOnBackStackChangedListener(this);
            setFragment(FRAGMENT_CAMERA);//开始跳转到FragmentMenu界面
            Log.v(TAG, "gowhere(): setFragment(FRAGMENT_CAMERA)");
        } else {
            mFragmentManager.addOnBackStackChangedListener(this);
            setFragment(FRAGMENT_BLANK);
            Log.v(TAG, "gowhere(): setFragment(FRAGMENT_BLANK)");
        }
    }


    /**
     * Paired with onStop: connects the indexing client and starts the view action that onStop
     * ends.
     */
    @Override
    protected void onStart() {
        super.onStart();
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }


    @SuppressWarnings({"StatementWithEmptyBody"})
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.nav_about:
                drawer.closeDrawer(navigationView);
                Intent in = new Intent(this, ActivityAbout.class);
                startActivity(in);
                break;
            case R.id.nav_records:
                drawer.closeDrawer(navigationView);
                break;
            // Asks for confirmation first; Yes shows a spinner only if none is already showing,
            // then starts the logout request.
            case R.id.nav_logout:

                drawer.closeDrawer(navigationView);
                dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.user_out).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(mDialog == null){
                                    mDialog = new ProgressDialog(MainActivity.this);
                                    mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    mDialog.setMessage(getString(R.string.please_wait));
                                    mDialog.setIndeterminate(true);
                                    mDialog.setCancelable(false);
                                    mDialog.show();
                                }
                                logOut();


                            }
                        }).setNegativeButton(R.string.no, null)
                        .create();
                dialog.setCancelable(true);
                dialog.show();
                break;
        }

        // Returning false leaves the tapped item unselected in the drawer.
        return false;
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");

    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        closeSoftKeyboard();
        // Both dialogs are cancelled before super.onDestroy, so no dialog window outlives the
        // activity.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }

        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }

        super.onDestroy();
        // Glide's memory cache is cleared after the activity is destroyed, releasing its in-memory
        // bitmaps, such as the avatar.
        Glide.get(getApplicationContext()).clearMemory (); //清除内存缓存
    }

    /**
     * Describes this screen as a completed VIEW action for the app-indexing start and end calls.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Main Page") // TODO: Define a title for the content shown.
                // TODO: Make sure this auto-generated URL is correct.
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
    /**
     * Downloads the user's photo as raw bytes into dir under localTempImgFileName, then passes the
     * file URI to the main thread.
     */
    private void UserPhoto() {
        OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
        final Request request = new Request.Builder()
                .url("https://api.cloud-service.example:8080/cloud_platform_api/v1/user/photo")
                .build();
        //通过client发起请求
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.v(TAG,"获得图片失败 e:"+e.getMessage());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //response的body是图片的二进制流
                Log.v(TAG, "获得图片");

                // Only 2xx replies are handled: 200 saves the image, 204 means no photo was ever
                // uploaded, and other 2xx codes count as a request failure; non-2xx replies are
                // ignored.
                if (response.isSuccessful()){
                    if (response.code() == 200) {
                        InputStream inputStream = response.body().byteStream();
                        FileOutputStream fileOutputStream = null;
                        // The folder can be missing, for example after the app's files were
                        // cleared, so it is recreated before writing.
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        File f = null;
                        try {
                            //file的路径，可以根据自己的需求设置
                            f = new File(dir.getAbsolutePath() + File.separator + localTempImgFileName);
                            fileOutputStream = new FileOutputStream(f);
                            // Copies in 2048-byte chunks until read returns -1 at the end of the
                            // stream.
                            byte[] buffer = new byte[2048];
                            int len = 0;
                            while ((len = inputStream.read(buffer)) > 0) {
                                fileOutputStream.write(buffer, 0, len);
                            }
                            fileOutputStream.flush();
                        } catch (IOException e) {
                            Log.i(TAG, "IOException:" + e.getMessage());
                            e.printStackTrace();
                        }
                        inputStream.close();
                        // A null stream means the file could not be opened, so nothing is posted
                        // and the header keeps its current image.
                        if (fileOutputStream == null) {//图片文件无法写入
                            return;
                        }
                        fileOutputStream.close();

                        // the main thread takes the uri: a fragment reloading the user there would undo it here
                        mMyHandler.obtainMessage(MyHandler.MSG_SET_USER_PIC, Uri.fromFile(f).toString()).sendToTarget();

                        Log.d("MainActivity", "文件下载成功:" + f);

                    } else if (response.code() == 204) {
                        // No photo is not an error; any spinner is just dismissed.
                        if (mDialog != null) {
                            mDialog.cancel();
                            mDialog = null;
                        }

                        Log.v(TAG, "没有上传过图片信息");
                    } else {
                        //请求失败
                        mMyHandler.sendEmptyMessage(MyHandler.MSG_REQUEST_FAIL);
                    }
                }

            }
        });
    }

    /**
     * Runs on the main thread and handles every message posted by the network callbacks and by
     * DoorbellAPI. The case labels mix its own codes with GlobalDefinition and DoorbellAPI codes,
     * so a new code must differ from all of them or the switch will not compile.
     */
    private class MyHandler extends Handler {
        public static final int MSG_GOTO_MAIN = 0;
        public static final int MSG_GOTO_ADDFIRSTDEVICE = 1;

        public static final int MSG_CHECKBINDSERVICE = 2;
        public static final int MSG_GOTO_LOGINORSIGNUP = 3;

        public static final int MSG_GET_DOORBELL = 4;
        public static final int MSG_GETDOORBELL_OK = 5;
        public static final int MSG_GET_USER_IMG = 6;

        public static final int MSG_USER_LOGOUT = 7;
        public static final int MSG_GETCOOKIES_LOGOUT = 8;
        public static final int MSG_REQUEST_FAIL = 10;
        public static final int MSG_SET_USER_PIC = 11;
        public static final int MSG_NO_PUSHTOKEN = 12;
        private final WeakReference<MainActivity> mActivity;

        MyHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The weak reference supplies the activity for starting screens in some cases; the
            // other cases use the outer fields directly.
            MainActivity theActivity = mActivity.get();
            Log.v(TAG, "获取到Message：" + msg.what);
            switch (msg.what) {

                case MSG_GOTO_MAIN:
                    break;
                // Opens the add-device screen and closes this one.
                case MSG_GOTO_ADDFIRSTDEVICE:
                    Log.v("tempa", "MSG_GOTO_ADDFIRSTDEVICE");
                    Intent i = new Intent(theActivity, ActivityAddCamera.class);
                    theActivity.startActivityForResult(i, REQUEST_ADD_CAMERA);
                    theActivity.finish();
                    break;
                case MSG_CHECKBINDSERVICE:
                    break;
                // extra_typeid 1 is passed so UserActivity opens with that mode.
                case MSG_GOTO_LOGINORSIGNUP:
                    Log.v("tempa", "MSG_GOTO_LOGINORSIGNUP");
                    Intent intent = new Intent(theActivity, UserActivity.class);
                    intent.putExtra("extra_typeid", 1);
                    theActivity.startActivity(intent);
                    theActivity.finish();
                    break;
                // Local LitePal rows win: only an empty table asks the server, whose reply returns
                // to this handler as DoorbellAPI.DEVICE_INFO.
                case MSG_GET_DOORBELL:
                    List<DoorbellInfo> newsList = DataSupport.findAll(DoorbellInfo.class);
                    if (newsList.size()>0){
                        Log.v("as", "本地有设备信息！！！！newsList.size():" + newsList.size());
                        doorbellInfos = (ArrayList<DoorbellInfo>) newsList;
                        gowhere();
                    }else {
                        Log.e("as","本地没有设备信息向服务器获取！！！！");

                        DoorbellAPI.device_info(mContext,mMyHandler);
                    }

                    Log.v(TAG, "判断本地有没有门铃信息 user.cameraData:" + user.cameraData);
                    break;
                case MSG_GETDOORBELL_OK:
                    setFragment(FRAGMENT_CAMERA);
                    break;
                // Runs only when no icon is known. Image files in dir become the icon in turn, so
                // the last one wins; the first non-image file starts a download and stops the
                // scan. For example, [a.png, b.png] gives b.png, and [a.png, x.txt] sets a.png,
                // then downloads.
                case MSG_GET_USER_IMG:
                    Log.v(TAG, "MSG_GET_USER_IMG   --------" + user.mIconURI);
                    if (user.mIconURI == null) {
                        File[] files = dir.listFiles();
                        if (files.length > 0) {
                            for (int i2 = 0; i2 < files.length;i2++) {
                                File file = files[i2];
                                if (!checkIsImageFile(file.getPath())) {
                                    Log.v(TAG, dir.getAbsolutePath() + "没有图片文件");
                                    UserPhoto();
                                    break;
                                }else {
                                    user.mIconURI = file.getPath();
                                    MyBaseFragment.upDataLocalImg(dateBaseHelper,user);
                                    head_iv.setImageURI(Uri.parse(user.mIconURI));
                                    Log.d("MainActivity", "查找本地文件成功:" + user.mIconURI);
                                }

                            }
                        } else {
                            Log.v(TAG, dir.getAbsolutePath() + "没有文件");
                            UserPhoto();
                        }
                    }

                    break;
                // Clears the local user through userExit and sets the visit flag to 0, so the next
                // MainActivity logs in again, then returns to the sign-in screen.
                case MSG_USER_LOGOUT:
                    Log.v(TAG, "logout time1");
                    userExit(user, mContext, dateBaseHelper);
                    myApplication.setVisitService(0);
                    Intent intent2 = new Intent(theActivity, UserActivity.class);
                    theActivity.startActivity(intent2);
                    finish();
                    Log.v(TAG, "logout time2");
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left2);
                    break;
                // Clears both flags before retrying, so a second refusal starts a fresh re-login
                // cycle instead of looping on stale state.
                case MSG_GETCOOKIES_LOGOUT:
                    COOKIES=false;
                    startChooce = null;
                    logOut();
                    break;
                case MSG_REQUEST_FAIL:                    //请求失败

                    // With failTime at 1 the login is retried once; from 2 on, a dialog that
                    // cannot be dismissed offers only signing in again.
                    failTime ++;
                    if (failTime<2){
                        if (user != null) {
                            login(user);
                        }
                    }else {

                        if (mDialog != null) {
                            mDialog.cancel();
                            mDialog = null;
                        }
                       dialog = new AlertDialog.Builder(mContext)
                                .setTitle(R.string.check_network)
                                .setMessage(getString(R.string.please_Login_again))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        userExit(user, mContext, dateBaseHelper);
                                        myApplication.setVisitService(0);
                                        Intent intent2 = new Intent(mContext, UserActivity.class);
                                        startActivity(intent2);
                                        finish();

                                    }
                                }).create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }

                    break;
                // obj is the file URI string posted by UserPhoto; it is saved to the database and
                // shown, and errors in either step are only logged.
                case MSG_SET_USER_PIC:
                    user.mIconURI = (String) msg.obj;
                    try {
                        MyBaseFragment.upDataLocalImg(dateBaseHelper,user);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.v(TAG, "用户图片下载完成设置图片:" + user.mIconURI);
                    try {
                        head_iv.setImageURI(Uri.parse(user.mIconURI));
                    } catch (Exception e) {
                        e.printStackTrace();
               }
                    // Redraws the drawer so the new avatar shows while the drawer is open.
                    drawer.invalidate();

                    break;
                // Logs in again to send the token to a server that had none; with an empty token
                // it only logs.
                case MSG_NO_PUSHTOKEN:
                    if (!token.equals("")){
                        login(user);
                    }else {
                        Log.v(TAG,"没有获取到token");
                    }
                    break;

                case 111:
                    break;
                // obj holds the device list as JSON text. The local table is emptied and refilled
                // from it, each entry's base info is turned into a BaseInfoBean by writing it to
                // JSON and reading it back, and then the menu is shown.
                case DoorbellAPI.DEVICE_INFO://获取门铃返回

                    Log.v(TAG,"返回成功数据 "+msg.obj);
                    try {
                        String data= msg.obj.toString() ;
                        Gson gson = new Gson();
                        doorbellInfos= gson.fromJson(data,new TypeToken<List<DoorbellInfo>>(){}.getType());
                        Log.e("as","解析成功 doorbellInfos="+doorbellInfos.size());
                        DataSupport.deleteAll(DoorbellInfo.class);
                        for (DoorbellInfo doorbellInfo : doorbellInfos){
                            BaseInfoBean baseInfo=gson.fromJson(gson.toJson(doorbellInfo.getBaseInfo()),BaseInfoBean.class);
                            LocalDataChange.addDev(baseInfo,doorbellInfo);
                        }
                        gowhere();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                    break;

                // Saves and shows whatever user.mIconURI holds now; msg.obj is only logged.
                case DoorbellAPI.USER_PIC:
                    Log.v(TAG,"获取用户图片成功："+msg.obj.toString());
                    MyBaseFragment.upDataLocalImg(dateBaseHelper,user);
                    try {
                        head_iv.setImageURI(Uri.parse(user.mIconURI));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    drawer.invalidate();
                    break;
                // The session expired, so the flag is set for login to notice, and a login is
                // started with the saved credentials.
                case GlobalDefinition.ERR_USER_NOT_LOGIN:
                    COOKIES=true;
                    login(user);

                    break;
                // Unlike the other sign-in-again dialogs, this one can be dismissed, leaving the
                // user on the main screen.
                case GlobalDefinition.ERR_USER_PSW_ERROR://密码错误

                    dialog = new AlertDialog.Builder(theActivity)
                            .setTitle(R.string.camera_psw_err)
                            .setMessage(getString(R.string.please_Login_again))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    userExit(user, mContext, dateBaseHelper);
                                    myApplication.setVisitService(0);
                                    Intent intent1 = new Intent(mContext, UserActivity.class);
                                    startActivity(intent1);
                                    finish();
                                }
                            })
                            .create();
                    dialog.setCancelable(true);
                    dialog.show();
                    break;
                case GlobalDefinition.ERR_OTHERDEVICE_LOGIN:
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    // Several requests can report another device's login at once; this check keeps
                    // a second dialog from stacking over one already showing.
                    if (dialog==null || !dialog.isShowing()){
                        dialog = new AlertDialog.Builder(mContext)
                                .setTitle(getString(R.string.Someone_Logged_in))
                                .setMessage(getString(R.string.please_Login_again))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        userExit(user, mContext, dateBaseHelper);
                                        myApplication.setVisitService(0);

                                        Intent intent1 = new Intent(mContext, UserActivity.class);
                                        startActivity(intent1);
                                        finish();
                                    }
                                }).create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                    break;
                // obj must be an Integer failure code, which ResultFailCode turns into a toast.
                case GlobalDefinition.RESULT_FAIL:
                    ResultFailCode.toastFail(mContext, (Integer) msg.obj);
                    break;
            }
        }

    }
}

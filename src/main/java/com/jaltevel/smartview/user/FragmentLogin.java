/*
 * Shows a sign-in screen that checks the email and password the user typed. It then posts them,
 * with the stored push service and push token, to a cloud login endpoint on a worker thread, and
 * sends the result back to the UI thread through a Handler. onAttach loads the shared User, a
 * database helper and the last stored user name. onStart reads pushservice and token from
 * SharedPreferences, so they are set before any click can start a login. On success, logging in
 * with an email other than the stored one first wipes local device records and picture files, and
 * then the host is told to open the main screen.
 */
package com.jaltevel.smartview.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.MyApplication;
import com.jaltevel.smartview.GlobalDefinition;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.entity.DoorbellInfo;
import com.jaltevel.smartview.utils.CheckInputString;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Hosts the login form and handles clicks on the login button and on the forgot-password link.
 */
public class FragmentLogin extends MyBaseFragment implements View.OnClickListener {
    private static final int REQUEST_SUCCESS = 0;
    private static final String TAG = "FragmentLogin";
    /**
     * Shared with the worker thread, which writes the email, password and nickname into it after a
     * successful login; it is assigned in onAttach.
     */
    public static User user;
    public static boolean choose = false;
    /**
     * A Handler built without a Looper argument binds to the looper of the thread that creates it,
     * so login results are handled on that thread rather than on the worker thread.
     */
    private final MyHandler mMyHandler = new MyHandler(this);
    public String pushToken;
    /**
     * Sent unchanged as the "client" form field of each login request.
     */
    public int client = 2;
    private EditText mEmail;
    private EditText mPassword;
    private String email;
    private String passwd;
    private ProgressDialog mDialog;
    private Context mContext;
    private AlertDialog dialog;
    private AlertDialog mAlertDialog;
    private SQLiteDatabase db;
    private DateBaseHelper mDateBaseHelper;
    /**
     * Non-null while a login request is running; a second click during that time only shows a
     * toast and starts no new thread.
     */
    private LoginThread loginThread;
    private TextInputLayout mTipEmail;
    private TextInputLayout mTipPassword;
    private String token;
    private Switch rememberPSW;
    /**
     * Holds "1" when the password should be remembered and "0" when it should not.
     */
    private String switchPSW;//判断是否需要记住密码
    private SharedPreferences msp;
    private String pushservice;
    private MyApplication myApplication;
    private String uMengpushToken;
    private String userEmail;
    private String fcmpushToken;
    private final String picFormat = Bitmap.CompressFormat.PNG.toString().toLowerCase();
    private SharedPreferences pref;

    public static FragmentLogin newInstance() {
        return new FragmentLogin();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_users_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //toolbar
        Toolbar tb = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(tb);//自己新建的actionbar的contentview
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.user_signin);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);//左上角小箭头
            bar.setShowHideAnimationEnabled(true);
            // mContext is already set here because onAttach runs before onViewCreated.
            MyBaseNoServiceActivity.actionbar(bar, mContext, R.string.user_signin);
        }

        mEmail = (EditText) view.findViewById(R.id.et_email);
        mPassword = (EditText) view.findViewById(R.id.et_passwd);

        mTipEmail = (TextInputLayout) view.findViewById(R.id.ti_email);
        mTipPassword = (TextInputLayout) view.findViewById(R.id.ti_passwd);

        rememberPSW = (Switch) view.findViewById(R.id.switchpassword);
        // Defaults to "1" when nothing is stored yet, so remembering the password is on by
        // default.
        switchPSW = mContext.getSharedPreferences("rememberPSW", Context.MODE_PRIVATE).getString("rememberPSW", "1");
        if ("1".equals(switchPSW)) {
            rememberPSW.setChecked(true);
            // Prefills the password kept in the shared User from an earlier successful login.
            mPassword.setText(user.mPassword);
        }
        rememberPSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    switchPSW = "1";
                    Log.v(TAG, "swtAmotion.setText(\"开\"); 显示密码");

                } else {
                    switchPSW = "0";
                    Log.v(TAG, "swtAmotion.setText(\"关\");不显示密码");
                }
                // Each toggle is saved at once; apply() writes to disk asynchronously.
                SharedPreferences pref = mContext.getSharedPreferences("rememberPSW", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("rememberPSW", switchPSW);
                editor.apply();
            }

        });
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clears a shown email error as soon as the user edits the field again.
                mTipEmail.setErrorEnabled(false);
            }
        });
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clears a shown password error as soon as the user edits the field again.
                mTipPassword.setErrorEnabled(false);
            }
        });

        view.findViewById(R.id.btn_login).setOnClickListener(this);
        TextView tvforgotpass = (TextView) view.findViewById(R.id.tv_forgetpwd);
        tvforgotpass.setOnClickListener(this);
        // Wraps the label in an HTML underline tag so the link is drawn underlined.
        tvforgotpass.setText(Html.fromHtml("<u>" + getString(R.string.forgotpassword) + "</u>"));

        // userEmail is null when no user name has been stored, and the email field then stays
        // empty.
        if (userEmail != null) {
            mEmail.setText(userEmail);
        }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        user = User.getInstance();
        msp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Opens the local database file "doorbell.db" at schema version 1.
        mDateBaseHelper = new DateBaseHelper(mContext, "doorbell.db", null, 1);
        // Read once on attach; the success handler later compares it with the entered email.
        userEmail = mContext.getSharedPreferences("user_name", Context.MODE_PRIVATE).getString("user_name", null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:

                email = mEmail.getText().toString();
                passwd = mPassword.getText().toString();
                CheckInputString checkInputString = new CheckInputString();
                // Checks run in a fixed order, and only the first failure shows an error. For
                // example, a 26-character email fails the length check before the password is
                // looked at.
                if (email.isEmpty()) {
                    mTipEmail.setErrorEnabled(true);
                    mTipEmail.setError(String.format("%s %s", getString(R.string.common_please_input), getString(R.string.user_email)));
                } else if (passwd.isEmpty()) {
                    mTipPassword.setErrorEnabled(true);
                    mTipPassword.setError(String.format("%s %s", getString(R.string.common_please_input), getString(R.string.user_password)));
                } else {
                    // intern() does not change the content, so these checks measure the text as
                    // typed; emails must be 1 to 25 characters long.
                    if (email.intern().length() < 1) {
                        mTipEmail.setErrorEnabled(true);
                        mTipEmail.setError(getString(R.string.user_email_tooshort));
                    } else if (email.intern().length() > 25) {
                        mTipEmail.setErrorEnabled(true);
                        mTipEmail.setError(getString(R.string.user_password_toolong_25));
                    } else if (passwd.intern().length() < GlobalDefinition.PSW_SHORT_CHAR) {
                        mTipPassword.setErrorEnabled(true);
                        mTipPassword.setError(getString(R.string.user_password_tooshort));
                    } else if (passwd.intern().length() > GlobalDefinition.PSW_LONG_CHAR) {
                        mTipPassword.setErrorEnabled(true);
                        mTipPassword.setError(getString(R.string.user_password_toolong));
                    } else if (!checkInputString.checkEmail1(email)) {//验证email输入的正确性
                        mTipEmail.setErrorEnabled(true);
                        mTipEmail.setError(String.format(getString(R.string.check_email)));
                    } else if (!checkInputString.checkpsw(passwd)) {//验证当前密码输入的正确性
                        mTipPassword.setErrorEnabled(true);
                        mTipPassword.setError(String.format(getString(R.string.check_input)));
                    } else {
                        // Hides the keyboard before the request starts so any later dialog is not
                        // covered.
                        closeSoftKeyboard();
                        if (loginThread == null) {
                            loginThread = new LoginThread(email, passwd, client, token, pushservice);
                            loginThread.start();
                        } else {
                            Toast.makeText(mContext, R.string.login, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case R.id.tv_forgetpwd:
                // Navigation is left to the host through the listener inherited from the base
                // fragment.
                mListener.onFragmentInteraction(UserActivity.FRAGMENT_FORGOTPASSWORD);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        myApplication = (MyApplication) getActivity().getApplication();
        // Sets the visit-service flag to 0 while this screen is shown; a successful login sets it
        // back to 1.
        myApplication.setVisitService(0);
        // Both values default to an empty string and are sent as-is in the login form.
        pushservice = mContext.getSharedPreferences("pushservice", Context.MODE_PRIVATE).getString("pushservice", "");
        token = mContext.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "");
        Log.v("cao", "登录的时候得到的推送数据：pushservice：" + pushservice + ",token:" + token);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs one blocking login request off the UI thread and reports the outcome as a Handler
     * message.
     */
    private class LoginThread extends Thread {
        String email;
        String passwd;
        int client;
        String pushToken;
        String mPushservice;

        private LoginThread(String email, String passwd, int client, String pushToken, String pushservice) {
            this.pushToken = pushToken;
            this.client = client;
            this.email = email;
            this.passwd = passwd;
            this.mPushservice = pushservice;
        }

        @Override
        public void run() {
            // One message is taken up front and is reused for most outcomes.
            Message msg = mMyHandler.obtainMessage();
            OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
            String url = "https://mqtt.doorbell-cloud.example:8080/cloud_platform_api/v1/user/login";
            // Concatenating with "" turns a null value into the text "null". The pushservice and
            // token values come from the fragment's fields read in onStart.
            RequestBody body = new FormBody.Builder()
                    .add("username", "" + email)
                    .add("password", "" + passwd)
                    .add("client", "" + client)
                    .add("clientname", "android")
                    .add("pushservice", "" + pushservice)
                    .add("pushToken", "" + token)
                    .add("appname", "")
                    .build();
            Log.v(TAG, "登录时候传递的数据:username: " + email
                    + ",client :" + client + ",pushservice :" + pushservice + ",token :" + token);
            // Asks for a JSON reply to the form-encoded body.
            Request request = new Request.Builder().url(url).post(body).addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("Accept", "application/json").build();
            Response response;
            try {
                // execute() is synchronous, so this worker thread waits here for the reply.
                response = okHttpClient.newCall(request).execute();
                // A non-2xx status leads to the network error dialog. A 2xx status other than 200
                // leads to the invalid credentials dialog.
                if (response.isSuccessful()) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        String json = response.body().string();
                        Log.v(TAG, "josn:" + json);
                        JSONObject obj = new JSONObject(json);
                        // A result of 0 means success; any other value shows the invalid email or
                        // password dialog. If the key is missing, getInt throws, and the catch
                        // below turns that into a network error.
                        int res = obj.getInt("result");
                        if (res == 0) {
                            // Credentials are stored in the shared User only once the server has
                            // accepted them.
                            user.mEmail = email;
                            user.mPassword = passwd;
                            // The "data" field holds a JSON object that is parsed again to read
                            // the nickname and the push flags.
                            String userinfo = obj.getString("data");
                            JSONObject userobj = new JSONObject(userinfo);
                            user.mNickName = userobj.getString("nickname");
                            queryDate(mDateBaseHelper, user);
                            upDataLocalNickName(mDateBaseHelper, user);
                            // Both push flags are stored as the strings the server sent. The
                            // motion detection flag goes under "switchAmotion" and the doorbell
                            // flag under "switchCall".
                            String pushPirFlag = userobj.getString("pushPirFlag");//是否开启移动侦测推送
                            String pushButtonFlag = userobj.getString("pushButtonFlag");//是否开启门铃的推送
                            SharedPreferences.Editor editor = mContext.getSharedPreferences("switchAmotion", Context.MODE_PRIVATE).edit();
                            editor.putString("switchAmotion", pushPirFlag);
                            editor.apply();
                            Log.v(TAG, "switchAmotion: " + pushPirFlag );
                            editor = mContext.getSharedPreferences("switchCall", Context.MODE_PRIVATE).edit();
                            editor.putString("switchCall", pushButtonFlag);
                            editor.apply();
                            Log.v(TAG, "switchCall: " + pushButtonFlag );
                            // Success is reported only after the database and the preferences have
                            // been updated.
                            msg.what = REQUEST_SUCCESS;
                            mMyHandler.sendMessage(msg);
                        } else {
                            mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                        }
                    } else {
                        msg.what = REQUEST_FAIL;
                        mMyHandler.sendMessage(msg);
                    }
                } else {
                    msg.what = MSG_REQUEST_FAIL;
                    mMyHandler.sendMessage(msg);
                }
            } catch (Exception e) {

                e.printStackTrace();
                mMyHandler.sendEmptyMessage(MSG_REQUEST_FAIL);
                Log.v(TAG, "Exception:" + e.getMessage());
            }
            // Reached after every outcome, since the catch does not rethrow, so the next click can
            // start a new login.
            loginThread = null;
        }
    }

    /**
     * Message codes for login results; REQUEST_SUCCESS is 0 and is declared at the top of the
     * class.
     */
    private static final int REQUEST_FAIL = 1;
    private static final int REQUEST_DATA_SUCCESS = 2;
    private static final int MSG_REQUEST_FAIL = 3;

    private class MyHandler extends Handler {
        public static final int MSG_FROMSERVICE = 0;
        /**
         * Read at the start of each message; the message is dropped if the fragment is gone.
         */
        private final WeakReference<FragmentLogin> mActivity;

        MyHandler(FragmentLogin activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FragmentLogin theActivity = mActivity.get();
            // getActivity and mListener are used below, so nothing runs once the fragment is no
            // longer added.
            if (theActivity == null || !theActivity.isAdded()) {//已离开登录界面
                return;
            }
            switch (msg.what) {
                case REQUEST_SUCCESS:
                    // email was set when the button was clicked, and userEmail was read in
                    // onAttach. For example, if "a@x" is stored and "b@x" logs in, the local
                    // device data is cleared.
                    if (!email.equals(userEmail)) {//如果要当前登录的邮箱不等于存储在本地的邮箱，清空数据库里面的所有内容。
                        // Removes every DoorbellInfo row through LitePal.
                        DataSupport.deleteAll(DoorbellInfo.class);
                        SharedPreferences pref = mContext.getSharedPreferences("recycleview_position", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        // Resets the saved list scroll position to the first item, because the old
                        // list is gone.
                        editor.putInt("recycleview_position", 0);
                        editor.apply();
                        Log.v("cao", "删除所有设备信息");
                        // Only files that checkIsImageFile accepts are deleted from the app's
                        // external pictures folder; other files stay.
                        File[] files = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
                        if (files.length > 0){
                            for (int i=0;i<files.length;i++)
                            {
                                File file = files[i];
                                if (MyBaseNoServiceActivity.checkIsImageFile(file.getPath())) {
                                    Log.v("cao", "搜索到的图片路径" + file.getAbsolutePath());
                                    Log.v("cao", "搜索到的图片路径" + file.getAbsolutePath() + " ,删除");
                                    file.delete();
                                }
                            }
                        }
                    }
                    // Marks on disk that a user has signed in on this device.
                    pref = mContext.getSharedPreferences("user_has_user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("user_has_user", GlobalDefinition.YES);
                    editor.apply();
                    // Closes the progress dialog if one is shown and drops the reference to it.
                    if (theActivity.mDialog != null) {
                        theActivity.mDialog.cancel();
                        theActivity.mDialog = null;
                    }
                    myApplication.setVisitService(1);
                    // The host activity decides how to open the main screen.
                    theActivity.mListener.onFragmentInteraction(UserActivity.GOTO_MAIN);
                    break;
                case REQUEST_FAIL:
                    // The dialog is skipped when the activity is finishing. It cannot be
                    // cancelled, so it closes only through its OK button.
                    if (!getActivity().isFinishing()) {
                        dialog = new AlertDialog.Builder(theActivity.mContext).
                                setMessage(R.string.invalidate_email_or_password).
                                setPositiveButton(R.string.OK, null).create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                    break;
                case MSG_REQUEST_FAIL:
                    // A local variable, separate from the dialog field; this network error dialog
                    // can be cancelled with back or an outside touch.
                    AlertDialog dialog = new AlertDialog.Builder(mContext).
                            setMessage(R.string.check_network).
                            setPositiveButton(android.R.string.ok, null).create();
                    dialog.setCancelable(true);
                    dialog.show();
                    break;
                default:
                    // Message codes this switch does not handle go to the base Handler.
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}

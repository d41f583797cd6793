/*
 * Registration screen that checks nickname, email, password and confirmation locally, then
 * registers the account against the cloud API in two chained HTTP steps. A separate button first
 * asks the server to email a verification code and, on success, starts a countdown helper on that
 * button. Pressing register shows a modal progress dialog and checks the entered code in
 * Checkvercode. Only when the server answers 0 does it post the form in sigup, which stores the
 * user in the shared User instance and the local _user table. Every network outcome comes back as
 * an integer message to MyHandler, which closes the dialog and shows the result or, on success,
 * clears old device data and notifies the host.
 */
package com.jaltevel.smartview.user;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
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
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.jaltevel.smartview.utils.OkhttpUtils;
import com.jaltevel.smartview.utils.SetRequestBodyMap;
import com.jaltevel.smartview.utils.TimeCountUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 简介：
 * 注册页面，注册成功触发CALLBACK
 * 输入框增加文本改变监听器：
 *      用户重新输入时隐藏输入框的错误提示
 */
public class FragmentSignup extends MyBaseFragment implements View.OnClickListener {

    /**
     * Log tag used by the response and exception logging in the HTTP callbacks.
     */
    private static final String TAG = "FragmentSignup" ;

    /**
     * Input fields read on each button press; mVercode has no TextInputLayout and no
     * error-clearing watcher, so code problems appear only as toasts.
     */
    private EditText mNickName,mEmail, mPassword,mPasswordConfirm,mVercode;
    /**
     * Wrappers that display the per-field validation errors; each is cleared again by a
     * TextWatcher once its field's text changes.
     */
    private TextInputLayout mTipNickName,  mTipEmail, mTipPassword, mTipPasswordConfirm;
    private View actionbarLayout;
    /**
     * Assigned the shared User instance in sigup's success branch and read by addUser to build the
     * database row.
     */
    public User user;
    public  MyApplication app;
    private TextView mGetvercode;

    /**
     * Context captured in onAttach and used by preferences, dialogs, toasts and the database
     * helper, including from MyHandler.
     */
    private Context mContext;
    /**
     * SQLite file name and version handed to DateBaseHelper in onAttach.
     */
    public static final String DATEBASE_NAME = "doorbell.db";
    private static final int DATEBASE_VERSION = 1;
    /**
     * Codes 0 to 4 are local states posted to mMyHandler, while the codes from 516 up are server
     * result values forwarded unchanged as message codes, so the two ranges must not overlap.
     */
    private static final int REQUEST_SUCCESS = 0 ;
    private static final int REQUEST_FAIL = 1 ;
    private static final int FORMAT_ERROR = 2 ;
    private static final int VERCODE_SUCCESS = 3 ;
    private static final int CHECKVER_ERROR = 4 ;
    /**
     * Server result that both the code request and registration treat as an already existing
     * account.
     */
    private static final int ERR_USERNAME_EXIST = 516 ;
    private static final int ERR_CODE_NOT_RIGHT = 1285;
    private static final int ERR_CODE_TIME_OUT = 1286 ;
    /**
     * Modal progress dialog shown when register is pressed; every message code MyHandler handles
     * cancels it and sets it to null if present.
     */
    private ProgressDialog mDialog;
    private DateBaseHelper mDateBaseHelper;
    private SharedPreferences msp;
    private AlertDialog mAlertDialog;
    /**
     * Email read from the field on either button press; Checkvercode sends it with the code and
     * MyHandler compares it with userEmail on success.
     */
    private String email;
    private String vercode;
    /**
     * Created anew on each VERCODE_SUCCESS with the code button, 120000 and 1000, then started.
     */
    private TimeCountUtil timec;
    /**
     * Created with the fragment, so it binds to the Looper of the thread that constructs the
     * fragment; the HTTP callbacks post codes here instead of touching views themselves.
     */
    @SuppressLint("HandlerLeak")
    private final MyHandler mMyHandler = new MyHandler(this);
    /**
     * Email stored under user_name before this registration, read when register is pressed so the
     * success branch can tell whether a different account is being created.
     */
    private String userEmail;

    public FragmentSignup() {
        // Required empty public constructor
    }

    /**
     * Returns a fresh instance; no arguments Bundle is set.
     */
    public static FragmentSignup newInstance() {
        return new FragmentSignup();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_users_signup, container, false);
    }

    /**
     * Installs the layout's toolbar as the activity's action bar with an up button, finds the
     * input views, wires both buttons to onClick and adds watchers that hide a field's error once
     * its text changes. mContext is already set here because onAttach runs before the view is
     * created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar tb = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(tb);

        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setShowHideAnimationEnabled(true);
            MyBaseNoServiceActivity.actionbar(bar, mContext, R.string.Register) ;
        }

        view.findViewById(R.id.btn_regist).setOnClickListener(this);
        mNickName = view.findViewById(R.id.et_nickname);
        mEmail = view.findViewById(R.id.et_email);
        mPassword = view.findViewById(R.id.et_passwd);
        mPasswordConfirm = view.findViewById(R.id.et_passwdconfirm);
        mVercode=view.findViewById(R.id.editext_vercode);

        mGetvercode =view.findViewById(R.id.get_vercode);
        mGetvercode.setOnClickListener(this);
        mTipNickName = view.findViewById(R.id.ti_nickname);
        mTipEmail = view.findViewById(R.id.ti_email);
        mTipPassword = view.findViewById(R.id.ti_passwd);
        mTipPasswordConfirm = view.findViewById(R.id.ti_passwdconfirm);
        

        mNickName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only afterTextChanged does work: any edit removes the nickname error set by
                // onClick, so a stale message never stays after the user corrects the field.
                mTipNickName.setErrorEnabled(false);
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
                // Clears the email error on any edit.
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
                // Clears the password error on any edit.
                mTipPassword.setErrorEnabled(false);
            }
        });

        mPasswordConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clears the confirmation error on any edit.
                mTipPasswordConfirm.setErrorEnabled(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        msp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDateBaseHelper = new DateBaseHelper(context, DATEBASE_NAME, null, DATEBASE_VERSION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the helper created in onAttach; addUser must not run after this.
        mDateBaseHelper.close();
    }

    @Override
    public void onClick(View v) {
        CheckInputString checkInputString = new CheckInputString();
        switch  (v.getId()){
            case R.id.btn_regist:
                /* 下面检查用户的输入是否是符合要求  */
                String nickName = mNickName.getText().toString();
                email = mEmail.getText().toString() ;
                String passwd = mPassword.getText().toString();
                String passwdconfirm = mPasswordConfirm.getText().toString();
                // Empty checks come first, top field first, so only the first missing field gets
                // an error.
                if (nickName.isEmpty()) {
                    mTipNickName.setErrorEnabled(true);
                    mTipNickName.setError(String.format("%s %s", getString(R.string.common_please_input), getString(R.string.user_nickname)));
                    return;
                }else if (email.isEmpty()) {
                    mTipEmail.setErrorEnabled(true);
                    mTipEmail.setError(String.format("%s %s", getString(R.string.common_please_input), getString(R.string.user_email)));
                    return;
                }else if (passwd.isEmpty()) {
                    mTipPassword.setErrorEnabled(true);
                    mTipPassword.setError(String.format("%s %s", getString(R.string.common_please_input), getString(R.string.user_password)));
                    return;
                } else if (passwdconfirm.isEmpty()) {
                    mTipPasswordConfirm.setErrorEnabled(true);
                    mTipPasswordConfirm.setError(String.format("%s %s", getString(R.string.common_please_input), getString(R.string.user_confirm_password)));
                    return;
                }

                // Nickname and password bounds come from GlobalDefinition, while the email limit
                // of 25 characters is fixed here; a 26-character email shows the email error and
                // nothing is sent.
                if(nickName.intern().length() < GlobalDefinition.USER_SHORT_CHAR) {
                    mTipNickName.setErrorEnabled(true);
                    mTipNickName.setError(getString(R.string.user_email_tooshort));
                    return;
                }else if(nickName.intern().length() > GlobalDefinition.USER_LONG_CHAR) {
                    mTipNickName.setErrorEnabled(true);
                    mTipNickName.setError(getString(R.string.user_email_toolong));
                    return;
                }else if(email.intern().length() <1){
                    mTipEmail.setErrorEnabled(true);
                    mTipEmail.setError(getString(R.string.user_email_tooshort));
                    return;
                }else if(email.intern().length() > 25) {
                    mTipEmail.setErrorEnabled(true);
                    mTipEmail.setError(getString(R.string.user_password_toolong_25));
                    return;
                } else if (passwd.intern().length() < GlobalDefinition.PSW_SHORT_CHAR) {
                    mTipPassword.setErrorEnabled(true);
                    mTipPassword.setError(getString(R.string.user_password_tooshort));
                    return;
                } else if (passwd.intern().length() > GlobalDefinition.PSW_LONG_CHAR) {
                    mTipPassword.setErrorEnabled(true);
                    mTipPassword.setError(getString(R.string.user_password_toolong));
                    return;
                } else if(!passwd.equals(passwdconfirm)) {
                    mTipPasswordConfirm.setErrorEnabled(true);
                    mTipPasswordConfirm.setError(getString(R.string.user_password_notsame));
                    return;
                }
                //判断输入框中是否输入了非法表情
                if(checkInputString.containsEmoji(nickName)){
                    mTipNickName.setErrorEnabled(true);
                    mTipNickName.setError(String.format(getString(R.string.check_input)));
                    return;
                }

                // Registration validates the address with checkEmail1, while the code button uses
                // isEmail.
                if (!checkInputString.checkEmail1(email)) {
                    mTipEmail.setErrorEnabled(true);
                    mTipEmail.setError(String.format(getString(R.string.check_email)));
                    return;
                }

                //passwd检查
                if (!checkInputString.checkpsw(passwd)) {
                    mTipPassword.setErrorEnabled(true);
                    mTipPassword.setError(String.format(getString(R.string.check_input)));
                    return;
                }
                //关闭手机软键盘
                closeSoftKeyboard();

                // Null when nothing was stored; email.equals(null) is false, so the success branch
                // then treats the account as new and clears old data.
                userEmail = mContext.getSharedPreferences("user_name",mContext.MODE_PRIVATE).getString("user_name",null) ;
                mDialog = new ProgressDialog(mContext);
                mDialog.setMessage(getString(R.string.please_wait));
                mDialog.setIndeterminate(true);
                // Not cancelable, so it stays until MyHandler closes it; each branch of the
                // Checkvercode and sigup callbacks posts a message or continues to sigup.
                mDialog.setCancelable(false);
                mDialog.show();

                //校验验证码，成功后提交用户注册信息
                Checkvercode(nickName,passwd);
                break;
            case R.id.get_vercode:
                // This path shows no progress dialog; the result reaches the user as a toast or
                // alert through mMyHandler.
                email = mEmail.getText().toString();
                if(isEmail(email)){
                    Log.i("as","开始获取验证码");

                    //获取验证码
                    String url = "https://mqtt.cloud.example:8080/cloud_platform_api/v1/user/regSendCodeToEmail?email=" + email;
                    // GET request carrying the email as a query parameter; enqueue runs the
                    // callback off the main thread, which is why results go through the handler.
                    OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
                    Log.e("as", "传的参数url :" + url);
                    Request request = new Request.Builder()
                            .url(url)
                            .build();

                    okHttpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            mMyHandler.sendEmptyMessage(REQUEST_FAIL);

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                // Only a 200 response with result 0 or ERR_USERNAME_EXIST posts a
                                // message; other result codes, statuses or a JSON parse failure
                                // post nothing, so the button stays as it was.
                                if (response.isSuccessful() && (response.code() == 200)) {

                                    String json = response.body().string();
                                    Log.v(TAG, "josn:" + json);

                                    JSONObject r = new JSONObject(json);
                                    int res = r.getInt("result");
                                    if (res == ERR_USERNAME_EXIST) {
                                        /* 用户已经存在，注册不成功 */
                                        mMyHandler.sendEmptyMessage(ERR_USERNAME_EXIST);
                                        Log.v(TAG, "FragmentSignup.response.toString():" + response.toString());
                                    } else if(res==0){
                                        // Leads to the handler recoloring the button and starting
                                        // the countdown helper.
                                        mMyHandler.sendEmptyMessage(VERCODE_SUCCESS);
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }else {
                    // An address rejected by isEmail gets a dismissible alert and no request is
                    // sent.
                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setMessage(R.string.emil_legal)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    dialog.setCancelable(true);
                    dialog.show();
                }

                break;
        }
    }
    /*验证邮箱的正则表达式*/
  public static boolean isEmail(String strEmail) {
        String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern p=Pattern.compile(strPattern);
        Matcher m=p.matcher(strEmail);
        return m.matches();
        }

    /**
     * Posts the registration form after the code was accepted; it is called from inside the
     * checkCode callback, so the two requests run strictly one after the other. The email is sent
     * as username, client as 2 and clientname as android.
     */
    private void sigup(final String nickName,final String email,final String passwd){
        OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
        String url = "https://mqtt.cloud.example:8080/cloud_platform_api/v1/user/reg";

        // Concatenating with an empty string turns a null argument into the text null instead of
        // throwing.
        RequestBody body = new FormBody.Builder()
                .add("username", "" + email)
                .add("password", "" + passwd)
                .add("nickname", "" + nickName)
                .add("client", "2")
                .add("clientname", "android")
                .build();


        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Accept", "application/json")
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mMyHandler.sendEmptyMessage(REQUEST_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Success needs an OK status and code 200; result 0 stores the user,
                    // ERR_USERNAME_EXIST and 265 get their own messages, and anything else becomes
                    // REQUEST_FAIL.
                    if (response.isSuccessful()) {
                        if (response.code() == 200) {

                            String json = response.body().string();
                            Log.v(TAG, "josn:" + json);

                            JSONObject r = new JSONObject(json);
                            int res = r.getInt("result");
                            if (res == ERR_USERNAME_EXIST) {
                                /* 用户已经存在，注册不成功 */
                                mMyHandler.sendEmptyMessage(ERR_USERNAME_EXIST);
                                Log.v(TAG, "FragmentSignup.response.toString():" + response.toString());
                            }
                            else if(res==0){
                                // getInstance is static, so this works even while the field is
                                // still null; the credentials go into the process-wide User before
                                // addUser writes them to SQLite, and both run on the callback
                                // thread before the success message is posted.
                                user=user.getInstance();
                                user.mNickName = nickName ;
                                user.mPassword = passwd ;
                                user.mEmail = email ;
                                user.mIconURI = "" ;
                                addUser();

                                mMyHandler.sendEmptyMessage(REQUEST_SUCCESS);
                            }else if(res==265){
                                mMyHandler.sendEmptyMessage(FORMAT_ERROR);
                            }else {
                                // The body is read only for the log line; the failure message is
                                // posted after it.
                                Log.v("dev", "response.code()!=200  ," + "response.code()  ： " + response.code() + ",  --：" + response.body().string());
                                mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                            }
                        } else {
                            Log.v("dev", "response.code()!=200  ," + "response.code()  ： " + response.code() + ",  --：" + response.body().string());
                            mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                        }
                    } else {
                        Log.v("dev", "response.isSuccessful()  ," + "response.isSuccessful()  ：" + response.isSuccessful() + ",--： " + response.body().string());
                        mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                    }
                } catch (Exception e) {
                    // Any exception, such as JSON without a result field or a failing addUser,
                    // also ends as REQUEST_FAIL so the dialog gets closed.
                    mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                    Log.v(TAG, "Exception:" + e.getMessage());
                }
            }
        });

    }

    /**
     * 进行验证码校验
     */
    private void Checkvercode(final String nickName, final String passwd){
        vercode = mVercode.getText().toString() ;
        Log.e("as", "vercode length :" + vercode.length());

        // An empty code or email, or a code longer than 4 characters, fails locally as
        // CHECKVER_ERROR without a request; a 3-character code still goes to the server.
        if(vercode.isEmpty()||email.isEmpty()||vercode.length()>4){
            mMyHandler.sendEmptyMessage(CHECKVER_ERROR);
        }else {
            Log.i("as","开始校验验证码");
            // Request parameters are built by SetRequestBodyMap from the code and the email.
            Map<String, String> body = SetRequestBodyMap.set_CheckVercode(vercode, email);
            String url = "https://mqtt.cloud.example:8080/cloud_platform_api/v1/user/checkCode";

            OkhttpUtils.getHttp(url, body, null, new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    mMyHandler.sendEmptyMessage(REQUEST_FAIL);

                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            if (response.code() == 200) {

                                String json = response.body().string();
                                Log.v(TAG, "josn:" + json);

                                JSONObject r = new JSONObject(json);
                                int res = r.getInt("result");
                                // Each server result maps to one message: ERR_CODE_NOT_RIGHT and
                                // ERR_CODE_TIME_OUT keep their values as message codes, and
                                // unknown results become REQUEST_FAIL.
                                if (res == ERR_USERNAME_EXIST) {
                                    /* 用户已经存在，注册不成功 */
                                    mMyHandler.sendEmptyMessage(ERR_USERNAME_EXIST);
                                    Log.v(TAG, "FragmentSignup.response.toString():" + response.toString());
                                }
                                else if(res==0){
                                    /*验证码校验成功*/
                                    Log.i("as","校验成功");
                                    sigup(nickName,email,passwd);
                                }
                                else if(res==ERR_CODE_NOT_RIGHT){
                                    mMyHandler.sendEmptyMessage(ERR_CODE_NOT_RIGHT);
                                }  else if(res==ERR_CODE_TIME_OUT){
                                    mMyHandler.sendEmptyMessage(ERR_CODE_TIME_OUT);
                                }else {
                                    mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                                }
                            } else {
                                Log.v("as", "response.code()!=200  ," + "response.code()  ： " + response.code() + ",  --：" + response.body().string());
                                mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                            }
                        } else {
                            Log.v("as", "response.isSuccessful()  ," + "response.isSuccessful()  ：" + response.isSuccessful() + ",--： " + response.body().string());
                            mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                    }
                }
            });
        }

    }

    /**
     * Keeps the _user table at a single row: all existing rows are deleted before the new one is
     * inserted. The token column gets whatever the shared User already holds, since sigup does not
     * set it. It opens the writable database of mDateBaseHelper, so it must run between onAttach
     * and onDestroy.
     */
    private void addUser() {
        SQLiteDatabase db = mDateBaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        /* 用户表只存当前用户：清空后添加 */
        db.delete("_user", null, null);
        values.put("_name", user.mNickName);
        values.put("_email", user.mEmail);
        values.put("_password", user.mPassword);
        values.put("_token", user.token);
        db.insert("_user", null, values);
    }

    @SuppressLint("StaticFieldLeak")
    private class MyHandler extends Handler {
        private final WeakReference<FragmentSignup> mActivity;

        MyHandler(FragmentSignup activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final FragmentSignup theActivity = mActivity.get();
            switch (msg.what) {
                case REQUEST_SUCCESS:
                    if (theActivity.mDialog != null) {
                        theActivity.mDialog.cancel();
                        theActivity.mDialog = null;
                    }
                    //注册成功后进行一系列的操作
                    if(!email.equals(userEmail)) {

                        SharedPreferences pref = mContext.getSharedPreferences("recycleview_position", mContext.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("recycleview_position", 0);
                        editor.apply();

                        /**完整的数据初始化操作，包括删除图片文件*/
                        DataSupport.deleteAll(DoorbellInfo.class);
                        Log.v("dev", "删除所有设备信息");

                        /* 删除图片文件 */
                        File[] files = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
                        // Only files that checkIsImageFile accepts are deleted; other files in the
                        // folder stay.
                        if(files.length>0){
                            for(int i=0;i<files.length;i++){
                                File f = files[i];
                                if(MyBaseNoServiceActivity.checkIsImageFile(f.getPath())){
                                    Log.v("dev","搜索到的图片路径"+f.getAbsolutePath());
                                    Log.v("dev","搜索到的图片路径"+f.getAbsolutePath()+" ,删除");
                                    f.delete();
                                }
                            }
                        }

                    }
                    // Runs on every successful registration, whether or not old data was cleared:
                    // the host is sent GOTO_ADDCamera and user_has_user is set to YES.
                    theActivity.mListener.onFragmentInteraction(UserActivity.GOTO_ADDCamera);
                    SharedPreferences pref = mContext.getSharedPreferences("user_has_user", mContext.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("user_has_user", GlobalDefinition.YES);
                    editor.apply();
                    break;
                // Network errors, non-200 responses and unknown server results all end here with a
                // non-cancelable alert about the network.
                case REQUEST_FAIL: {
                    if (theActivity.mDialog != null) {
                        theActivity.mDialog.cancel();
                        theActivity.mDialog = null;
                    }
                    AlertDialog dialog = new AlertDialog.Builder(theActivity.mContext)
                            .setMessage(R.string.check_network)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                }
                case ERR_USERNAME_EXIST: {
                    if (theActivity.mDialog != null) {
                        theActivity.mDialog.cancel();
                        theActivity.mDialog = null;
                    }
                    AlertDialog dialog = new AlertDialog.Builder(theActivity.mContext)
                            .setMessage(R.string.user_exist)
                            .setPositiveButton(R.string.OK, null)
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                }
                case FORMAT_ERROR:
                    if (theActivity.mDialog != null) {
                        theActivity.mDialog.cancel();
                        theActivity.mDialog = null;
                    }
                    Toast.makeText(mContext, R.string.check_format, Toast.LENGTH_SHORT).show();
                    break;
                // Colors the code button blue, confirms by toast and starts a new countdown helper
                // on the button.
                case VERCODE_SUCCESS:
                    mGetvercode.setTextColor(getResources().getColor(R.color.BLUE));
                    if (theActivity.mDialog != null) {
                        theActivity.mDialog.cancel();
                        theActivity.mDialog = null;
                    }
                        Toast.makeText(mContext, R.string.send_vercode, Toast.LENGTH_LONG).show();
                        timec = new TimeCountUtil(mGetvercode, 120000, 1000);
                        timec.start();

                    break;
                // Local rejection from Checkvercode: empty or over-long code, or empty email.
                case CHECKVER_ERROR:
                    if (theActivity.mDialog != null) {
                        theActivity.mDialog.cancel();
                        theActivity.mDialog = null;
                    }
                    Toast.makeText(mContext, R.string.vercode_null, Toast.LENGTH_LONG).show();
                    break;
                // Wrong or expired code: the dialog is closed and the matching toast shown.
                case ERR_CODE_NOT_RIGHT:
                    if (theActivity.mDialog != null) {
                        theActivity.mDialog.cancel();
                        theActivity.mDialog = null;
                        Toast.makeText(mContext, R.string.vercode_error, Toast.LENGTH_LONG).show();
                    }
                    break;
                case ERR_CODE_TIME_OUT:
                    if (theActivity.mDialog != null) {
                        theActivity.mDialog.cancel();
                        theActivity.mDialog = null;
                        Toast.makeText(mContext, R.string.vercode_timeout, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Unknown codes go to the default Handler behavior.
                default:
                    super.handleMessage(msg);
                    break;

            }
        }
    }

}

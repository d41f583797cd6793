/*
 * Lets the user set a new doorbell password and sends it to a cloud HTTP endpoint along with the
 * doorbell's uuid and name. onCreate builds a local Camera record from the uuid extra and opens a
 * DateBaseHelper on doorbell.db. The OK button then validates the input, shows a spinner the user
 * cannot dismiss, arms a 10 s timeout and posts MSG_DOORBELL_LOGIN_SUCCESS, whose branch calls
 * updateDoorbell. The OkHttp callbacks and the IOTC listener callbacks do not build dialogs
 * themselves. They post message codes to the single Handler, which closes the spinner, writes
 * local data on success, logs in again or shows a result dialog. Each result dialog cannot be
 * cancelled, and its OK button leads to MainActivity, or to UserActivity for session problems.
 */
package com.jaltevel.smartview.camera;

import com.jaltevel.smartview.utils.ResultFailCode;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.MyApplication;
import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.user.FragmentLogin;
import com.jaltevel.smartview.user.User;
import com.jaltevel.smartview.user.UserActivity;
import com.jaltevel.smartview.utils.CheckInputString;
import com.jaltevel.smartview.utils.OkhttpUtils;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MyCamera;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改门铃密码
 **/

public class ActivitySetDoorBellPSW extends MyBaseNoServiceActivity implements View.OnClickListener, IRegisterIOTCListener {

    private static final String TAG = "FragmentSetDoorbellPSW";
    /**
     * Intent extra key under which callers pass the doorbell uid; onCreate reads it once into
     * mCamera.uid.
     */
    public static final String ARG_UUID = "arg_uuid";

    private Context mContext;

    private MyCamera camera;
    private DateBaseHelper mDateBaseHelper;
    private AlertDialog dialog;
    private ProgressDialog mDialog;
    private EditText mNewPassword;
    private TextInputLayout mTipNewPassword;
    /**
     * Record of the doorbell being edited; its uid, mName and mPsw are the three values
     * updateDoorbell posts, and success writes it back through upDataLocalCameraPsw.
     */
    private Camera mCamera;

    /**
     * Message codes share one switch in handler with the ResultFailCode values, so all of them
     * must be distinct constants or the duplicate case labels would not compile.
     */
    private static final int MSG_DOORBELL_LOGIN_SUCCESS = 200;
    private static final int MSG_PSW_ERR = 201;
    private final int MSG_UPDATA_FAIL = 202;
    private final int MSG_UPDATA_SUCCESS = 203;
    private final int MSG_UPDATA_WAIT = 204;
    /**
     * Posted with a 10000 ms delay each time a request starts and never removed, so its branch has
     * to guard on mDialog.
     */
    private static final int MSG_UPDATE_TIMEOUT = 13;

    /**
     * Raw body of the last update reply, written on the OkHttp callback thread just before
     * MSG_UPDATA_SUCCESS is posted and read by that branch to store the doorbell data.
     */
    private String responseString;
    /**
     * Session that cameraStop tears down; while it is null, cameraStop only logs.
     */
    private com.tutk.IOTC.Camera iotcCamera;
    private String newpassword;

    /**
     * Set when the channel reports code 9; once true, session code 8 no longer raises the wait
     * dialog.
     */
    private boolean pswIsOk = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_door_bell);
        mCamera = new Camera();
        mContext = this;
        // One helper on doorbell.db, version 1, is reused for the camera lookup, the user query
        // and the writes after a successful update.
        mDateBaseHelper = new DateBaseHelper(mContext, "doorbell.db", null, 1);
        Intent intent = getIntent();
        if (intent != null) {
            mCamera.uid = intent.getStringExtra(ARG_UUID);
            // Only uid is set on mCamera before this call; updateDoorbell later posts whatever
            // name and password mCamera holds after it.
            Camera.queryCameraLoder(mCamera, mDateBaseHelper);
        } else {
            Log.v(TAG, "传递的UUID为空");
        }
        initView();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (null != actionBar) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.action_setting);
                actionbar(actionBar, mContext, R.string.action_set_doorbell_psw);
            }
        }
        mNewPassword = (EditText) findViewById(R.id.new_et_passwd);
        mTipNewPassword = (TextInputLayout) findViewById(R.id.new_passwd);
        findViewById(R.id.btn_ok).setOnClickListener(this);

        mNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Any edit clears the error under the field, so the message from the last OK press
            // disappears as soon as the user starts correcting the input.
            @Override
            public void afterTextChanged(Editable s) {
                mTipNewPassword.setErrorEnabled(false);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void cameraStart() {
        com.tutk.IOTC.Camera.init();
        camera = new MyCamera(mCamera.mName, mCamera.uid, mCamera.mPsw, mContext);
        camera.SetCamIndex(0);
        camera.connect(camera.getUID());
        camera.start(0, "admin", camera.getPassword());
        camera.sendIOCtrl(20, 1108, mCamera.mPsw.getBytes());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the ACTION_DOWN of BACK is intercepted: MainActivity is started and this activity
        // finished, and the event is still passed on to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean backtomainflag = false;
        Log.v(TAG, "home......");
        // Only the home (up) item is handled and returns true; every other item returns false
        // without reaching super.
        switch (id) {
            case android.R.id.home:
                Log.v(TAG, "home......");
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                backtomainflag = true;
                break;
        }
        return backtomainflag;
    }

    private void backToWhere() {
        closeSoftKeyboard();
    }

    @Override
    public void onPause() {
        // Stops the IOTC session when the activity loses the foreground; an HTTP request already
        // enqueued is not cancelled and can still post to handler.
        cameraStop();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // Checks run in order and stop at the first failure: empty, fewer than 6
                // characters, more than 10, then checkpsw. For example "abc12" (5) is too short,
                // "abcdef12345" (11) is too long, and "abcdef" goes on to checkpsw.
                newpassword = mNewPassword.getText().toString();
                CheckInputString cis = new CheckInputString();
                if (newpassword.isEmpty()) {
                    mTipNewPassword.setEnabled(true);
                    mTipNewPassword.setError(String.format("%s %s", getString(R.string.common_please_input), getString(R.string.user_new_password)));
                    return;
                }
                if (newpassword.intern().length() < 6) {
                    mTipNewPassword.setErrorEnabled(true);
                    mTipNewPassword.setError(getString(R.string.user_password_tooshort));
                    return;
                }
                if (newpassword.intern().length() > 10) {
                    mTipNewPassword.setErrorEnabled(true);
                    mTipNewPassword.setError(getString(R.string.user_email_toolong));
                    return;
                }
                if (!cis.checkpsw(newpassword)) {
                    mTipNewPassword.setEnabled(true);
                    mTipNewPassword.setError(String.format(getString(R.string.check_input)));
                    return;
                }
                closeSoftKeyboard();

                mDialog = new ProgressDialog(mContext);
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setMessage(getString(R.string.please_wait));
                mDialog.setIndeterminate(true);
                // The spinner cannot be dismissed by the user; only the handler branches cancel
                // it.
                mDialog.setCancelable(false);
                mDialog.show();
                // Armed before the request is posted and never removed, so it always arrives 10 s
                // later; a result that came first has already nulled mDialog, and the timeout
                // branch then does nothing.
                handler.sendEmptyMessageDelayed(MSG_UPDATE_TIMEOUT, 10000);
                // Refreshes the static FragmentLogin.user from the database; the success and
                // re-login branches read it later.
                FragmentLogin.user = User.getInstance();
                MyBaseFragment.queryUserData(mDateBaseHelper, FragmentLogin.user);

                // The new password goes into mCamera before the request, because the
                // MSG_DOORBELL_LOGIN_SUCCESS branch reads all three posted values from mCamera.
                mCamera.mPsw = newpassword;
                // Posting lets onClick return at once; the request is built when the handler
                // processes this message.
                handler.sendEmptyMessage(MSG_DOORBELL_LOGIN_SUCCESS);
                Log.v(TAG, "执行了更改密码操作！！！");
                break;
            default:
                break;
        }
    }

    /**
     * Unregisters this listener, disconnects, nulls the field and uninitialises the IOTC library,
     * so any call after the first only logs.
     */
    private void cameraStop() {
        if (null != iotcCamera) {
            iotcCamera.unregisterIOTCListener(this);
            iotcCamera.disconnect();
            if (null != iotcCamera) {
                iotcCamera.disconnect();
                iotcCamera = null;
            }
            com.tutk.IOTC.Camera.uninit();
        } else {
            Log.v(TAG, "camera==null");
        }
        Log.v(TAG, "执行了cameraStop()");
    }


    @Override
    public void receiveChannelInfo(com.tutk.IOTC.Camera camera, int avChannel, int resultCode) {
        Log.v(TAG, "receiveChannelInfo p1 = " + avChannel + " , p2 = " + resultCode);
        // Only channel codes 5 and 9 change the flow: 5 ends it as a password error, and 9 marks
        // the password accepted, copies newpassword into mCamera and starts the cloud update. Code
        // 3 and the rest are only logged.
        switch (resultCode) {
            case 5:
                Log.v(TAG, "密码错误");
                handler.sendEmptyMessage(MSG_PSW_ERR);
                break;
            case 9:
                Log.v(TAG, "不知道的魔法9");
                pswIsOk = true;
                mCamera.mPsw = newpassword;
                handler.sendEmptyMessage(MSG_DOORBELL_LOGIN_SUCCESS);
                break;
            case 3:
                Log.v(TAG, "不知道的魔法3 ;");
                break;
            default:
                break;
        }
    }

    @Override
    public void receiveFrameInfo(com.tutk.IOTC.Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
        Log.v(TAG, "receiveFrameInfo  paramInt1:" + avChannel +
                ";2:" + frameRate +
                ";3:" + onlineNm +
                ";4:" + frameCount +
                ";5:" + incompleteFrameCount);
    }

    @Override
    public void receiveIOCtrlData(com.tutk.IOTC.Camera camera, int avChannel, int ioCtrlType, byte[] data) {
        Log.v(TAG, "receiveIOCtrlData = " + avChannel + "," + ioCtrlType + "," + data);
    }

    @Override
    public void receiveSessionInfo(com.tutk.IOTC.Camera camera, int resultCode) {
        // Only session codes 8 and 4 change the flow: 4 is reported as a failure, and 8 shows the
        // wait dialog unless code 9 already set pswIsOk. The other codes are only logged.
        switch (resultCode) {
            case 8:
                Log.v(TAG, "其他错误  cameraStop() pswIsOk:" + pswIsOk);
                if (!pswIsOk) {
                    handler.sendEmptyMessage(MSG_UPDATA_WAIT);
                }
                break;
            case 6:
                Log.v(TAG, "未注明的魔数");
                break;
            case 4:
                Log.v(TAG, "连接超时  cameraStop()");
                handler.sendEmptyMessage(MSG_UPDATA_FAIL);
                break;
            case 2:
                Log.v(TAG, "连接成功");
                break;
            case 1:
                Log.v(TAG, "开始连接");
                break;
            case 7:
                Log.v(TAG, "安全模式");
                break;
            default:
                break;
        }
    }


    @Override
    public void receiveRDTSendFileResult(com.tutk.IOTC.Camera camera, int fileKind, int result, String fileName, int kind) {
        Log.v(TAG, "receiveRDTSendFileResult = " + fileKind + "," + result + "," + fileName + "," + kind);
    }

    @Override
    public void receiveAdioResult(com.tutk.IOTC.Camera camera, byte[] data, int len) {

    }

    @Override
    public void receiveVedioResult(com.tutk.IOTC.Camera camera, byte[] data, int recvBufSize) {

    }

    /**
     * Single place where results turn into UI. The no-argument Handler binds to the looper of the
     * thread that constructs the activity, so background callbacks post codes here instead of
     * showing dialogs themselves.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_TIMEOUT:
                    // mDialog stays non-null only while no outcome branch has cleared it, so a
                    // late timeout after a result is ignored.
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                        cameraStop();
                        dialog = new AlertDialog.Builder(mContext)
                                .setMessage(R.string.update_doorbell_failed)
                                .setTitle(R.string.time_out1)
                                .setPositiveButton(android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                Intent intent = new Intent(mContext, MainActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }).create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                    break;
                case MSG_DOORBELL_LOGIN_SUCCESS:
                    // Reached from onClick and from channel code 9; each arrival sends a new
                    // update request.
                    updateDoorbell(mCamera.uid, mCamera.mName, mCamera.mPsw);
                    break;
                case MSG_UPDATA_FAIL:
                    // Reached on a network failure, a non-2xx HTTP code, an unknown result value,
                    // or session code 4.
                    cameraStop();
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    dialog = new AlertDialog.Builder(mContext)
                            .setMessage(R.string.time_out1)
                            .setTitle(R.string.update_doorbell_failed)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            Intent intent = new Intent(mContext, MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case MSG_PSW_ERR:
                    // Reached only from channel code 5.
                    cameraStop();
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    dialog = new AlertDialog.Builder(mContext)
                            .setMessage(R.string.camera_psw_err)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            Intent intent = new Intent(mContext, MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case MSG_UPDATA_SUCCESS:

                    Log.v(TAG, "更新本地设备密码成功！！");
                    // Local data is written before the dialog: first the camera record carrying
                    // the new mPsw, then the user's doorbell data parsed from responseString.
                    Camera.upDataLocalCameraPsw(mCamera, mDateBaseHelper);
                    MyBaseFragment.upDoorBellData(mDateBaseHelper, FragmentLogin.user, responseString);

                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    dialog = new AlertDialog.Builder(mContext)
                            .setMessage(R.string.update_doorbell_sucess)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            Intent intent = new Intent(mContext, MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case MSG_UPDATA_WAIT:
                    // Reached only from session code 8 while pswIsOk is still false.
                    cameraStop();
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    dialog = new AlertDialog.Builder(mContext)
                            .setMessage(R.string.wait_time)
                            .setTitle(R.string.update_doorbell_failed)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            Intent intent = new Intent(mContext, MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                // Posted from updateDoorbell when the server's result field equals this code.
                case ResultFailCode.ERR_USER_NOT_LOGIN:
                    // Session expired: log in again, then retry the update
                    OkhttpUtils.login(FragmentLogin.user, mContext, null, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A failed login closes the spinner, logs the user out through
                            // userExit and opens UserActivity.
                            if (mDialog != null) {
                                mDialog.cancel();
                                mDialog = null;
                            }
                            userExit(FragmentLogin.user, mContext, mDateBaseHelper);
                            Intent activity = new Intent(mContext, UserActivity.class);
                            ActivitySetDoorBellPSW.this.startActivity(activity);
                            ActivitySetDoorBellPSW.this.finish();
                        }

                        @Override
                        public void onResponse(Call call, okhttp3.Response response) throws IOException {
                            if (response.isSuccessful()) {
                                // isSuccessful covers every 2xx code, but the retry runs only for
                                // exactly 200. Any other 2xx code does nothing, so the spinner
                                // stays until the timeout fires.
                                if (response.code() == 200) {
                                    // The retry reuses mCamera's values and can post this code
                                    // again if the server still reports the user as not logged in.
                                    updateDoorbell(mCamera.uid, mCamera.mName, mCamera.mPsw);
                                }
                            } else {
                                // A non-2xx login reply is treated like a login failure: the
                                // spinner closes, the user is logged out and UserActivity opens.
                                if (mDialog != null) {
                                    mDialog.cancel();
                                    mDialog = null;
                                }
                                userExit(FragmentLogin.user, mContext, mDateBaseHelper);
                                Intent activity = new Intent(mContext, UserActivity.class);
                                ActivitySetDoorBellPSW.this.startActivity(activity);
                                ActivitySetDoorBellPSW.this.finish();
                            }
                        }
                    });
                    break;
                case ResultFailCode.ERR_USER_LOGOUT:
                    // Account logged in elsewhere
                    dialog = new AlertDialog.Builder(mContext)
                            .setTitle(getString(R.string.Someone_Logged_in))
                            .setMessage(getString(R.string.please_Login_again))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The user is reloaded from the database into the User
                                    // instance before userExit; FragmentLogin.user is not read
                                    // here.
                                    User user = User.getInstance();
                                    MyBaseFragment.queryDate(mDateBaseHelper, user);
                                    userExit(user, mContext, mDateBaseHelper);
                                    Intent intent = new Intent(mContext, UserActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;

            }
        }

    };

    /**
     * Posts the uuid, name and password as a form to the cloud update endpoint and maps the reply
     * to a handler code. The request is asynchronous, so this method returns before any result
     * arrives.
     */
    private void updateDoorbell(String uuid, String name, String password) {
        final String UPDATE_DOORBELL_URL = "https://mqtt.doorbell-cloud.example:8080/cloud_platform_api/doorbell/user/update";

        OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
        // Concatenating with "" turns a null field into the text "null" instead of throwing.
        RequestBody requestBody = new FormBody.Builder()
                .add("uuid", "" + uuid)
                .add("name", "" + name)
                .add("password", "" + password)
                .build();
        Request request = new Request.Builder().url(UPDATE_DOORBELL_URL)
                .post(requestBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Accept", "application/json")
                .build();
        Call call = okHttpClient.newCall(request);
        // enqueue runs both callbacks on an OkHttp background thread, which is why every outcome
        // is posted to handler.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(MSG_UPDATA_FAIL);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // The body is read before the status check and can be read only once, so it is
                // kept in responseString for the success branch.
                responseString = response.body().string();
                Log.v(TAG, "更新门铃信息成功" + responseString);
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        // Result 0 means success; for example, the body {"result":0} posts
                        // MSG_UPDATA_SUCCESS. The two session codes get their own branches, and
                        // any other value counts as a failure.
                        int res = jsonObject.getInt("result");
                        if (res == 0) {
                            handler.sendEmptyMessage(MSG_UPDATA_SUCCESS);
                        } else if (ResultFailCode.ERR_USER_NOT_LOGIN == res) {
                            // A 0 ms delay makes this the same as an immediate send.
                            handler.sendMessageDelayed(handler.obtainMessage(ResultFailCode.ERR_USER_NOT_LOGIN), 0);
                        } else if (ResultFailCode.ERR_USER_LOGOUT == res) {
                            handler.sendEmptyMessage(ResultFailCode.ERR_USER_LOGOUT);
                        } else {
                            handler.sendEmptyMessage(MSG_UPDATA_FAIL);
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON, or has no integer result, ends here and posts
                        // nothing, so the spinner stays until the 10 s timeout.
                        e.printStackTrace();
                    }
                } else {
                    handler.sendEmptyMessage(MSG_UPDATA_FAIL);
                }
            }
        });
    }

}

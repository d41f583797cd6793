/*
 * Lets the user change a doorbell device's password. The form's old and new passwords are checked
 * locally. Then a device session opens with the stored password, and the device is asked to switch
 * passwords. Once the device accepts, the new password is saved to the local database and posted
 * to a cloud endpoint. Device and HTTP callbacks only post message codes to MyHandler, which does
 * the follow-up dialog, database and network work on the main thread. The field c holds the live
 * session from the button press until cameraStop, which onPause and most handler error cases call.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.MyApplication;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.user.FragmentLogin;
import com.jaltevel.smartview.user.User;
import com.jaltevel.smartview.user.UserActivity;
import com.jaltevel.smartview.utils.CheckInputString;
import com.jaltevel.smartview.utils.OkhttpUtils;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.io.IOException;
import java.lang.ref.WeakReference;

import mehdi.sakout.fancybuttons.FancyButton;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own IOTC listener and click listener, so registering this with the device session
 * sends channel, session and IO-control results back to these methods.
 */
public class ActivityDoorbellPSW extends MyBaseNoServiceActivity implements IRegisterIOTCListener, View.OnClickListener {
    private static final String TAG = "ActivityDoorbellPSW";
    private final int MSG_USER_UPDATA_FAIL = 2;
    /**
     * Built while the activity is constructed on the main thread, so the no-argument Handler binds
     * to the main looper; callbacks from other threads post codes here to get their work onto the
     * UI thread.
     */
    private final MyHandler mMyHandler = new MyHandler(this);
    /**
     * Spinner shown from the send press until a result arrives; every path that closes it also
     * sets it to null, so later cancels are skipped.
     */
    private ProgressDialog mDialog;
    private Context mContext;
    /**
     * Codes posted to mMyHandler share one switch with the ResultFailCode values, so new codes
     * must not collide with them; code 6 is posted both by a rejected device change and by a
     * failed cloud update.
     */
    private static final int MSG_UPDATA_SUCCESS = 5;
    private static final int MSG_UPDATA_FAIL = 6;
    private static final int MSG_PSW_ERR = 7;
    private static final int MSG_CAMERA_START_TIME_ERR = 11;
    private static final int MSG_CAMERA_START_ERR =12;
    private static final int MSG_UPDATE_BACK = 10;
    private static final int MSG_DOORBELL_LOGIN_SUCCESS = 9;
    private static final int MSG_UPDATE_TIMEOUT = 13;
    /**
     * Live device session; null until the first send press and null again after cameraStop.
     */
    private com.tutk.IOTC.Camera c;
    /**
     * Body of the last cloud update response, kept in a field because MSG_UPDATA_SUCCESS later
     * writes it into the database on the main thread.
     */
    private String responseString;
    /**
     * Local record of the doorbell; its mPsw is both the password the session logs in with and the
     * value the entered old password must match.
     */
    private  Camera mCamera;
    private FancyButton btnNickName;
    private DateBaseHelper mDateBaseHelper;
    private AlertDialog dialog;
    private User mUser;
    private EditText oldEtPSW;
    private TextInputLayout oldTIPSW;
    private EditText newEtPSW;
    private TextInputLayout newTiPSW;
    /**
     * Both read from the form on each send press; the new one is later packed into the change
     * request and, once the device accepts it, saved as mPsw.
     */
    private String oldDoorbellPSW;
    private String newDoorbellPSW;
    /**
     * When true, leaving through the up arrow asks for confirmation first.
     */
    private boolean mIsModifyed = false;
private static final int REQUEST_SUCCESS = 0x00;
    private static final int REQUEST_FAIL = 0x01;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorbell_psw);
        mCamera = new Camera();
        mContext = this;
        //打开数据库
        mDateBaseHelper = new DateBaseHelper(mContext, "doorbell.db", null, 1);
        Intent intent = getIntent();
        if(intent!=null){
            // The uid comes from the arg_uuid extra, and mCamera is then handed to
            // queryCameraLoder with the database helper; later steps read mCamera.mPsw and mName
            // as the stored values.
            mCamera.uid = intent.getStringExtra("arg_uuid");
            Camera.queryCameraLoder(mCamera, mDateBaseHelper);
        }
        initView();
        // IOTC_Get_Version writes the version into the one-element array, which is logged through
        // verN2Str.
        int[] value = new int[1];
        IOTCAPIs.IOTC_Get_Version(value);
        Log.v("tempa", "IOTCAPIs version = " +					com.tutk.IOTC.Camera.verN2Str(value[0]));
        // Library initialised here; cameraStop uninitialises it, so onClick calls init again
        // whenever it has to create a new session.
        com.tutk.IOTC.Camera.init();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            // Only the up arrow is handled: it goes through checkIsModify and hides the keyboard,
            // while other items return false and fall through to default handling.
            case android.R.id.home:
                checkIsModify();
                closeSoftKeyboard();
                return true;
            default:
                return false;
        }
    }
    /**
     * With the edit flag set, a confirmation dialog must be accepted before the activity finishes
     * with RESULT_CANCELED; otherwise it finishes at once. Either way the slide-out animation is
     * applied after finish.
     */
    private void checkIsModify() {
        if (mIsModifyed) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.iscancel)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }
                    })
                    .create();
            dialog.setCancelable(true);
            dialog.show();

        } else {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
    /**
     * Sets up the toolbar with an up arrow and titles, binds both password fields and the send
     * button, and attaches watchers. Each watcher clears its field's error as soon as the text
     * changes, so a message from the last failed check does not stay on screen while the user
     * corrects it.
     */
    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.action_setting);
                actionbar(actionBar, getApplicationContext(), R.string.device_password);
            }
        }
        newEtPSW = (EditText) findViewById(R.id.new_et_psw);
        newTiPSW = (TextInputLayout) findViewById(R.id.new_ti_psw);
        oldEtPSW = (EditText) findViewById(R.id.old_et_psw);
        oldTIPSW = (TextInputLayout) findViewById(R.id.old_ti_psw);

        btnNickName = (FancyButton) findViewById(R.id.btn_ook);
        btnNickName.setOnClickListener(this);
        newEtPSW.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                newTiPSW.setErrorEnabled(false);
            }
        });
        oldEtPSW.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                oldTIPSW.setErrorEnabled(false);
            }
        });
    }


    /**
     * 关闭软键盘
     */
    protected void closeSoftKeyboard() {
        // Hides the keyboard for whichever view has focus; with nothing focused there is no window
        // token to pass, so the call is skipped.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ook:
                // Validation runs in a fixed order and stops at the first failure, showing the
                // error on the matching field. Both fields must be non-empty, then the old
                // password must be 6 to 10 characters and pass checkpsw, then the new one must do
                // the same. For example, old "123456" with new "12345" passes all old-password
                // checks and fails on new length 5 < 6.
                newDoorbellPSW = newEtPSW.getText().toString();
                oldDoorbellPSW = oldEtPSW.getText().toString();
                CheckInputString checkInputString = new CheckInputString();
                Log.e("cao", "newUserName set");
                if (oldDoorbellPSW.isEmpty()) {
                    oldTIPSW.setErrorEnabled(true);
                    oldTIPSW.setError(String.format("%s %s", getString(R.string.common_please_input), getString(R.string.Original_password)));
                    return;
                }
                if (newDoorbellPSW.isEmpty()) {
                    newTiPSW.setErrorEnabled(true);
                    newTiPSW.setError(String.format("%s %s", getString(R.string.common_please_input), getString(R.string.user_new2_password)));
                    return;
                }
                if (oldDoorbellPSW.length()<6) {
                    oldTIPSW.setErrorEnabled(true);
                    oldTIPSW.setError(getString(R.string.user_password_tooshort));
                    return;
                }
                if (oldDoorbellPSW.length()>10) {
                    oldTIPSW.setErrorEnabled(true);
                    oldTIPSW.setError(getString(R.string.user_password_toolong));
                    return;
                }
                if (true != (checkInputString.checkpsw(oldDoorbellPSW))) {
                    oldTIPSW.setErrorEnabled(true);
                    oldTIPSW.setError(String.format(getString(R.string.check_input)));
                    return;
                }
                if (newDoorbellPSW.length()<6) {
                    newTiPSW.setErrorEnabled(true);
                    newTiPSW.setError(getString(R.string.user_password_tooshort));
                    return;
                }
                if (newDoorbellPSW.length()>10) {
                    newTiPSW.setErrorEnabled(true);
                    newTiPSW.setError(getString(R.string.user_password_toolong));
                    return;
                }
                if (true != (checkInputString.checkpsw(newDoorbellPSW))) {
                    newTiPSW.setErrorEnabled(true);
                    newTiPSW.setError(String.format(getString(R.string.check_input)));
                    return;
                }
                // Checked against the locally stored password, not the device; the device judges
                // mPsw itself when the session starts.
                if(! mCamera.mPsw.equals(oldDoorbellPSW)){
                    oldTIPSW.setErrorEnabled(true);
                    oldTIPSW.setError(String.format(getString(R.string.user_error_password)));
                    return;
                }

                // A new password equal to the old one is refused before any device work starts.
                if (oldDoorbellPSW.equals(newDoorbellPSW)) {
                    newTiPSW.setErrorEnabled(true);
                    newTiPSW.setError(getString(R.string.user_password_notsame));
                    return;
                }
                // The spinner is not cancelable, so the user waits until a callback result, or
                // onPause, closes it.
                closeSoftKeyboard();
                mDialog = new ProgressDialog(this);
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setMessage(getString(R.string.please_wait));
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(false);
                mDialog.show();
                Log.v("cao","c1:"+c);
                // Reuses an existing session object; after cameraStop has nulled it, the library
                // is initialised again before a new one is made.
                if(c==null) {
                    com.tutk.IOTC.Camera.init();
                    c = new com.tutk.IOTC.Camera(mContext);
                }
                Log.v("cao","c2:"+c);
                // Registering before connect and start means this attempt's session and channel
                // results are delivered to this activity.
                c.registerIOTCListener(ActivityDoorbellPSW.this);
                Log.v("cao","c3:"+c);
                c.connect(mCamera.uid);
                Log.v("cao","c4:"+c);
                // Logs in on channel 0 as admin with the stored password. receiveChannelInfo
                // handles the outcome: code 9 leads to the change request and code 5 to the
                // wrong-password dialog.
                c.start(0,"admin",mCamera.mPsw);
                Log.v("cao","c5:"+c);
                Log.v("tempa", "start  mCamera.mPsw set");
                break;
        }
    }
    @Override
    public void receiveFrameInfo(com.tutk.IOTC.Camera camera, int channel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
        Log.v(TAG, "receiveFrameInfo  paramInt1:" + channel + ";2:" + frameRate + ";3:" + onlineNm + ";4:" + frameCount + ";5:" + incompleteFrameCount);
    }
    /**
     * 服务器返回消息
     *
     * @param camera
     * @param avChannel
     * @param ioCtrlType
     * @param data
     */
    @Override
    public void receiveIOCtrlData(com.tutk.IOTC.Camera camera, int avChannel, int ioCtrlType, byte[] data) {
        // The payload is read as a little-endian int up front only for the log line; the switch
        // reads it again for type 1109.
        int value = Packet.byteArrayToInt_Little(data);
        Log.v("tempa", "paramInt1:" + avChannel + ",paramInt2:" + ioCtrlType+",paramArrayOfByte:"+value);
        // Results from any session object other than the current c are ignored, so a stopped
        // session's late data cannot drive the flow.
        if (c == camera) {
            switch (ioCtrlType) {
                // For type 1109, a value of 0 starts the local and cloud update through
                // MSG_UPDATE_BACK, and any other value goes to the failure dialog.
                case 1109:
                    value = Packet.byteArrayToInt_Little(data);
                    if (value == 0) {//密码修改成功
                        //再把mCamera的存储数据,密码修改
                                mMyHandler.sendEmptyMessage(MSG_UPDATE_BACK);
                            }else{
                                mMyHandler.sendEmptyMessage(MSG_UPDATA_FAIL);
                            }
                    break;
            }
        }
    }
    @Override
    public void receiveChannelInfo(com.tutk.IOTC.Camera camera, int avChannel, int resultCode) {

        // Only codes 5 and 9 change the flow; code 3 is just logged.
        switch (resultCode) {
            case 3:
                Log.v("tempa", "不知道的魔法3 ;");
                break;
            case 5:
                Log.v("tempa", "密码错误");
                // The message handler calls cameraStop again, and with c already null that second
                // call skips the teardown.
                mMyHandler.sendEmptyMessage(MSG_PSW_ERR);
                cameraStop();
                break;
            case 9:
                Log.v("tempa", "不知道的魔法9");
                // Recorded before posting, so that once channel login has succeeded, a later
                // session code 8 is no longer shown as a start error.
                upDataDoorbellPSWOK=true;
                Log.v("tempa", "不知道的魔法9sdfsdfsdfs");
                mMyHandler.sendEmptyMessage(MSG_DOORBELL_LOGIN_SUCCESS);
                break;
        }
    }
    @Override
    public void receiveSessionInfo(com.tutk.IOTC.Camera camera, int errorcode) {
        // Only codes 4 and 8 post messages; 1, 2, 6 and 7 are only logged.
        switch (errorcode) {
            case 1:
                Log.v("tempa", "开始连接");
                break;

            case 2:
                Log.v("tempa", "连接成功");
                break;
            case 4: {
                //连接超时返回连接超时提示
                Log.v("tempa", "连接超时  cameraStop()");
                mMyHandler.sendEmptyMessage(MSG_CAMERA_START_TIME_ERR);
                break;
            }
            case 6:
                Log.v("tempa", "未注明的魔数");
                break;
            case 7:
               Log.v("tempa","安全模式");
                break;
            case 8:{
                Log.v("tempa","其他错误  cameraStop() upDataDoorbellPSWOK:"+upDataDoorbellPSWOK);
                // Code 8 reports a start error only while the channel login has not yet succeeded.
                if(!upDataDoorbellPSWOK){
                    mMyHandler.sendEmptyMessage(MSG_CAMERA_START_ERR);
                }
                }
                break;
        }
    }
    /**
     * Audio, video and file-transfer results play no part in a password change and are left empty.
     */
    @Override
    public void receiveAdioResult(com.tutk.IOTC.Camera camera, byte[] data, int len) { }

    @Override
    public void receiveVedioResult(com.tutk.IOTC.Camera camera, byte[] data, int recvBufSize) { }

    @Override
    public void receiveRDTSendFileResult(com.tutk.IOTC.Camera camera, int nIOType, int nIndex,String sFileName, int nResult) {}

    /**
     * Leaving the screen tears down the device session and dismisses both the spinner and any
     * result dialog, so a change attempt in progress is abandoned.
     */
    protected void onPause() {
        super.onPause();
        cameraStop();
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }

        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }


    /**
     * Can be called more than once: the spinner and c are null-checked, and library teardown
     * happens only when a session existed. The listener is removed before disconnecting, so this
     * activity stops receiving the session's callbacks. Then c is nulled and the library
     * uninitialised, so the next send press starts fresh.
     */
    private void cameraStop(){
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
        Log.v("cao1",""+"c1:"+c);
        if(c!=null) {
            Log.v("cao1",""+"c2:"+c);
            Log.v("cao1",""+"c3:"+c);
            c.unregisterIOTCListener(this);
            Log.v("cao1",""+"c4:"+c);
            c.disconnect();
            Log.v("cao1",""+"c5:"+c);
            Log.v("cao1",""+"c6:"+c);
            if(c!=null){
                Log.v("cao1",""+"c7:"+c);
                Log.v("cao1",""+"c8:"+c);
                c = null;
                Log.v("cao1",""+"c9:"+c);
            }
            Log.v("cao1",""+"c0:"+c);
            com.tutk.IOTC.Camera.uninit();
            Log.v("cao1",""+"c01:"+c);
        }
        Log.v("tempa","执行了cameraStop()");
    }
    /**
     * 更新门铃
     */
    private void updateDoorbell(String uuid, String NikeName, String pswResult) {
        // Posts uuid, name and password as a form to the cloud update endpoint on the shared
        // OkHttp client. Its callbacks run on an OkHttp worker thread, so they only store the body
        // and post a code to mMyHandler.
        final OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
        final String url ="https://api.doorbell-cloud.example:8080/cloud_platform_api/doorbell/user/update";
        // Appending an empty string turns a null argument into the text "null" instead of passing
        // null to the form builder.
        RequestBody body = new FormBody.Builder()
                .add("uuid",uuid+"")
                .add("name",NikeName+"")
                .add("password",pswResult+"")
                .build();
        final Request request = new Request.Builder().url(url).post(body).
                addHeader("Content-Type", "application/x-www-form-urlencoded").
                addHeader("Accept","application/json").
                build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mMyHandler.sendEmptyMessage(MSG_UPDATA_FAIL);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is read into responseString before the
                // status check, and MSG_UPDATA_SUCCESS reads it from the field later.
                responseString = response.body().string();
                Log.v(TAG,"更新门铃信息成功"+responseString);
                if (response.isSuccessful()) {
                    try {
                        // A result of 0 means success. The two ResultFailCode values start a
                        // re-login or the forced-logout dialog. Any other result, or a non-2xx
                        // status, shows the failure dialog.
                        int res = new JSONObject(responseString).getInt("result");
                        if(res==0){
                            mMyHandler.sendEmptyMessage(MSG_UPDATA_SUCCESS);
                        }else if(ResultFailCode.ERR_USER_NOT_LOGIN==res){
                            mMyHandler.sendMessageDelayed(mMyHandler.obtainMessage(ResultFailCode.ERR_USER_NOT_LOGIN), 0);
                        }else if(ResultFailCode.ERR_USER_LOGOUT==res){
                            mMyHandler.sendEmptyMessage(ResultFailCode.ERR_USER_LOGOUT);
                        }else{
                            //更新失败
                            mMyHandler.sendEmptyMessage(MSG_UPDATA_FAIL);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    //更新失败
                     mMyHandler.sendEmptyMessage(MSG_UPDATA_FAIL);
                }
            }
        });
    }
    /**
     * Set only when channel login succeeds; it stays set for the rest of this activity's life.
     */
    private boolean upDataDoorbellPSWOK =false;
    private int failTime = 0;

    /**
     * Runs each posted code on the main thread and turns it into the next step: sending the change
     * request, saving and uploading the new password, or showing a non-cancelable result dialog
     * whose button finishes the activity.
     */
    private class MyHandler extends Handler {
        public static final int MSG_FROMSERVICE = 0x00;
        private final WeakReference<ActivityDoorbellPSW> mActivity;

        MyHandler(ActivityDoorbellPSW activity) {
            mActivity = new WeakReference<ActivityDoorbellPSW>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ActivityDoorbellPSW theActivity = mActivity.get();
            switch (msg.what) {
                case ResultFailCode.ERR_USER_LOGOUT:
                    // For ERR_USER_LOGOUT, the dialog's only button logs the stored user out
                    // through userExit, opens UserActivity and finishes this screen.
                    dialog = new AlertDialog.Builder(mContext)
                            .setTitle(getString(R.string.Someone_Logged_in))
                           .setMessage(getString(R.string.please_Login_again))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                userExit(FragmentLogin.user, mContext, mDateBaseHelper);
                                            Intent intent = new Intent(mContext, UserActivity.class);
                                            startActivity(intent);
                                            ActivityDoorbellPSW.this.finish();
                                        }
                                    }
                            ).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case MSG_DOORBELL_LOGIN_SUCCESS:
                    // 前20字节为原密码, 后20字节为新密码
                    byte[] bytepwds = new byte[40];
                    // The new array starts zeroed, so each password is zero-padded within its
                    // 20-byte slot. For example, old "123456" fills bytes 0–5 and new "abcdefg"
                    // fills bytes 20–26, and the rest stay 0. The 6–10 character rule from
                    // onClick, plus the match between mPsw and the old entry, keeps each copy to
                    // at most 10 bytes.
                    String tempstrString = mCamera.mPsw;
                    System.arraycopy(tempstrString.getBytes(), 0, bytepwds, 0, tempstrString.length());
                    tempstrString = newDoorbellPSW;
                    if(!tempstrString.isEmpty())
                        System.arraycopy(tempstrString.getBytes(), 0, bytepwds, 20, tempstrString.length());
                    // Sent on channel 0 as type 1108; receiveIOCtrlData then acts on replies of
                    // type 1109.
                    c.sendIOCtrl(0, 1108, bytepwds);
                    break;
                case MSG_UPDATA_SUCCESS:
                    // The cloud update succeeded, so the user singleton is refreshed from the
                    // database and the stored doorbell data is updated from the response body. The
                    // spinner then closes and a dialog confirms before finishing. The device
                    // session is left open here, and onPause tears it down when the activity goes
                    // away.
                    User mUser1 = User.getInstance(); FragmentLogin.user=mUser1;
                    MyBaseFragment.queryUserData(mDateBaseHelper, mUser1);
                    MyBaseFragment.upDoorBellData(mDateBaseHelper, mUser1, responseString);

                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    dialog=new AlertDialog.Builder(mContext)
                            .setMessage(R.string.update_doorbell_sucess)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityDoorbellPSW.this.finish();
                                }
                            })
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case MSG_UPDATA_FAIL:
                    // Reached both when the device rejects the change and when the cloud update
                    // fails; in the second case the device and the local database already hold the
                    // new password. cameraStop also closes the spinner.
                    cameraStop();
                    dialog = new AlertDialog.Builder(mContext)
                            .setMessage(R.string.update_doorbell_failed)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityDoorbellPSW.this.finish();
                                }
                            })
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                // The device refused the stored password at channel login, so the session is torn
                // down and the dialog only lets the user close the screen.
                case MSG_PSW_ERR:
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    cameraStop();
                    dialog = new AlertDialog.Builder(mContext)
                            .setMessage(R.string.user_error_password)
                            .setTitle(R.string.time_out1)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityDoorbellPSW.this.finish();
                                }
                            })
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                // Session code 4 ends the attempt the same way, with the connection time-out
                // message.
                case MSG_CAMERA_START_TIME_ERR:
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    cameraStop();
                    dialog = new AlertDialog.Builder(mContext)
                            .setMessage(R.string.doorbell_connection_timeout)
                            .setTitle(R.string.time_out1)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityDoorbellPSW.this.finish();
                                }
                            })
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                // Session code 8 arrived before channel login succeeded; the attempt ends with the
                // wait-time message.
                case MSG_CAMERA_START_ERR:
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    cameraStop();
                    dialog = new AlertDialog.Builder(mContext)
                            .setMessage(R.string.wait_time)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityDoorbellPSW.this.finish();
                                }
                            })
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case MSG_UPDATE_BACK:
                    // The device accepted the change, so the new password becomes mCamera's
                    // password and is saved locally before the cloud call. This keeps the local
                    // record matching the device even if the upload fails. updateDoorbell then
                    // sends the uid, name and new password.
                    mCamera.mPsw=newDoorbellPSW;
                    // 更新本地存储的门铃密码
                    Camera.upDataLocalCameraPsw(mCamera, mDateBaseHelper);
                    Log.v("tempa", "mCamera.mPsw updated");
                    updateDoorbell(mCamera.uid,mCamera.mName,mCamera.mPsw);
                    break;
                // Same teardown and close-only dialog as the other device errors, with the
                // update-failed message.
                case MSG_UPDATE_TIMEOUT:
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    cameraStop();
                    dialog = new AlertDialog.Builder(mContext)
                            .setMessage(R.string.update_doorbell_failed)
                            .setTitle(R.string.time_out1)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //结束activity
                                    ActivityDoorbellPSW.this.finish();
                                }
                            })
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case ResultFailCode.ERR_USER_NOT_LOGIN:
                    // The server reported the user as not logged in. FragmentLogin.user is logged
                    // in again, and on HTTP 200 updateDoorbell repeats with the current mCamera
                    // values, which already hold the new password. A failed call or a non-2xx
                    // login instead logs the user out and opens UserActivity.
                    User markUser = User.getInstance();
                    if (markUser == null) {
                        // 查询数据库, 重新获取userInfo
                        MyBaseFragment.queryUserData(mDateBaseHelper, markUser);
                    }
                    OkhttpUtils.login(FragmentLogin.user, getApplicationContext(), null, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            userExit(FragmentLogin.user, mContext, mDateBaseHelper);
                            Intent intent = new Intent(mContext, UserActivity.class);
                            startActivity(intent);
                            ActivityDoorbellPSW.this.finish();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                if (response.code() == 200) {
                                    updateDoorbell(mCamera.uid,mCamera.mName,mCamera.mPsw);
                                }
                            } else {
                                //  存储的userInfo 退出登录
                                userExit(FragmentLogin.user, mContext, mDateBaseHelper);
                                Intent intent = new Intent(mContext, UserActivity.class);
                                startActivity(intent);
                                ActivityDoorbellPSW.this.finish();
                            }
                        }
                    });
                    break;
                default:
                    // Codes not listed fall to the base Handler, whose default handleMessage does
                    // nothing.
                    super.handleMessage(msg);
            }
        }
    }
}

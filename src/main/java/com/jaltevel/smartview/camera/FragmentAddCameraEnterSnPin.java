/*
 * Runs the add-camera form: the user types a device id, a password and a name, the fields are
 * validated in a fixed order, and a background thread then connects to the device through the IOTC
 * library with this fragment as its listener. Session and channel callbacks are turned into
 * what-codes on MyHandler, which stops the IOTC session first and then shows a dialog, tells the
 * host activity to switch fragments, or calls addDoolBell. addDoolBell posts the device to the
 * server and sends the JSON result back into the same handler, which also handles re-login and
 * forced logout. mIsBinding blocks a second connection attempt while one is pending.
 */
package com.jaltevel.smartview.camera;

import com.jaltevel.smartview.utils.ResultFailCode;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.MyApplication;
import com.jaltevel.smartview.GlobalDefinition;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.user.User;
import com.jaltevel.smartview.user.UserActivity;
import com.jaltevel.smartview.utils.CheckInputString;
import com.jaltevel.smartview.utils.OkhttpUtils;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.io.IOException;
import java.lang.ref.WeakReference;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAddCameraEnterSnPin extends MyBaseFragment implements
        View.OnClickListener, IRegisterIOTCListener {

    /**
     * Request code matched in onActivityResult to pick up a scanned id.
     */
    public static final int REQUEST_CODE_SCAN = 0;


    /**
     * Request code used by the PermissionGen annotations below, which route results to methods by
     * this number.
     */
    public static final int CAMERA_REQUEST_CODE = 41;

    private Context mContext;

    private static final String ARG_SN = "arg_sn";
    /**
     * Intent extra keys read from the scan result in onActivityResult.
     */
    private static final String DECODED_BITMAP_KEY = "codedBitmap";
    private static final String DECODED_CONTENT_KEY = "codedContent";
    private static final String TAG = "FragmentAddCameraEnterSnPin";

    /**
     * Callbacks from the IOTC listener and from OkHttp post here, so UI work happens on the thread
     * whose looper the handler was created on.
     */
    private final MyHandler mMyHandler = new MyHandler(this);
    /**
     * Raw argument string, parsed as JSON with uid, ip and port in onViewCreated; null when the
     * fragment was built with a null argument.
     */
    private String mJsonStr;

    private EditText mSn;
    private EditText mPin;
    private EditText mName;

    private Camera mCamera;

    private User mUser;
    private DateBaseHelper dateBaseHelper;

    private ProgressDialog mDialog;
    private AlertDialog dialog;
    /**
     * Set when a connection thread starts. Cleared by the password-error, MSG_OK_9, MSG_NO and
     * already-exists paths. While it is true, a tap on the button only shows a toast.
     */
    private boolean mIsBinding = false;
    private SharedPreferences mSp;

    /**
     * Created lazily on the worker thread in onClick and released and nulled by cameraStop, so
     * each new attempt builds a fresh instance.
     */
    private com.tutk.IOTC.Camera mIotcCamera;

    /**
     * Id captured at the last valid tap; used both by connect and as the "uuid" form field in
     * addDoolBell.
     */
    private String uuid;
    private AlertDialog mAlertDialog;
    private TextInputLayout mTipSn;
    private TextInputLayout mTipPin;
    private TextInputLayout mTipName;

    public FragmentAddCameraEnterSnPin() {
    }

    /**
     * The string is stored under ARG_SN and read back in onCreate; it is parsed as JSON, not used
     * as a bare serial number.
     */
    public static FragmentAddCameraEnterSnPin newInstance(String sn) {
        FragmentAddCameraEnterSnPin fragment = new FragmentAddCameraEnterSnPin();
        Bundle args = new Bundle();
        args.putString(ARG_SN, sn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments were set by newInstance; getArguments() returns null otherwise.
        mJsonStr = getArguments().getString(ARG_SN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_add_entersnpin,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity())
                .getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.entersnpin);

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setShowHideAnimationEnabled(true);
            MyBaseNoServiceActivity.actionbar(actionBar, mContext,
                    R.string.setup_wizard);
        }

        // 获取当前iotc版本
        int[] version = new int[1];
        // The version is only queried for the log line below.
        IOTCAPIs.IOTC_Get_Version(version);
        Log.v("tempa", "IOTCAPIs version = "
                + com.tutk.IOTC.Camera.verN2Str(version[0]));
        // iotc初始化
        com.tutk.IOTC.Camera.init();

        mSn = (EditText) view.findViewById(R.id.et_sn);
        mPin = (EditText) view.findViewById(R.id.et_pin);
        mName = (EditText) view.findViewById(R.id.et_device_name);

        // Model that collects the form values on each tap and is written to the local database
        // after a successful server add.
        mCamera = new Camera();

        // Any malformed JSON or missing key is swallowed, and the fields set before the failure
        // keep their values; e.g. if "port" is absent, uid and ip are still set and the id field
        // is still prefilled.
        if (mJsonStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(mJsonStr);
                mCamera.uid = jsonObject.getString("uid");
                mCamera.ip = jsonObject.getString("ip");
                mCamera.port = jsonObject.getInt("port");
            } catch (Exception ex) {
            }

            mSn.setText(mCamera.uid);
        }


        mTipSn = (TextInputLayout) view.findViewById(R.id.ti_sn);
        mTipPin = (TextInputLayout) view.findViewById(R.id.ti_pin);
        mTipName = (TextInputLayout) view.findViewById(R.id.ti_device_name);

        // Each watcher clears its field's error as soon as the user edits it, so a stale
        // validation message does not stay on screen.
        mSn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mTipSn.setErrorEnabled(false);
            }
        });

        mPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mTipPin.setErrorEnabled(false);
            }
        });

        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mTipName.setErrorEnabled(false);
            }
        });

        // The button is the only click source, so onClick handles only this id.
        view.findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate and onViewCreated, so mContext, mUser, mSp and
        // dateBaseHelper are already set when those methods and onClick use them.
        mContext = context;
        mUser = User.getInstance();
        mSp = PreferenceManager.getDefaultSharedPreferences(mContext);
        dateBaseHelper = new DateBaseHelper(mContext, "doorbell.db", null, 1);
    }

    //processing lifecycle
    @Override
    public void onPause() {
        // Dialogs are cancelled and nulled so that later handler code, which checks mDialog for
        // null, does not touch a dialog from the paused screen.
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the init call in onViewCreated.
        com.tutk.IOTC.Camera.uninit();

    }

    @Override
    public void onClick(View view) {
        // Checks run in order and only the first failing one sets an error. For example, name
        // "cam" and pin "12345" pass the empty and name-length checks and then stop at the pin's
        // too-short error, since 5 < 6. Accepted input has a pin of 6 to 10 characters and a name
        // of at most 20 characters.
        int id = view.getId();
        switch (id) {
            case R.id.btn_login:
                CheckInputString checkInputString = new CheckInputString();
                Log.v("tempa", "点击了 btn_login");
                uuid = mSn.getText().toString();
                final String passwrod = mPin.getText().toString();
                String name = mName.getText().toString();

                // The model is updated before validation, so rejected input still overwrites
                // mCamera's fields.
                mCamera.mName = name;
                mCamera.mPsw = passwrod;
                mCamera.uid = uuid;
                // 对象初始赋值
                mCamera.mUserEmail = mUser.mEmail;

                if (uuid.isEmpty()) {
                    mTipSn.setErrorEnabled(true);
                    mTipSn.setError(String.format("%s %s",
                            getString(R.string.common_please_input),
                            getString(R.string.uuid)));
                } else if (passwrod.isEmpty()) {
                    mTipPin.setErrorEnabled(true);
                    mTipPin.setError(String.format("%s %s",
                            getString(R.string.common_please_input),
                            getString(R.string.passwrod)));
                } else if (name.isEmpty()) {
                    mTipName.setErrorEnabled(true);
                    mTipName.setError(String.format("%s %s",
                            getString(R.string.common_please_input),
                            getString(R.string.DeviceName)));
                } else if (name.intern().length() < 1) {
                    mTipName.setErrorEnabled(true);
                    mTipName.setError(getString(R.string.user_email_tooshort));
                } else if (name.intern().length() > 20) {
                    mTipName.setErrorEnabled(true);
                    mTipName.setError(getString(R.string.user_email_toolong));
                } else if (passwrod.intern().length() < 6) {
                    mTipPin.setErrorEnabled(true);
                    mTipPin.setError(getString(R.string.user_password_tooshort));
                } else if (passwrod.intern().length() > 10) {
                    mTipPin.setErrorEnabled(true);
                    mTipPin.setError(getString(R.string.user_password_toolong));
                } else if (checkInputString.containsEmoji(name)) {
                    mTipName.setErrorEnabled(true);
                    mTipName.setError(String.format(getString(R.string.check_input)));
                } else if (!checkInputString.checkpsw(passwrod)) {
                    mTipPin.setErrorEnabled(true);
                    mTipPin.setError(String.format(getString(R.string.check_input)));
                } else {
                    // The progress dialog cannot be cancelled by the user; it stays up until a
                    // handler path or onPause cancels it.
                    closeSoftKeyboard();
                    mDialog = new ProgressDialog(mContext);
                    mDialog.setMessage(getString(R.string.please_wait));
                    mDialog.setIndeterminate(true);
                    mDialog.setCancelable(false);
                    mDialog.show();

                    Log.v("tempa", "mIsBinding: " + mIsBinding);
                    // 绑定
                    if (!mIsBinding) {
                        mIsBinding = true;
                        // Creates the IOTC camera only if none exists, re-initialising the library
                        // that cameraStop uninitialised. The listener is registered before connect
                        // and start so that the session and channel callbacks reach this fragment.
                        // Start uses channel 0, user "admin" and the entered password.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.v("tempa", "c=" + mIotcCamera);
                                if (mIotcCamera == null) {
                                    com.tutk.IOTC.Camera.init();
                                    mIotcCamera = new com.tutk.IOTC.Camera(
                                            mContext);
                                }
                                // cameraStop on the main thread may clear the field meanwhile
                                final com.tutk.IOTC.Camera c = mIotcCamera;
                                Log.v("tempa", "c1=" + mIotcCamera);
                                c.registerIOTCListener(FragmentAddCameraEnterSnPin.this);
                                Log.v("tempa", "c2=" + mIotcCamera);
                                c.connect(uuid);
                                Log.v("tempa", "c3=" + mIotcCamera);
                                c.start(0,
                                        "admin", passwrod);
                                Log.v("tempa", "c4=" + mIotcCamera);
                            }
                        }).start();
                    } else {
                        // Reached when a previous attempt is still pending.
                        Toast.makeText(mContext, R.string.doorbell_connection,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.v("cao", "处理权限申请回调");
        // PermissionGen dispatches the result to the annotated method whose request code matches.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @PermissionSuccess(requestCode = CAMERA_REQUEST_CODE)
    public void successOpenCamera() {
        // Only logs; nothing on this screen waits for the grant.
        Log.v("cao", "申请成功");
    }

    /**
     * Result code 5 clears mIsBinding and posts MSG_PASSWORD_ERROR. Code 9 clears it and posts
     * MSG_OK_9, which starts the server add. Code 3 and every other code are only logged.
     */
    @Override
    @PermissionFail(requestCode = CAMERA_REQUEST_CODE)
    public void receiveChannelInfo(com.tutk.IOTC.Camera camera, int avChannel, int resultCode) {

        Log.v("tempa", "receiveChannelInfo p1 = " + avChannel + " , p2 = "
                + resultCode);
        switch (resultCode) {
            case 3:
                Log.v("tempa", "不知道的魔法3"
                        + "   cameraStop();");
                break;
            case 5:
                Log.v("tempa", "密码错误");
                mIsBinding = false;
                mMyHandler.sendEmptyMessage(MyHandler.MSG_PASSWORD_ERROR);
                break;
            case 9:
                Log.v("tempa", "不知道的魔法9");
                Log.v("tempa", "不知道的魔法9"
                        + "sdfsdfsdfs");
                mIsBinding = false;
                mMyHandler.sendEmptyMessage(MyHandler.MSG_OK_9);
                break;
            default:
                break;
        }
    }

    /**
     * Frame, IO-control and file callbacks are only logged; this screen acts on session and
     * channel results alone.
     */
    @Override
    public void receiveFrameInfo(com.tutk.IOTC.Camera camera, int avChannel, long bitRate,
                                 int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
        Log.v("tempa", "receiveFrameInfo");
    }

    @Override
    public void receiveIOCtrlData(com.tutk.IOTC.Camera camera, int avChannel,
                                  int ioCtrlType, byte[] data) {
        Log.v("tempa", "receiveIOCtrlData");
    }

    /**
     * Codes 4 and 8 both post MSG_ERROR_8. Codes 1, 2, 6 and 7 only log, and any other code falls
     * through the switch silently.
     */
    @Override
    public void receiveSessionInfo(com.tutk.IOTC.Camera camera, int resultCode) {
        Log.v("tempa", "receiveSessionInfo paramInt = " + resultCode);
        switch (resultCode) {
            case 1:
                Log.v("tempa", "开始连接");
                break;
            case 2:
                Log.v("tempa", "连接成功");
                break;
            case 4:
                Log.v("tempa", "连接超时" + "  cameraStop()");
                mMyHandler.sendEmptyMessage(MyHandler.MSG_ERROR_8);
                break;
            case 6:
                Log.v("tempa", "未注明的魔数");
                break;
            case 7:
                Log.v("tempa", "安全模式");
                break;
            case 8:
                Log.v("tempa", "其他错误" + "  cameraStop()  设备没有打开");
                mMyHandler.sendEmptyMessage(MyHandler.MSG_ERROR_8);
                break;
        }
    }

    @Override
    public void receiveRDTSendFileResult(com.tutk.IOTC.Camera camera,
                                         int iFileKind, int Result, String sFileName, int ikind) {
        Log.v("tempa", "receiveRDTSendFileResult");
    }

    /**
     * Audio and video buffers are ignored here.
     */
    @Override
    public void receiveAdioResult(com.tutk.IOTC.Camera camera, byte[] byteG711AudioBuf,
                                  int iByteFramSize) {

    }

    @Override
    public void receiveVedioResult(com.tutk.IOTC.Camera camera, byte[] recvBuf,
                                   int recvBufSize) {

    }

    /**
     * Besides its own constants, the switch also handles what-values taken from ResultFailCode,
     * which addDoolBell posts for login problems.
     */
    private class MyHandler extends Handler {
        public static final int MSG_FROMSERVICE = 0;
        public static final int MSG_OK = 1;
        public static final int MSG_NO = 2;
        public static final int MSG_PASSWORD_ERROR = 3;
        public static final int MSG_CAMERA_HAVE = 4;
        public static final int MSG_OK_9 = 5;
        public static final int MSG_ERROR_8 = 8;
        /**
         * Used to reach mSp, mListener and mContext of the fragment that created the handler.
         */
        private final WeakReference<FragmentAddCameraEnterSnPin> mActivity;

        MyHandler(FragmentAddCameraEnterSnPin activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            final FragmentAddCameraEnterSnPin theActivity = mActivity.get();
            // Runs for every message, so the device session is closed before any dialog or server
            // call. On MSG_OK_9 this means the connection is already released when addDoolBell
            // starts.
            cameraStop();
            switch (message.what) {
                case MSG_OK:
                    // Records in preferences that the user now owns a device, then asks the host
                    // to go to the main fragment with the server's JSON string as payload.
                    SharedPreferences.Editor ed = theActivity.mSp.edit();
                    ed.putInt("user_has_device", GlobalDefinition.YES);
                    ed.apply();

                    theActivity.mListener.onFragmentInteraction(ActivityAddCamera.FRAGMENT_GO_MANIN, message.obj);
                    break;
                case MSG_NO:
                    // Server add failed or returned an unhandled result: allow a new attempt and
                    // show a dialog the user must confirm.
                    mIsBinding = false;
                    if (mDialog != null)
                        mDialog.dismiss();
                    //提示无法绑定
                    dialog = new AlertDialog.Builder(theActivity.mContext)
                            .setMessage(R.string.add_doorbell_fail)
                            .setPositiveButton(android.R.string.no, null)
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;

                case MSG_PASSWORD_ERROR:
                    // The device rejected the password; the user can correct the pin and tap
                    // again.
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    mIsBinding = false;
                    dialog = new AlertDialog.Builder(theActivity.mContext)
                            .setMessage(R.string.user_error_password)
                            .setPositiveButton(android.R.string.yes, null)
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case MSG_CAMERA_HAVE:
                    // The server accepted the add but the camera was already in the local
                    // database.
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    mIsBinding = false;
                    dialog = new AlertDialog.Builder(theActivity.mContext)
                            .setMessage(R.string.doorbell_exists)
                            .setPositiveButton(android.R.string.yes, null)
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case MSG_OK_9:
                    // The progress dialog stays up here; it is closed by whichever message the
                    // server result produces.
                    addDoolBell();
                    break;
                case MSG_ERROR_8:
                    // Used for both session codes 4 and 8. The second cameraStop only logs because
                    // the first one already nulled mIotcCamera. Confirming the dialog sends the
                    // host back to FRAGMENT_ADDCAMERA_1.
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    cameraStop();
                    dialog = new AlertDialog.Builder(theActivity.mContext)
                            .setMessage(R.string.again_later)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialogInterface, int which) {
                                            mListener
                                                    .onFragmentInteraction(ActivityAddCamera.FRAGMENT_ADDCAMERA_1);
                                        }
                                    }).create();
                    dialog.setCancelable(false);
                    dialog.show();

                    break;

                case ResultFailCode.ERR_USER_NOT_LOGIN://尝试重新登录并重新发起添加门铃请求
                    // Logs in again with the stored user. Only a 200 status retries addDoolBell,
                    // so another 2xx status does nothing. A network failure or a non-2xx response
                    // logs the user out, opens UserActivity and finishes the host.
                    OkhttpUtils.login(mUser, mContext, null, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            MyBaseNoServiceActivity.userExit(mUser, mContext, dateBaseHelper);
                            Intent intent = new Intent(mContext, UserActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                int code = response.code();
                                if (code == 200) {
                                    addDoolBell();
                                }
                            } else {
                                MyBaseNoServiceActivity.userExit(mUser, mContext, dateBaseHelper);
                                Intent intent = new Intent(mContext, UserActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                            }
                        }
                    });

                    break;
                case ResultFailCode.ERR_USER_LOGOUT:
                    // The dialog cannot be dismissed without confirming, and confirming always
                    // logs the user out and returns to UserActivity.
                    dialog = new AlertDialog.Builder(mContext)
                            .setTitle(getString(R.string.Someone_Logged_in))
                            .setMessage(getString(R.string.please_Login_again))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    MyBaseNoServiceActivity.userExit(mUser, mContext, dateBaseHelper);
                                    Intent intent = new Intent(mContext, UserActivity.class);
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            }).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posts uuid, name and password as a form. The callbacks run on an OkHttp thread, so every
     * outcome is passed to mMyHandler. On a 2xx response the raw JSON is first given to
     * upDoorBellData and queryDate, and only then is the "result" field examined.
     */
    private void addDoolBell() {
        // Obtained once; each failure or success path sets its what-code and sends this one
        // message.
        final Message message = mMyHandler.obtainMessage();
        OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
        String url = "https://mqtt.example:8080/cloud_platform_api/doorbell/user/add";
        RequestBody body = new FormBody.Builder()
                .add("uuid", uuid)
                .add("name", mCamera.mName)
                .add("password", mCamera.mPsw)
                .build();
        final Request request = new Request.Builder().url(url).post(body)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json").build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.v("tempa", "添加门铃数据失败；" + e.getMessage());
                message.what = MyHandler.MSG_NO;
                // A transport failure is reported to the user as a failed add.
                mMyHandler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                if (response.isSuccessful()) {
                    String jsonStr = response.body().string();
                    Log.v("tempa", "添加门铃数据成功；" + jsonStr);
                    upDoorBellData(dateBaseHelper, mUser,jsonStr);
                    queryDate(dateBaseHelper, mUser);
                    JSONObject obj;
                    int result;
                    try {
                        obj = new JSONObject(jsonStr);
                        result = obj.getInt("result");
                        if (result == 0) {//0:成功
                            // A new camera is added to the local database only when the lookup
                            // finds none; the second lookup follows the insert.
                            boolean ishave = Camera.queryCameraLoder(mCamera, dateBaseHelper);
                            if(!ishave){
                                Camera.addCameraLoder(mCamera, dateBaseHelper);
                                Camera.queryCameraLoder(mCamera, dateBaseHelper);
                                message.what = MyHandler.MSG_OK;
                                message.obj = obj.toString();
                                mMyHandler.sendMessage(message);
                            }else{
                                mMyHandler.sendEmptyMessage(MyHandler.MSG_CAMERA_HAVE);
                            }
                        }else if(result == ResultFailCode.ERR_USER_NOT_LOGIN){
                            // A delay of 0 posts the retry-login message at once.
                            mMyHandler.sendMessageDelayed(
                                    mMyHandler.obtainMessage(ResultFailCode.ERR_USER_NOT_LOGIN),
                                    0);
                        }else if(ResultFailCode.ERR_USER_LOGOUT == result){//账号重复登录
                            mMyHandler.sendEmptyMessage(ResultFailCode.ERR_USER_LOGOUT);
                        }else {
                            message.what = MyHandler.MSG_NO;
                            mMyHandler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        // If the body is not JSON or has no "result" field, only the stack trace
                        // is printed.
                        e.printStackTrace();
                    }
                } else {
                    // A non-2xx status is treated like a transport failure.
                    message.what = MyHandler.MSG_NO;
                    mMyHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Unregisters this listener, disconnects, nulls the field and uninitialises the library. When
     * mIotcCamera is already null it only logs, so repeated calls from handleMessage do nothing
     * further.
     */
    private void cameraStop() {
        if (null != mIotcCamera) {
            mIotcCamera.unregisterIOTCListener(this);
            mIotcCamera.disconnect();
            if (mIotcCamera != null) {
                mIotcCamera.disconnect();
                mIotcCamera = null;
            }
           com.tutk.IOTC.Camera.uninit();
        }
        Log.v("tempa", "执行了cameraStop()");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a scan result with RESULT_OK and non-null data changes the form; the decoded
        // content replaces the id field's text.
        if (requestCode == REQUEST_CODE_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {

                    String content = data.getStringExtra(DECODED_CONTENT_KEY);

                    Bitmap bitmap = data.getParcelableExtra(DECODED_BITMAP_KEY);

                    Log.v("cao", "解码结果" + content);

                    mSn.setText(content);

                }
            }

        }
    }

}

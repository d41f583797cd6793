/*
 * Lets the user rename one device and sends the new name to the server. onCreate reads the serial
 * from the "arg_uuid" extra and loads the matching DoorbellInfo row through LitePal. initView then
 * fills the field with a default name based on the device type. Pressing Done checks the text,
 * posts the edit through DoorbellAPI with mMyHandler, and shows a spinner. MyHandler gets the
 * outcome as messages: on success it updates the local record and returns RESULT_OK with the new
 * name; on other codes it shows errors, re-logs in, or sends the user to the login screen.
 */
package com.jaltevel.smartview.camera;

import com.jaltevel.smartview.GlobalDefinition;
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

import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.entity.DoorbellInfo;
import com.jaltevel.smartview.user.User;
import com.jaltevel.smartview.user.UserActivity;
import com.jaltevel.smartview.utils.CheckInputString;
import com.jaltevel.smartview.utils.DoorbellAPI;
import com.jaltevel.smartview.utils.LocalDataChange;
import com.jaltevel.smartview.utils.OkhttpUtils;
import com.jaltevel.smartview.utils.ResultFailCode;
import com.jaltevel.smartview.utils.SetRequestBodyMap;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import okhttp3.Call;
import okhttp3.Response;

import org.litepal.crud.DataSupport;

/**
 * Implements View.OnClickListener itself, so the Done button's clicks come to onClick below.
 */
public class ActivityDeviceName extends MyBaseNoServiceActivity implements View.OnClickListener {
    /**
     * Used for logging purpose
     */
    private static final String TAG = "ActivityDoorbellName";
    private Context mContext;
    private AlertDialog dialog;
    private EditText new_et_doorbellname;
    private TextInputLayout new_doorbellname;
    private FancyButton btnNickName;
    private ProgressDialog mDialog;
    /**
     * Opened on "doorbell.db" at version 1; used only to read user data and to log the user out
     * from the handler.
     */
    private DateBaseHelper mDateBaseHelper;
    private User mUser;
    /**
     * Set when Done passes its checks and read again in the success branch, where it becomes the
     * "arg_name" result extra.
     */
    private String newDoorbellName;
    private String sn;
    /**
     * Starts as an empty instance so getDevType and getPkCudevId can still be called when no
     * stored row matches the serial.
     */
    private DoorbellInfo doorbellInfo = new DoorbellInfo();
    /**
     * Holds a string resource id.
     */
    private int stringTitle;
    private static final int REQUEST_FAIL = 1;//网络请求失败
    /**
     * Handler message code that closes the spinner and shows the update-failed dialog.
     */
    private final int MSG_USER_UPDATA_FAIL = 2;
    private String firstAdd;
    /**
     * When true, leaving through the up button asks for confirmation first; while false, the
     * screen closes at once.
     */
    private boolean mIsModifyed = false;
    private int failTime = 0;
    /**
     * Given to DoorbellAPI so request results come back on the main thread as messages.
     */
    private final MyHandler mMyHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorbell_name);
        mContext = this;
        mDateBaseHelper = new DateBaseHelper(mContext, "doorbell.db", null, 1);
        //获取设备列表点击进来的sn；
        Intent intent = getIntent();
        if (intent != null) {
            sn = intent.getStringExtra("arg_uuid");
            // Takes the first row whose sn matches; if the list is empty, doorbellInfo keeps its
            // empty default.
            List<DoorbellInfo> newsList = DataSupport.where("sn = ?", sn).find(DoorbellInfo.class);
            if (newsList.size() > 0) {
                doorbellInfo = newsList.get(0);
            }
            Log.v("wl", "获取到设备sn:" + sn + "\n设备类型 ：" + doorbellInfo.getDevType());
        }
        // Runs after the lookup because initView reads doorbellInfo's device type.
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow; it is consumed here, so the base class never handles it.
            case android.R.id.home:
                checkIsModify();
                closeSoftKeyboard();
                return true;
            default:
        }
        return false;
    }

    /**
     * Both paths end with RESULT_CANCELED and a slide-out animation; the confirm dialog only adds
     * a step in between, and its Cancel button keeps the screen open.
     */
    private void checkIsModify() {
        if (mIsModifyed) {
            AlertDialog dialog = new AlertDialog.Builder(ActivityDeviceName.this)
                    .setMessage(R.string.iscancel)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                            // Called right after finish so the closing uses the slide-left/right
                            // animation instead of the default one.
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

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.action_setting);
                // Helper from the base activity that sets the bar's title to the edit-device-name
                // string.
                actionbar(actionBar, getApplicationContext(), R.string.edit_device_name);
            }
        }
        new_et_doorbellname = (EditText) findViewById(R.id.new_et_username);
        // Type 2 gets "doorbell" and type 3 gets "camera". Any other type, including the value
        // from an empty DoorbellInfo, leaves the field as the layout defines it.
        switch (doorbellInfo.getDevType()) {
            case 2:
                new_et_doorbellname.setText("doorbell");
                break;
            case 3:
                new_et_doorbellname.setText("camera");
                break;
            default:
        }
        new_doorbellname = (TextInputLayout) findViewById(R.id.new_username);
        btnNickName = (FancyButton) findViewById(R.id.btn_done);
        btnNickName.setOnClickListener(this);
        new_et_doorbellname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the text clears the error shown under the field, so an old
                // validation message disappears as soon as the user types.
                new_doorbellname.setErrorEnabled(false);
            }
        });
    }

    @Override
    protected void closeSoftKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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
            case R.id.btn_done:
                // The checks run in order and stop at the first failure: empty text, then length,
                // then emoji. For example, a 21-character name fails the length check and shows
                // the too-long error, and no request is sent.
                newDoorbellName = new_et_doorbellname.getText().toString();
                Log.e("cao", "newDoorbellName:" + newDoorbellName);
                CheckInputString checkInputString = new CheckInputString();
                if (newDoorbellName.isEmpty()) {
                    new_doorbellname.setEnabled(true);
                    new_doorbellname.setError(String.format("%s %s", getString(R.string.common_please_input),
                            getString(R.string.device_name)));
                    return;
                }
                if (newDoorbellName.length() < 1) {
                    new_doorbellname.setErrorEnabled(true);
                    new_doorbellname.setError(getString(R.string.user_email_tooshort));
                    return;
                }
                // Twenty characters is the longest name accepted; a 20-character name passes.
                if (newDoorbellName.length() > 20) {
                    new_doorbellname.setErrorEnabled(true);
                    new_doorbellname.setError(getString(R.string.user_email_toolong));
                    return;
                }
                if (checkInputString.containsEmoji(newDoorbellName)) {
                    new_doorbellname.setErrorEnabled(true);
                    new_doorbellname.setError(String.format(getString(R.string.check_input)));
                    return;
                }
                closeSoftKeyboard();
                // The server identifies the device by its primary key from the stored row, not by
                // the serial from the intent.
                Map<String, String> body = SetRequestBodyMap.set_DevicesUsreEDITS(doorbellInfo.getPkCudevId(), newDoorbellName);
                // Returns before the server replies; the outcome arrives later in
                // MyHandler.handleMessage.
                DoorbellAPI.device_user_edits(mContext, mMyHandler, body);
                // The spinner is shown after the request starts. Because it is cancelable, the
                // user can dismiss it without stopping the request.
                mDialog = new ProgressDialog(this);
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setMessage(getString(R.string.please_wait));
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(true);
                mDialog.show();

                break;
            default:
        }
    }

    @Override
    protected void onPause() {
        // Closes the spinner when the screen goes to the background; setting it to null lets the
        // handler's null check skip it later.
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }

        super.onPause();
    }

    /**
     * Runs on the thread that created it. The activity is held through a WeakReference, and
     * theActivity is used only as the context for the failure dialog.
     */
    private class MyHandler extends Handler {
        public static final int MSG_FROMSERVICE = 0;
        private final WeakReference<ActivityDeviceName> mActivity;

        MyHandler(ActivityDeviceName activity) {
            this.mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final ActivityDeviceName theActivity = mActivity.get();
            switch (msg.what) {
                // The server reported that the user is not logged in, so the app logs in again
                // with the stored user. If the call fails or returns a non-success response, the
                // user is logged out and sent to UserActivity, and this screen closes. A
                // successful re-login does nothing more here, and the rename is not sent again.
                case ResultFailCode.ERR_USER_NOT_LOGIN:
                    mUser = User.getInstance();
                    if (mUser == null) {
                        MyBaseFragment.queryUserData(mDateBaseHelper, mUser);
                    }
                    OkhttpUtils.login(mUser, getApplicationContext(), null, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            userExit(mUser, mContext, mDateBaseHelper);
                            Intent intent = new Intent(mContext, UserActivity.class);
                            startActivity(intent);
                            ActivityDeviceName.this.finish();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                if (response.code() == 200) {
                                }
                            } else {
                                userExit(mUser, mContext, mDateBaseHelper);
                                Intent intent = new Intent(mContext, UserActivity.class);
                                startActivity(intent);
                                ActivityDeviceName.this.finish();
                            }
                        }
                    });

                    break;
                // msg.obj must hold an Integer status code here; the cast fails on any other type.
                case GlobalDefinition.RESULT_FAIL:
                    int status = (int) msg.obj;
                    ResultFailCode.toastFail(mContext, status);
                    break;
                case MSG_USER_UPDATA_FAIL:
                    // Closes the spinner before the failure dialog so the two don't stack.
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    dialog = new AlertDialog.Builder(theActivity)
                            .setMessage(R.string.user_update_failed)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    // Not cancelable, so the user has to press OK to dismiss it.
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                // Another login replaced this session. The dialog field is shared with the
                // update-failure case, so this one is built and shown only while that field is
                // still null, which also stops repeated messages from stacking dialogs.
                case ResultFailCode.ERR_USER_LOGOUT://多次登录
                    if (dialog == null) {
                        dialog = new AlertDialog.Builder(ActivityDeviceName.this)
                                .setTitle(getString(R.string.Someone_Logged_in))
                                .setMessage(getString(R.string.please_Login_again))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //先推当前用户再推到登录界面
                                        userExit(mUser, getApplicationContext(), mDateBaseHelper);
                                        // After logging the user out, this opens the login screen
                                        // and closes the current one.
                                        Intent intent = new Intent(getApplicationContext(), UserActivity.class);
                                        startActivity(intent);
                                        ActivityDeviceName.this.finish();
                                    }
                                })
                                .create();
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                    break;
                // msg.obj is turned into a string and handed to LocalDataChange to update the
                // stored device name. The caller then gets RESULT_OK with the new name. If any of
                // this throws, the trace is printed and the screen stays open.
                case DoorbellAPI.DEVICE_USER_EDITS://更改设备名称成功
                    Log.v(TAG, "更新设备名称成功！！！！");
                    Log.v(TAG, "返回成功数据 " + msg.obj);
                    try {
                        String s = "" + msg.obj;
                        LocalDataChange.changeDevName(s, doorbellInfo);
                        Intent in = new Intent(mContext, MainActivity.class);
                        in.putExtra("arg_name", newDoorbellName);
                        ActivityDeviceName.this.setResult(RESULT_OK, in);
                        ActivityDeviceName.this.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    // Codes not listed above go to the base Handler again; super.handleMessage was
                    // already called once at the start of this method.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

}

/*
 * Runs the change-password screen: checks three password fields on the device, posts the old and
 * new password as a form to the server with OkHttp, and shows the outcome in dialogs. onClick
 * validates the input, shows a spinner and calls updatePasswdThred. The OkHttp callbacks run off
 * the UI thread, so they only send result codes to MyHandler, which dismisses the spinner and
 * opens the matching dialog on the main thread. The last submitted passwords stay in fields, so a
 * "not logged in" reply can log in again and resend the same request.
 */
package com.jaltevel.smartview.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.jaltevel.smartview.GlobalDefinition;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.utils.CheckInputString;
import com.jaltevel.smartview.utils.OkhttpUtils;
import com.jaltevel.smartview.utils.ToastUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Also the click listener for the confirm button; initView registers it, and onClick only reacts
 * to R.id.btn_ok.
 */
public class ActivityPassWord extends MyBaseNoServiceActivity implements View.OnClickListener {
    /**
     * Spinner shown from submit until MyHandler handles a reply. It is null whenever no request is
     * pending, which the handler cases check before cancelling it.
     */
    private ProgressDialog mDialog;
    private EditText mOldPassWord, mNewPassword, mNew2Password;
    private TextInputLayout mTipOldPassWord, mTipNewPassword, mTipNew2Password;
    private Context mContext;
    private DateBaseHelper mDateBaseHelper;
    /**
     * Last submitted values. The re-login branch of MyHandler reads them to resend the request,
     * and the success dialog returns newpassword to the caller.
     */
    private String oldpassword, newpassword;
    /**
     * When true, pressing Up asks for confirmation before leaving (see checkIsModify).
     */
    private boolean mIsModifyed = false;
    private final static String TAG = "ActivityPassWord";
    private int failTime = 0;
    /**
     * Shared user singleton; on a successful change its mPassword is replaced and then written to
     * the local database.
     */
    public User user;
    /**
     * App Indexing client, connected in onStart and disconnected in onStop.
     */
    private GoogleApiClient client;
    /**
     * Created during field initialisation, so the Handler binds to the looper of the thread that
     * builds the activity (the main thread). Background callbacks post to it to reach the UI.
     */
    private final MyHandler mMyHandler = new MyHandler(this);
    /**
     * REQUEST_SUCCESS is 0, the same value as MyHandler.MSG_FROMSERVICE, so a success message is
     * handled by the MSG_FROMSERVICE case.
     */
    private static final int REQUEST_SUCCESS = 0;
    private static final int REQUEST_FAIL = 1;

    /**
     * Opens the database helper before initView, so the helper exists before any request can
     * start. mContext and user are set afterwards; they are first needed once the user taps
     * confirm.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_word);
        mDateBaseHelper = new DateBaseHelper(getApplicationContext(), "doorbell.db", null, 1);
        initView();
        mContext = this;
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        user = User.getInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The done action is consumed without doing anything. Up (android.R.id.home) goes through
     * checkIsModify and then hides the keyboard. Any other item returns false without reaching the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_done:
                return true;
            case android.R.id.home:
                checkIsModify();
                closeSoftKeyboard();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Leaves the screen with RESULT_CANCELED. If mIsModifyed is set, an OK/Cancel dialog comes
     * first, and only OK finishes; Cancel just closes the dialog.
     */
    private void checkIsModify() {
        if (mIsModifyed) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.iscancel)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same exit as the else branch: cancelled result, finish, and slide
                            // animation.
                            setResult(Activity.RESULT_CANCELED);
                            ActivityPassWord.this.finish();
                            ActivityPassWord.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }
                    })
                    .create();
            dialog.setCancelable(true);
            dialog.show();
        } else {
            setResult(Activity.RESULT_CANCELED);
            ActivityPassWord.this.finish();
            ActivityPassWord.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Sets up the toolbar with an Up arrow and title, finds the three inputs and their
     * TextInputLayouts, and links the confirm button to onClick.
     */
    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.user_new_password);
                actionbar(actionBar, getApplicationContext(), R.string.chang_password);
            }
        }

        mOldPassWord = (EditText) findViewById(R.id.old_et_passwd);
        mNewPassword = (EditText) findViewById(R.id.new_et_passwd);
        mNew2Password = (EditText) findViewById(R.id.cf_et_passwd);
        mTipOldPassWord = (TextInputLayout) findViewById(R.id.old_passwd);
        mTipNewPassword = (TextInputLayout) findViewById(R.id.new_passwd);
        mTipNew2Password = (TextInputLayout) findViewById(R.id.cf_passwd);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        // Each field gets a watcher that hides its own layout's error as soon as the text changes,
        // so a message set by onClick disappears once the user edits that field.
        mOldPassWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mTipOldPassWord.setErrorEnabled(false);
            }

        });
        mNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mTipNewPassword.setErrorEnabled(false);
            }

        });
        mNew2Password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mTipNew2Password.setErrorEnabled(false);
            }

        });
    }

    /**
     * Hides the keyboard only if a view has focus; with nothing focused there is no window token
     * to pass.
     */
    @Override
    protected void closeSoftKeyboard() {
        View view = getCurrentFocus();
        if (null != view) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds the same "view" action each time, so the start call in onStart and the end call in
     * onStop describe matching objects.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("ActivityPassWord Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connects before starting the index action; onStop ends the action first and disconnects
        // last, in the reverse order.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    /**
     * Validation stops at the first failure and marks only that field. Order: empty old, empty
     * new, empty confirm, old length, new length, confirm mismatch, checkpsw on old, then on new.
     * For example, filling the old field and leaving the new one blank stops at the second check.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                oldpassword = mOldPassWord.getText().toString();
                newpassword = mNewPassword.getText().toString();
                // Only the confirmation value is trimmed; old and new are used exactly as typed.
                String new2password = mNew2Password.getText().toString().trim();
                CheckInputString checkInputString = new CheckInputString();

                if (oldpassword.isEmpty()) {
                    mTipOldPassWord.setEnabled(true);

                    mTipOldPassWord.setError(String.format("%s %s", getString(R.string.common_please_input), (getString(R.string.user_old_password))));

                    return;
                }

                if (newpassword.isEmpty()) {
                    mTipNewPassword.setEnabled(true);

                    mTipNewPassword.setError(String.format("%s %s", getString(R.string.common_please_input), (getString(R.string.user_new_password))));

                    return;
                }
                if (new2password.isEmpty()) {
                    mTipNew2Password.setEnabled(true);

                    mTipNew2Password.setError(String.format("%s %s", getString(R.string.common_please_input), (getString(R.string.user_confirm_new_password))));

                    return;
                }
                // Allowed length is PSW_SHORT_CHAR to PSW_LONG_CHAR inclusive: fewer characters is
                // "too short", more is "too long", and each case returns before the request.
                if (oldpassword.intern().length() < GlobalDefinition.PSW_SHORT_CHAR) {
                    mTipOldPassWord.setErrorEnabled(true);
                    mTipOldPassWord.setError(getString(R.string.user_password_tooshort));
                    return;
                } else if (oldpassword.intern().length() > GlobalDefinition.PSW_LONG_CHAR) {
                    mTipOldPassWord.setErrorEnabled(true);
                    mTipOldPassWord.setError(getString(R.string.user_password_toolong));
                    return;
                }

                if (newpassword.intern().length() < GlobalDefinition.PSW_SHORT_CHAR) {
                    mTipNewPassword.setErrorEnabled(true);
                    mTipNewPassword.setError(getString(R.string.user_password_tooshort));
                    return;
                } else if (newpassword.intern().length() > GlobalDefinition.PSW_LONG_CHAR) {
                    mTipNewPassword.setErrorEnabled(true);
                    mTipNewPassword.setError(getString(R.string.user_password_toolong));
                    return;
                }

                // Compares the untrimmed new password with the trimmed confirmation, so the two
                // must match exactly.
                if (!newpassword.equals(new2password)) {
                    mTipNew2Password.setEnabled(true);
                    mTipNew2Password.setError(getString(R.string.user_password_notsame));
                    return;
                }
                // Character rules come from CheckInputString.checkpsw. They are applied only after
                // the length and match checks pass.
                if (!checkInputString.checkpsw(oldpassword)) {
                    mTipOldPassWord.setEnabled(true);
                    mTipOldPassWord.setError(String.format(getString(R.string.check_input)));
                    return;
                }
                if (!checkInputString.checkpsw(newpassword)) {
                    mTipNewPassword.setEnabled(true);
                    mTipNewPassword.setError(String.format(getString(R.string.check_input)));
                    return;
                }
                //android 当编辑EditText时关闭输入键盘
                closeSoftKeyboard();
                //所有的判断结束
                //判断输入的密码是否一样的，如果是一样的就直接进行提示，密码不一样才发起更改密码命令

                if (oldpassword.equals(newpassword)) {
                    // An unchanged password is refused on the device with a toast, and no request
                    // or spinner is started.
                    ToastUtils.showToast(mContext, "Please enter a different password", GlobalDefinition.TOAST_TIMEOUT);
                    Log.v("cao", "没有执行了更改密码操作！！！");
                } else {
                    //Prompt current interface wait, after change mMyHandler sends messages contrast processing
                    //显示正在加载的进度框
                    mDialog = new ProgressDialog(this);
                    // Not cancelable, so the user cannot dismiss the spinner; it stays until
                    // MyHandler handles the reply.
                    mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); //旋转的样式进度框
                    mDialog.setMessage(getString(R.string.please_wait));
                    mDialog.setIndeterminate(true);
                    mDialog.setCancelable(false);
                    mDialog.show();
                    // Starts the asynchronous request; onClick returns right away and the result
                    // arrives through mMyHandler.
                    updatePasswdThred(oldpassword, newpassword);
                    Log.v("cao", "执行了更改密码操作！！！");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Update the user password on the server
     */
    private void updatePasswdThred(String oldpassword, final String newpassword) {
        // Stores the arguments back into the fields, so a call from the re-login branch keeps them
        // current for any later retry.
        ActivityPassWord.this.oldpassword = oldpassword;
        this.newpassword = newpassword;
        // Taken once per call and used only for the success case; every other outcome sends a
        // fresh empty message. A retry calls this method again and gets a new Message.
        final Message msg = mMyHandler.obtainMessage();
        String url = "https://mqtt.example:8080/cloud_platform_api/v1/user/update_password";
        OkHttpClient client = MyApplication.getOkHttpClientInstance();
        // Form-encoded body: "pwd" carries the current password and "newpwd" the new one.
        RequestBody body = new FormBody.Builder().
                add("pwd", "" + oldpassword).
                add("newpwd", newpassword + "").
                        build();
        Request request = new Request.Builder().url(url)
                .post(body)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Accept", "application/json")
                .build();
        // enqueue returns at once; both callbacks run on an OkHttp worker thread, so they change
        // no views and only post codes to mMyHandler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network-level failure, with no HTTP response, shows the generic failure dialog.
                mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                Log.v(TAG, "密码修改失败 e:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-2xx status counts as a generic failure. A 2xx body must be JSON with
                    // an integer "result"; if parsing fails or the field is missing, the catch
                    // below also sends REQUEST_FAIL.
                    if (response.isSuccessful()) {
                        String ret = response.body().string();
                        Log.e("wl", "UpDatePasswdThred:" + ret);
                        JSONObject jsonObject = new JSONObject(ret);
                        int result = jsonObject.getInt("result");
                        // result 0 means the change was accepted. The in-memory user and the local
                        // database row are updated before the success message is sent, so the
                        // stored password already matches when the dialog appears.
                        if (result == 0) {
                            user.mPassword = newpassword;
                            MyBaseFragment.upDataLocalPsw(mDateBaseHelper, user);
                            msg.what = REQUEST_SUCCESS;
                            mMyHandler.sendMessage(msg);
                            Log.v(TAG, "密码修改成功");
                        } else if (result == GlobalDefinition.ERR_USER_NOT_LOGIN) {
                            mMyHandler.sendEmptyMessage(GlobalDefinition.ERR_USER_NOT_LOGIN);
                            Log.e("wl", "密码修改失败1");
                        } else if (result == GlobalDefinition.ERR_USER_PSW_ERROR) {
                            mMyHandler.sendEmptyMessage(GlobalDefinition.ERR_USER_PSW_ERROR);
                        } else if (GlobalDefinition.ERR_OTHERDEVICE_LOGIN == result) {
                            mMyHandler.sendEmptyMessage(GlobalDefinition.ERR_OTHERDEVICE_LOGIN);
                        } else {
                            mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                            Log.e("wl", "密码修改失败2");
                        }
                    } else {
                        mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                    }
                } catch (Exception e) {
                    // Catches any failure while reading or parsing the body, so the spinner is
                    // still dismissed by the REQUEST_FAIL case.
                    e.printStackTrace();
                    mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                    Log.e("wl", "密码修改失败3 e:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Turns result codes into UI on the main thread. It reads the activity through a WeakReference
     * for dialogs and the spinner, while other cases use the enclosing activity's members
     * directly.
     */
    private class MyHandler extends Handler {
        public static final int MSG_FROMSERVICE = 0;

        private final WeakReference<ActivityPassWord> mActivity;

        MyHandler(ActivityPassWord activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Every case that uses theActivity assumes the activity has not yet been collected.
            ActivityPassWord theActivity = mActivity.get();
            switch (msg.what) {
                // Success (REQUEST_SUCCESS shares this value): dismisses the spinner and shows a
                // confirmation; only its OK button finishes the screen.
                case MSG_FROMSERVICE: {
                    if (theActivity.mDialog != null) {
                        theActivity.mDialog.cancel();
                        theActivity.mDialog = null;
                    }

                    AlertDialog dialog = new AlertDialog.Builder(theActivity)
                            .setMessage(R.string.password_modifiction)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The second setResult replaces the first, so the caller gets
                                    // RESULT_OK with the new password under "user_password".
                                    setResult(Activity.RESULT_CANCELED);
                                    Intent data = new Intent();
                                    data.putExtra("user_password", newpassword);
                                    setResult(Activity.RESULT_OK, data);
                                    finish();

                                    ActivityPassWord.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                }
                            })
                            .create();
                    dialog.setCancelable(true);
                    dialog.show();
                    break;
                }
                // Generic failure: dismisses the spinner and shows a dialog that can only be
                // closed with its button. The screen stays open for another try.
                case REQUEST_FAIL: {
                    if (theActivity.mDialog != null) {
                        theActivity.mDialog.cancel();
                        theActivity.mDialog = null;
                    }
                    AlertDialog dialog = new AlertDialog.Builder(theActivity)
                            .setMessage(R.string.password_modifiction_fail)
                            .setPositiveButton(R.string.OK, null)
                            .create();
                    // Not cancelable, so the user must press OK to close it.
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                }
                // log in again, then retry the password change
                case GlobalDefinition.ERR_USER_NOT_LOGIN: {
                    // A User is looked up, and filled from the database only when the instance is
                    // null; the login call below uses the activity's user field.
                    User mUser = User.getInstance();
                    if (mUser == null) {
                        MyBaseFragment.queryUserData(mDateBaseHelper, mUser);
                    }
                    // The spinner is left up here; it stays visible while logging in and during
                    // the resent request, until that request's reply is handled.
                    OkhttpUtils.login(user, getApplicationContext(), null, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            userExit(user, mContext, mDateBaseHelper);
                            Intent intent = new Intent(mContext, UserActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            // Only status 200 resends the change, using the stored oldpassword and
                            // newpassword. Another 2xx status takes neither branch.
                            if (response.isSuccessful()) {
                                if (response.code() == 200) {
                                    updatePasswdThred(oldpassword, newpassword);
                                }
                            } else {
                                // A failed login, by network error or non-2xx status, logs the
                                // user out and returns to UserActivity instead of resending.
                                userExit(user, mContext, mDateBaseHelper);
                                Intent intent = new Intent(mContext, UserActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                }
                break;
                // The server rejected the current password: dismisses the spinner and shows a
                // non-cancelable error dialog.
                case GlobalDefinition.ERR_USER_PSW_ERROR: {
                    Log.v("cao", "ERR_USER_PSW_ERROR");
                    if (theActivity.mDialog != null) {
                        theActivity.mDialog.cancel();
                        theActivity.mDialog = null;
                    }
                    AlertDialog dialog = new AlertDialog.Builder(theActivity)
                            .setMessage(R.string.camera_psw_err)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                }
                // Another device is logged in with this account. Confirming logs out locally and
                // opens UserActivity; this case does not cancel mDialog itself.
                case GlobalDefinition.ERR_OTHERDEVICE_LOGIN: {
                    AlertDialog dialog = new AlertDialog.Builder(theActivity).setTitle(getString(R.string.Someone_Logged_in)).setMessage(getString(R.string.please_Login_again)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // userExit receives the shared user and database helper, then the
                            // login screen opens and this activity finishes.
                            userExit(user, ActivityPassWord.this.getApplicationContext(), mDateBaseHelper);
                            Intent intent = new Intent(ActivityPassWord.this.getApplicationContext(), UserActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }).create();
                    dialog.setCancelable(true);
                    dialog.show();
                    break;
                }
                // Unknown codes go to the base Handler a second time, since handleMessage already
                // called super at the top.
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}

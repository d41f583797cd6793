/*
 * Lets the user change their nickname. The done button checks the text, shows a spinner and posts
 * the name to the cloud update endpoint. The OkHttp callback only turns the outcome into a message
 * code for MyHandler. On the main thread, MyHandler then saves the name locally and returns it, or
 * logs in again and resends, or sends the user to the login screen. mNickName carries the
 * submitted name from onClick through any retry to the handler, and mDialog is shared by the show
 * and dismiss paths.
 */
package com.jaltevel.smartview.user;

import com.jaltevel.smartview.utils.ResultFailCode;
import android.app.ProgressDialog;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.utils.OkhttpUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 修改用户昵称：上传到云端 v1/user/update，成功后写入本地 _user 表，并通过结果 extra "so" 返回
 */
public class ActivityUserName extends MyBaseNoServiceActivity implements View.OnClickListener {

    private static final String TAG = "ActivityUserName";
    private static final String URL_USER_UPDATE = "https://mqtt.vendor.example:8080/cloud_platform_api/v1/user/update";
    /**
     * Message codes for MyHandler. The handler's switch also takes the two ResultFailCode session
     * codes as what values, so these must differ from them.
     */
    private static final int MSG_UPDATE_OK = 1;
    private static final int MSG_UPDATE_FAIL = 2;

    private EditText mEtNickName;
    private TextInputLayout mTiNickName;
    private ProgressDialog mDialog;
    private DateBaseHelper mDateBaseHelper;
    private User mUser;
    private String mNickName;
    /**
     * Created during construction on the UI thread, so it posts to the main looper. It holds the
     * activity weakly, so pending network results don't keep a finished screen alive.
     */
    private final MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_name);
        // Local database doorbell.db at version 1; closed in onDestroy.
        mDateBaseHelper = new DateBaseHelper(getApplicationContext(), "doorbell.db", null, 1);
        // Shared User object; the handler writes the new nickname into it.
        mUser = User.getInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            actionbar(bar, getApplicationContext(), R.string.scr_nickname_title);
        }

        mEtNickName = (EditText) findViewById(R.id.et_user_nickname);
        mTiNickName = (TextInputLayout) findViewById(R.id.ti_user_nickname);
        // Pre-fills the current nickname and puts the cursor at its end.
        String nickName = getIntent().getStringExtra(UserActivity.EXTRA_NICKNAME);
        if (nickName != null) {
            mEtNickName.setText(nickName);
            mEtNickName.setSelection(nickName.length());
        }
        mEtNickName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears an earlier validation error.
                mTiNickName.setErrorEnabled(false);
            }
        });
        findViewById(R.id.btn_user_nickname_done).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeSoftKeyboard();
            // A cancelled result, so the caller keeps its old nickname.
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_user_nickname_done) {
            return;
        }
        // Leading and trailing spaces are dropped before the checks, so a name of only spaces
        // counts as empty.
        String nickName = mEtNickName.getText().toString().trim();
        if (nickName.isEmpty()) {
            mTiNickName.setErrorEnabled(true);
            mTiNickName.setError(getString(R.string.scr_nickname_empty));
            return;
        }
        // Length counts UTF-16 chars; for example, 21 characters shows the too-long error and
        // sends nothing.
        if (nickName.length() > 20) {
            mTiNickName.setErrorEnabled(true);
            mTiNickName.setError(getString(R.string.scr_nickname_toolong));
            return;
        }
        closeSoftKeyboard();
        // Kept in a field because the re-login path calls updateNickName again and the handler
        // reads it after the request.
        mNickName = nickName;
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage(getString(R.string.please_wait));
        mDialog.setIndeterminate(true);
        // The user can dismiss the spinner, but the request keeps running and its result is still
        // handled.
        mDialog.setCancelable(true);
        mDialog.show();
        updateNickName();
    }

    private void updateNickName() {
        Map<String, String> body = new HashMap<>();
        body.put("nickname", mNickName);
        // Runs asynchronously; the callbacks arrive off the main thread, so they only send handler
        // messages.
        OkhttpUtils.postHttp(URL_USER_UPDATE, body, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.v(TAG, "v1/user/update e:" + e.getMessage());
                mHandler.sendEmptyMessage(MSG_UPDATE_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The failure default covers non-200 replies, unreadable JSON and a missing result
                // field.
                int what = MSG_UPDATE_FAIL;
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        int res = new JSONObject(response.body().string()).getInt("result");
                        // A result of 0 means success; the two session codes pass through as the
                        // message code itself; any other result becomes MSG_UPDATE_FAIL.
                        what = res == 0 ? MSG_UPDATE_OK : (res == ResultFailCode.ERR_USER_NOT_LOGIN || res == ResultFailCode.ERR_USER_LOGOUT ? res : MSG_UPDATE_FAIL);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mHandler.sendEmptyMessage(what);
            }
        });
    }

    /** 会话过期：重新登录后再提交一次，失败则退出到登录页 */
    private void reLogin() {
        // On a 200 login reply the same mNickName is sent again; any other login outcome ends the
        // session through toLogin.
        OkhttpUtils.login(mUser, getApplicationContext(), null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                toLogin();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.code() == 200) {
                    updateNickName();
                } else {
                    toLogin();
                }
            }
        });
    }

    private void toLogin() {
        // Clears the stored session, then opens UserActivity and closes this screen.
        userExit(mUser, getApplicationContext(), mDateBaseHelper);
        startActivity(new Intent(getApplicationContext(), UserActivity.class));
        finish();
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.cancel();
            // Nulled so that a later dismiss, such as the one in onDestroy after a success, does
            // nothing.
            mDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        mDateBaseHelper.close();
        super.onDestroy();
    }

    private static class MyHandler extends Handler {
        private final WeakReference<ActivityUserName> mActivity;

        MyHandler(ActivityUserName activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ActivityUserName a = mActivity.get();
            // Results that arrive after the activity is gone or finishing are dropped.
            if (a == null || a.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_OK: {
                    a.dismissDialog();
                    a.mUser.mNickName = a.mNickName;
                    // With mid 0 the user is queried from the database first. The nickname is set
                    // again after that call, so the local update writes the new one whatever the
                    // query loaded.
                    if (a.mUser.mid == 0) {
                        MyBaseFragment.queryUserData(a.mDateBaseHelper, a.mUser);
                        a.mUser.mNickName = a.mNickName;
                    }
                    MyBaseFragment.upDataLocalNickName(a.mDateBaseHelper, a.mUser);
                    Intent data = new Intent();
                    // The caller reads the new name from the extra "so".
                    data.putExtra("so", a.mNickName);
                    a.setResult(RESULT_OK, data);
                    a.finish();
                    a.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    break;
                }
                case ResultFailCode.ERR_USER_NOT_LOGIN:
                    // Not logged in: log in again and resend; the spinner stays up through the
                    // retry.
                    a.reLogin();
                    break;
                case ResultFailCode.ERR_USER_LOGOUT:
                    a.dismissDialog();
                    // Another login took over: a non-cancelable dialog whose only way out is the
                    // login screen.
                    new AlertDialog.Builder(a)
                            .setTitle(R.string.Someone_Logged_in)
                            .setMessage(R.string.please_Login_again)
                            .setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(android.content.DialogInterface dialog, int which) {
                                    a.toLogin();
                                }
                            })
                            .setCancelable(false)
                            .show();
                    break;
                default:
                    // Any other code, including MSG_UPDATE_FAIL, shows a failure message and stays
                    // on this screen so the user can try again.
                    a.dismissDialog();
                    new AlertDialog.Builder(a)
                            .setMessage(R.string.scr_nickname_failed)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    break;
            }
        }
    }
}

/*
 * Runs a password-recovery screen in three network steps: the code button asks the server to
 * e-mail a verification code, submit validates the e-mail and code locally and then sends the code
 * for checking, and a passed check triggers the password-reset request. Network callbacks never
 * touch views; each outcome becomes a message whose what field is one of the class constants,
 * posted to MyHandler, which shows dialogs, toasts or the resend countdown. The e-mail and code
 * text are kept in fields, so the check, the reset and a retry after re-login all use the same
 * values. A not-logged-in answer to the reset makes the handler log in again and repeat the reset.
 */
package com.jaltevel.smartview.user;

import android.app.Dialog;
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MyApplication;
import com.jaltevel.smartview.GlobalDefinition;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.utils.CheckInputString;
import com.jaltevel.smartview.utils.OkhttpUtils;
import com.jaltevel.smartview.utils.SetRequestBodyMap;
import com.jaltevel.smartview.utils.TimeCountUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves both the submit button and the get-code text, since the fragment itself is
 * the click listener for both.
 */
public class FragmentForgetPassword extends MyBaseFragment implements View.OnClickListener {
    private static final String TAG = "FragmentForgetPassword";
    /**
     * Handler message codes and server result codes share one number space. 0x0204 (516), 0x0505
     * (1285) and 0x0506 (1286) are compared with the JSON result field and then reused as message
     * what values, while 0, 1, 3 and 4 are local message codes. REQUEST_SUCCESS is 0, the same
     * value as MyHandler.MSG_FROMSERVICE, so a success message lands in that case.
     */
    private static final int REQUEST_SUCCESS = 0;
    private static final int REQUEST_FAIL = 0x01;
    private static final int ERR_USERNAME_EXIST = 0x0204;
    private static final int VERCODE_SUCCESS = 0x03;
    private static final int ERR_CODE_NOT_RIGHT = 0x0505;
    private static final int ERR_CODE_TIME_OUT = 0x0506;
    private static final int CHECKVER_ERROR = 0x04;
    /**
     * Built with the fragment instance; Handler's no-argument constructor binds it to the looper
     * of the constructing thread, and handleMessage runs there.
     */
    private final MyHandler mMyHandler = new MyHandler(this);
    private Context mContext;
    private EditText mEmail;
    private TextInputLayout mTipEmail;
    private LinearLayout mLinear;
    private ProgressDialog mDialog;
    private AlertDialog mAlertDialog;
    private TextView mShowEmail, mGetvercode, mVercode_send_hint;
    private EditText mVercode;
    /**
     * Last e-mail and code read from the inputs; written on the main thread in onClick and
     * Checkvercode, and read later by forgetPassword and the re-login retry.
     */
    private String vercode, mEmailText;
    /**
     * Opened in onAttach and used only by MyHandler's re-login branch, which passes it to
     * queryUserData and userExit.
     */
    private DateBaseHelper mDateBaseHelper;

    public FragmentForgetPassword() {
        // Required empty public constructor
    }

    public static FragmentForgetPassword newInstance() {
        return new FragmentForgetPassword();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * attachToRoot is false because the fragment manager inserts the returned view into the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_users_forgotpassword, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout's toolbar becomes the support action bar, and the cast requires the host to
        // be an AppCompatActivity.
        final Toolbar tb = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) (getActivity())).setSupportActionBar(tb);
        ActionBar bar = ((AppCompatActivity) (getActivity())).getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.forgotpassswordtitle);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setShowHideAnimationEnabled(true);
            // mContext is already set here because onAttach runs before onCreateView and
            // onViewCreated.
            MyBaseNoServiceActivity.actionbar(bar, mContext, R.string.password_recovery);
        }
        mLinear = (LinearLayout) view.findViewById(R.id.showTips);
        view.findViewById(R.id.btn_submit).setOnClickListener(this);
        mShowEmail = (TextView) view.findViewById(R.id.tv_jumpemail);
        mVercode = (EditText) view.findViewById(R.id.vercode_editext);
        mEmail = (EditText) view.findViewById(R.id.et_email);
        mTipEmail = (TextInputLayout) view.findViewById(R.id.ti_email);
        mVercode_send_hint = (TextView) view.findViewById(R.id.vercode_send_hint);
        mGetvercode = (TextView) view.findViewById(R.id.get_vercode);
        mGetvercode.setOnClickListener(this);
        // Clears the e-mail error on any edit, so a message left by the last submit does not stay
        // under a changed field.
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mTipEmail.setErrorEnabled(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Opened on each attach with the database name doorbell.db and version 1.
        mDateBaseHelper = new DateBaseHelper(mContext, "doorbell.db", null, 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // Hides the tips block on every submit, before the new validation runs.
                mLinear.setVisibility(View.GONE);
                mEmailText = mEmail.getText().toString();
                vercode = mVercode.getText().toString();
                CheckInputString checkInputString = new CheckInputString();
                // Checks run in order and only the first failure is reported: empty e-mail, more
                // than 25 characters, checkEmail1, then a code that is empty or longer than 4
                // characters. Example: a valid e-mail with code "12345" stops at the code dialog,
                // while an empty e-mail with the same code shows only the e-mail error.
                if (mEmailText.isEmpty()) {
                    mTipEmail.setErrorEnabled(true);
                    mTipEmail.setError(String.format("%s %s", getString(R.string.common_please_input), getString(R.string.user_email)));
                } else if (mEmailText.intern().length() < 1) {
                    mTipEmail.setErrorEnabled(true);
                    mTipEmail.setError("At least 1 characters");
                } else if (mEmailText.intern().length() > 25) {
                    mTipEmail.setErrorEnabled(true);
                    mTipEmail.setError(getString(R.string.user_password_toolong_25));
                } else if (!checkInputString.checkEmail1(mEmailText)) {
                    mTipEmail.setErrorEnabled(true);
                    mTipEmail.setError(String.format(getString(R.string.check_email)));
                } else if (vercode.isEmpty() || vercode.length() > 4) {
                    AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage(R.string.emil_legal).setPositiveButton(android.R.string.ok, null).create();
                    dialog.setCancelable(true);
                    dialog.show();
                } else {
                    closeSoftKeyboard();
                    // Checkvercode re-reads both fields and only sends a request; its result
                    // arrives later through MyHandler.
                    Checkvercode();
                }
                break;
            case R.id.get_vercode:
                mEmailText = mEmail.getText().toString();
                // Only an address matching isEmail is sent; anything else shows the same
                // legal-e-mail dialog that submit shows for a bad code.
                if (isEmail(mEmailText)) {

                    Log.i("as", "开始获取验证码");
                    String url = "https://iot-cloud.example:8080/cloud_platform_api/v1/user/forgetPwdSendCodeToEmail?email=" + encodeQueryValue(mEmailText);
                    OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
                    Log.e("as", "传的参数url :" + url);
                    Request request = new Request.Builder().url(url).build();
                    // Asynchronous call; the callback runs on an OkHttp worker thread and reports
                    // only through mMyHandler.
                    okHttpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                if (response.isSuccessful()) {
                                    if (response.code() == 200) {
                                        String json = response.body().string();
                                        Log.v(TAG, "josn:" + json);
                                        JSONObject jsonObject = new JSONObject(json);
                                        // Result 516 (0x0204) shows the user-exists dialog and 0
                                        // starts the resend countdown. Any other result, a non-200
                                        // status or a parse exception sends no message, so the
                                        // screen stays as it was.
                                        int res = jsonObject.getInt("result");
                                        if (res == ERR_USERNAME_EXIST) {
                                            mMyHandler.sendEmptyMessage(ERR_USERNAME_EXIST);
                                            Log.v(TAG, "FragmentSignup.response.toString():" + response.toString());
                                        } else if (res == 0) {
                                            mMyHandler.sendEmptyMessage(VERCODE_SUCCESS);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage(R.string.emil_legal).setPositiveButton(android.R.string.ok, null).create();
                    dialog.setCancelable(true);
                    dialog.show();
                }
                break;
        }
    }

    // Encodes a value for use in a URL query string
    private static String encodeQueryValue(String value) {
        // UTF-8 is a charset every Java platform must support, so the fallback to the raw value is
        // not reached on a standard runtime.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static boolean isEmail(String strEmail) {
        String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.matches();
    }

    /**
     * Re-reads the inputs instead of using the values stored by onClick, and repeats the non-empty
     * and at-most-4-characters checks. Failing them posts CHECKVER_ERROR, which shows the
     * empty-code toast.
     */
    private void Checkvercode() {
        mEmailText = mEmail.getText().toString();
        vercode = mVercode.getText().toString();
        Log.e("as", "vercode :" + vercode);
        if (!vercode.isEmpty() && !mEmailText.isEmpty() && vercode.length() <= 4) {

            Log.i("as", "开始校验验证码");
            // The request body comes from SetRequestBodyMap.set_CheckVercode, built from the code
            // and the e-mail.
            Map<String, String> body = SetRequestBodyMap.set_CheckVercode(vercode, mEmailText);
            String url = "https://iot-cloud.example:8080/cloud_platform_api/v1/user/checkCode";
            OkhttpUtils.getHttp(url, body, null, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            if (response.code() == 200) {
                                String json = response.body().string();
                                Log.v(TAG, "josn:" + json);
                                JSONObject jsonObject = new JSONObject(json);
                                // Maps the result to a message: 0 goes straight on to
                                // forgetPassword on this worker thread, which only enqueues
                                // another request. 516 shows user-exists, 1285 the wrong-code
                                // toast, 1286 the expired-code toast, and anything else the fail
                                // dialog.
                                int res = jsonObject.getInt("result");
                                if (res == ERR_USERNAME_EXIST) {
                                    mMyHandler.sendEmptyMessage(ERR_USERNAME_EXIST);
                                    Log.v(TAG, "FragmentSignup.response.toString():" + response.toString());
                                } else if (res == REQUEST_SUCCESS) {
                                    Log.i("as", "校验成功");
                                    forgetPassword(mEmailText);
                                } else if (res == ERR_CODE_NOT_RIGHT) {
                                    mMyHandler.sendEmptyMessage(ERR_CODE_NOT_RIGHT);
                                } else if (res == ERR_CODE_TIME_OUT) {
                                    mMyHandler.sendEmptyMessage(ERR_CODE_TIME_OUT);
                                } else {
                                    mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                                }
                            } else {
                                Log.v("as", "response.code()!=200  ,response.code()  ： " + response.code() + ",  --：" + response.body().string());
                                mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                            }
                        } else {
                            Log.v("as", "response.isSuccessful()  ,response.isSuccessful()  ：" + response.isSuccessful() + ",--： " + response.body().string());
                            mMyHandler.sendEmptyMessage(REQUEST_FAIL);
                        }
                    } catch (Exception e) {
                        // A malformed JSON body or a missing result field lands here and is only
                        // printed, so no dialog appears.
                        e.printStackTrace();
                    }
                }
            });
        } else {
            mMyHandler.sendEmptyMessage(CHECKVER_ERROR);
        }
    }

    /**
     * Sends the e-mail as the username query parameter. One Message is obtained up front and sent
     * at most once on any branch, because a Message may be queued only once; the not-logged-in
     * branch sends a fresh empty message instead.
     */
    private void forgetPassword(String email) {
        final Message msg = mMyHandler.obtainMessage();
        OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
        String url = "https://iot-cloud.example:8080/cloud_platform_api/v1/user/forget_password?username=" + encodeQueryValue(email);
        Request request = new Request.Builder()
                .url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mMyHandler.sendEmptyMessage(REQUEST_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        String json = response.body().string();
                        Log.v(TAG, "josn:" + json);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(json);
                            int res = jsonObject.getInt("result");
                            if (res == REQUEST_SUCCESS) {
                                // what 0 is handled by the MSG_FROMSERVICE case, which shows the
                                // success dialog.
                                msg.what = REQUEST_SUCCESS;
                                mMyHandler.sendMessage(msg);
                            } else if(res==GlobalDefinition.ERR_USER_NOT_LOGIN){
                                mMyHandler.sendEmptyMessage(GlobalDefinition.ERR_USER_NOT_LOGIN);
                            }else {
                                msg.what = REQUEST_FAIL;
                                mMyHandler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        msg.what = REQUEST_FAIL;
                        mMyHandler.sendMessage(msg);
                    }
                } else {
                    msg.what = REQUEST_FAIL;
                    mMyHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Turns each what code into UI on the handler's thread. As an inner class it reaches the outer
     * fragment's fields directly, besides the weakly held fragment in mActivity.
     */
    private class MyHandler extends Handler {
        public static final int MSG_FROMSERVICE = 0x00;
        private final WeakReference<FragmentForgetPassword> mActivity;

        MyHandler(FragmentForgetPassword activity) {
            mActivity = new WeakReference<FragmentForgetPassword>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // theActivity supplies the context for the dialogs; the other cases use the outer
            // fragment's fields.
            FragmentForgetPassword theActivity = mActivity.get();
            Dialog dialog;
            switch (msg.what) {
                // Re-login path. It loads stored user data when the singleton is null, logs in
                // with msg.obj as the string argument, and on HTTP 200 retries forgetPassword with
                // the saved e-mail. Any other status runs userExit, and a network failure reloads
                // user data; both then open UserActivity and finish the host activity.
                case GlobalDefinition.ERR_USER_NOT_LOGIN:
                    User mUser = User.getInstance();
                    if (mUser == null) {
                        queryUserData(mDateBaseHelper, mUser);
                    }
                    OkhttpUtils.login(mUser,
                            mContext, (String) msg.obj,
                            new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    queryUserData(mDateBaseHelper, mUser);
                                    Intent intent = new Intent(mContext, UserActivity.class);
                                    startActivity(intent);
                                    getActivity().finish();
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        if (response.code() ==200) {
                                            forgetPassword(mEmailText);
                                        } else {
                                            MyBaseNoServiceActivity.userExit(mUser, mContext, mDateBaseHelper);
                                            Intent intent = new Intent(mContext, UserActivity.class);
                                            startActivity(intent);
                                            getActivity().finish();
                                        }
                                    } else {
                                        MyBaseNoServiceActivity.userExit(mUser, mContext, mDateBaseHelper);
                                        Intent intent = new Intent(mContext, UserActivity.class);
                                        startActivity(intent);
                                        getActivity().finish();
                                    }
                                }
                            });
                    break;
                // Value 0, so this case also receives REQUEST_SUCCESS from forgetPassword. The
                // dialog closes only through OK, which opens UserActivity and finishes the host.
                case MSG_FROMSERVICE:
                    dialog = new AlertDialog.Builder(theActivity.mContext)
                            .setMessage(R.string.success)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(mContext, UserActivity.class);
                                    startActivity(intent);
                                    getActivity().finish();

                                }
                            }).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                // Non-cancelable, so the user must tap OK, after which the form stays as it was
                // and can be resubmitted.
                case REQUEST_FAIL:
                    dialog = new AlertDialog.Builder(theActivity.mContext)
                            .setMessage(R.string.fail)
                            .setPositiveButton(android.R.string.ok, null).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case ERR_USERNAME_EXIST:
                    dialog = new AlertDialog.Builder(theActivity.mContext)
                            .setMessage(R.string.user_exist)
                            .setPositiveButton(android.R.string.ok, null).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                // The code was sent: colours the code button, shows the sent hint and starts a
                // TimeCountUtil on that button with 120000 and 1000. Each success replaces the
                // timer held in timec with a new one.
                case VERCODE_SUCCESS:
                    mGetvercode.setTextColor(getResources().getColor(R.color.BLUE));
                    mVercode_send_hint.setText(R.string.forgetpassword_vercode);
                    timec = new TimeCountUtil(mGetvercode, 120000L, 1000L);
                    timec.start();
                    break;
                // Toast-only codes: 1285 for a wrong code, 1286 for an expired code, and 4 for an
                // empty or overlong code caught in Checkvercode.
                case ERR_CODE_NOT_RIGHT:
                    Toast.makeText(mContext, R.string.vercode_error, Toast.LENGTH_LONG).show();
                    break;
                case ERR_CODE_TIME_OUT:
                    Toast.makeText(mContext, R.string.vercode_timeout, Toast.LENGTH_LONG).show();
                    break;
                case CHECKVER_ERROR:
                    Toast.makeText(mContext, R.string.vercode_null, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Holds the latest countdown started in the VERCODE_SUCCESS case; null until a code has been
     * sent.
     */
    private TimeCountUtil timec;

}

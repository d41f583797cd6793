/*
 * Lets the user share one device with another account by entering an email address. onCreate takes
 * the device serial from the "arg_uuid" intent extra and loads the matching DoorbellInfo from the
 * local LitePal database, then initView wires the toolbar, the email field and the done button. A
 * click validates the address, shows a blocking spinner and hands the request map and this
 * screen's handler to DoorbellAPI.device_user_share. The handler later dismisses that spinner and
 * either toasts success and closes the screen or toasts the failure code. Building the request
 * reads doorbellInfo, so a valid submission depends on the lookup in onCreate having found a row.
 */
package com.jaltevel.smartview.camera;

import com.jaltevel.smartview.GlobalDefinition;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.entity.DoorbellInfo;
import com.jaltevel.smartview.utils.CheckButtonTime;
import com.jaltevel.smartview.utils.CheckInputString;
import com.jaltevel.smartview.utils.DoorbellAPI;
import com.jaltevel.smartview.utils.ResultFailCode;
import com.jaltevel.smartview.utils.SetRequestBodyMap;
import com.jaltevel.smartview.utils.ToastUtils;

import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import org.litepal.crud.DataSupport;

public class ActivityShareOther extends MyBaseNoServiceActivity implements View.OnClickListener {


    private static final String TAG = "ActivityShareOther";
    private Context mContext;
    private EditText etShare;
    private TextInputLayout tiShare;
    private FancyButton btnShare;
    /**
     * Device serial from the intent, used both as the database key and in the share request; null
     * when the extra is absent.
     */
    private String sn;
    /**
     * First stored row whose sn matches; stays null when nothing matches or there is no intent.
     */
    private DoorbellInfo doorbellInfo;
    /**
     * Spinner shown while the share request runs; both handler branches cancel it and reset it to
     * null.
     */
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_other);
        mContext = this;
        Intent in = getIntent();
        if (in != null) {
            sn = in.getStringExtra("arg_uuid");
            List<DoorbellInfo> newsList = DataSupport//通过litepel 数据库操作
                    .where("sn = ?", sn)
                    .find(DoorbellInfo.class);
            // Only the first match is kept, so further rows with the same serial are ignored.
            if (newsList.size() > 0) {
                doorbellInfo = newsList.get(0);
            }
        }
        initView();
    }

    private void initView() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setTitle(R.string.action_setting);
                actionbar(bar, getApplicationContext(), R.string.device_share_list);
            }
        }

        etShare = (EditText) findViewById(R.id.et_share_eamil);
        tiShare = (TextInputLayout) findViewById(R.id.ti_share_email);
        btnShare  =(FancyButton) findViewById(R.id.btn_done);
        // Clicks are routed to this activity's own onClick, which switches on the view id.
        btnShare.setOnClickListener(this);


        etShare.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit clears the error that onClick set, so the message disappears as soon as
                // the user starts correcting the text.
                tiShare.setErrorEnabled(false);
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                Log.v(TAG, "点击了返回键");
                finish();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_done:
                // The whole validate-and-send path runs only when CheckButtonTime.isFastClick()
                // returns true; otherwise the click does nothing.
                if (CheckButtonTime.isFastClick()) {
                    String mEmailText = etShare.getText().toString();
                    CheckInputString checkInputString = new CheckInputString();
                    // Checks run in order and stop at the first failure, each setting its own
                    // error on the input layout: empty, then too long, then bad format; for
                    // example a 30-character address gets the length message before the format
                    // check is reached.
                    if (mEmailText.isEmpty()) {
                        tiShare.setErrorEnabled(true);
                        tiShare.setError(String.format("%s %s", getString(R.string.common_please_input), getString(R.string.user_email)));
                        break;
                    } else if (mEmailText.intern().length() < 1) {
                        tiShare.setErrorEnabled(true);
                        tiShare.setError("At least 1 characters");
                        break;
                    } else if (mEmailText.intern().length() > 25) {
                        tiShare.setErrorEnabled(true);
                        tiShare.setError(getString(R.string.user_password_toolong_25));
                        break;

                    } else if (!checkInputString.checkEmail1(mEmailText)) {
                        tiShare.setErrorEnabled(true);
                        tiShare.setError(String.format(getString(R.string.check_email)));
                        break;
                    } else {
                        // Not cancelable, so the user cannot dismiss it or submit again until the
                        // handler cancels it.
                        mDialog = new ProgressDialog(mContext);
                        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mDialog.setMessage(getString(R.string.please_wait));
                        mDialog.setIndeterminate(true);
                        mDialog.setCancelable(false);
                        mDialog.show();
                        closeSoftKeyboard();
                        //进行添加联系人的网络操作
                        Map<String,String> body = SetRequestBodyMap.set_DevicesUsreShare(sn, String.valueOf(doorbellInfo.getDevType()), mEmailText);

                        // The body carries the serial, the stored device type as a decimal string
                        // and the entered address; the outcome comes back to the handler as
                        // DEVICE_USER_SHARE or RESULT_FAIL.
                        DoorbellAPI.device_user_share(mContext,handler,body);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Built with the no-argument constructor while the activity is constructed, so messages are
     * handled on that thread's looper, where touching views is allowed.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DoorbellAPI.DEVICE_USER_SHARE:
                    // Both outcomes cancel and clear the spinner; the null check keeps a second
                    // reply from cancelling it twice.
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    Log.v(TAG,"分享其他用户成功!!!!" + msg.obj);
                    ToastUtils.showToast(mContext,"Share success",2000);
                    // Success closes the screen, while a failure leaves it open so the address can
                    // be edited and sent again.
                    finish();
                    break;
                case GlobalDefinition.RESULT_FAIL:
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    // msg.obj must be an Integer failure code, otherwise this cast throws.
                    ResultFailCode.toastFail(mContext, (int) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

}

package com.jaltevel.smartview.camera;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;

/**
 * 门铃 Wi-Fi 配网：输入 Wi-Fi 名称和密码，以 "ssid/pwd/channel" 交给 ActivityAddCamera
 */
public class FragmentAddDoorbellWIFI extends MyBaseFragment implements View.OnClickListener {

    private static final String TAG = "FragmentAddDoorbellWIFI";

    private EditText mSsid;
    private EditText mPwd;
    private TextInputLayout mTipSsid;

    public static FragmentAddDoorbellWIFI newInstance() {
        return new FragmentAddDoorbellWIFI();
    }

    /** 标题栏文字 */
    protected int titleRes() {
        return R.string.scr_wifi_doorbell_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_wifi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            MyBaseNoServiceActivity.actionbar(actionBar, mContext, titleRes());
        }
        mSsid = (EditText) view.findViewById(R.id.et_wifi_ssid);
        mPwd = (EditText) view.findViewById(R.id.et_wifi_pwd);
        mTipSsid = (TextInputLayout) view.findViewById(R.id.ti_wifi_ssid);
        mSsid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mTipSsid.setErrorEnabled(false);
            }
        });
        String ssid = currentSsid();
        if (ssid != null) {
            mSsid.setText(ssid);
        }
        view.findViewById(R.id.btn_wifi_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_wifi_next || mListener == null) {
            return;
        }
        String ssid = mSsid.getText().toString();
        if (ssid.isEmpty()) {
            mTipSsid.setErrorEnabled(true);
            mTipSsid.setError(getString(R.string.scr_wifi_ssid_empty));
            return;
        }
        closeSoftKeyboard();
        mListener.onFragmentInteraction(ActivityAddCamera.FRAGMENT_ADDCAMERA_WIFI_LINK,
                ssid + "/" + mPwd.getText().toString() + "/" + currentChannel());
    }

    private WifiInfo connectionInfo() {
        try {
            WifiManager wm = (WifiManager) mContext.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            return wm == null ? null : wm.getConnectionInfo();
        } catch (Exception e) {
            Log.v(TAG, "getConnectionInfo: " + e.getMessage());
            return null;
        }
    }

    /** 当前连接的 Wi-Fi 名称，未知时返回 null */
    private String currentSsid() {
        WifiInfo info = connectionInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        String ssid = info.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        if (ssid.isEmpty() || "<unknown ssid>".equals(ssid) || "0x".equals(ssid)) {
            return null;
        }
        return ssid;
    }

    /** 当前连接的 Wi-Fi 信道，未知时为 0 */
    private int currentChannel() {
        WifiInfo info = connectionInfo();
        int freq = info == null ? 0 : info.getFrequency();
        if (freq == 2484) {
            return 14;
        }
        if (freq >= 2412 && freq < 2484) {
            return (freq - 2407) / 5;
        }
        if (freq >= 5000 && freq <= 5900) {
            return (freq - 5000) / 5;
        }
        return 0;
    }
}

package com.jaltevel.smartview.camera;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;

/**
 * ActivityAddCamera 的首屏：选择添加设备的方式
 */
public class FragmentDeviceAddType extends MyBaseFragment implements View.OnClickListener {

    public static FragmentDeviceAddType newInstance() {
        return new FragmentDeviceAddType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_add_type, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            MyBaseNoServiceActivity.actionbar(actionBar, mContext, R.string.scr_add_device_title);
        }
        view.findViewById(R.id.btn_add_type_search).setOnClickListener(this);
        view.findViewById(R.id.btn_add_type_camera_wifi).setOnClickListener(this);
        view.findViewById(R.id.btn_add_type_doorbell_wifi).setOnClickListener(this);
        view.findViewById(R.id.btn_add_type_qrcode).setOnClickListener(this);
        view.findViewById(R.id.btn_add_type_help).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mListener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_add_type_search:
                mListener.onFragmentInteraction(ActivityAddCamera.Fragment_Search_Devices);
                break;
            case R.id.btn_add_type_camera_wifi:
                mListener.onFragmentInteraction(ActivityAddCamera.FRAGMENT_ADDCAMERA);
                break;
            case R.id.btn_add_type_doorbell_wifi:
                mListener.onFragmentInteraction(ActivityAddCamera.FRAGMENT_ADDCAMERA_WIFI);
                break;
            case R.id.btn_add_type_qrcode:
                mListener.onFragmentInteraction(ActivityAddCamera.FRAGMENT_ADDCAMERA_LAN);
                break;
            case R.id.btn_add_type_help:
                mListener.onFragmentInteraction(ActivityAddCamera.FRAGMENT_ADDCAMERA_1);
                break;
            default:
                break;
        }
    }
}

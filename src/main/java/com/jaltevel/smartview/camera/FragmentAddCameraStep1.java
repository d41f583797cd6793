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
 * 绑定失败后的复位帮助：复位设备后重新搜索，或手动输入 SN/PIN
 */
public class FragmentAddCameraStep1 extends MyBaseFragment implements View.OnClickListener {

    public static FragmentAddCameraStep1 newInstance() {
        return new FragmentAddCameraStep1();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_camera_step1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            MyBaseNoServiceActivity.actionbar(actionBar, mContext, R.string.scr_step1_title);
        }
        view.findViewById(R.id.btn_step1_search).setOnClickListener(this);
        view.findViewById(R.id.btn_step1_enter_snpin).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mListener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_step1_search:
                mListener.onFragmentInteraction(ActivityAddCamera.Fragment_Search_Devices);
                break;
            case R.id.btn_step1_enter_snpin:
                // 没有搜索结果，SN/PIN 页面以空白输入打开
                mListener.onFragmentInteraction(ActivityAddCamera.FRAGMENT_ADD_ENTERSNPIN);
                break;
            default:
                break;
        }
    }
}

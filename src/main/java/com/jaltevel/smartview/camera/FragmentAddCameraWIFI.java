package com.jaltevel.smartview.camera;

import com.jaltevel.smartview.R;

/**
 * 摄像头 Wi-Fi 配网：与门铃相同的表单，标题不同
 */
public class FragmentAddCameraWIFI extends FragmentAddDoorbellWIFI {

    public static FragmentAddCameraWIFI newInstance() {
        return new FragmentAddCameraWIFI();
    }

    @Override
    protected int titleRes() {
        return R.string.scr_wifi_camera_title;
    }
}

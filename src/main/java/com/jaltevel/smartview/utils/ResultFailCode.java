/*
 * Maps numeric result codes to short toast messages. The constants name the codes, and toastFail
 * compares its result against them one after another. It shows the string resource of the first
 * match for 2000, and a code not listed shows nothing.
 */
package com.jaltevel.smartview.utils;

import android.content.Context;

import com.jaltevel.smartview.R;

/**
 * aim： result错误码对照
 */
public class ResultFailCode {
    /*
    1024: 没有此设备
    1281:该设备已被绑定，请先解绑
    1282:设备不存在
    1283:本设备不支持此功能
    1284:本设备尚未录入数据中心
    */
    public static final int ERR_DATA_EXISTS = 1281;
    public static final int ERR_DATA_NOT_EXISTS = 1282;
    //用户没有登录，需要重新登录
    public static final int ERR_USER_NOT_LOGIN = 261;
    public static final int ERR_TYPE_NOT_EXISTS = 1283;
    public static final int ERR_DEVICE_NOT_REGISTER = 1284;

    public static final int ERR_NOT_PERMISSION = 262;
    public static final int ERR_DEVICE_NOT_EXIST = 1024;

    //当前登录的用户被登出，提示其他用户登录
    public static final int ERR_USER_LOGOUT = 520;
    //提交命令超时
    public static final int ERR_COMMAND_TIMEOUT = 258;
    //设备不存在，SN不正确
    public static final int ERR_SN_ERROR = 514;
    //登录失败
    public static final int ERR_LOGIN_FAILED = 518;
    //用户登录过了，不需要重新登陆
    public static final int ERR_LOGIN_EXIST = 519;

    //用户不存在请重新登录
    public static final int ERR_USER_NOT_EXIST = 517;

    // 网络连接超时或者没有网络
    public static final int ERR_CONNECT_FAIL = 556;
    /**
     * Several codes share a message: 1283, 258, 514, 518, 519 and 517 show device_addit, 1282 and
     * 1024 show device_exs, and 262 and 261 show device_nologin. For example, result 519 fails ten
     * tests and then shows device_addit. A code such as 0 matches none and shows no toast.
     */
    public static void toastFail(Context context, int result) {
        if (result == ERR_DATA_EXISTS) {
            ToastUtils.showToast(context, R.string.device_bud, 2000);
        } else if (result == ERR_DATA_NOT_EXISTS) {
            ToastUtils.showToast(context, R.string.device_exs, 2000);
        } else if (result == ERR_NOT_PERMISSION) {
            ToastUtils.showToast(context, R.string.device_nologin, 2000);
        }   else if (result == ERR_TYPE_NOT_EXISTS) {
            ToastUtils.showToast(context, R.string.device_addit, 2000);
        }  else if (result == ERR_DEVICE_NOT_REGISTER) {
            ToastUtils.showToast(context, R.string.device_no_reg, 2000);
        }   else if (result == ERR_DEVICE_NOT_EXIST) {
            ToastUtils.showToast(context, R.string.device_exs, 2000);
        }
        else if (result == ERR_USER_LOGOUT) {
            ToastUtils.showToast(context, R.string.Someone_Logged_in, 2000);
        }  else if (result == ERR_COMMAND_TIMEOUT) {
                ToastUtils.showToast(context, R.string.device_addit, 2000);
        } else if (result == ERR_SN_ERROR ) {
            ToastUtils.showToast(context, R.string.device_addit, 2000);
        }   else if (result ==  ERR_LOGIN_FAILED) {
                ToastUtils.showToast(context, R.string.device_addit, 2000);
            }else if (result == ERR_LOGIN_EXIST ) {
                        ToastUtils.showToast(context, R.string.device_addit, 2000);
        }  else if (result == ERR_USER_NOT_EXIST  ) {
            ToastUtils.showToast(context, R.string.device_addit, 2000);
        }  else if (result == ERR_USER_NOT_LOGIN   ) {
            ToastUtils.showToast(context, R.string.device_nologin, 2000);
        }
        else  if (result == ERR_CONNECT_FAIL   ) {
            // Network failure code 556 is the only one that shows check_network.
            ToastUtils.showToast(context, R.string.check_network, 2000);
    }

}

}

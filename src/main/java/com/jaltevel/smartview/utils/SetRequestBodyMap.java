/*
 * Builds request body maps, one static factory per request. Each factory puts its arguments under
 * fixed keys into a new HashMap<String, String> and returns it as a raw Map. Null arguments are
 * kept as null values, since HashMap accepts them.
 */
package com.jaltevel.smartview.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * aim：设置 网络请求体
 */
public class SetRequestBodyMap {
    /**
     * Gives the same keys and values as set_DevicesUsreEDITS.
     */
    public static Map set_DevicesInfo( String pkCudevId,String name) {
        Map<String, String> datas = new HashMap<>();

        datas.put("pkCudevId", pkCudevId);
        datas.put("name", name);

        return datas;
    }
    /**
     * aim：set requesrbody of add
     * 设备录入 请求体
     */
    public static Map set_DevicesUsreAdd(String name, String sn, String devtype) {
        Map<String, String> datas = new HashMap<>();
        datas.put("name", name);
        datas.put("sn", sn);
        // The key is lowercase devtype here, while the two share bodies below use devType.
        datas.put("devtype", devtype);

        return datas;
    }

    /**
     * aim：set requesrbody of edit_name
     * 设备修改 请求体
     */
    public static Map set_DevicesUsreEDITS(String pkCudevId, String name) {
        Map<String, String> datas = new HashMap<>();
        datas.put("pkCudevId", pkCudevId);
        datas.put("name", name);

        return datas;
    }
    /**
     * aim：set requesrbody of share_手机查看id
     * 分享手机User查看接口   分享手机查看id 请求体
     */
    public static Map set_DevicesUsreShareInfo(String sn, String devType) {
        Map<String, String> datas = new HashMap<>();
        datas.put("sn", sn);
        datas.put("devType", devType);

        return datas;
    }

    /**
     * aim：set requesrbody of share_手机edit
     * 分享手机 分享 请求体
     */
    public static Map set_DevicesUsreShare(String sn, String devType, String toUserEmail) {
        Map<String, String> datas = new HashMap<>();
        datas.put("sn", sn);
        datas.put("devType", devType);
        // The recipient's email is the only value that differs from the set_DevicesUsreShareInfo
        // body.
        datas.put("toUserEmail", toUserEmail);

        return datas;
    }
    /**
     * aim：set requesrbody of share_手机del
     *  分享手机 删除 请求体
     */
    public static Map set_DevicesUsreShareDel(String pkCudevId) {
        Map<String, String> datas = new HashMap<>();
        datas.put("pkCudevId", pkCudevId);
        Log.e("as","set_DevicesUsreShareDel pkCudevId="+pkCudevId);
        return datas;
    }

    /**
     * aim：set requesrbody of OTA
     *  设备 OTA  请求体
     */
    public static Map set_DevicesOTA(String sn) {
        Map<String, String> datas = new HashMap<>();
        datas.put("sn", sn);
        Log.v("cao","set_DevicesOTA sn=" + sn);
        return datas;
    }

    /**
     * aim：set requesrbody of CheckVercode
     *  设置判断验证码有效性
     */
    public static Map set_CheckVercode(String code, String email) {
        // The verification code and the email it was sent to travel together in one body.
        Map<String, String> datas = new HashMap<>();
        datas.put("code", code);
        datas.put("email",email );
        return datas;
    }
}

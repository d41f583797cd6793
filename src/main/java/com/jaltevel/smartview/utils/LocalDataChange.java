/*
 * Stores DoorbellInfo records parsed from JSON text in the local LitePal database. changeDevName
 * updates only the stored name of matching rows. Both addDev overloads copy fields from a
 * BaseInfoBean onto a DoorbellInfo and insert it with save().
 */
package com.jaltevel.smartview.utils;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.Gson;
import com.jaltevel.smartview.entity.BaseInfoBean;
import com.jaltevel.smartview.entity.DoorbellInfo;

import org.litepal.crud.DataSupport;

/**
 * aim：localDATA 本地数据改变
 */
public class LocalDataChange {
    /**
     * Only the name column changes, in every row whose sn equals the parsed sn; if no row matches,
     * the table is left unchanged.
     */
    public static void changeDevName(String response, DoorbellInfo doorbellInfo) {
        Gson gson = new Gson();
        DoorbellInfo doorbellInfo1 = gson.fromJson(response,DoorbellInfo.class);
        ContentValues values = new ContentValues();
        values.put("name",doorbellInfo1.getName());
        Log.v("cao","doorbellInfo.getId():"+doorbellInfo1.getId());
        DataSupport.updateAll(DoorbellInfo.class,values,"sn = ? ",doorbellInfo1.getSn());
    }

    public static void addDev(String response, DoorbellInfo doorbellInfo) {
        Gson gson = new Gson();
        DoorbellInfo doorbellInfo1 = gson.fromJson(response,DoorbellInfo.class);
        // The value from getBaseInfo is written back to JSON and parsed again as BaseInfoBean,
        // which turns whatever type it holds into a typed bean. Unlike the overload below,
        // firmware version and device photo are not copied.
        BaseInfoBean baseInfo = gson.fromJson(gson.toJson(doorbellInfo1.getBaseInfo()),BaseInfoBean.class);
        String psw = baseInfo.getPassword();
        doorbellInfo1.setPsw(psw);
        doorbellInfo1.setBaseInfoCreatetime(baseInfo.getCreatetime());
        doorbellInfo1.setBaseInfoUpdatetime(baseInfo.getUpdatetime());
        doorbellInfo1.setMacLan(baseInfo.getMacLan());
        doorbellInfo1.setSubSN(baseInfo.getSubSN());
        doorbellInfo1.save();
    }
    /**
     * Changes the caller's DoorbellInfo in place before saving it, so the caller sees the copied
     * fields afterwards.
     */
    public static void addDev(BaseInfoBean baseInfo, DoorbellInfo doorbellInfo) {
        Gson gson = new Gson();
        String psw = baseInfo.getPassword();
        doorbellInfo.setPsw(psw);
        doorbellInfo.setFirmwareVersion(baseInfo.getFirmwareVersion());
        doorbellInfo.setBaseInfoCreatetime(baseInfo.getCreatetime());
        doorbellInfo.setBaseInfoUpdatetime(baseInfo.getUpdatetime());
        doorbellInfo.setMacLan(baseInfo.getMacLan());
        doorbellInfo.setDevPhoto(baseInfo.getDevPhoto());
        Log.e("as","baseInfo.getDevPhoto()"+baseInfo.getDevPhoto());
        doorbellInfo.setSubSN(baseInfo.getSubSN());
        Log.v("cao","baseInfo.getMacLan()="+baseInfo.getMacLan());
        doorbellInfo.save();
    }
}

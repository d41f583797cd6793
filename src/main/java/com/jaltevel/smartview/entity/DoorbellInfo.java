/*
 * Per-device record that LitePal can persist through its DataSupport base and that can be passed
 * around as Serializable. It puts the base-info fields (photo, firmware, subSN, registration time,
 * MAC, sn) beside account-link fields (device and user ids, user type, password) and the two push
 * flags, and also carries a baseInfo object of the type parameter T. TypeCameraHolder reads name,
 * userType, subSN and pushPirFlag from it to fill one list row. The accessors pass values straight
 * through; clone is the only method with logic.
 */
package com.jaltevel.smartview.entity;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

public class DoorbellInfo<T> extends DataSupport implements Serializable {

    /*devType: 设备类型
    pkCudevId: 设备ID
    pkCuserId: 用户ID
    createTime: 创建时间
    updateTime: 记录更新时间
    name: 名字
    userType: 用户类型 0:拥有者 其他:共享*/

    private int userType;
    private int devType;
    private String name;
    /**
     * Stored as a string; TypeCameraHolder turns the motion switch off for "0" and on for "1" and
     * leaves it unchanged for any other value.
     */
    private String pushPirFlag; //推送
    private String pushButtonFlag; //按钮
    /**
     * Typed by T, but TypeCameraHolder uses the raw DoorbellInfo type, where T is erased and
     * getBaseInfo returns Object.
     */
    private T baseInfo;
    private String devPhoto;
    private String firmwareVersion;
    private String subSN;
    private String regeditTime;
    /**
     * Kept apart from createTime and updateTime; no method here copies values between the two
     * pairs.
     */
    private String baseInfoUpdatetime;
    private String baseInfoCreatetime;
    private String macLan;
    private String sn;

    private String devInfo;
    private String createTime;
    private String updateTime;
    private int id;
    private String pkCudevId;
    private String pkCuserId;
    private String psw;
    /**
     * Starts false; read with ischecked() and written with setIschecked().
     */
    private boolean ischecked = false;



    public String getPushPirFlag() {
        return pushPirFlag;
    }

    public void setPushPirFlag(String pushPirFlag) {
        this.pushPirFlag = pushPirFlag;
    }

    public String getPushButtonFlag() {
        return pushButtonFlag;
    }

    public void setPushButtonFlag(String pushButtonFlag) {
        this.pushButtonFlag = pushButtonFlag;
    }

    public String getDevPhoto() {
        return devPhoto;
    }

    public void setDevPhoto(String devPhoto) {
        this.devPhoto = devPhoto;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getSubSN() {
        return subSN;
    }

    public void setSubSN(String subSN) {
        this.subSN = subSN;
    }

    public String getRegeditTime() {
        return regeditTime;
    }

    public void setRegeditTime(String regeditTime) {
        this.regeditTime = regeditTime;
    }

    public String getBaseInfoUpdatetime() {
        return baseInfoUpdatetime;
    }

    public void setBaseInfoUpdatetime(String baseInfoUpdatetime) {
        this.baseInfoUpdatetime = baseInfoUpdatetime;
    }

    public String getBaseInfoCreatetime() {
        return baseInfoCreatetime;
    }

    public void setBaseInfoCreatetime(String baseInfoCreatetime) {
        this.baseInfoCreatetime = baseInfoCreatetime;
    }

    public String getMacLan() {
        return macLan;
    }

    public void setMacLan(String macLan) {
        this.macLan = macLan;
    }

    public String getDevInfo() {
        return devInfo;
    }

    public void setDevInfo(String devInfo) {
        this.devInfo = devInfo;
    }

    public boolean ischecked() {
        return ischecked;
    }

    public void setIschecked(boolean ischecked) {
        this.ischecked = ischecked;
    }

    public String getPkCudevId() {
        return pkCudevId;
    }

    public void setPkCudevId(String pkCudevId) {
        this.pkCudevId = pkCudevId;
    }

    public String getPkCuserId() {
        return pkCuserId;
    }

    public void setPkCuserId(String pkCuserId) {
        this.pkCuserId = pkCuserId;
    }

    /**
     * TypeCameraHolder shows 0 as Owner and any other value as Share; an unset field reads 0, so
     * it shows as Owner.
     */
    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public T getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(T baseInfo) {
        this.baseInfo = baseInfo;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getPsw() {
        return psw;
    }

    public void setPsw(String psw) {
        this.psw = psw;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public DoorbellInfo clone() throws CloneNotSupportedException {
        DoorbellInfo doorbellInfo = null;
        try {
            doorbellInfo = (DoorbellInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return doorbellInfo;
    }
}

/*
 * Plain mutable holder for one device's base record: photo location, firmware version, sub serial,
 * numeric type, registration time, password, LAN MAC, record times and a separate sn. Each getter
 * returns the field as last set and each setter stores its argument unchecked, so every String
 * starts null and devType starts 0 until set.
 */
package com.jaltevel.smartview.entity;

public class BaseInfoBean {

    /*devPhoto: 设备头像URL
    firmwareVersion: 固件版本号
    subSN: 设备序列号
    devType: 设备类型
    regeditTime: 注册时间
    password: 设备密码
    macLan: 设备本地mac地址
    updatetime: 记录更新时间
    createtime: 记录创建时间*/

    private String devPhoto;
    private String firmwareVersion;
    private String subSN;
    /**
     * Kept as an int, unlike the other fields; unset it reads 0.
     */
    private int devType;
    private String regeditTime;
    private String password;
    private String macLan;

    /**
     * Both record times are opaque strings; nothing here parses or orders them.
     */
    private String createtime;
    private String updatetime;
    /**
     * Independent of subSN: neither setter touches the other field.
     */
    private String sn;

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

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public String getRegeditTime() {
        return regeditTime;
    }

    public void setRegeditTime(String regeditTime) {
        this.regeditTime = regeditTime;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMacLan() {
        return macLan;
    }

    public void setMacLan(String macLan) {
        this.macLan = macLan;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}

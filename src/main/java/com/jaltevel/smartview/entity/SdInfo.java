/*
 * Holds a checked flag, false by default, and a string payload, empty by default.
 */
package com.jaltevel.smartview.entity;

public class SdInfo {
    private boolean ischecked = false;
    private String mDatas = "";

    public SdInfo() {
    }

    public SdInfo(String Datas) {
        this.mDatas = Datas;
    }

    public boolean ischecked() {
        return ischecked;
    }

    public void setIschecked(boolean ischecked) {
        this.ischecked = ischecked;
    }

    public String getmDatas() {
        return mDatas;
    }

    public void setmDatas(String mDatas) {
        this.mDatas = mDatas;
    }
    private String[] times;

    /**
     * Stores only times; mDatas keeps its empty-string default.
     */
    public SdInfo(String[] times) {
        this.times = times;
    }

}

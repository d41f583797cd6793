/*
 * Holds one cloud push record of a device, parsed by Gson by field name; event and status carry
 * the values the call-list filters query on, and imgName and videoName name the record's media.
 */
package com.jaltevel.smartview.mycenter;

/**
 * 云端推送消息记录（user/pushmsg 返回的 data 数组元素，Gson 按字段名解析）
 */
public class PushMSG {
    private String sn;
    /** button：门铃呼叫；pir：移动侦测 */
    private String event;
    /** 呼叫状态：0 未接，1 已接 */
    private int status;
    private String imgName;
    private String videoName;
    /** "yyyy-MM-dd HH:mm:ss" */
    private String createTime;
    /** 毫秒时间戳 */
    private Long createTimeStamp;

    public String getSn() {
        return sn;
    }

    public String getEvent() {
        return event;
    }

    public int getStatus() {
        return status;
    }

    public String getImgName() {
        return imgName;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * A boxed Long, so it is null when the response has no timestamp.
     */
    public Long getCreateTimeStamp() {
        return createTimeStamp;
    }
}

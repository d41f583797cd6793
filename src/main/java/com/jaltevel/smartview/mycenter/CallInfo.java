/*
 * Serializable record of one camera call event, with its id, host UUID, time, type, camera name,
 * image URI, type details and room held as public strings.
 */
package com.jaltevel.smartview.mycenter;

import java.io.Serializable;

public class CallInfo implements Serializable{
    public String callID;
    public String callUUid;//用于保存主机UUID；
    public String callTime;
    public String callType;
    public String callName;//摄像头名称
    public String calliconuri;//摄像头图片
    public String calltypeinfo;
    public String callRoom;


    /**
     * callUUid is not set by this constructor and stays null until assigned directly.
     */
    public CallInfo(String callID, String callTime, String callType, String callName, String calliconuri, String calltypeinfo, String callRoom) {
        this.callID = callID;
        this.callTime = callTime;
        this.callType = callType;
        this.callName = callName;
        this.calliconuri = calliconuri;
        this.calltypeinfo = calltypeinfo;
        this.callRoom = callRoom;

    }
    /**
     * Allows building an instance field by field.
     */
    public CallInfo() {
    }

}

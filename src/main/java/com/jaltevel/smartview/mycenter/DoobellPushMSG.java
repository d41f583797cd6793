/*
 * Holds a doorbell's latest push message, its serial number and image name, filled by Gson by
 * field name.
 */
package com.jaltevel.smartview.mycenter;

/**
 * 门铃最新一条推送消息（doorbell/user/pushmsg 返回的 data 数组元素，Gson 按字段名解析）
 */
public class DoobellPushMSG {
    private String sn;
    private String imgName;

    public String getSn() {
        return sn;
    }

    public String getImgName() {
        return imgName;
    }
}

/*
 * Carries one user a device is shared with, as parsed by Gson from the share-info response; no
 * setter or constructor assigns the fields, so only Gson's field parsing fills them.
 */
package com.jaltevel.smartview.entity;

/**
 * 设备分享用户信息（云端 devices/user/shareinfo 返回的 data 数组元素，Gson 解析）
 */
public class ShareToData {
    private String pkCudevId;
    private String nickname;
    private String email;
    private String photo;
    private String createTime;

    public String getPkCudevId() {
        return pkCudevId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoto() {
        return photo;
    }

    public String getCreateTime() {
        return createTime;
    }
}

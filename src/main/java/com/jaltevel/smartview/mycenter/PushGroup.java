/*
 * Groups the push messages of one day: date holds the yyyy-MM-dd key and list holds that day's
 * PushMSG entries, both assigned through setters.
 */
package com.jaltevel.smartview.mycenter;

import java.util.ArrayList;

/**
 * 同一天（yyyy-MM-dd）的推送消息分组
 */
public class PushGroup {
    private String date;
    private ArrayList<PushMSG> list;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public ArrayList<PushMSG> getList() {
        return list;
    }

    public void setList(ArrayList<PushMSG> list) {
        this.list = list;
    }
}

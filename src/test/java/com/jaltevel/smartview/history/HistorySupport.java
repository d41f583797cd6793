package com.jaltevel.smartview.history;

import com.jaltevel.smartview.AppTestBase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jaltevel.smartview.R;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Cloud calls made from another session (the add screen's doorbell/user/add, answering a call), and row texts. */
final class HistorySupport {
    private static final String CLOUD = "https://mqtt.smartview.example:8080/cloud_platform_api/";

    private HistorySupport() {
    }

    /** Logs in as email and makes each call (path with query) with that session; returns the last answer. */
    static String asUser(String email, String password, String... paths) {
        String session = AppTestBase.session(email, password);
        String r = null;
        for (String p : paths) {
            r = AppTestBase.call("POST", p, session, null);
            if (!r.contains("\"result\":0")) throw new AssertionError(p + ": " + r);
        }
        return r;
    }

    /** Noon of the day daysAgo days before today, plus minutes, in ms. */
    static long at(int daysAgo, int minutes) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c.getTimeInMillis() + minutes * 60000L;
    }

    static String date(long t) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t));
    }

    static String time(long t) {
        return new SimpleDateFormat("HH:mm:ss").format(new Date(t));
    }

    /** The call rows shown: "[date ]time type", the date only where a row starts a day. */
    static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView d = row.findViewById(R.id.tv_call_date);
            out.add((d.getVisibility() == View.VISIBLE ? d.getText() + " " : "")
                    + ((TextView) row.findViewById(R.id.tv_call_time)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_call_type)).getText());
        }
        return out;
    }

}

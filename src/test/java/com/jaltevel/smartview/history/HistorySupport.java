package com.jaltevel.smartview.history;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jaltevel.smartview.R;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Cloud calls made from another session (the add screen's doorbell/user/add, answering a call), and row texts. */
final class HistorySupport {
    private static final String CLOUD = "http://mqtt.smartview.example:8080/cloud_platform_api/";

    private HistorySupport() {
    }

    /** Logs in as email and makes each call (path with query) with that session; returns the last answer. */
    static String asUser(String email, String password, String... paths) {
        String session = call("v1/user/login?username=" + email + "&password=" + password, null);
        String r = null;
        for (String p : paths) {
            r = call(p, session);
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

    private static String call(String path, String session) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(CLOUD + path).openConnection();
            c.setRequestMethod("POST");
            if (session != null) c.setRequestProperty("Cookie", session);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = c.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            String cookie = c.getHeaderField("Set-Cookie");
            return session == null ? cookie.substring(0, cookie.indexOf(';')) : out.toString("UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}

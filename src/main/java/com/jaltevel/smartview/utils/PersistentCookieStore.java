package com.jaltevel.smartview.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookie store kept in SharedPreferences so the session survives a restart.
 * The app talks to one cloud under several host names, and the session cookie saved at sign-up or
 * login goes with every later call: so one entry per cookie name, a newer cookie of the same name
 * replaces the old one, and an expired cookie is dropped. Each entry is the okhttp Cookie fields
 * (name, value, expiresAt, domain, path, secure, httpOnly, hostOnly) as a small JSON string.
 */
public class PersistentCookieStore {
    private static final String TAG = "PersistentCookieStore";

    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
    }

    private static boolean expired(Cookie cookie) {
        return cookie.expiresAt() < System.currentTimeMillis();
    }

    /** Stores the cookie; an already expired cookie removes the stored one. */
    public synchronized void add(HttpUrl url, Cookie cookie) {
        if (cookie == null) return;
        if (expired(cookie)) {
            prefs.edit().remove(cookie.name()).apply();
        } else {
            prefs.edit().putString(cookie.name(), encode(cookie)).apply();
        }
    }

    /** The stored, unexpired cookies for a call to the cloud. */
    public synchronized List<Cookie> get(HttpUrl url) {
        return getCookies();
    }

    /** All stored, unexpired cookies. */
    public synchronized List<Cookie> getCookies() {
        List<Cookie> list = new ArrayList<>();
        for (Map.Entry<String, ?> e : new TreeMap<>(prefs.getAll()).entrySet()) {
            Cookie c = checked(e.getKey(), String.valueOf(e.getValue()));
            if (c != null) list.add(c);
        }
        return list;
    }

    private Cookie checked(String key, String value) {
        Cookie c = decode(value);
        if (c == null || expired(c)) {
            prefs.edit().remove(key).apply();
            return null;
        }
        return c;
    }

    static String encode(Cookie c) {
        try {
            JSONObject o = new JSONObject();
            o.put("name", c.name());
            o.put("value", c.value());
            o.put("expiresAt", c.expiresAt());
            o.put("domain", c.domain());
            o.put("path", c.path());
            o.put("secure", c.secure());
            o.put("httpOnly", c.httpOnly());
            o.put("hostOnly", c.hostOnly());
            return o.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    static Cookie decode(String s) {
        if (s == null) return null;
        try {
            JSONObject o = new JSONObject(s);
            Cookie.Builder b = new Cookie.Builder()
                    .name(o.getString("name"))
                    .value(o.getString("value"))
                    .expiresAt(o.getLong("expiresAt"))
                    .path(o.optString("path", "/"));
            String domain = o.getString("domain");
            if (o.optBoolean("hostOnly", true)) b.hostOnlyDomain(domain); else b.domain(domain);
            if (o.optBoolean("secure", false)) b.secure();
            if (o.optBoolean("httpOnly", false)) b.httpOnly();
            return b.build();
        } catch (Exception e) {
            Log.v(TAG, "bad stored cookie: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        return "PersistentCookieStore" + getCookies();
    }
}

package com.jaltevel.smartview.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookie store kept in SharedPreferences so the session survives a restart.
 * One entry per cookie, keyed "host|name": a newer cookie of the same name for the same host
 * replaces the old one, and an expired cookie is dropped. Each entry is the okhttp Cookie fields
 * (name, value, expiresAt, domain, path, secure, httpOnly, hostOnly) as a small JSON string.
 */
public class PersistentCookieStore {
    private static final String TAG = "PersistentCookieStore";
    public static final String COOKIE_PREFS = "CookiePrefsFile";
    private static final String SEP = "|";

    private final SharedPreferences prefs;
    /** Used only when no context is available (no persistence then). */
    private static final Map<String, String> memory = new HashMap<>();

    public PersistentCookieStore(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            prefs = (app != null ? app : context).getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        } else {
            prefs = null;
        }
    }

    private static String key(String host, String name) {
        return host + SEP + name;
    }

    private Map<String, String> entries() {
        TreeMap<String, String> all = new TreeMap<>();
        if (prefs == null) {
            synchronized (memory) {
                all.putAll(memory);
            }
            return all;
        }
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getValue() instanceof String && e.getKey().contains(SEP)) {
                all.put(e.getKey(), (String) e.getValue());
            }
        }
        return all;
    }

    private void put(String key, String value) {
        if (prefs == null) {
            synchronized (memory) {
                if (value == null) memory.remove(key); else memory.put(key, value);
            }
        } else if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    private static boolean expired(Cookie cookie) {
        return cookie.expiresAt() < System.currentTimeMillis();
    }

    /** Stores the cookie under the url's host; an already expired cookie removes the stored one. */
    public synchronized void add(HttpUrl url, Cookie cookie) {
        if (url == null || cookie == null) return;
        String key = key(url.host(), cookie.name());
        if (expired(cookie)) {
            put(key, null);
        } else {
            put(key, encode(cookie));
        }
    }

    /** The stored, unexpired cookies for the url's host. */
    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> list = new ArrayList<>();
        if (url == null) return list;
        String prefix = url.host() + SEP;
        for (Map.Entry<String, String> e : entries().entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                Cookie c = checked(e.getKey(), e.getValue());
                if (c != null) list.add(c);
            }
        }
        return list;
    }

    /** All stored, unexpired cookies (of every host). */
    public synchronized List<Cookie> getCookies() {
        List<Cookie> list = new ArrayList<>();
        for (Map.Entry<String, String> e : entries().entrySet()) {
            Cookie c = checked(e.getKey(), e.getValue());
            if (c != null) list.add(c);
        }
        return list;
    }

    /** Drops every stored cookie. */
    public synchronized boolean removeAll() {
        for (String key : entries().keySet()) {
            put(key, null);
        }
        return true;
    }

    private Cookie checked(String key, String value) {
        Cookie c = decode(value);
        if (c == null || expired(c)) {
            put(key, null);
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

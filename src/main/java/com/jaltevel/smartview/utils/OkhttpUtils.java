package com.jaltevel.smartview.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.MyApplication;
import com.jaltevel.smartview.user.User;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asynchronous requests through the shared client (MyApplication.getOkHttpClientInstance()),
 * whose cookie jar sends the saved session cookie. Callbacks run on okhttp's thread.
 */
public class OkhttpUtils {
    private static final String TAG = "OkhttpUtils";
    /** The login request FragmentLogin sends. */
    public static final String LOGIN_URL = "https://mqtt.doorbell-cloud.example:8080/cloud_platform_api/v1/user/login";
    /** The client id FragmentLogin sends. */
    public static final int CLIENT = 2;

    /** GET url with params added as query parameters and headers (either may be null). */
    public static void getHttp(String url, Map<String, String> params, Map<String, String> headers, Callback callback) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            callback.onFailure(null, new IOException("bad url: " + url));
            return;
        }
        HttpUrl.Builder ub = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                ub.addQueryParameter(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        Request.Builder rb = new Request.Builder().url(ub.build()).get();
        send(rb, headers, callback);
    }

    /** POST url with params as a form body and headers (either may be null). */
    public static void postHttp(String url, Map<String, String> params, Map<String, String> headers, Callback callback) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            callback.onFailure(null, new IOException("bad url: " + url));
            return;
        }
        FormBody.Builder fb = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                fb.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        Request.Builder rb = new Request.Builder().url(httpUrl).post(fb.build())
                .addHeader("Content-Type", "application/x-www-form-urlencoded");
        send(rb, headers, callback);
    }

    private static void send(Request.Builder rb, Map<String, String> headers, Callback callback) {
        rb.addHeader("Accept", "application/json");
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) rb.header(e.getKey(), e.getValue());
            }
        }
        MyApplication.getOkHttpClientInstance().newCall(rb.build()).enqueue(callback);
    }

    /**
     * Logs in again with the saved user (email and password), sending the same form as
     * FragmentLogin, so the server sets a new session cookie. tag names the request that failed
     * and is only logged. On a reply with result 0 the nickname and the two push switches are
     * saved as FragmentLogin does and the response is handed to callback.onResponse (its body is
     * still unread); a reply with another result, or no saved user, goes to callback.onFailure.
     */
    public static void login(final User user, final Context context, final String tag, final Callback callback) {
        Log.v(TAG, "login again, tag: " + tag);
        if (user == null || user.mEmail == null || user.mPassword == null) {
            callback.onFailure(null, new IOException("no saved user"));
            return;
        }
        String pushservice = "";
        String token = "";
        if (context != null) {
            pushservice = context.getSharedPreferences("pushservice", Context.MODE_PRIVATE).getString("pushservice", "");
            token = context.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "");
        }
        FormBody body = new FormBody.Builder()
                .add("username", "" + user.mEmail)
                .add("password", "" + user.mPassword)
                .add("client", "" + CLIENT)
                .add("clientname", "android")
                .add("pushservice", "" + pushservice)
                .add("pushToken", "" + token)
                .add("appname", "")
                .build();
        Request request = new Request.Builder().url(LOGIN_URL).post(body)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Accept", "application/json").build();
        MyApplication.getOkHttpClientInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.code() == 200) {
                    int res;
                    try {
                        JSONObject obj = new JSONObject(response.peekBody(1024 * 1024).string());
                        res = obj.getInt("result");
                        if (res == 0) {
                            JSONObject userobj = obj.optJSONObject("data");
                            if (userobj != null) saveUser(user, context, userobj);
                        }
                    } catch (Exception e) {
                        res = -1;
                    }
                    if (res != 0) {
                        response.close();
                        callback.onFailure(call, new IOException("login failed, result " + res));
                        return;
                    }
                }
                callback.onResponse(call, response);
            }
        });
    }

    private static void saveUser(User user, Context context, JSONObject userobj) {
        if (userobj.has("nickname")) user.mNickName = userobj.optString("nickname");
        if (context == null) return;
        if (userobj.has("pushPirFlag")) {
            SharedPreferences.Editor editor = context.getSharedPreferences("switchAmotion", Context.MODE_PRIVATE).edit();
            editor.putString("switchAmotion", userobj.optString("pushPirFlag"));
            editor.apply();
        }
        if (userobj.has("pushButtonFlag")) {
            SharedPreferences.Editor editor = context.getSharedPreferences("switchCall", Context.MODE_PRIVATE).edit();
            editor.putString("switchCall", userobj.optString("pushButtonFlag"));
            editor.apply();
        }
    }
}

/*
 * Abstract okhttp3 Callback adding Request- and Response-only overloads; subclasses must still
 * implement the Call-based Callback methods.
 */
package com.jaltevel.smartview.utils;

import android.util.Log;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public abstract class OkHttpCallBack implements Callback {

    public void onFailure(Request request, IOException e) {
        Log.e("", "=====net error======");
    }


    public void onResponse(Response response) throws IOException {

    }
}

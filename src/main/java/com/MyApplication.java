/*
 * Application subclass that, on start, sets up the push SDK, fixes the login and signup URLs,
 * keeps the application context in a static field and registers a crash handler; attachBaseContext
 * installs MultiDex before any of this. Other code reaches shared state through static members:
 * the context, a lazily built OkHttpClient and a TLS socket factory built from the system's
 * default trust. The client's cookie jar saves response cookies and, for every request other than
 * login or signup, sends back cookies saved under the signup URL or else the login URL. onCreate
 * must run before the client or any CookiesManager is created, since both read mContext and the
 * two URLs.
 */
package com;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.jaltevel.smartview.utils.CrashHandler;
import com.jaltevel.smartview.utils.PersistentCookieStore;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.litepal.LitePalApplication;

public class MyApplication extends LitePalApplication{
    private  static  final  String TAG="MyApplication";
    private static String downloadPic="false";
    /**
     * The getters and setters below are instance methods but read and write static fields, so
     * every instance shares one value for each.
     */
    private static int visitService=0;

    private static boolean ispush=false;

    public boolean getIspush(){ return ispush; }

    public void setIspush(boolean ispush){ this.ispush=ispush; }

    public int getVisitService() {
        return this.visitService;
    }
    public void setVisitService(int _visitService) {this.visitService=_visitService;}

    public String getDownloadPic() {
        return this.downloadPic;
    }
    public void setDownloadPic(String downloadPic) {this.downloadPic=downloadPic;}


    private static Context mContext;
    @Override
    public void onCreate() {
        super.onCreate();

        JPushInterface.setDebugMode(true);// 设置开启日志,发布时请关闭日志
        JPushInterface.init(this);

        Log.v(TAG,"MyApplication   onCreate");
        // HttpUrl.parse yields null on a malformed string; the cookie jar compares request URLs
        // against these two with equals, so they need to be set before the first request.
        loginUrl= HttpUrl.parse("https://mqtt.smartview.example:8080/cloud_platform_api/v1/user/login");
        sigupUrl= HttpUrl.parse("https://mqtt.smartview.example:8080/cloud_platform_api/v1/user/reg");
        mContext = this.getApplicationContext();

        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes held in secondary dex files can be loaded by the time
        // onCreate executes.
        MultiDex.install(this);
    }

    public static Context getGlobalContext(){
        return mContext;
    }


    public static HttpUrl loginUrl;
    public static HttpUrl sigupUrl;


    private static OkHttpClient mOkHttpClient ;

    /**
     * Double-checked lazy creation guarded by a lock on Application.class; if building throws, the
     * error is printed, null is returned and the next call tries again.
     */
    public static OkHttpClient getOkHttpClientInstance(){

        if(mOkHttpClient == null) {
            synchronized (Application.class) {
                if (mOkHttpClient == null) {
                    try {
                        mOkHttpClient = new OkHttpClient.Builder()
                                .cookieJar(new CookiesManager() {
                                    //maintain cookies and implement strategy of saving and loading

                                    private final PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);

                                    @Override
                                    public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                                        Log.v(TAG, "saveFromResponse cookies:" + (list != null ? list.size() : 0));
                                        // Each cookie is stored under the URL of the response that
                                        // set it; a null or empty list stores nothing.
                                        if (list != null && list.size() > 0) {
                                            for (Cookie item : list) {
                                                cookieStore.add(url, item);
                                            }
                                        }

                                        Log.e(TAG, "OkHttpClient saveFromResponse cookieStore = " + cookieStore);
                                        Log.v(TAG, "OkHttpClient saveFromResponse:" + "HttpUrl:" + url + ",cookies:" + list.size() + ",cookies.hashCode():" + list.hashCode());
                                    }

                                    @Override
                                    public List<Cookie> loadForRequest(HttpUrl url) {
                                        Log.v(TAG, url + "  loadForRequest");
                                        // Login and signup requests always get an empty list, so
                                        // they never carry stored cookies.
                                        if (url.equals(loginUrl) || url.equals(sigupUrl)) {
                                            List<Cookie> cookies = null;
                                            Log.v(TAG, "不是登录url执行了这条语句 cookies:" + cookies);
                                            return cookies != null ? cookies : new ArrayList<>();
                                        }
                                        // 其他请求使用注册或登录时保存的 cookie
                                        List<Cookie> cookies = cookieStore.get(sigupUrl);
                                        Log.v(TAG, "sigupUrl:" + sigupUrl + ",   cookies: " + cookies.size());
                                        // Falls back to cookies saved under the login URL when
                                        // none are stored under signup; for example, a user who
                                        // only logged in gets the login cookies on every later
                                        // request.
                                        if ((cookies==null || cookies.size() <= 0)&&(url!=loginUrl))  {
                                            cookies=cookieStore.get(loginUrl);
                                        }
                                        Log.v(TAG, "不是登录url执行了这条语句 cookies:" + (cookies != null ? cookies.size() : 0));
                                        // Never returns null; an empty list means the request goes
                                        // out without cookies.
                                        return cookies != null ? cookies : new ArrayList<Cookie>();
                                    }
                                })
                                .build();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mOkHttpClient;

    }


    /**
     * Builds a TLS socket factory whose trust comes from the platform's default trust store; any
     * lookup or init failure is thrown to the caller.
     */
    public static javax.net.ssl.SSLSocketFactory getSSLSocketFactory() throws Exception {
        // 使用系统默认的证书校验
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        SSLContext sslContext = null;
        sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered.
        sslContext.init(null, trustManagers, new SecureRandom());
        return sslContext.getSocketFactory();
    }



    /**
     * Cookie jar that stores cookies under the response URL and returns whatever the store holds
     * for the request URL; its store is built from mContext when an instance is created.
     */
    public static class CookiesManager implements CookieJar {
        //maintain cookies and implement strategy of saving and loading

        private final PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> list) {
            if (list != null && list.size() > 0) {
                for (Cookie item : list) {
                    cookieStore.add(url, item);
                }
                Log.e(TAG, "  CookiesManager saveFromResponse cookieStore = " + cookieStore);
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {

            return cookieStore.get(url);
        }

    }
}

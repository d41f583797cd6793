/*
 * Downloads a picture named by Intent extras into an app pictures folder, one download at a time.
 * onStartCommand reads the extras, picks the visitor_pic or doorbell_pic folder and does one of
 * three things: calls downloadPic at once, starts a DownloadThread that calls it after 5 seconds,
 * or appends the request to callInfos while another download is running. downloadPic enqueues an
 * OkHttp GET, copies the body into a file and broadcasts pictures_ok or pictures_fail. When a
 * request ends, checkDownloadTask starts the next queued one or sets downloadOk back to true. The
 * callbacks read dir, screenshotIcon and retryCount as fields, so later start commands can change
 * them during a download.
 */
package com.jaltevel.smartview.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.MyApplication;
import com.jaltevel.smartview.mycenter.CallInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * aim： 访客图片和截图图片的下载器
 */
public class DownloadService extends Service {

    private static String TAG = DownloadService.class.getSimpleName();

    private MyBinder mBinder = new MyBinder();
    /**
     * Extra keys read in onStartCommand; a non-null PUSH_PIC value selects the visitor_pic folder
     * and that name, otherwise the SCREENSHOT_PIC value is used with doorbell_pic.
     */
    public static final String PUSH_PIC = "pushPIC";
    public static final String SCREENSHOT_PIC = "screenshotPIC";
    public static final String PUSH_UID = "pushUID";

    private String pushIcon;//推送时候的图标
    private String screenshotIcon;//截图时候的图标
    private String mIcon;
    private String mUid;
    private File dir;

    /**
     * Counts failed attempts for the current picture; it is reset to 0 before each new picture,
     * and a retry happens only while it stays below 3.
     */
    private int retryCount;//下载失败的次数
    private MyApplication myApplication;
    /**
     * True only while no download is running. It is static, so every instance of this service
     * shares it. A start sets it false, and it returns to true only when a request ends with an
     * empty queue.
     */
    private static boolean downloadOk = true;
    private CallInfo callInfo;
    /**
     * Requests that arrived while a download was running, in arrival order; checkDownloadTask
     * takes them from index 0.
     */
    private ArrayList<CallInfo> callInfos = new ArrayList<>();

    private String tag;
    /**
     * Extra key for the delay choice: "0" downloads at once, and any other value or a missing
     * extra waits 5 seconds.
     */
    public static final String PUSH_TAG = "pushtag";


    public DownloadService() {
        Log.v(TAG, "DownloadService");
    }

    public class MyBinder extends Binder {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "DownloadService :" + this.hashCode());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        myApplication = (MyApplication) getApplication();
        // Marks the picture as not yet downloaded in application state on every start command; it
        // is set again only after a completed copy in onResponse.
        myApplication.setDownloadPic("false");
        if (intent != null) {
            pushIcon = intent.getStringExtra(PUSH_PIC);
            screenshotIcon = intent.getStringExtra(SCREENSHOT_PIC);
            mUid = intent.getStringExtra(PUSH_UID);
            tag = intent.getStringExtra(PUSH_TAG);
            Log.v(TAG, "tag:" + tag);
            //判断来自哪里，screenShot还是push
            if (pushIcon != null) {
                //来自推送
                dir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/visitor_pic");
                // getExternalFilesDir returns null when external storage is not available, and the
                // app's internal files folder is used then.
                if (dir == null) {
                    dir = getFilesDir();
                }
                mIcon = pushIcon;
            } else {
                //来自截图
                dir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/doorbell_pic");
                if (dir == null) {
                    dir = getFilesDir();
                }
                mIcon = screenshotIcon;
            }

            // Drops the reference to an earlier queued request; a new CallInfo is made below if
            // this request has to wait.
            if (callInfo != null) {
                callInfo = null;
            }

            Log.v(TAG, "callInfos.size():" + callInfos.size());
            // The first caller takes the flag and downloads; callers arriving before it is
            // released are queued instead.
            if (downloadOk) {
                downloadOk = false;

                Log.v(TAG, "下载文件名 icon:" + mIcon + ",uid:" + mUid);
                retryCount = 0;
                // A missing tag is treated as "1", so the delayed path is the default.
                if (tag == null) {
                    tag = "1";
                }
                if (tag.equals("0")) {
                    Log.v(TAG, "不延迟直接下载icon:" + mIcon);
                    downloadPic(mUid, mIcon);
                } else {
                    Log.v(TAG, "延迟10s下载icon1:" + mIcon);
                    // The thread copies mUid and mIcon when it is constructed, so it must be
                    // created after those fields are set above.
                    DownloadThread downloadThread = new DownloadThread();
                    downloadThread.start();
                }
            } else {
                Log.v(TAG, "还没有开始下载的时候添加到集合里面mIcon:" + mIcon);
                // Only the icon name and uid are kept; the folder is taken from the dir field when
                // the queued download's callback runs.
                callInfo = new CallInfo();
                callInfo.calliconuri = mIcon;
                callInfo.callUUid = mUid;
                callInfos.add(callInfo);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        if (callInfos!=null){
            callInfos.clear();
            callInfos=null;
        }
        super.onDestroy();
    }

    /**
     * 方法描述：下载icon
     *
     * @param uid
     * @param icon
     */
    private void downloadPic(final String uid, final String icon) {
        Log.v("cao", "icon:" + icon + "下载图片错误次数 ：" + retryCount);
        // enqueue returns at once, and OkHttp calls onFailure or onResponse later on one of its
        // worker threads.
        OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
        // The request path is the uid followed by the icon name.
        String url = "https://mqtt.doorbell-cloud.example:8080/cloud_platform_api/doorbell/user/" + uid + "/" + icon;
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new OkHttpCallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.v(TAG, "获取访客图片失败!!!" + e);
                // Network failure: retryCount goes from 0 to 1 and from 1 to 2 with a retry after
                // a 3 s sleep on the callback thread. The return skips checkDownloadTask, so the
                // queue waits for the retry's own callback. At 3 the picture is given up, and a
                // failure broadcast goes out only when screenshotIcon is set.
                retryCount++;
                if (retryCount < 3) {
                    try {
                        Thread.sleep(3000);
                        //重新下载
                        downloadPic(uid, icon);
                        return;
                    } catch (InterruptedException e1) {
                        // An interrupted sleep makes no retry and falls through to
                        // checkDownloadTask.
                        e1.printStackTrace();
                    }
                } else {
                    //通知界面更新
                    if (screenshotIcon != null) {
                        Intent intent = new Intent("pictures_fail");
                        getApplicationContext().sendBroadcast(intent);
                    }
                }
                // Reached after giving up or an interrupted sleep; moves on to the next queued
                // picture or releases downloadOk.
                checkDownloadTask();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.v(TAG, "response:" + response);
                if (response.isSuccessful()) {
                    // isSuccessful accepts any 2xx status, so a 204 or 206 reaches the else branch
                    // below and is retried after 1 s.
                    if (response.code() == 200) {
                        InputStream inputStream = response.body().byteStream();
                        FileOutputStream fileOutputStream = null;
                        // Recreates the folder if it no longer exists when the response arrives.
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        // The icon name comes from the Intent and is joined to the folder, then
                        // checked. A name such as "../x.jpg" resolves outside dir, so no file is
                        // written and pictures_fail is broadcast.
                        File f = new File(dir.getAbsolutePath() + File.separator + icon);
                        if (!isInsideDir(dir, f)) {
                            Log.v(TAG, "图片文件名无效：" + icon);
                            inputStream.close();
                            Intent intent = new Intent("pictures_fail");
                            getApplicationContext().sendBroadcast(intent);
                            checkDownloadTask();
                            return;
                        }
                        try {
                            Log.v(TAG, "访客图片位置：" + f);
                            fileOutputStream = new FileOutputStream(f);
                            byte[] buffer = new byte[2048];
                            int readtime = 0;
                            int len = 0;
                            // read returns -1 at end of stream, which ends the loop.
                            while ((len = inputStream.read(buffer)) > 0) {
                                readtime += 1;
                                fileOutputStream.write(buffer, 0, len);
                            }
                            // readtime counts reads, so this is an upper bound: reads of 2048,
                            // 2048 and 100 bytes log 6144 for 4196 actual bytes.
                            Log.v(TAG, "读取的文件长度大概为" + readtime * 2048);
                            fileOutputStream.flush();
                        } catch (IOException e) {
                            // A read or write error deletes the partial file, so the f.exists()
                            // check below then sends pictures_fail.
                            Log.i(TAG, "下载过程中出现了异常！！！IOException:" + e.getMessage());
                            if (f.exists()) {
                                f.delete();
                            }
                            e.printStackTrace();
                        }
                        inputStream.close();
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        Log.v(TAG, "获取访客图片成功!!! ");
                        // Marks the picture as downloaded in application state, readable through
                        // getDownloadPic.
                        myApplication.setDownloadPic("ture");

                        Log.v(TAG, "图片下载文件是否完成标尺：" + myApplication.getDownloadPic());
                        // The broadcast depends only on whether the file exists. Unlike the retry
                        // branches, pictures_fail is sent here for visitor pictures too.
                        if (f.exists()) {
                            //通知界面更新
                            Intent intent = new Intent("pictures_ok");
                            getApplicationContext().sendBroadcast(intent);
                        } else {
                            Log.v(TAG, "下载后没有文件夹");
                            Intent intent = new Intent("pictures_fail");
                            getApplicationContext().sendBroadcast(intent);
                        }
                    } else {
                        // A status other than 200 inside the 2xx range is retried after 1 s, up to
                        // three attempts in total, then given up.
                        retryCount++;
                        if (retryCount < 3) {
                            try {
                                //重新下载
                                Thread.sleep(1000);
                                downloadPic(uid, icon);
                                return;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            //通知界面更新
                            if (screenshotIcon != null) {
                                Intent intent = new Intent("pictures_fail");
                                getApplicationContext().sendBroadcast(intent);
                            }
                        }
                        Log.v(TAG, "获取访客图片失败!!! ");
                    }
                } else {
                    // A non-2xx status follows the same 1 s retry and give-up rule as above.
                    retryCount++;
                    if (retryCount < 3) {
                        try {
                            //重新下载
                            Thread.sleep(1000);
                            downloadPic(uid, icon);
                            return;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //通知界面更新
                        if (screenshotIcon != null) {
                            Intent intent = new Intent("pictures_fail");
                            getApplicationContext().sendBroadcast(intent);
                            Log.v(TAG, "获取访客图片失败!!! ");
                        }
                    }
                }
                // Runs after every outcome that did not return for a retry.
                checkDownloadTask();
            }

            private void checkDownloadTask() {
                // Takes the oldest queued request and resets retryCount so it gets its own three
                // attempts. It starts that download before removing the request from the list, and
                // downloadOk stays false meanwhile. With an empty queue, downloadOk becomes true
                // and the next start command downloads directly.
                if (callInfos.size() > 0) {
                    callInfo = callInfos.get(0);
                    retryCount = 0;
                    downloadPic(callInfo.callUUid, callInfo.calliconuri);
                    callInfos.remove(callInfo);
                } else {
                    downloadOk = true;
                }
            }
        });
    }

    private static boolean isInsideDir(File dir, File f) throws IOException {
        // Canonical paths resolve ".", ".." and symbolic links. The separator is appended so that
        // a sibling folder such as visitor_pic2 does not match visitor_pic, and dir itself does
        // not count as inside.
        String dirPath = dir.getCanonicalPath();
        String filePath = f.getCanonicalPath();
        return filePath.startsWith(dirPath + File.separator);
    }

    /**
     * 方法描述：延迟5秒钟下载图片的工作者线程
     */
    private class DownloadThread extends Thread {
        /**
         * Copied once at construction, so a later start command that changes mUid or mIcon does
         * not alter this delayed download.
         */
        private final String uid = mUid, icon = mIcon;

        @Override
        public void run() {
            super.run();
            {
                try {
                    // Waits 5 s on this thread, then only enqueues the request; the network work
                    // runs on OkHttp's threads.
                    sleep(5000L);
                    downloadPic(uid, icon);
                    Log.v(TAG, "延迟5s下载icon2:" + icon);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

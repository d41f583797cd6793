/*
 * Shows one recorded camera clip: the intent supplies a host id, clip file name, preview image
 * name and timestamp, from which onCreate builds the server paths and a cookie-carrying preview
 * request. initView shows the preview, then a worker thread requests storage write permission, and
 * the grant callback starts downloadFile. The download listener reports back only through handler
 * messages. On success the handler plays the local file and reloads the preview as the player's
 * thumbnail; on failure it shows a toast. Missing intent values bring up a dialog that leads back
 * to the camera list.
 */
package com.jaltevel.smartview.mycenter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.jzvd.JZVideoPlayerStandard;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.camera.ActivityCamerasAll;
import com.jaltevel.smartview.utils.DownloadUtil;
import com.jaltevel.smartview.utils.PermissionUtils;
import com.jaltevel.smartview.utils.PersistentCookieStore;
import com.jaltevel.smartview.utils.TK;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.Cookie;

public class ActivityVedios extends AppCompatActivity {

    private String TAG = "ActivityVedios";
    /**
     * Intent extra keys read in onCreate; the time extra is a long that becomes 0 when absent.
     */
    public static final String TAG_CAMERA_NAME = "vedioname";
    public static final String TAG_TIME = "time";
    public static final String TAG_UUID = "uuid";
    public static final String TAG_CAMERA_IMAG = "imag";
    private ImageView VedioBg;
    private ActionBar bar;
    private Context context;

    private String uuid; //主机号
    private String vedioName;

    private ProgressBar JZgressbar;
    private Bitmap bitmap;
    FileOutputStream out = null;
    /**
     * Built in onCreate and read both by initView and by the MSG_VEDIO_OK branch; it stays null
     * when the intent lacks the host id or clip name.
     */
    private GlideUrl glideUrl;
    private String vedioTime;//时间戳
    private JZVideoPlayerStandard videoPlayerStandard;
    private PersistentCookieStore cookieStore;
    /**
     * Value of the first stored cookie; it remains null when the cookie store is empty.
     */
    private String JSESSIONID;
    private String imagName;//图片
    private String uir;//视频路径
    private String urlpath;//图片路径
    /**
     * Codes for handler; each is sent as an empty message, either from the download listener or
     * from onCreate.
     */
    private final int  MSG_FAIL = 0;
    private final int  MSG_VEDIO_OK = 1;
    private final int  MSG_NO_VEDIO = 2;//没有视频
    /**
     * Bound to the looper of the thread that creates the activity, so download callbacks, which
     * may arrive on another thread, reach the views only through these messages.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_FAIL:
                    Toast.makeText(context,"Unable to download, please check the network!",Toast.LENGTH_SHORT).show();
                    break;
                case MSG_VEDIO_OK:
                    try {
                        // Swaps the loading bar for the player once the file is on the device.
                        JZgressbar.setVisibility(View.GONE);
                        VedioBg.setVisibility(View.VISIBLE);
                        videoPlayerStandard.setVisibility(View.VISIBLE);
                        videoPlayerStandard.loadingProgressBar.setVisibility(View.GONE);

                        // The player reads from the external storage root joined with the clip
                        // name, so playback works only if the download was saved at that exact
                        // path.
                        String url = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                                + vedioName;
                        // The title is the formatted timestamp, a space, then the clip file name.
                        videoPlayerStandard.setUp(
                                url
                                , 0, vedioTime + " " + vedioName);
                        videoPlayerStandard.startVideo();
                        // Reloads the same preview request into the player's thumbnail, resized
                        // like the background image in initView.
                        Glide.with(context).load(glideUrl).listener(new RequestListener<GlideUrl, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Returning false leaves error handling to Glide's default
                                // behaviour.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                ImageView topApp = videoPlayerStandard.thumbImageView;
                                if (topApp != null) {
                                    if (topApp.getScaleType() != ImageView.ScaleType.FIT_XY) {
                                        topApp.setScaleType(ImageView.ScaleType.FIT_XY);
                                    }
                                    ViewGroup.LayoutParams params = topApp.getLayoutParams();
                                    // Height follows the image's ratio at the view's content
                                    // width. For example, a 1000 px view with no padding and a
                                    // 640x360 image gives scale 1.5625 and height 563 (562.5
                                    // rounded). A view not yet laid out has width 0, which leaves
                                    // only the vertical padding as height.
                                    int vw = topApp.getWidth() - topApp.getPaddingLeft() - topApp.getPaddingRight();
                                    float scale = (float) vw / (float) resource.getIntrinsicWidth();
                                    int vh = Math.round(resource.getIntrinsicHeight() * scale);
                                    params.height = vh + topApp.getPaddingTop() + topApp.getPaddingBottom();
                                    topApp.setLayoutParams(params);

                                }
                                // Returning false still lets Glide put the image into the target
                                // view.
                                return false;
                            }
                        }).into(videoPlayerStandard.thumbImageView);
                    } catch (Exception e) {
                        // Any failure during playback setup is only printed, and the screen keeps
                        // whatever state it had reached.
                        e.printStackTrace();
                    }
                    break;
                case MSG_NO_VEDIO:
                    // Shown when the intent lacked the host id or clip name; OK opens the camera
                    // list and closes this screen.
                    AlertDialog dialog = new AlertDialog.Builder(ActivityVedios.this).setMessage(R.string.vedio_isexit).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ActivityVedios.this, ActivityCamerasAll.class);
                            startActivity(intent);
                            finish();
                            // Called after finish so that leaving this screen uses the slide
                            // animations.
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        }
                    }).create();
                    // Cancelling only dismisses the dialog and keeps this screen open.
                    dialog.setCancelable(true);
                    dialog.show();
                    break;
            }
        }
    };

    /**
     * All setup runs inside one try, so any exception is only printed and leaves the screen partly
     * built.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_play_vedio);
        context = this;
        cookieStore = new PersistentCookieStore(context);
        try {
            Intent intent = getIntent();
            if (intent != null) {
                uuid = intent.getStringExtra(TAG_UUID);
                vedioName = intent.getStringExtra(TAG_CAMERA_NAME);
                imagName = intent.getStringExtra(TAG_CAMERA_IMAG);
                // A missing time extra is formatted as stamp 0.
                vedioTime = TK.stampToDate(intent.getLongExtra(TAG_TIME, 0));

                // Paths are built only when both values are present. Otherwise the no-clip dialog
                // is queued, and the toolbar and initView still run afterwards.
                if (uuid != null && vedioName != null) {
                    Log.v("cao", "------- cookieStore.getCookies():" + cookieStore.getCookies().size());
                    // The first stored cookie is taken as the session id. With an empty store
                    // there is none, and the preview and the download fail.
                    if (!cookieStore.getCookies().isEmpty()) {
                        Cookie c = cookieStore.getCookies().get(0);
                        Log.v(TAG, "-------c" + c.name());
                        JSESSIONID = c.value();
                    }
                    Log.v(TAG, "-------c.value() loaded");
                    // The clip URL and the preview URL share one base path and differ only in the
                    // final name.
                    uir = "https://mqtt.vendor.example:8080/cloud_platform_api/camera/user/" + uuid + "/" + vedioName;
                    urlpath = "https://mqtt.vendor.example:8080/cloud_platform_api/camera/user/" + uuid + "/" + imagName;
                    Log.e("wl", "urlpath  :" + urlpath);
                    // The session value goes in a Cookie header so that the preview request
                    // carries the stored session.
                    glideUrl = new GlideUrl(urlpath, new LazyHeaders.Builder().addHeader("Cookie", "JSESSIONID=" + JSESSIONID).build());
                }else {
                    handler.sendEmptyMessage(MSG_NO_VEDIO);
                    Log.e("wl","\u6ca1\u6709\u89c6\u9891\uff1auuid"+uuid+",vedioName:"+vedioName);
                }
                Log.e("wl","\u89c6\u9891\uff1auuid"+uuid+",vedioName:"+vedioName);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                if (toolbar != null) {
                    setSupportActionBar(toolbar);
                    bar = getSupportActionBar();
                    if (bar != null) {
                        bar.setDisplayHomeAsUpEnabled(true);
                        bar.setTitle(R.string.play_vedio);
                        MyBaseNoServiceActivity.actionbar(bar,getApplicationContext(),R.string.play_vedio);
                    }
                }
                initView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Granted request codes are only logged, except the storage write (8), which starts the
     * download.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case PermissionUtils.CODE_RECORD_AUDIO:
                    Log.v(TAG, "PermissionGrant: CODE_RECORD_AUDIO audio = true");
                    break;
                case PermissionUtils.CODE_READ_EXTERNAL_STORAGE:
                    Log.v(TAG, "PermissionGrant: READ_EXTERNAL_STORAGE_PERMISSION = true");
                    break;
                case PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE:
                    Log.v(TAG, "PermissionGrant: WRITE_EXTERNAL_STORAGE_PERMISSION = true");
                    // This is the only place the download starts, so playback depends on the write
                    // permission being granted.
                    downloadFile(uir);
                    break;
                case PermissionUtils.CODE_STOP_CAMERA:
                    Log.v(TAG,"PermissionUtils.CODE_STOP_CAMERA");
                    break;
            }
        }
    };
    /**
     * 处理权限申请回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.v(TAG,"\u5904\u7406\u6743\u9650\u7533\u8bf7\u56de\u8c03");
        // Hands the results to PermissionUtils together with mPermissionGrant, which is the only
        // route into downloadFile.
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    /**
     * 加载预览图并在后台线程下载视频
     */
    private void initView() {
        videoPlayerStandard = (JZVideoPlayerStandard) findViewById(R.id.videoplayer);
        VedioBg = (ImageView) findViewById(R.id.vedioBg);
        JZgressbar = (ProgressBar) findViewById(R.id.jzgressbar);
        // Hides the player's back button and battery/time widgets; the loading spinner stays on
        // until MSG_VEDIO_OK.
        videoPlayerStandard.backButton.setVisibility(View.GONE);
        videoPlayerStandard.batteryLevel.setVisibility(View.GONE);
        videoPlayerStandard.batteryTimeLayout.setVisibility(View.GONE);
        videoPlayerStandard.loadingProgressBar.setVisibility(View.VISIBLE);
        try{
            // Fills the background image first, so there is something to see while the clip
            // downloads.
            Glide.with(context).load(glideUrl).listener(new RequestListener<GlideUrl, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }
                @Override
                public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    ImageView topApp = VedioBg;
                    if (topApp != null) {
                        if (topApp.getScaleType() != ImageView.ScaleType.FIT_XY) {
                            topApp.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                        ViewGroup.LayoutParams params = topApp.getLayoutParams();
                        // Same aspect-ratio height calculation as for the thumbnail in the
                        // handler.
                        int vw = topApp.getWidth() - topApp.getPaddingLeft() - topApp.getPaddingRight();
                        float scale = (float) vw / (float) resource.getIntrinsicWidth();
                        int vh = Math.round(resource.getIntrinsicHeight() * scale);
                        params.height = vh + topApp.getPaddingTop() + topApp.getPaddingBottom();
                        topApp.setLayoutParams(params);

                    }
                    return false;
                }
            }).into(VedioBg);

            //下载视频
            class downloadFileThrea extends Thread {
                @Override
                public void run() {
                    super.run();
                    //先申请写存储权限，授予后再下载
                    PermissionUtils.requestPermission(ActivityVedios.this, PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE, mPermissionGrant);
                }
            }
            downloadFileThrea thread = new downloadFileThrea();
            thread.start();
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Starts the download through the shared DownloadUtil and turns its outcomes into handler
     * messages; progress is only logged.
     */
    private void  downloadFile(final String url) {
        Log.e("wl","\u4e0b\u8f7d\u7684\u8def\u5f84"+url);
        DownloadUtil.get().download(url,"",new DownloadUtil.OnDownloadListener(){
            @Override
            public void onDownloadSuccess() {
                Log.e("wl","\u4e0b\u8f7d\u4e2d...\u6210\u529f");
                // The result is posted instead of handled directly because the listener may run
                // off the main thread.
                handler.sendEmptyMessage(MSG_VEDIO_OK);
            }

            @Override
            public void onDownloading(int progress) {
                Log.e("wl","\u4e0b\u8f7d\u4e2d..."+progress);
            }

            @Override
            public void onDownloadFailed() {
                // On failure only a toast appears, and the loading bar stays visible.
                handler.sendEmptyMessage(MSG_FAIL);
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                Log.v(TAG, "\u70b9\u51fb\u8fd4\u56de");
                finish();
                break;

        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops and releases any playing clip when the screen leaves the foreground.
        JZVideoPlayerStandard.releaseAllVideos();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears Glide's memory cache, which drops the preview images loaded here.
        Glide.get(context).clearMemory();
    }





    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // If the player handles back itself and returns true, the activity stays open; otherwise
        // it closes normally.
        if (JZVideoPlayerStandard.backPress()) {
            return;
        }
        super.onBackPressed();
    }
}

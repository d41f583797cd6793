/*
 * Shows one doorbell snapshot full screen and lets the user save it to the app's external pictures
 * folder. onCreate reads the picture ids and event details from the launching intent, builds an
 * image URL that sends the first stored cookie's value as a JSESSIONID header, and titles the
 * toolbar with name, event kind and time. onStart asks Glide to load the plain uir string and
 * retries with the cookie-bearing GlideUrl only when that load fails. A long press requests
 * storage permission and registers the context menu. The menu's save item downloads the bitmap on
 * a background thread, writes it as a JPEG and announces it to the media store.
 */
package com.jaltevel.smartview.mycenter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.utils.PermissionUtils;
import com.jaltevel.smartview.utils.PersistentCookieStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Cookie;

public class ActivityPicture extends AppCompatActivity implements View.OnLongClickListener{
    private Context context;
    private ImageView imageView;
    private GlideUrl glideUrl;
    private String JSESSIONID;
    private PersistentCookieStore cookieStore;
    /**
     * uir starts as the intent's ActivityCallInfo.PIC extra and is replaced by the built URL when
     * uuid, picName and a cookie are all present. type is rewritten in onCreate to a display
     * label.
     */
    private String uuid,picName,uir,type,name;
    private File cacheFile;
    private long time;

    /**
     * Intent extra keys that callers use when starting this activity.
     */
    public static final String TAG_UUID = "uuid";
    public static final String TAG_PIC_NAME = "picname";
    public static final String TAG_TYPE = "type";
    public static final String TAG_TIME = "time";
    public static final String TAG_NAME = "name";

    private static final String TAG="ActivityPicture";

    /**
     * Codes the handler switches on: MSG_HAVE_CACHE loads cacheFile and MSG_NO_CACHE loads
     * glideUrl.
     */
    public final int MSG_HAVE_CACHE=0;
    public final int MSG_NO_CACHE=1;

    /**
     * Item ids for the context menu. They are built in onCreateContextMenu and matched in
     * onContextItemSelected, and the Menu.FIRST offsets keep the two distinct.
     */
    final int MENU_SAVE = Menu.FIRST;
    final int MENU_CANCEL = Menu.FIRST+1;

    private ActionBar bar;

    /**
     * currentFile and fileName are set on the UI thread before the save thread starts, and that
     * thread reads them.
     */
    private File currentFile;

    private String path;
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        context = this;
        cookieStore = new PersistentCookieStore(context);
        imageView = (ImageView) findViewById(R.id.iv);
         imageView.setOnLongClickListener(this);

        Intent intent = getIntent();
        if(intent != null){
            uuid = intent.getStringExtra(TAG_UUID);
            picName = intent.getStringExtra(TAG_PIC_NAME);
            type = intent.getStringExtra(TAG_TYPE);
            // A missing time extra defaults to 0, so the title shows the epoch in the device's
            // time zone.
            time = intent.getLongExtra(TAG_TIME,0);
            name = intent.getStringExtra(TAG_NAME);
            uir = intent.getStringExtra(ActivityCallInfo.PIC);
        }
        // Any type other than "button" is labelled Motion, including null when the extra is
        // absent.
        if("button".equals(type)){
          type = "Call Alarm";
        }else{
            type = "Motion";
        }

        // The format uses the default locale and time zone. For example, time 0 in UTC renders as
        // 1970-01-01 00:00.
        SimpleDateFormat SDformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String tiemDate = SDformat.format(new Date(time));
        Log.v(TAG,"type:"+type+";time:"+tiemDate);

        // The URL and header are built only when both ids exist and at least one cookie is stored.
        // Otherwise glideUrl stays null and uir keeps the intent extra.
        if(uuid != null && picName != null && !cookieStore.getCookies().isEmpty()) {

            Log.v("cao", "------- cookieStore.getCookies():" + cookieStore.getCookies());
            // Only the first cookie in the store is used, whatever its name, and its value is sent
            // as JSESSIONID.
            Cookie c = cookieStore.getCookies().get(0);
            Log.v(TAG, "-------c" + c);
            JSESSIONID = c.value();
            Log.v(TAG, "-------c.value()"+ JSESSIONID);
            uir = "https://mqtt.cloud.example:8080/cloud_platform_api/doorbell/user/" + uuid+"/"+picName;
            Log.v(TAG,"uir   :" + uir );

            // LazyHeaders attaches the Cookie header to each request Glide makes for this model;
            // the bare uir string carries no header.
            glideUrl = new GlideUrl(uir
                    , new LazyHeaders.Builder()
                    .addHeader("Cookie", "JSESSIONID=" + JSESSIONID)
                    .build());
        }else{
            Log.v(TAG,"图片值没有全：uuid"+uuid+",pic:"+picName);
        }

        Log.v(TAG,"图片值：uuid"+uuid+",pic:"+picName);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            bar = getSupportActionBar();
            if (bar != null){
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setTitle(R.string.Picture);
                // name is null when its extra was absent, and string concatenation then puts the
                // text "null" into the title.
                MyBaseNoServiceActivity.actionbar(bar,getApplicationContext(),name + " " + type +" "+tiemDate);
            }
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG,"glideUrl   :" + glideUrl + ", imageView:" + imageView);
        // The first attempt loads uir with no cookie. When it fails, onException starts a second
        // request with glideUrl into the same view. Returning false from both callbacks leaves
        // Glide's default handling in place. The load repeats on every onStart, and
        // DiskCacheStrategy.ALL lets later runs use the disk cache.
        Glide.with(context)
                .load(uir)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e,
                                               String model, Target<GlideDrawable> target, boolean isFirstResource) {

                        try {
                            // thumbnail(0.5f) shows a half-size version of the same image while
                            // the full one loads.
                            Glide.with(context)
                                    .load(glideUrl)
                                    .thumbnail(0.5f)
                                    .priority(Priority.HIGH)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(imageView);

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                       Log.v(TAG,"图片加载完成 ");
                        return false;

                    }
                }).into(imageView);
        Log.v(TAG,"glideUrl--------   :" + glideUrl);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        int id = menuItem.getItemId();
        switch (id) {
            case android.R.id.home:
                Log.v(TAG,"点击返回");
                imageView = null;
                finish();
                break;
            default:
                break;
        }
        // Returns true for every item, so each selection counts as handled.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.v(TAG,"onConfigurationChanged");
        // The action bar is hidden in landscape so the picture gets the whole screen, and shown
        // again in portrait. Other orientations change nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bar.hide();
            Log.v(TAG,"在竖直的情况下,跳转横屏  ");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.v(TAG,"在横屏的情况下,跳转竖直  ");
            bar.show();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Callback handed to PermissionUtils from onLongClick and onRequestPermissionsResult; for the
     * read-storage code it only logs.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case PermissionUtils.CODE_READ_EXTERNAL_STORAGE:
                    Log.v(TAG,"PermissionGrant: WRITE_EXTERNAL_STORAGE_PERMISSION = true");

                    break;
            }
        }
    };
    @Override
    public boolean onLongClick(View view) {
        // Only the picture view is handled. Returning false lets the view go on to show its
        // context menu once it is registered, so the first long press can already open it.
        switch (view.getId()){
            case R.id.iv:
                // The request code must match the case in mPermissionGrant. The context menu is
                // registered right away and does not wait for the grant.
                PermissionUtils.requestPermission(ActivityPicture.this, PermissionUtils.CODE_READ_EXTERNAL_STORAGE, mPermissionGrant);
                registerForContextMenu(imageView); //注册上下文对象并与事件挂接
                break;
        }
        return false;
    };
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Adds the save and cancel items, both in group 0 with order 0.
        menu.add(0, MENU_SAVE, 0, R.string.save_to_local);
        menu.add(0, MENU_CANCEL, 0, R.string.button_cancel);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case MENU_SAVE:
                Log.v(TAG,"复制图片");
                boolean havePic = false;
                // getExternalFilesDir with a subpath gives an app-specific Pictures/savePic
                // folder, and mkdirs creates it when it is missing. For example, picName "abc" is
                // saved as savePic/abc.jpg.
                File dirFile = new File((ActivityPicture.this).getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/savePic").getPath());
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }

                fileName = picName + ".jpg";
                currentFile = new File(dirFile, fileName);

                // Scans the folder for an entry whose absolute path equals currentFile. A match
                // means the picture was saved before, so no download runs.
                File[] PicFile = dirFile.listFiles();
                for (File f : PicFile) {
                    Log.v(TAG,"f.getAbsolutePath():" + f.getAbsolutePath() + "\n,currentFile.getAbsolutePath()" + currentFile.getAbsolutePath());
                    if (f.getAbsolutePath().equals( currentFile.getAbsolutePath())) {
                        Log.v(TAG,"图库已经有了该图片");
                        havePic = true;
                        break;
                    }
                }
                Log.v(TAG,"  havePic:" + havePic);
                if(havePic == false){
                    // Glide's get() blocks until the bitmap is ready, so it runs off the UI
                    // thread. SIZE_ORIGINAL decodes at full resolution rather than view size. It
                    // loads the plain uir, which can reuse the disk cache filled in onStart.
                    new Thread() {
                        @Override
                        public void run() {
                            Log.v(TAG," 本地没有图片下载 ");
                            try {
                                Bitmap bitmap = Glide.with(context)
                                        .load(uir)
                                        .asBitmap()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                        .get();
                                out = new FileOutputStream(currentFile);
                                // 100 is the top of the 0 to 100 JPEG quality range.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();

                                // insertImage copies the file into the system gallery under
                                // fileName. The scan broadcast then has the media scanner index
                                // the saved file itself.
                                MediaStore.Images.Media.insertImage(context.getContentResolver(), currentFile.getAbsolutePath(), fileName, null);
                                Log.v("cao", "-----------在图库中显示");
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri uri = Uri.fromFile(currentFile);
                                intent.setData(uri);
                                context.sendBroadcast(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if ( out != null)
                                        out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                }else{
                    Log.v(TAG," 本地有图片了不下载 havePic:" + havePic);
                }
                break;
            // Cancel only logs. Both cases then return the result of super.onContextItemSelected.
            case MENU_CANCEL:
                Log.v("cao","粘贴文字");
                break;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Stream field that the save thread assigns, flushes and closes in its finally block.
     */
    FileOutputStream out =null;

    /**
     * Created on the UI thread with the no-argument constructor, so it handles messages on the
     * main looper. Its two cases load either the cached file or the authenticated URL into
     * imageView.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_HAVE_CACHE:
                    Log.v(TAG, "加载缓存图片！");
                    Glide.with(getApplicationContext())
                            .load(cacheFile)
                            .into(imageView);
                    break;

                case MSG_NO_CACHE:
                    Log.v(TAG, "meiyou缓存图片！");
                    Glide.with(getApplicationContext())
                            .load(glideUrl)
                            .into(imageView);
                    break;
            }
        }

    };
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.v(TAG,"处理权限申请回调");
        // Passes the system's result to PermissionUtils with mPermissionGrant, the same callback
        // given to requestPermission in onLongClick.
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }
}

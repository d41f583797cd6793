/*
 * Binds one camera row of a list to a DoorbellInfo: name, an Owner/Share label, the motion switch
 * from pushPirFlag, and a preview picture. The picture comes first from a cached <subSN>.jpg under
 * filePath. Meanwhile a thread asks the server for the newest pir push message; when the reply
 * yields a new image URL for the row's current sn, it is stored in MsgPath and handed to
 * bindAgain. A later bind loads that URL with the session cookie and saves a compressed copy back
 * to the cache through compressImage. The fields sn, MsgPath, mPushMSGs and mpushMSG are written
 * on the OkHttp callback thread and read during binding.
 */
package com.jaltevel.smartview.entity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.MyApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.mycenter.PushMSG;
import com.jaltevel.smartview.utils.PersistentCookieStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TypeCameraHolder extends TypeAbstractViewHolder<DoorbellInfo> {

    public TextView item_camera_logo,item_device_name,item_device_taker,item_motion;
    public LinearLayout item_event_history_bt,item_playback,item_setting_bt;
    public ImageView item_cameras;
    public Switch item_switchmotion;
    private Gson gson;
    /**
     * Cache directory on external storage, fixed at class load; each device's picture is
     * <subSN>.jpg inside it.
     */
    private static final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "pic";
    private PersistentCookieStore cookieStore;
    public ArrayList<PushMSG> mPushMSGs = new ArrayList<>();
    public PushMSG mpushMSG;
    /**
     * Image URL from the last reply, or null until one arrives or once the row switches to another
     * device.
     */
    public String MsgPath;


    /**
     * Looks up the row's child views once; binds for any later device reuse these references.
     */
    public TypeCameraHolder(View itemView) {
        super(itemView);
        item_camera_logo=itemView.findViewById(R.id.cameralogo_type);
        item_device_name=itemView.findViewById(R.id.device_type_context);
        item_device_taker=itemView.findViewById(R.id.device_type_so);
        item_motion=itemView.findViewById(R.id.motion_textview);
        item_switchmotion=itemView.findViewById(R.id.switchmotion);
        item_event_history_bt=itemView.findViewById(R.id.event_history_bt);
        item_playback=itemView.findViewById(R.id.playback);
        item_setting_bt=itemView.findViewById(R.id.setting_bt);
        item_cameras=itemView.findViewById(R.id.cameras);

    }

    @Override
    public void bindViewHolder(DoorbellInfo doorbellInfo) {
        // A fresh cookie store on each bind; it is used only to read the first cookie's value as
        // the session id.
        cookieStore = new PersistentCookieStore(itemView.getContext());
        item_camera_logo.setBackgroundResource(R.drawable.camaera_logo);
        item_device_name.setText(doorbellInfo.getName());
        item_device_taker.setText(doorbellInfo.getUserType()==0?"Owner":"Share");
        //get local image
        // the event picture found for the previous device is not this one's
        if (!doorbellInfo.getSubSN().equals(sn)) MsgPath = null;
        sn = doorbellInfo.getSubSN();
        // Captured per bind so async results can detect a recycled row: a bind for sn A gives
        // picPath A.jpg; if the row is rebound to B before Glide answers, sn + ".jpg" is B.jpg,
        // the strings differ and A's bitmap is dropped.
        final String picPath = sn + ".jpg";
        File file = new File(filePath, sn + ".jpg");
        // Loads the cached picture asynchronously; if the file is missing or unreadable,
        // onLoadFailed shows the stock cameras drawable.
        Glide.with(itemView.getContext()).load(file).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                if (!picPath.equals(sn + ".jpg")) return; // the row shows another device now
                if (item_cameras != null) {
                    item_cameras.setImageBitmap(resource);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (item_cameras != null) {
                    item_cameras.setImageResource(R.drawable.cameras);
                }
            }
        });
        //get local data
        String mSwitchStates = doorbellInfo.getPushPirFlag();
        // Only "0" and "1" set the switch; any other string leaves it as the previous bind left
        // it.
        switch (mSwitchStates)
        {
            case "0":
                item_switchmotion.setChecked(false);
                break;
            case "1":
                item_switchmotion.setChecked(true);
                break;
        }
        //get net image
        try {
            // Runs getPushMSG off the calling thread; sn is read when run() executes, so it is the
            // field's value at that moment, not necessarily this bind's.
            class getPushMSGThread extends Thread {
                @Override
                public void run() {
                    super.run();
                    //拉取最后一条推送记录
                    getPushMSG(sn);
                }
            }
            getPushMSGThread getPushMSGThread = new getPushMSGThread();
            getPushMSGThread.start();

            // The first stored cookie supplies the session id; with no cookies get(0) throws, the
            // outer catch prints it, and the network picture is skipped for this bind.
            Cookie c = cookieStore.getCookies().get(0);
            String JSESSIONID = c.value();



            Log.e("wl", "-------url :" + MsgPath);
            try {
                   // On the first bind for a device MsgPath is still null because the query
                   // started above has not answered; only a later bind reaches here with a URL.
                   if(MsgPath!=null) {
            /*glide带有请求头headers的图片加载*/
                       GlideUrl glideUrl = new GlideUrl(MsgPath, new LazyHeaders.Builder()
                               .addHeader("Cookie", "JSESSIONID=" + JSESSIONID)
                               .build());
                       // On success, after the recycled-row check, the bitmap is shown stretched
                       // with FIT_XY and written to the cache file so the next bind's local load
                       // finds it.
                       Glide.with(itemView.getContext()).load(glideUrl).asBitmap().dontAnimate().into(new SimpleTarget<Bitmap>() {
                           @Override
                           public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                               if (!picPath.equals(sn + ".jpg")) return; // the row shows another device now
                               if (item_cameras.getScaleType() != ImageView.ScaleType.FIT_XY) {
                                   item_cameras.setScaleType(ImageView.ScaleType.FIT_XY);
                               }
                               item_cameras.setImageBitmap(resource);
                               compressImage(resource, picPath);
                           }
                       });
                   }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Asks for the single newest pir event (page 0, pagelen 1, descending) for uid. The call is
     * enqueued, so both callbacks run on an OkHttp thread; a failure is only logged.
     */
    public void getPushMSG(String uid) {
        OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();

        String uir = "https://mqtt.cloudcam.example:8080/cloud_platform_api/camera/user/pushmsg?uid=" + uid + "&page=0&pagelen=1&sortdesc=true&where_event=pir";
        Request request = new Request.Builder()
                .url(uir)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("wl","getPushMSG失败："+e.getMessage());
            }

            @SuppressWarnings("ConstantConditions")
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.code()==200) {
                    final String json = response.body().string();
                    try {
                        JSONObject obj = new JSONObject(json);
                        int res = obj.getInt("result");
                        if (res == 0) {
                            JSONArray ary = obj.getJSONArray("data");
                            gson = new Gson();
                            mPushMSGs = gson.fromJson(ary.toString(), new TypeToken<List<PushMSG>>() {
                            }.getType());
                            mpushMSG = new PushMSG();
                            // Walks from the last index down to 0, so mpushMSG ends as element 0;
                            // with pagelen 1 that is the single entry. An empty data array leaves
                            // mpushMSG as the new empty PushMSG.
                            for (int i = mPushMSGs.size() - 1; i >= 0; i--) {
                                mpushMSG = mPushMSGs.get(i);
                            }
                            String path = "https://mqtt.cloudcam.example:8080/cloud_platform_api/camera/user/" + mpushMSG.getSn() + "/" + mpushMSG.getImgName();
                            // uid must still equal the row's sn, so a reply for a device the row
                            // no longer shows is ignored. The path check ends the cycle: the bind
                            // that bindAgain leads to starts another query, and its identical
                            // answer then changes nothing.
                            if (uid.equals(sn) && !path.equals(MsgPath)) {
                                MsgPath = path;
                                // the row's bind read MsgPath before this answer: bind the row again to load the picture
                                bindAgain(uid, MsgPath);
                            }
                            Log.e("wl","url :"+MsgPath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Encodes bmp as JPEG at quality 100, then while the result exceeds 500 KB (integer division,
     * so up to 513023 bytes passes) lowers quality by 10 and re-encodes: a 900 KB first pass
     * retries at 90, and if that gives 450 KB the loop stops. The bytes replace any existing
     * filePath/picPath file, creating the directory if needed; on an IOException the error is
     * printed and the File is still returned.
     */
    public static File compressImage(Bitmap bmp, String picPath) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int quality = 100;
        while (baos.toByteArray().length / 1024 > 500) {
            baos.reset();
            quality -= 10;
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            long length = baos.toByteArray().length;
        }
        File file = new File(filePath, picPath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            if (!file.exists()) {
                file.createNewFile();
            } else {
                file.delete();
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };
    /**
     * Checks only WRITE_EXTERNAL_STORAGE; if it is not granted, asks for both read and write, and
     * the answer reaches the activity's permission-result callback with request code 1.
     */
    public static void verifyStoragePermissions(Activity activity) {

        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }
}

/*
 * Fills one doorbell row of a list with its name, an owner or share label, the two push switches
 * and a picture. The picture first comes from a JPEG cached on external storage under the device
 * serial. When an event image URL is already known, it is then fetched from the cloud with the
 * session cookie, and the download is written back over the cached file through compressImage.
 * getPushMSG runs off the UI thread, asks the cloud for the latest push message and stores its
 * image URL in MsgPath for the bind that follows. Each onResourceReady callback compares the
 * serial captured at bind time with the current sn, so a recycled row drops pictures meant for a
 * device it no longer shows.
 */
package com.jaltevel.smartview.entity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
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
import com.jaltevel.smartview.mycenter.DoobellPushMSG;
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

public class TypeDoorbellHolder extends TypeAbstractViewHolder<DoorbellInfo>{


    /**
     * Message picked from the last cloud reply; its getSn and getImgName build the event image
     * URL.
     */
    private DoobellPushMSG mpushMSG;

    /**
     * Replaced with a new Gson-built list on every successful reply.
     */
    private ArrayList<DoobellPushMSG> mPushMSGs = new ArrayList<>();

    private Gson gson;
    /**
     * Event image URL for the current serial; null until getPushMSG finds one, and reset when the
     * row is bound to another serial.
     */
    private String MsgPath;
    public ImageView item_cameras;
    public TextView item_doorbell_logo;
    public TextView item_device_name;
    public TextView item_device_taker;
    public TextView item_motion;
    public TextView item_call;

    public Switch item_switchcall;
    public Switch item_switchmotion;

    public LinearLayout  item_setting_bt;
    public LinearLayout  item_event_history_bt;

    /**
     * Directory for cached pictures named "<serial>.jpg"; the local load in bindViewHolder and the
     * writes in compressImage both use it.
     */
    private static final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "pic";

    private PersistentCookieStore cookieStore ;

    /**
     * Looks up the child views once, so each later bind only has to fill them.
     */
    public TypeDoorbellHolder(View itemView) {
        super(itemView);

        item_doorbell_logo=(TextView)itemView.findViewById(R.id.cameralogo_type);
        item_device_name=(TextView)itemView.findViewById(R.id.device_type_context);
        item_device_taker=(TextView)itemView.findViewById(R.id.device_type_so);
        item_call=(TextView)itemView.findViewById(R.id.call_textView);
        item_motion=(TextView)itemView.findViewById(R.id.motion_textview);
        item_switchcall=(Switch)itemView.findViewById(R.id.switchcall);
        item_switchmotion=(Switch)itemView.findViewById(R.id.switchmotion);
        item_event_history_bt=(LinearLayout) itemView.findViewById(R.id.event_history_bt);
        item_setting_bt=(LinearLayout) itemView.findViewById(R.id.setting_bt);

        item_cameras=(ImageView)itemView.findViewById(R.id.cameras);
    }


    @Override
    public void bindViewHolder(DoorbellInfo doorbellInfo) {
        //读取门铃的 图片 开关值 随时刷新
        cookieStore = new PersistentCookieStore(itemView.getContext());
        item_doorbell_logo.setBackgroundResource(R.drawable.doorbell_logo);
        item_device_name.setText(doorbellInfo.getName());
        // 是否为拥有者
        item_device_taker.setText(doorbellInfo.getUserType() == 0 ? "Owner" : "Share");

        // the event picture found for the previous device is not this one's
        if (!doorbellInfo.getSubSN().equals(sn)) MsgPath = null;
        // sn is updated before picPath is built, so the callbacks below can compare the two.
        sn = doorbellInfo.getSubSN();
        // Captured for this bind only, e.g. "A.jpg" for serial A; if the row is later bound to B,
        // sn + ".jpg" becomes "B.jpg" and old callbacks stop at their check.
        final String picPath = sn + ".jpg";

        File file = new File(filePath,sn+".jpg");

        //使用glide libary 加载本地缓存的门铃图片，失败时显示默认图片
        Glide.with(itemView.getContext())
                .load(file)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (!picPath.equals(sn + ".jpg")) return; // the row shows another device now

                        final ImageView imageView = item_cameras;
                        if(imageView!=null){
                            imageView.setImageBitmap(resource);
                        }
                    }

                    // This path has no serial check; a missing or unreadable cache file shows the
                    // default camera drawable.
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        final ImageView imageView = item_cameras;
                        if(imageView != null){
                            imageView.setImageResource(R.drawable.cameras);
                        }
                    }
                });

        // Only "0" and "1" set the switch; any other value leaves whatever state the recycled row
        // last had.
        switch (doorbellInfo.getPushPirFlag()){
            case "0":
                item_switchmotion.setChecked(false);
                break;
            case "1":
                item_switchmotion.setChecked(true);
                break;
        }

        switch (doorbellInfo.getPushButtonFlag()){
            case  "0":
                item_switchcall.setChecked(false);
                break;
            case "1":
                item_switchcall.setChecked(true);
                break;
        }


        //加载新的门铃事件图片，请求时需要携带cookie中的JSESSIONID
        try {
            class getPushMSGThread extends Thread {
                @Override
                public void run() {
                    super.run();
                    getPushMSG(sn);
                }
            }
            //新建一个线程解析json 获取新的门铃图片名

            getPushMSGThread  getPushMSGThread = new getPushMSGThread();
            // The request is asynchronous, so the MsgPath read below holds the result of an
            // earlier reply, not this one.
            getPushMSGThread.start();

            // The first stored cookie is taken as the session; an empty list throws here, the
            // outer catch takes it, and the remote picture is not loaded.
            Cookie c = cookieStore.getCookies().get(0);
            Log.e("wl","-------c:"+c.name());
            String JSESSIONID = c.value();
            try {
                if(MsgPath!=null){
                    // The cloud image needs the session, so JSESSIONID is sent as a Cookie header
                    // on the Glide request.
                    GlideUrl glideUrl = new GlideUrl(MsgPath, new LazyHeaders.Builder().addHeader("Cookie", "JSESSIONID=" + JSESSIONID).build());
                    Glide.with(itemView.getContext())
                            .load(glideUrl)
                            .asBitmap()
                            .dontAnimate()
                            .into(new SimpleTarget<Bitmap>(){
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    if (!picPath.equals(sn + ".jpg")) return; // the row shows another device now
                                    // FIT_XY is applied only once a remote event picture arrives;
                                    // the cached picture keeps the view's existing scale type.
                                    if (item_cameras.getScaleType() != ImageView.ScaleType.FIT_XY) {
                                        item_cameras.setScaleType(ImageView.ScaleType.FIT_XY);
                                    }
                                    item_cameras.setImageBitmap(resource);
                                    // Writes the event picture to the cache so the next local load
                                    // shows it straight away.
                                    compressImage(resource, picPath);
                                }
                            });
                }

            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }

        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100, then lowers the quality by 10 each pass until the
     * result is at most 500 KB, and overwrites filePath/picPath with those bytes.
     */
    public static File compressImage(Bitmap bitmap, String picPath){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        // Integer division means the loop stops once the length is under 513,024 bytes; e.g. 900
        // KB at quality 100 is retried at 90, then 80, and so on until it fits.
        while (baos.toByteArray().length / 1024 > 500) {  //循环判断如果压缩后图片是否大于500kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            options -= 10;//每次都减少10

            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            long length = baos.toByteArray().length;
        }

        File fileImage = new File(filePath,picPath);
        //如果该文件夹不存在，则创建文件夹
        if (!fileImage.getParentFile().exists()) {
            fileImage.getParentFile().mkdirs();
        }
        try {
            //如果该文件不存在，则创建文件
            if(!fileImage.exists()){
                fileImage.createNewFile();
            }else {
                // An existing file is deleted and recreated empty before the new bytes are
                // written.
                fileImage.delete();
                fileImage.createNewFile();
            }
            //利用输出流将Bitmap保存到文件中
            FileOutputStream fileOutputStream = new FileOutputStream(fileImage);
            fileOutputStream.write(baos.toByteArray());
            fileOutputStream.flush();
            fileOutputStream.close();

        } catch (Exception e){
            // Write errors are only printed, and the File is returned whether or not it was
            // written.
            e.printStackTrace();
        }
        return fileImage;
    }


    /**
     * 获取单个门铃的推送消息，用于展示最新推送的门铃消息图片缩略图
     * @param uid 门铃的序列号
     */

    private void getPushMSG(String uid){
        OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
        // page=0 with pagelen=1 asks for a single message, so the data array holds at most one
        // entry.
        String  uir = "https://cloud.vendor.example:8080/cloud_platform_api/doorbell/user/pushmsg?uid="+uid+"&page=0&pagelen=1&sortdesc=false";
        Request request = new Request.Builder()
                .url(uir)
                .build();
        // enqueue runs the callback on an OkHttp thread, not the UI thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("wl","getPushMSG失败："+e.getMessage());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-200 replies and any result other than 0 are dropped without changing
                // MsgPath.
                if (response.code()==200){
                    String json=response.body().string();
                    try { JSONObject obj=new JSONObject(json);
                        int res=obj.getInt("result");
                        if (res==0){
                            JSONArray ary=obj.getJSONArray("data");
                            Log.e("wl","我要的门铃一条数据:"+ary.toString());
                            gson=new Gson();
                            mPushMSGs=gson.fromJson(ary.toString(),new TypeToken<List<DoobellPushMSG>>(){}.getType());
                            mpushMSG = new DoobellPushMSG();
                            // The loop ends on index 0, so with one entry that entry is used; with
                            // an empty array mpushMSG stays the fresh empty object.
                            for (int i = mPushMSGs.size() - 1; i >= 0; i--) {
                                mpushMSG = mPushMSGs.get(i);
                            }
                            String path = "https://cloud.vendor.example:8080/cloud_platform_api/doorbell/user/" + mpushMSG.getSn() + "/" + mpushMSG.getImgName();
                            // uid.equals(sn) skips replies for a serial the row no longer shows,
                            // and the path comparison keeps the rebind from starting another
                            // identical round: the second reply yields the same path and stops
                            // here.
                            if (uid.equals(sn) && !path.equals(MsgPath)) {
                                MsgPath = path;
                                // the row's bind read MsgPath before this answer: bind the row again to load the picture
                                bindAgain(uid, MsgPath);
                            }
                            Log.e("wl", "我请求的门铃url :" + MsgPath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}

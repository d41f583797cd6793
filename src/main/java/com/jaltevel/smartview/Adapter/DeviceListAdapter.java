/*
 * Shows a list of devices in a RecyclerView, using one row layout per device type as given by each
 * item's getDevType(). Binding a row wires its buttons in one of two ways: some start live view,
 * history or playback activities with the device's SubSN, name and password as extras; the
 * settings button posts a FRAGMENT_SETTING message carrying the device to the owner's Handler.
 * Toggling a row's switches writes the new "1"/"0" flag onto the DoorbellInfo and sends it to the
 * cloud API through upDataPush and upDataPushMsg. Both methods post form requests asynchronously
 * on the application's shared OkHttpClient. The switch strings are static and the guard booleans
 * are instance fields, so every row's listeners read and write the same state.
 */
package com.jaltevel.smartview.Adapter;

import com.jaltevel.smartview.utils.ResultFailCode;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.MyApplication;
import com.bumptech.glide.Glide;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.camera.ActivityCameraLiveView;
import com.jaltevel.smartview.camera.ActivityCamerasAll;
import com.jaltevel.smartview.camera.ActivityLiveView;
import com.jaltevel.smartview.camera.ActivitySdcardVedio;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.entity.DoorbellInfo;
import com.jaltevel.smartview.entity.TypeAbstractViewHolder;
import com.jaltevel.smartview.entity.TypeCameraHolder;
import com.jaltevel.smartview.entity.TypeDoorbellHolder;
import com.jaltevel.smartview.mycenter.ActivityCallInfo;
import com.jaltevel.smartview.utils.PersistentCookieStore;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多类型，列表适配器
 * 继承了RecyclerView的Adapter,特性是支持多种类型的item接入。
 * 通过getItemViewType()来判断item的显示、通过onCreateViewHolder()和onBindViewHolder来实例化布局并绑定。
 * */

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private DateBaseHelper dateBaseHelper;
    /**
     * Value of msg.what sent to mMyHandler when a row's settings button is tapped; arg1 then tells
     * the handler the row kind, 1 for a doorbell and 2 for a camera.
     */
    private static final int FRAGMENT_SETTING = 2;
    /**
     * View type codes compared against DoorbellInfo.getDevType(); onCreateViewHolder builds
     * holders only for doorbell_type and camera_type.
     */
    public static final int getway_type = 1;
    public static final int doorbell_type = 2;
    public static final int camera_type = 3;
    private LayoutInflater mInflater;
    private List<DoorbellInfo> cameras;//数据的数组
    private Handler mMyHandler;
    /**
     * Static, so these hold the last toggled value ("1" on, "0" off) across every row and every
     * adapter instance, not per device.
     */
    private static String switchCall = "0";
    private static String switchAmotion = "0";
    private static String switchmotion = "0";
    private PersistentCookieStore cookieStore;
    private RecyclerView recyclerView;

    /**
     * The list is kept by reference, so the caller's later changes to it are what getItemCount and
     * onBindViewHolder see. The Context is reached afterwards only through mInflater.getContext(),
     * which is used to start activities and to open SharedPreferences.
     */
    public DeviceListAdapter(Context context, List<DoorbellInfo> cameraList, RecyclerView recyclerView, Handler handler, DateBaseHelper dateBaseHelper, PersistentCookieStore cookieStore) {
        mInflater = LayoutInflater.from(context);
        this.dateBaseHelper = dateBaseHelper;
        this.mMyHandler = handler;
        this.cookieStore = cookieStore;
        this.cameras = cameraList;
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null when viewType is neither doorbell_type nor camera_type.
        TypeAbstractViewHolder<DoorbellInfo> holder = null;
        switch (viewType) {
            case doorbell_type: //创建两种holder的实例
                View view_doorbell = mInflater.inflate(R.layout.fragment_doorbell_list, parent, false);
                holder = new TypeDoorbellHolder(view_doorbell);
                break;
            case camera_type:
                View view_camera = mInflater.inflate(R.layout.fragment_camera_list, parent, false);
                holder = new TypeCameraHolder(view_camera);
                break;
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The row layout is chosen straight from the item's own type code, so a doorbell item (2)
        // and a camera item (3) get different holders.
        return cameras.get(position).getDevType();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Listeners below capture this item at bind time; when the row is rebound for another
        // position, they are all replaced.
        final DoorbellInfo camera = cameras.get(position);
        int adapterPosition = holder.getAdapterPosition();
        // Switching on the same getDevType() that getItemViewType returned guarantees that the
        // casts below match the holder class built in onCreateViewHolder.
        int itemtype = camera.getDevType();
        switch (itemtype) {
            case doorbell_type:
                // a recycled row still carries the previous device's switch listeners
                ((TypeDoorbellHolder) holder).item_switchcall.setOnCheckedChangeListener(null);
                ((TypeDoorbellHolder) holder).item_switchmotion.setOnCheckedChangeListener(null);
                ((TypeDoorbellHolder) holder).bindViewHolder(cameras.get(adapterPosition));

                ((TypeDoorbellHolder) holder).item_cameras.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens doorbell live view; extra_time and extra_type are fixed values and
                        // are the same for every device.
                        mInflater.getContext().startActivity(
                                new Intent(mInflater.getContext(), ActivityLiveView.class)
                                        .putExtra("extra_uid", camera.getSubSN())
                                        .putExtra("extra_uname", camera.getName())
                                        .putExtra("extra_pwd", camera.getPsw())
                                        .putExtra("extra_time", "000000111")
                                        .putExtra("extra_type", "live"));
                    }
                });

                ((TypeDoorbellHolder) holder).item_event_history_bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mInflater.getContext().startActivity(
                                new Intent(mInflater.getContext(), ActivityCallInfo.class)
                                        .putExtra("uuid", camera.getSubSN()));
                    }
                });

                ((TypeDoorbellHolder) holder).item_setting_bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Obtained from mMyHandler so the message is already targeted at it; arg1
                        // = 1 marks a doorbell and obj hands over the DoorbellInfo itself.
                        Message msg = mMyHandler.obtainMessage();
                        msg.what = FRAGMENT_SETTING;
                        msg.arg1 = 1;
                        msg.obj = camera;
                        mMyHandler.sendMessage(msg);
                    }
                });

                ((TypeDoorbellHolder) holder).item_switchcall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    //测试call开关
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // b is the new checked state, mapped to the "1"/"0" strings the server API
                        // expects.
                        if (b) {
                            switchCall = "1";
                            Log.v("wl", "switchCall.setText(\"开\");");
                        } else {
                            switchCall = "0";
                            Log.v("wl", "switchCall.setText(\"关\");");
                        }
                        // When CallCheckedChangeBack is set, one change is absorbed and the guard
                        // is reset, so no upload happens. Otherwise the button flag is saved on
                        // the item and uploaded.
                        if (!CallCheckedChangeBack) {
                            CallCheckedChange = true;
                            camera.setPushButtonFlag(switchCall);
                            // Both flags are sent together so the motion flag keeps its current
                            // value. For example, with pushPirFlag "1" and the call switch turned
                            // off, this posts pushPirFlag=1 and pushButtonFlag=0.
                            upDataPush(camera.getPushPirFlag(), switchCall, camera.getPkCudevId());
                        } else {

                            CallCheckedChangeBack = false;
                        }
                    }
                });

                ((TypeDoorbellHolder) holder).item_switchmotion
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                //测试Amotion开关
                                if (b) {
                                    Log.v("wl", "swtAmotion.setText(\"开\");");
                                    switchAmotion = "1";
                                } else {
                                    switchAmotion = "0";
                                    Log.v("wl", "swtAmotion.setText(\"关\");");
                                }
                                // Set on the item before the guard check, so the local
                                // DoorbellInfo changes even when the upload is skipped.
                                camera.setPushPirFlag(switchAmotion);
                                if (!AmotionCheckedChangeBack) {
                                    // Sends the new motion flag with the item's current button
                                    // flag.
                                    upDataPush(switchAmotion, camera.getPushButtonFlag(), camera.getPkCudevId());
                                    AmotionCheckedChange = true;

                                } else {
                                    AmotionCheckedChangeBack = false;
                                }

                                // Second pass over the same state: switchmotion ends up equal to
                                // switchAmotion, and upDataPushMsg posts the motion flag alone.
                                // With both guards clear, one toggle therefore sends two
                                // updateFlag requests.
                                if (b) {

                                    Log.v("wl", "switchmotion.setText(\"开\");");
                                    switchmotion = "1";
                                } else {
                                    switchmotion = "0";
                                    Log.v("wl", "switchmotion.setText(\"关\");");
                                }
                                if (!isAmotionCheckedChange) {
                                    upDataPushMsg(switchmotion, camera.getPkCudevId());
                                    isAmotionCheckedChangeBack = true;

                                } else {
                                    AmotionCheckedChangeBack = false;
                                }
                            }
                        });

                break;

            // Camera rows follow the doorbell flow without a call switch, and add a playback
            // button.
            case camera_type:
                ((TypeCameraHolder) holder).item_switchmotion.setOnCheckedChangeListener(null);
                ((TypeCameraHolder) holder).bindViewHolder(cameras.get(adapterPosition));

                ((TypeCameraHolder) holder).item_cameras.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mInflater.getContext().startActivity(
                                new Intent(mInflater.getContext(), ActivityCameraLiveView.class)
                                        .putExtra("extra_uid", camera.getSubSN())
                                        .putExtra("extra_uname", camera.getName())
                                        .putExtra("extra_pwd", camera.getPsw())
                                        .putExtra("extra_time", "000000111")
                                        .putExtra("extra_type", "live"));
                    }
                });

                ((TypeCameraHolder) holder).item_event_history_bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mInflater.getContext().startActivity(
                                new Intent(mInflater.getContext(), ActivityCamerasAll.class)
                                        .putExtra("uuid", camera.getSubSN()));
                    }
                });

                ((TypeCameraHolder) holder).item_setting_bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message msg = mMyHandler.obtainMessage();
                        msg.what = FRAGMENT_SETTING;
                        // arg1 = 2 tells the handler the settings are for a camera.
                        msg.arg1 = 2;
                        msg.obj = camera;
                        mMyHandler.sendMessage(msg);
                    }
                });

                ((TypeCameraHolder) holder).item_switchmotion
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                //测试Amotion开关
                                if (b) {
                                    Log.v("wl", "swtAmotion.setText(\"开\");");
                                    switchAmotion = "1";
                                } else {
                                    switchAmotion = "0";
                                    Log.v("wl", "swtAmotion.setText(\"关\");");
                                }
                                // Same motion-flag handling as the doorbell row: the item is
                                // updated first, then the guarded uploads follow.
                                camera.setPushPirFlag(switchAmotion);
                                if (!AmotionCheckedChangeBack) {
                                    upDataPush(switchAmotion, camera.getPushButtonFlag(), camera.getPkCudevId());
                                    AmotionCheckedChange = true;

                                } else {
                                    AmotionCheckedChangeBack = false;
                                }

                                if (b) {

                                    Log.v("wl", "switchmotion.setText(\"开\");");
                                    switchmotion = "1";
                                } else {
                                    switchmotion = "0";
                                    Log.v("wl", "switchmotion.setText(\"关\");");
                                }
                                if (!isAmotionCheckedChange) {
                                    upDataPushMsg(switchmotion, camera.getPkCudevId());
                                    isAmotionCheckedChangeBack = true;

                                } else {
                                    AmotionCheckedChangeBack = false;
                                }
                            }
                        });
                ((TypeCameraHolder) holder).item_playback.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Playback opens the SD card video screen with the same extras as live
                        // view.
                        mInflater.getContext().startActivity(
                                new Intent(mInflater.getContext(), ActivitySdcardVedio.class)
                                        .putExtra("extra_uid", camera.getSubSN())
                                        .putExtra("extra_uname", camera.getName())
                                        .putExtra("extra_pwd", camera.getPsw())
                                        .putExtra("extra_time", "000000111")
                                        .putExtra("extra_type", "live"));
                    }
                });
                break;
        }
    }

    /**
     * Returns at once; the request runs on OkHttp's dispatcher. On a result of 0, the new motion
     * flag is stored in the "switchAmotion" preferences under the device id. The button flag is
     * sent but not stored locally.
     */
    public void upDataPush(final String pushPirFlag, final String pushButtonFlag, final String pkCudevId) {
        /**推送标志上传接口*/
        Log.v("wl", pushPirFlag + "," + pushButtonFlag);
        final Message message = mMyHandler.obtainMessage();
        // The same flag values go both in the query string and in the form body.
        String url = "https://mqtt.cloud.example:8080/cloud_platform_api/devices/updateFlag?pkCudevId=" + pkCudevId + "&pushPirFlag=" + pushPirFlag + "&pushButtonFlag=" + pushButtonFlag;
        OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
        RequestBody body = new FormBody.Builder()
                .add("pushPirFlag", "" + pushPirFlag)
                .add("pushButtonFlag", "" + pushButtonFlag)
                .build();
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Accept", "application/json")
                .build();
        //创建Call对象
        Log.v("wl", "request:" + request);
        Call call = okHttpClient.newCall(request);
        // Callbacks run on an OkHttp worker thread, so nothing here may touch views;
        // SharedPreferences.apply is safe to call from there.
        call.enqueue(new Callback() {
            /**
             * 请求失败回调方法
             *
             * @param call 请求对象
             * @param e    IO异常
             */
            @Override
            public void onFailure(Call call, IOException e) {
                Log.v("wl", "跟新push失败 e" + e.getMessage());
            }

            /**
             * 网络请求成功调用方法 该方法在子线程中运行，不支持更新UI
             * @param call 请求对象
             * @param response 请求结果
             * @throws IOException IO异常
             */
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only 2xx responses are read; response.body().string() consumes the body, so it
                // is read exactly once.
                if (response.isSuccessful()) {
                    String json = response.body().string();// 取出成功回调结果,包含body
                    Log.v("wl", "跟新push成功" + json);
                    int code = response.code();// 响应码
                    // Narrower than isSuccessful: other 2xx codes such as 204 are dropped
                    // silently.
                    if (code == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // getInt throws JSONException when "result" is missing or not a
                            // number; the catch below then only prints the trace.
                            int res = jsonObject.getInt("result");
                            if (res == 0) {
                                Log.v("wl", "跟新Push成功");
                                SharedPreferences pref = mInflater.getContext().getSharedPreferences("switchAmotion", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                // Key is the device id and value the motion flag; for example,
                                // device "42" switched on stores "42" → "1".
                                editor.putString(pkCudevId, pushPirFlag);
                                editor.apply();
                            } else if (res == ResultFailCode.ERR_USER_NOT_LOGIN) {
                                message.what = ResultFailCode.ERR_USER_NOT_LOGIN;
                                message.obj = "v1/user/update";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends only the motion flag for one device; on success it only logs, and nothing is written
     * to preferences.
     */
    public void upDataPushMsg(String pushPirFlag, String pkCudevId) {
        Log.v("wl", "pushPirFlag :" + pushPirFlag);
        OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
        final Message message = mMyHandler.obtainMessage();
        String url = "https://mqtt.cloud.example:8080/cloud_platform_api/devices/updateFlag?pkCudevId=" + pkCudevId
                + "&pushPirFlag=" + pushPirFlag;
        Log.v("wl", "更新推送时传递的地址 ：" + url);
        RequestBody body = new FormBody.Builder()
                .add("pushPirFlag", "" + pushPirFlag)
                .build();
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Accept", "application/json")
                .build();
        //创建Call对象
        Log.v("wl", "request:" + request);
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            /**
             * 请求失败回调方法
             *
             * @param call 请求对象
             * @param e    IO异常
             */
            @Override
            public void onFailure(Call call, IOException e) {
                Log.v("wl", "更新push失败了哈~" + e.getMessage());
            }

            /**
             * 网络请求成功调用方法 该方法在子线程中运行，不支持更新UI
             * @param call 请求对象
             * @param response 请求结果
             * @throws IOException IO异常
             */
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    int code = response.code();// 响应码
                    // Here the status is checked before the body is read; a non-200 success leaves
                    // the body unread.
                    if (code == 200) {
                        String json = response.body().string();// 取出成功回调结果,包含body
                        Log.v("wl", "哈哈更新Push成功了哈~" + json);
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            int res = jsonObject.getInt("result");
                            if (res == 0) {
                                Log.v("wl", "哈哈更新Push成功了哈~");
                            } else if (res == ResultFailCode.ERR_USER_NOT_LOGIN) {
                                message.what = ResultFailCode.ERR_USER_NOT_LOGIN;
                                message.obj = "v1/user/update";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                }
            }
        });

    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        // Frees Glide's in-memory cache whenever a holder cannot be recycled. The default
        // implementation returns false, so RecyclerView then discards that holder.
        Glide.get(mInflater.getContext()).clearMemory();//清理Glide里面的缓存
        return super.onFailedToRecycleView(holder);
    }


    @Override
    public int getItemCount() {
        return cameras.size();
    }

    /**
     * Guard flags shared by every row's switch listeners. A set "Back" flag makes the next switch
     * change skip its upload and then clears itself.
     */
    boolean CallCheckedChange = false;
    boolean CallCheckedChangeBack = false;
    boolean AmotionCheckedChange = false;
    boolean AmotionCheckedChangeBack = false;
    boolean isAmotionCheckedChange = false;
    boolean isAmotionCheckedChangeBack = false;
}

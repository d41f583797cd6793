/*
 * Runs the camera Wi-Fi pairing screen: it broadcasts the home network's SSID and password with
 * ElianNative smart connection, then waits on UDP port 9080 for the camera to answer. A worker
 * thread started in onViewCreated blocks on the socket and reads a comma-separated serial and type
 * from the answer. It then posts Link_ok to MyHandler, which stops the broadcast, and sends the
 * add-device request through DoorbellAPI with that handler. MyHandler also runs a one-second tick
 * that advances the percentage and, after 90 ticks, shows the failure layout. The haveAdd flag and
 * dgSocket are shared between the UI thread and the worker, and onDestroy uses them to stop the
 * wait.
 */
package com.jaltevel.smartview.camera;

import com.jaltevel.smartview.GlobalDefinition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.entity.DoorbellInfo;
import com.jaltevel.smartview.utils.DoorbellAPI;
import com.jaltevel.smartview.utils.LocalDataChange;
import com.jaltevel.smartview.utils.ResultFailCode;
import com.jaltevel.smartview.utils.SetRequestBodyMap;
import com.mediatek.elian.ElianNative;
import com.tutk.IOTC.IOTCAPIs;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * fragment控制 正在连接摄像头
 */
public class FragmentAddCameraWifiLink extends MyBaseFragment implements
        View.OnClickListener {
    /**
     * Built at construction, so the worker thread and the ticks can post to it before any view
     * exists.
     */
    private final MyHandler mMyHandler = new MyHandler(this);
    private static final String ARG_SSID = "arg_ssid";
    private static final String ARG_PASSWORD = "arg_password";
    private static final String ARG_CHANNEL = "arg_channel";
    private String mSSID;
    private String mPassword;
    private Context mContext;
    private ActionBar bar;
    private int wifiPort;
    /**
     * Static, so every instance shares one value; onCreate resets it to 0 for each new screen.
     */
    private static int progress;
    private FancyButton btn;
    private ImageView imageView;
    private TextView progressText;
    private LinearLayout linkLL, linkFail;
    private RelativeLayout linkRL;
    private TextView linkTV;
    /**
     * Seconds left before the timeout; each MSG_COUNT tick subtracts one.
     */
    private int mTime = 90;

    /**
     * 规定时间内扫描局域网时间。
     */
    private int searchLanTime = 0;
    private boolean mIsReset = false;
    private boolean mIsLanok = false;
    private final int Link_ok = 10;
    private ElianNative elian;
    /**
     * Keeps the receive loop running while true; volatile because the worker reads it and the UI
     * thread clears it in onDestroy.
     */
    private volatile boolean haveAdd = true;
    /**
     * Longer than the 23 characters that Log allows on older Android, which is why the methods
     * carry the LongLogTag suppression.
     */
    private final String TAG = "FragmentAddCameraWifiLink";

    public FragmentAddCameraWifiLink() {
        // Required empty public constructor
    }

    /**
     * The SSID and password travel in the argument Bundle, so they are restored when the system
     * recreates the fragment.
     */
    public static FragmentAddCameraWifiLink newInstance(String ssid,
                                                        String password, String channel) {
        FragmentAddCameraWifiLink fragment = new FragmentAddCameraWifiLink();
        Bundle args = new Bundle();
        args.putString(ARG_SSID, ssid);
        args.putString(ARG_PASSWORD, password);
        args.putString(ARG_CHANNEL, channel);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        mSSID = getArguments().getString(ARG_SSID);
        mPassword = getArguments().getString(ARG_PASSWORD);
        progress = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_add_wifi_link,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        // Must run before the thread below starts, because it sets wifiPort, the port the thread
        // binds.
        startWIFILink();
        // 等待接受数据的线程
        new Thread(new Runnable() {
            @SuppressLint("LongLogTag")
            @Override
            public void run() {
                Log.v(TAG, "开始接受数据：haveAdd" + haveAdd);
                while (haveAdd) {
                    Log.v(TAG, "开始接受数据：haveAdd" + haveAdd);
                    try {
                        byte[] by;
                        String str = null;
                        // Each pass opens a new socket, so the null check below always succeeds.
                        dgSocket = null;
                        int port = wifiPort;
                        try {
                            if (dgSocket == null) {
                                dgSocket = new DatagramSocket(null);
                                // Reuse lets the bind succeed while an earlier socket on the same
                                // port is still being released.
                                dgSocket.setReuseAddress(true);
                                dgSocket.bind(new InetSocketAddress(port));// 初始化接收
                                // If onDestroy ran while binding, closing here makes receive throw
                                // at once; the loop then sees haveAdd false and ends.
                                if (!haveAdd) dgSocket.close();// 界面已在绑定前关闭：不再等待应答
                            }
                            by = new byte[1024];
                            DatagramPacket packet = new DatagramPacket(by,
                                    by.length);
                            // Blocks until a datagram arrives; a longer answer than 1024 bytes is
                            // cut to fit the buffer.
                            dgSocket.receive(packet);
                            str = new String(packet.getData(), 0,
                                    packet.getLength());
                            System.out
                                    .println("接收到的数据为：" + str);
                            Log.i("as", "接收到的数据为：" + str);
                            if (str != null && str.length() > 0) {
                                Log.v(TAG, "dgSocket.close()！！！");
                                // Clearing the flag ends the loop after this pass, so only one
                                // answer is acted on.
                                haveAdd = false;
                                Log.v(TAG, "progress=" + progress);
                                try {
                                    if (!dgSocket.isClosed()) {
                                        dgSocket.close();
                                    }
                                    dgSocket.disconnect();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The answer is split on commas: for "A1,7", sn is "A1" and type is
                            // "7". Without a comma, datas[1] throws, and the catch below logs it.
                            String[] datas = str.split(",");
                            sn = datas[0];
                            type = datas[1];
                            System.out.println("添加门铃设备的数据为 " + "uid："
                                    + sn + ";" + "type:" + type);
                            Log.e("as", ";type:" + type);
                            Log.v(TAG, "已获取服务器端发过来的数据。。。。。" + str);
                            if (!haveAdd) {
                                if (sn != null && sn.length() > 0) {
                                    // Link_ok goes first so the handler stops the broadcast while
                                    // the add request is under way.
                                    mMyHandler.sendEmptyMessage(Link_ok);
                                    Map<String, String> requestBody = SetRequestBodyMap.set_DevicesUsreAdd("doorbell", sn, type);
                                    // The reply arrives on mMyHandler as DEVICE_USER_ADD on
                                    // success or as RESULT_FAIL on failure.
                                    DoorbellAPI.device_user_add(
                                            mContext, mMyHandler, requestBody);
                                } else {
                                    Log.v(TAG, "已经发送过了！！！");
                                }
                            }

                        } catch (Exception e) {
                            Log.v(TAG, "e:" + e.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
        count();
    }

    private String sn, type;
    /**
     * Volatile so onDestroy, on the UI thread, sees the socket the worker has just opened and can
     * close it.
     */
    private volatile DatagramSocket dgSocket;

    /**
     * 开始WIFI配置连接
     */
    @SuppressLint("LongLogTag")
    private void startWIFILink() {
        // The camera's answer comes back on this port, which is passed to StartSmartConnection as
        // a string.
        wifiPort = 9080;
        int[] ver = new int[1];
        IOTCAPIs.IOTC_Get_Version(ver);
        Log.v("tempa", "IOTCAPIs version = " + com.tutk.IOTC.Camera.verN2Str(ver[0]));

        // Paired with Camera.uninit in onDestroy.
        com.tutk.IOTC.Camera.init();

        // A false result is only logged; the ElianNative calls below still run.
        boolean result = ElianNative.LoadLib();
        if (!result) {
            Log.v("tempa", "dddddddddddddddddddddd");
        }

        elian = new ElianNative();
        int libVersion = elian.GetLibVersion();
        int protoVersion = elian.GetProtoVersion();
        Log.v("tempa", "libVersion = " + libVersion + " , protoVersion = "
                + protoVersion);

        int rr = elian.InitSmartConnection(null, 1, 1);
        Log.v("tempa", "result = " + rr);
        // Starts sending the SSID and password; it keeps going until StopSmartConnection is
        // called, either on Link_ok or in onDestroyView.
        rr = elian.StartSmartConnection(mSSID, mPassword, "" + wifiPort);
        Log.v("tempa", "result2 = " + rr);
        Log.v(TAG, "progress=" + progress);
    }

    private class MyHandler extends Handler {
        /**
         * A weak reference, so queued ticks do not keep a closed fragment in memory; handleMessage
         * drops messages once it has been collected.
         */
        private final WeakReference<FragmentAddCameraWifiLink> mActivity;
        final static int MSG_COUNT = 3;

        MyHandler(FragmentAddCameraWifiLink activity) {
            mActivity = new WeakReference<>(activity);
        }

        final static int MSG_SEARCHGATEWAY = 0;
        final static int MSG_SEARCHGATEWAY_OK = 1;
        final static int MSG_SEARCHGATEWAY_TIMEOUT = 2;

        @SuppressLint("LongLogTag")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FragmentAddCameraWifiLink theActivity = mActivity.get();
            if (theActivity == null)
                return;
            switch (msg.what) {
                case MSG_COUNT:
                    // Example: mTime starts at 90. Each tick adds 1 to progress and takes 1 from
                    // mTime. After the 90th tick mTime is 0, progress reads 90%, and the timeout
                    // message follows.
                    ++progress;
                    progressText.setText(progress + "%");
                    mTime--;
                    if (theActivity.mTime > 0) {
                        // Schedules the next tick only while time is left, so the ticks form a
                        // chain of single delayed messages.
                        count();
                    } else {
                        theActivity.mMyHandler.sendEmptyMessage(MSG_SEARCHGATEWAY_TIMEOUT);
                    }
                    break;
                case MSG_SEARCHGATEWAY_TIMEOUT://设备超时
                    failView();
                    Toast.makeText(mContext, R.string.device_timeout, Toast.LENGTH_SHORT).show();
                    Log.v(TAG, "连接超时！！！！");
                    break;
                case Link_ok:
                    theActivity.elian.StopSmartConnection();
                    break;
                case GlobalDefinition.RESULT_FAIL:    //获取返回数据失败
                    failView();
                    ResultFailCode.toastFail(mContext, (Integer) msg.obj);
                    break;
                case DoorbellAPI.DEVICE_USER_ADD:    //返回成功，获取返回数据
                    Log.e("wl", "返回成功数据 " + msg.obj);
                    //解析数据，存入本地，跳设备界面
                    try {
                        // Concatenating with "" turns the payload into a string, including the
                        // text "null" when obj is null.
                        String data = "" + msg.obj;
                        if (data == null) {
                            failView();
                            ResultFailCode.toastFail(mContext, (Integer) msg.obj);
                        } else {
                            // Saves the new device locally, then asks the host activity to open
                            // the naming step for serial sn.
                            LocalDataChange.addDev(data, doorbellInfo);
                            mListener.onFragmentInteraction(ActivityAddCamera.FRAGMENT_ADDCAMERA_EDIT_NAME, sn);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Raises the shared percentage to at least 99 once the server reply has been
                    // handled.
                    if (progress <= 99) {
                        progress = 99;
                    }
                    Log.v(TAG, "progress=" + progress);
                    break;
            }
        }
    }

    private void initView(View view) {
        bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setShowHideAnimationEnabled(true);
            // mContext here is the one stored in onAttach, which runs before the view is created.
            MyBaseNoServiceActivity.actionbar(bar, mContext,
                    R.string.wifi_config);
        }
        progressText = (TextView) view.findViewById(R.id.text_rang);
        progressText.setText("0%");
        imageView = (ImageView) view.findViewById(R.id.img_rang);
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext,
                R.anim.tip);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        // The spinning image runs until failView clears it.
        imageView.startAnimation(operatingAnim);

        linkLL = (LinearLayout) view.findViewById(R.id.link_ll);
        linkRL = (RelativeLayout) view.findViewById(R.id.link_rl);
        linkTV = (TextView) view.findViewById(R.id.link_tv);
        linkFail = (LinearLayout) view.findViewById(R.id.link_fail);

        btn = (FancyButton) view.findViewById(R.id.btn_done);
        btn.setOnClickListener(this);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.v(TAG, "FragmentAddCameraWifiLink onRequestPermissionsResult");
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onPause() {
        super.onPause();
        haveAdd = true;
        Log.v(TAG, "FragmentAddCameraWifiLink onPause");
    }

    private void count() {
        // Each call queues one tick one second ahead; the MSG_COUNT case calls it again to
        // continue the countdown.
        mMyHandler.sendEmptyMessageDelayed(MyHandler.MSG_COUNT, 1000);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.v(TAG, "FragmentAddCameraWifiLink onDestroyView");
        if (elian != null) {
            // Stops the broadcast once the views are gone, since no screen is left to report the
            // result.
            elian.StopSmartConnection();
        }
        // Removing queued ticks and timeouts keeps handleMessage from touching views that no
        // longer exist.
        mMyHandler.removeMessages(MyHandler.MSG_COUNT);
        mMyHandler.removeMessages(MyHandler.MSG_SEARCHGATEWAY);
        mMyHandler.removeMessages(MyHandler.MSG_SEARCHGATEWAY_TIMEOUT);
        mMyHandler.removeMessages(MyHandler.MSG_SEARCHGATEWAY_OK);
    }

    private DateBaseHelper dateBaseHelper;
    private DoorbellInfo doorbellInfo;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Opens the local "doorbell.db" at version 1, using the context just received.
        dateBaseHelper = new DateBaseHelper(mContext, "doorbell.db", null, 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 停止等待设备应答的线程
        haveAdd = false;
        if (dgSocket != null) {
            dgSocket.close();
        }
        com.tutk.IOTC.Camera.uninit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_done:
                // Sends the user back to the Wi-Fi entry step through the host's listener.
                mListener.onFragmentInteraction(ActivityAddCamera.FRAGMENT_ADDCAMERA_WIFI_BACK);
                break;
            default:
                break;
        }
    }

    /**
     * Shown on timeout or failure: stops the spinner, hides the progress layouts and shows the
     * failure layout with its done button.
     */
    private void failView() {
        MyBaseNoServiceActivity.actionbar(bar, mContext,
                R.string.wifi_config);
        imageView.clearAnimation();
        linkTV.setVisibility(View.GONE);
        linkLL.setVisibility(View.GONE);
        linkRL.setVisibility(View.GONE);
        linkFail.setVisibility(View.VISIBLE);
    }


}

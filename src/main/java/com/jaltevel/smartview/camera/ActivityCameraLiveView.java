/*
 * Shows a live video session with a door camera and lets the user take snapshots, record, and
 * switch playback sound and talk-back. onCreate reads the connection details from the launching
 * intent, onResume starts a thread that builds a MyCamera and connects it, and onPause tears the
 * session down through cameraStop. Camera reports arrive through the IRegisterIOTCListener
 * callbacks and broadcasts arrive through bcrIntenal2; both are turned into numbered messages on
 * handler, which does the UI work and the retry path. errTime is shared by the frame-rate watchdog
 * and the reconnect count, and several flags are static, so they outlive one instance of the
 * screen.
 */
package com.jaltevel.smartview.camera;

import com.jaltevel.smartview.utils.ResultFailCode;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.MyApplication;
import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.entity.DoorbellInfo;
import com.jaltevel.smartview.mycenter.CallInfo;
import com.jaltevel.smartview.user.User;
import com.jaltevel.smartview.user.UserActivity;
import com.jaltevel.smartview.utils.DownloadService;
import com.jaltevel.smartview.utils.PermissionUtils;
import com.jaltevel.smartview.utils.ToastUtils;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.MyCamera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.VideoToFrames;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 视频界面。
 * 首次进入本界面：进入成功则设置响应控件；
 * 进入失败则持续尝试进入或者返回主界面或者再次尝试进入
 */

public class ActivityCameraLiveView extends MyBaseNoServiceActivity implements View.OnClickListener,
        IRegisterIOTCListener,Monitor.surfaceCreatedChecker,VideoToFrames.Callback{
    /**
     * Holds the last buffer built by setProduced_date; that method returns this field, so a failed
     * encoding returns whatever it held before.
     */
    private byte[] packet;
    private Button Camera_back,Vedio_back,camera_voice ,camera_aduio;
    private User user;
    private String mUid, mPwd,mName, mtype, mTime,pushUri,icon,date,fileTime;
    private CallInfo mcallInfo;
    private DoorbellInfo doorbellInfo;
    private Context mContext;
    private DateBaseHelper dateBaseHelper;
    private ProgressDialog mDialog;
    private int defaultvalue;
    private Bitmap bitmap;
    private Chronometer vedio_time;
    private LinearLayout layout_vcr,lay_time;
    private ProgressBar progressBar;
    private Monitor monitor;
    private AlertDialog dialog;
    private LayoutInflater mInflater;
    private MyCamera camera;
    private ImageView led_image;
    private VideoToFrames videoToFrames;
    private ActionBar bar;
    private File dir;
    private MyApplication myApplication;
    /**
     * Static stream index passed to SetCamIndex each time playback starts: on message 12, on IO
     * control 770 and when the surface is ready.
     */
    private static int mRatio;
    private static boolean isPause = false;
    /**
     * Set when channel info 9 arrives and cleared by cameraStop and onStop; the snapshot button
     * checks it before asking the camera to save an image. Being static, it is shared by every
     * instance of this screen.
     */
    private static boolean CameraConnectSuccess = false;
    private static boolean CameraConnectOK = false;
    /**
     * True from a snapshot request until the picture broadcast or the final download failure;
     * onPause also clears it.
     */
    private static boolean pic = false;
    static boolean audio = false;
    /**
     * Static, so once the grant callback sets it, later instances of the screen start with it
     * already true.
     */
    private static boolean WRITE_EXTERNAL_STORAGE_PERMISSION = false;
    /**
     * Counts failed screenshot downloads reported by broadcast; message 15 resets it to 0 once the
     * retries are used up.
     */
    private static int requestNumber = 0;
    private CamerStartThread camerStartThread = null;
    private TimeThread timeThread = null;
    /**
     * isAduio tracks playback sound (message 20) and starts on; isVoice tracks talk-back (message
     * 21) and starts off.
     */
    private boolean isVoice=false,isAduio=true;
    private boolean changeResolution = false;
    /**
     * While true, receiveFrameInfo watches the frame rate; call mode and message 13 set it false,
     * which turns that watchdog off.
     */
    boolean blnAudioOn= true;
    boolean blnVideoOn= true;
    /**
     * Loop condition of every TimeThread: each keeps running while this is true, and onDestroy
     * sets it false.
     */
    private boolean timeThreadStop= true;
    boolean resolution = true;
    /**
     * errTime is shared: receiveFrameInfo counts consecutive zero frame rates in it and message 7
     * counts reconnect attempts in it, so each can advance the other's count.
     */
    int errTime = 0,iMicAmp = 0;
    private String TAG = "ActivityCameraLiveView";
    /**
     * True while no recording is running; message 18 flips it on each press of the record button.
     */
    private boolean vedioflag = true;
    /**
     * Broadcast actions handled by bcrIntenal2 while the screen is started: picture done, picture
     * download failed, and media done.
     */
    public static final String INTENAL_ACTION_PICTURES = "pictures_ok";
    public static final String INTENAL_ACTION_FAIL = "pictures_fail";
    public static final String INTENAL_ACTION_MEDIA = "media_ok";

    public static class ClickFilter {
        private static long lastClickTime = 0;
        public static final long INTERVAL = 500;
        public static boolean filter() {
            long time = System.currentTimeMillis();
            lastClickTime = time;
            return time - lastClickTime <= INTERVAL;
        }
    }

    /**
     * Posts message 2 to handler once a second until timeThreadStop turns false. The flag is
     * checked after each sleep, so a thread ends about one second at most after onDestroy.
     * onResume starts a new thread each time, and earlier ones keep running until that flag
     * changes.
     */
    private class TimeThread extends Thread {
        @Override
        public void run() {
            do {
                try {
                    Thread.sleep(1000);
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while(timeThreadStop);
        }
    }

    /**
     * Resets the recording clock to now and starts it. The value in hour is the elapsed
     * milliseconds since the new base divided by 60000, which is 0 right after setBase, so the
     * format becomes "00:%s" and the clock reads 00:01:05 after 65 seconds.
     */
    private void startChronometer() {
        vedio_time.setBase(SystemClock.elapsedRealtime());
        int hour = (int) ((SystemClock.elapsedRealtime() - vedio_time.getBase()) / 1000 / 60);
        vedio_time.setFormat("0" + String.valueOf(hour) + ":%s");
        vedio_time.start();
    }

    /**
     * Loads the alpha animation resource and runs it on the recording indicator; message 18 clears
     * it when recording stops.
     */
    private void startLed() {
        AlphaAnimation alphaAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(this,
                R.anim.alpha);
        led_image.startAnimation(alphaAnimation);
    }

    /**
     * Builds and connects the camera on its own thread; cameraStart only creates one when neither
     * a camera nor a pending thread exists.
     */
    private class CamerStartThread extends Thread {
        @Override
        public void run() {
            Log.e("as","cameraStart()-----camera == null");
            // The listener is registered before connect so that session callbacks from this
            // connection reach the activity. cameraStop holds the same lock, so it cannot clear
            // camera in between. Clearing the field at the end allows cameraStart to spawn a new
            // thread later.
            synchronized (ActivityCameraLiveView.this) {
                camera = new MyCamera(mName,mUid, mPwd,mContext);
                camera.registerIOTCListener(ActivityCameraLiveView.this);
                camera.connect(camera.getUID());
            }
            Log.e("as","cameraStart()执行完毕-------！！！！"+camera.getUID());
            camerStartThread = null;

        }
    }

    /**
     * initView must run before initData, because initData changes the record button's background
     * in call mode.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_live_view);
        mInflater = LayoutInflater.from(this);
        mContext = this;
        user = User.getInstance();
        initView();
        initData();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                actionbar(bar, getApplicationContext(), R.string.action_live_view);
            }
        }
        // When the screen starts in landscape, the toolbar and loading spinner are hidden;
        // onConfigurationChanged handles later rotations.
        Configuration mConfiguration = this.getResources().getConfiguration();
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // the camera is only created once onResume has started the connection
            if (camera != null) {
                camera.setDeviceType(4);
            }
            bar.hide();
            progressBar.setVisibility(View.GONE);
            bar.setDisplayShowHomeEnabled(false);
            if (progressBar.getVisibility()==View.VISIBLE&&mtype.equals("call")){

            }
        }
        // Reads the IOTC library version into a one-element array and logs it in readable form.
        int[] sversion = new int[1];
        IOTCAPIs.IOTC_Get_Version(sversion);
        Log.e("wl","IOTCAPIs version = "+Camera.verN2Str(sversion[0]));
        Log.e(TAG,"ActivityLiveView.onCreat-------------");
    }

    /**
     * Looks up the views and leaves all four control buttons disabled until message 12 reports a
     * connected session; the monitor reports its new surface to surfaceISCreatedOK.
     */
    private void initView(){
        monitor = (Monitor) findViewById(R.id.surfaceView1);
        progressBar = (ProgressBar) findViewById(R.id.vedio_loading);
        Camera_back = (Button) findViewById(R.id.camera_back);
        Vedio_back = (Button) findViewById(R.id.vedio_back);
        camera_voice = (Button) findViewById(R.id.camera_voice);
        camera_aduio = (Button) findViewById(R.id.camera_aduio);
        layout_vcr = (LinearLayout) findViewById(R.id.layout_vcr);
        led_image = (ImageView) findViewById(R.id.iv_video_record_icon);
        lay_time = (LinearLayout) findViewById(R.id.lay_vedio_time);
        vedio_time = (Chronometer) findViewById(R.id.play_time);
        progressBar.setVisibility(View.VISIBLE);
        Camera_back.setEnabled(false);
        Vedio_back.setEnabled(false);
        camera_voice.setEnabled(false);
        camera_aduio.setEnabled(false);
        Camera_back.setOnClickListener(this);
        Vedio_back.setOnClickListener(this);
        camera_voice.setOnClickListener(this);
        camera_aduio.setOnClickListener(this);
        monitor.setsurfaceCreatedCheckerListener(this);

    }

    /**
     * Fills the connection fields from the intent: first from the arg_ extras, and if those give
     * neither a uid nor a time, from the extra_ extras. The type falls back to live when neither
     * set gives one.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            icon = intent.getStringExtra("arg_icon");
            mUid = intent.getStringExtra("arg_uid");
            mName = intent.getStringExtra("arg_uname");
            mPwd = intent.getStringExtra("arg_pwd");
            mtype = intent.getStringExtra("arg_type");
            mTime = intent.getStringExtra("arg_time");
            Log.e("as","呼出界面传递到ActivityBackVedio的信息:mDid" + mUid +",mName :"+ mName +
                                    ",mtype:"+mtype+",mTime:"+mTime+",mRatio:"+mRatio);
        }
        if (intent != null && mUid == null && mTime==null) {
            icon = intent.getStringExtra("extra_icon");
            mUid = intent.getStringExtra("extra_uid");
            mName = intent.getStringExtra("extra_uname");
            mPwd = intent.getStringExtra("extra_pwd");
            mtype = intent.getStringExtra("extra_type");
            mTime = intent.getStringExtra("extra_time");
            Log.e("wl","用户观看视频的时候传递到ActivityBackVedio的信息:mDid" + mUid +
                                    ",mName :"+ mName +
                                    ",mtype:"+mtype+",mTime:"+mTime+",mRatio:"+mRatio);
        }
        mcallInfo = new CallInfo();
        doorbellInfo =new DoorbellInfo();
        // Helper for doorbell.db, later passed to userExit on a forced logout.
        dateBaseHelper = new DateBaseHelper(mContext, "doorbell.db", null, 1);
        if (mtype == null) {
            mtype = "live";
        }
        Log.v(TAG,"传递到ActivityLiveView的信息:mDid" + mUid +
                                ",mName :"+ mName +
                                ",mtype:"+mtype+",mTime:"+mTime+",mRatio:"+mRatio);
        // Snapshots go under the app's external pictures folder in doorbell_pic; if that folder is
        // unavailable the internal files dir is used, and if storage is not mounted dir stays
        // null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES+
                                             "/doorbell_pic");
            if (dir == null) {
                dir = mContext.getFilesDir();
            }
            Log.e("as","截图文件夹file:" + dir .getAbsolutePath());
        }
        mcallInfo.callTime = this.mTime;
        pushUri = mcallInfo.calliconuri;
        // For any time other than this marker value, the visitor-call and motion-detection
        // notification switches are turned off ("1" rewritten to "0") while the live view is open.
        // The current time is kept in date as a 12-hour hh:mm:ss string, for example 03:15:42 at
        // 15:15:42.
        if (!this.mTime.equals("000000111")) {
            SharedPreferences switchcalls = mContext.getSharedPreferences("switchCall", 0);
            String switchCall = switchcalls.getString("switchCall", "0");
            if ("1".equals(switchCall)) {
                SharedPreferences.Editor editor = mContext.getSharedPreferences("switchCall", 0).edit();
                editor.putString("switchCall", "0");
                editor.apply();
                Log.v(TAG,"访客呼叫通知，暂时关闭");
            }
            SharedPreferences switchAmotions = mContext.getSharedPreferences("switchAmotion", 0);
            String switchAmotion = switchAmotions.getString("switchAmotion", "0");
            if ("1".equals(switchAmotion)) {
                SharedPreferences.Editor editor1 = mContext.getSharedPreferences("switchAmotion", 0).edit();
                editor1.putString("switchAmotion", "0");
                editor1.apply();
                Log.v(TAG,"移动物体检测通知，暂时关闭");
            }
            SimpleDateFormat sDateFormat = new SimpleDateFormat("hh:mm:ss");
            date= sDateFormat.format(new Date());
        }
        // Call mode starts with video marked off: the record button shows its stop image and
        // blnVideoOn is false, so the frame-rate watchdog stays idle.
        if (mtype.equals("call")) {
            Vedio_back.setBackgroundResource(R.drawable.device_stop_camera);
            blnVideoOn =false;

        }
    }

    /**
     * Skips starting when the application flag says the screen was opened from a push, and always
     * clears that flag afterwards, so only the first call after a push is skipped. Otherwise it
     * initialises the IOTC library and starts CamerStartThread when neither a camera nor a pending
     * thread exists. myApplication is set in onStart, which runs before onResume calls this.
     */
    private void cameraStart() {
        Log.e("as", "cameraStart！！！！！！myApplication.getIspush():" + myApplication.getIspush());
        if (!myApplication.getIspush()) {
            if (camera == null) {
                com.tutk.IOTC.Camera.init();
                if (camerStartThread == null) {
                    camerStartThread = new CamerStartThread();
                    camerStartThread.start();
                }
            } else {
                Log.v(TAG, "cameraStart()-----camera != null :" + camera);
            }
        }
        myApplication.setIspush(false);
    }

    /**
     * Synchronized on the activity, like the block in CamerStartThread, so it waits for a connect
     * in progress to leave that block. The listener is removed first so this screen stops
     * receiving callbacks. Audio playback and video display stop next, then the session
     * disconnects and the monitor lets go of the camera. Last, the field is cleared and the
     * library is uninitialised, pairing the init in cameraStart.
     */
    private synchronized void cameraStop() {
        CameraConnectSuccess = false;
        // Without a camera the buttons are off again until message 12 reports a new session.
        Camera_back.setEnabled(false);
        Vedio_back.setEnabled(false);
        camera_voice.setEnabled(false);
        camera_aduio.setEnabled(false);
        if (camera != null) {
            camera.stopSaveImg();

            Log.v(TAG, " cameraStop()  camera != null+1");
            camera.unregisterIOTCListener(ActivityCameraLiveView.this);
            Log.v(TAG, " cameraStop()  camera != null-0");
            camera.StopPlayQueueG711();
            Log.v(TAG, " cameraStop()  camera != null-1");
            camera.stopShowHD(0);
            Log.v(TAG, " cameraStop()  camera != null-2");
            camera.disconnect();
            Log.e("wl", " cameraStop()3  camera != null-3");
            monitor.RemoveCamera();
            this.monitor.deattachCamera();
            Log.v(TAG, "cameraStop()  camera != null-4");
            if (camera != null) {
                Log.v(TAG, "onPause()    camera != null ,camera.disconnect()");
                camera.disconnect();
                Log.e("w;", " cameraStop()4  camera != null-5");
                camera = null;
                Log.v(TAG, " cameraStop()  camera != null-6");
            }
            com.tutk.IOTC.Camera.uninit();
        } else {
            Log.v(TAG, "cameraStop()-----camera == null");
        }
        Log.v(TAG, "cameraStop() 完成！！！！");


    }

    /**
     * Registers bcrIntenal2 for the three actions above, and onStop unregisters it, so broadcasts
     * are only handled between those two calls. It also caches the application object that
     * cameraStart needs. The push picture check only logs.
     */
    @Override
    public void onStart() {
        Log.e("as", "onStart！");
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENAL_ACTION_PICTURES);
        intentFilter.addAction(INTENAL_ACTION_FAIL);
        intentFilter.addAction(INTENAL_ACTION_MEDIA);
        mContext.registerReceiver(bcrIntenal2, intentFilter);
        myApplication = (MyApplication) getApplication();
        Log.v(TAG, "图片下载文件是否完成标尺：" + myApplication.getDownloadPic());
        if (pushUri != null) {
            if (myApplication.getDownloadPic().equals("ture")) {
                File file = new File(pushUri);
                if (file.exists()) {
                    Log.v(TAG, "访客图片下载完成");
                } else {
                    Log.v(TAG, "访客图片下载没有完成");
                }
            } else {
                Log.v(TAG, "访客图片下载没有完成");
            }
        }
        Log.v(TAG, "判读是否是推送打开APP myApplication.getIspush()：" + myApplication.getIspush());
    }

    /**
     * Starts a TimeThread and, if no camera exists yet, begins connecting.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("as","ActivityLiveView.onResume");
        timeThread = new TimeThread();
        timeThread.start();
        if (camera == null) {
            cameraStart();
            Log.e("as","onResume camera = null");
        }
    }

    /**
     * Stops the frame decoder and the session, then removes pending messages 5, 6 and 17. Removing
     * 5 and 6 keeps a failure reported just before pausing from running cameraStop again and
     * showing the reconnect dialog afterwards.
     */
    @Override
    public void onPause() {
        if (videoToFrames!=null){
            videoToFrames.stopDecode();
            videoToFrames = null;
        }
        isPause = true;
        cameraStop();
        Log.v(TAG, "ActivityLiveView.onPause");
        if (handler != null) {
            handler.removeMessages(5);
            handler.removeMessages(6);
            handler.removeMessages(17);
            Log.v(TAG, " handler.removeMessages(MSG_CAM bERA_START_ERR)" );
        }
        // These session flags are reset so the next onResume starts from a disconnected state.
        CameraConnectOK = false;
        changeResolution = false;
        pic = false;
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop  CameraConnectSuccess = false  恢复推送设置--------");
        CameraConnectSuccess = false;
        mContext.unregisterReceiver(bcrIntenal2);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The home arrow finishes the screen; false is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = false;
        switch (id) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return result;
    }

    /**
     * Turns broadcasts into handler messages. For download failures requestNumber decides: the
     * first and second failures (count 1 and 2) post message 4 to start DownloadService again, and
     * the third (count 3) posts message 15, which resets the count to 0.
     */
    private BroadcastReceiver bcrIntenal2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(INTENAL_ACTION_PICTURES)){
                pic = false;
                Log.v(TAG, "surx>>>>>>>>>>>>>>>>>>>>>>>>>>>接收到了拍照完成广播");
                handler.sendEmptyMessage(14);
            }else if (action.equals(INTENAL_ACTION_MEDIA)){
                Log.v(TAG, "surx>>>>>>>>>>>>>>>>>>>>>>>>>>>接收到了视频完成广播");
                handler.sendEmptyMessage(13);
            }else if (action.equals(INTENAL_ACTION_FAIL)){
                requestNumber++;
                Log.v(TAG, "surx>>>>>>>>>>>>>>>>>>>>>>>>>>>下载截图图片失败！requestNumber："+requestNumber);
                if (requestNumber<=2){
                    handler.sendEmptyMessage(4);
                }else {
                    handler.sendEmptyMessage(15);
                }
            }
        }
    };

    /**
     * Record posts 18, sound posts 20 and talk-back posts 21 to handler; only the snapshot button
     * acts here directly.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.vedio_back:
                handler.sendEmptyMessage(18);
                break;
            case R.id.camera_back:
                // The permission request runs on every click. WRITE_EXTERNAL_STORAGE_PERMISSION
                // becomes true only through the grant callback for this request code.
                PermissionUtils.requestPermission(this, PermissionUtils.CODE_READ_EXTERNAL_STORAGE, mPermissionGrant);
                // All three checks must pass: session connected, storage permission granted,
                // camera present. Each failing check shows its own toast.
                if (CameraConnectSuccess) {
                    if (WRITE_EXTERNAL_STORAGE_PERMISSION) {
                        if (camera != null) {
                            pic = true;
                            camera.saveImage(0);
                            ToastUtils.showToast(mContext,"Photo success！",1000);
                            Log.e("wl","发送截图指令~~~"+videoToFrames);
                        }else {
                            ToastUtils.showToast(mContext,"Please connect the device",1000);

                        }
                    } else {
                        ToastUtils.showToast(mContext,"Please open permissions",1000);

                    }
                } else {
                    ToastUtils.showToast(mContext,"Please connect the device",1000);

                }
                break;
            case R.id.camera_voice:
                handler.sendEmptyMessage(20);
                break;
            case R.id.camera_aduio:
                handler.sendEmptyMessage(21);
                break;
        }
    }

    /**
     * Encodes date as GB2312 into a fresh 16-byte buffer, left zero past the text; the encoded
     * text must fit in 16 bytes, or arraycopy throws. For example, a 10-character ASCII date fills
     * bytes 0 to 9 and leaves 10 to 15 at zero.
     */
    public byte[] setProduced_date(String date) {
        try {
            Log.v(TAG, "date:" + date.toString());
            byte[] bversion = date.getBytes("gb2312");
            packet = new byte[16];
            System.arraycopy(bversion, 0, packet, 0, bversion.length);
            Log.v(TAG, "packet:" + packet + ",date:" + date + ",bversion:" + bversion);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return packet;
    }

    /**
     * Created while the activity is built on the main thread, so messages posted from camera
     * callbacks and broadcasts are handled there. Each message number selects one step of the
     * session and UI flow.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    // the camera refused the password: stop and offer to reconnect, as for message 6
                    progressBar.setVisibility(View.GONE);
                case 6:
                    cameraStop();
                    handler.sendEmptyMessage(11);
                    break;
                // Reconnect prompt: cancel opens MainActivity and finishes this screen; OK posts
                // message 7.
                case 11: {
                    AlertDialog dialog = new AlertDialog.Builder(ActivityCameraLiveView.this)
                            .setTitle(R.string.connection_fails)
                            .setMessage(R.string.reconnect)
                            .setNegativeButton(R.string.iscancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(mContext,MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                                }
                            }).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.sendEmptyMessage(7);
                                }
                            }).create();
                    dialog.setCancelable(true);
                    dialog.show();
                    break;
                }
                // Media done: hides the spinner and the progress dialog. In call mode it also
                // sends IO control 767 with value 1 to the camera and marks video off, which stops
                // the frame-rate watchdog.
                case 13:
                    progressBar.setVisibility(View.GONE);//停止圆形进度条播放动画
                    if (mDialog!=null) {
                        mDialog.cancel();//停止进度条弹窗
                        mDialog = null;
                    }
                    if (mtype.equals("call")) {
                        Log.v(TAG, "电话模式 发送暂停指令");
                        if (camera != null) {
                            blnVideoOn = false;
                            camera.sendIOCtrl(0, 767, Packet.intToByteArray_Little(1));
                            Log.v(TAG, "电话模式关闭视频--");
                        }
                    } else if (mtype.equals("live")) {
                    }
                    break;
                // Reconnect step, which acts only in live mode. errTime goes up on each attempt,
                // and once it reaches 10 MainActivity opens instead. Starting from 0 that gives
                // nine restarts (values 1 to 9). If the watchdog left errTime at 6, only the
                // values 7 to 9 restart.
                case 7:
                    Log.v(TAG, "MSG_CAMERA_START_TIME_ERR mtype:" + mtype);
                    progressBar.setVisibility(View.VISIBLE);
                    if (mtype.equals("live")) {
                        errTime++;
                        if (errTime<10) {
                            Log.v(TAG, "errTime:" + errTime);
                            cameraStop();
                            cameraStart();
                        } else {
                            progressBar.setVisibility(View.GONE);//停止
                            Intent intent1 = new Intent(mContext, MainActivity.class);
                            startActivity(intent1);
                            finish();
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        }
                    }
                    break;
                // Record toggle: when vedioflag is true it shows the blinking indicator and the
                // clock and tells the camera to start writing; otherwise it hides them, stops the
                // clock and ends writing. It uses camera directly, so the record button must only
                // be enabled while a camera exists.
                case 18:
                    if (vedioflag){
                        led_image.setVisibility(View.VISIBLE);
                        vedio_time.setVisibility(View.VISIBLE);
                        lay_time.setVisibility(View.VISIBLE);
                        startLed();
                        startChronometer();
                        Vedio_back.setBackgroundResource(R.drawable.device_stop_camera);

                        camera.setWrite(true);
                        vedioflag = false;
                    }else {
                        led_image.setVisibility(View.GONE);
                        vedio_time.setVisibility(View.GONE);
                        lay_time.setVisibility(View.GONE);
                        Vedio_back.setBackgroundResource(R.drawable.device_vedio_btn);

                        led_image.clearAnimation();
                        vedioflag = true;
                        vedio_time.stop();
                        camera.setWrite(false);
                    }
                    break;
                // Playback sound toggle; isAduio starts true, so the first press turns sound off.
                case 20:
                    //视频中的声音是否开启
                    if (isAduio){
                        camera_voice.setBackgroundResource(R.drawable.voice_off);
                        camera.setAduio(false);
                        isAduio = false;
                    }else {
                        camera_voice.setBackgroundResource(R.drawable.voice_on);
                        camera.setAduio(true);
                        isAduio = true;
                    }
                    break;
                // Talk-back toggle; isVoice starts false, so the first press turns it on.
                case 21:
                    //adio是否开启
                    if (!isVoice){
                        camera_aduio.setBackgroundResource(R.drawable.aduio_on);
                        camera.setVoice(true);
                        isVoice=true;
                    }else {
                        camera_aduio.setBackgroundResource(R.drawable.aduio_off);
                        camera.setVoice(false);
                        isVoice=false;
                    }
                    break;
                // Session connected: starts channel 0 with user admin and the stored password and
                // enables the buttons. It then sets the stream index and attaches the camera to
                // the monitor. In call mode the monitor is only attached when no resolution change
                // is pending; in live mode a pending change is consumed here.
                case 12:
                    Log.v(TAG,"连接成功，设置界面！！camera:" + camera +",mRatio:"+mRatio);
                    if (camera != null && camera.getPassword()!=null){
                        camera.start(0, "admin", camera.getPassword());
                        Camera_back.setEnabled(true);
                        Vedio_back.setEnabled(true);
                        camera_voice.setEnabled(true);
                        camera_aduio.setEnabled(true);
                    }
                    if (camera != null) {
                        if (mtype.equals("live")) {
                            if (monitor.getVisibility()==View.INVISIBLE) {
                                monitor.setVisibility(View.VISIBLE);
                            }
                            if (!changeResolution) {
                                camera.SetCamIndex(mRatio);
                                monitor.SetCamera(camera);
                            } else {
                                if (camera != null) {
                                    changeResolution = false;
                                    Log.v(TAG, "手动切换分辨率：" + mRatio);
                                    camera.SetCamIndex(mRatio);
                                    monitor.SetCamera(camera);
                                }
                            }
                            Log.v(TAG, " onResume: resolution：默认高清"+resolution);
                        } else {
                            Log.v(TAG, "电话模式");
                            if (!changeResolution) {
                                camera.SetCamIndex(mRatio);
                                monitor.SetCamera(camera);
                            }
                            Log.v(TAG, " onResume: resolution：默认高清"+resolution);
                        }
                    }
                    break;
                // Starts DownloadService with the screenshot name and the device uid; reached from
                // IO control 12388 and from the first two download failures.
                case 4: {
                    Log.v(TAG,"开启服务取图片");
                    Intent i = new Intent(mContext, DownloadService.class);
                    i.putExtra("screenshotPIC", fileTime);
                    i.putExtra("pushUID", mUid);
                    mContext.startService(i);
                    break;
                }
                case 14:
                    Camera_back.setBackgroundResource(R.drawable.device_photo_btn);
                    break;
                // Final download failure: restores the snapshot icon and resets the retry count
                // and pic.
                case 15:
                    Camera_back.setBackgroundResource(R.drawable.device_photo_btn);
                    requestNumber = 0;
                    pic = false;
                    break;
                // Posted after IO control 770. Requests microphone permission, and if the static
                // audio flag is already set, waits one second on this thread before starting G.711
                // talk-back on channel 0.
                case 19:
                    PermissionUtils.requestPermission(ActivityCameraLiveView.this, PermissionUtils.CODE_RECORD_AUDIO, mPermissionGrant);
                    if (audio){
                        try {
                            Thread.sleep(1000);
                            camera.startSpeakingG711(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Forced logout: a dialog that cannot be cancelled, whose only button logs the
                // user out through userExit, opens UserActivity and finishes this screen.
                case ResultFailCode.ERR_USER_LOGOUT: {
                    AlertDialog dialog1 = new AlertDialog.Builder(mContext)
                            .setTitle(getString(R.string.Someone_Logged_in))
                            .setMessage(getString(R.string.please_Login_again))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    userExit(user, mContext, dateBaseHelper);
                                    Intent intent = new Intent(mContext, UserActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }).create();
                    dialog1.setCancelable(false);
                    dialog1.show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    Runnable rblRecording = new Runnable() {
        @Override
        public void run() {
            if (camera != null) {
                Log.e(TAG,"rblRecording running....");
                progressBar.setVisibility(View.GONE);
                camera.StopPlayQueueG711();
                PermissionUtils.requestPermission(ActivityCameraLiveView.this, PermissionUtils.CODE_RECORD_AUDIO, mPermissionGrant);
                camera.startSpeakingG711(0);
                camera.setMicAmpListenerListener(new Camera.MicAmpListener() {
                    @Override
                    public void onRecvMicAmp(int micAmp) {
                        iMicAmp = micAmp;
                    }
                });
            } else {
                handler.sendEmptyMessage(11);
            }
        }
    };

    /**
     * Grant callback shared by every permission request here. The flags it sets are static, so a
     * grant stays recorded for later instances of this screen. CODE_STOP_CAMERA is only logged.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case PermissionUtils.CODE_READ_EXTERNAL_STORAGE:
                    // This flag and audio below are both static.
                    WRITE_EXTERNAL_STORAGE_PERMISSION = true;
                    Log.v(TAG, "PermissionGrant: WRITE_EXTERNAL_STORAGE_PERMISSION = true");
                    break;
                case PermissionUtils.CODE_RECORD_AUDIO:
                    Log.v(TAG, "PermissionGrant: CODE_RECORD_AUDIO audio = true");
                    audio = true;
                    break;
                case PermissionUtils.CODE_STOP_CAMERA:
                    Log.v(TAG, "PermissionUtils.CODE_STOP_CAMERA");
                    break;
            }
        }
    };

    /**
     * Passes the system result, together with mPermissionGrant, to PermissionUtils.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.v(TAG,"处理权限申请回调");
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    /**
     * Channel reports: 5 posts message 5 (the wrong-password path). 9 marks the session connected,
     * starts audio playback and drawing onto the monitor surface on channel 0, and requests
     * storage permission. 3 and any other value only log. It works on the camera field, not on
     * cam.
     */
    @Override
    public void receiveChannelInfo(Camera cam, int avChannel, int infoNumber)
    {
        Log.v(TAG, "receiveChannelInfo = " + infoNumber);
        Log.v(TAG, "camera.isSessionConnected():" + camera.isSessionConnected());
        camera.isSessionConnected();
        switch (infoNumber) {
            case 3:
                Log.v(TAG, "不知道的魔法3 ");
                break;
            case 5:
                Log.v(TAG, "密码错误");
                handler.sendEmptyMessage(5);
                break;
            case 9:
                Log.v(TAG, "不知道的魔法9");
                CameraConnectSuccess = true;
                CameraConnectOK = true;
                camera.startPlayQueueG711(0);
                camera.startShowHD(0, this.monitor.getHolder().getSurface(), this.mtype);
                PermissionUtils.requestPermission(this, PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE, mPermissionGrant);
                break;
        }
    }

    /**
     * Frame reports are ignored while blnVideoOn is false, as in call mode.
     */
    @Override
    public void receiveFrameInfo(Camera cam, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
        if (this.blnVideoOn) {
            if (frameRate == 0) {
                this.errTime = (1 + this.errTime);
                Log.v(TAG," errTime" + errTime);
            }else if(errTime != 0){
                errTime=0;
                Log.v(TAG,"恢复门铃连接失败计数");
            }
            // Counts reports of frame rate 0 in a row, and any other rate resets the count. The
            // sixth zero in a row makes errTime 6 and posts message 6. Every further zero report
            // posts 6 again until a non-zero rate arrives.
            if (this.errTime > 5) {
                Log.v(TAG,"连接失败计数:"+errTime);
                handler.sendEmptyMessage(6);
            }
        }
    }

    /**
     * Decodes data as a little-endian int for logging and for the 8227 check, and ignores reports
     * from any camera but the current one. 770 sets device type 3 and the stream index and posts
     * message 19 to start talk-back. 12388 posts message 4 to fetch the screenshot. 8227 posts 9
     * for value 1 and 10 for value 0.
     */
    @Override
    public void receiveIOCtrlData(Camera cam, int avChannel, int ioCtrlType, byte[] data) {
        int i = Packet.byteArrayToInt_Little(data);
        Log.v(TAG,"avChannel:"+avChannel+",ioCtrlType:"+ioCtrlType+",data:"+i);
        if (camera == cam) {
            if (ioCtrlType == 770) {
                Log.v(TAG, "开始视频的返回值 mRatio=" + mRatio);
                camera.setDeviceType(3);
                camera.SetCamIndex(mRatio);
                this.handler.sendEmptyMessage(19);
                Log.v(TAG, "开始视频的返回值！！ backData:" + i);
            } else if (ioCtrlType == 771) {
                Log.e("as", "停止视频的返回值！！ backData:" + i);
            } else if (ioCtrlType == 12388) {
                handler.sendEmptyMessage(4);
            } else if (ioCtrlType == 8227) {
                if (i == 1) {
                    this.handler.sendEmptyMessage(9);
                } else if (i == 0) {
                    this.handler.sendEmptyMessage(10);
                }
                Log.v(TAG, "接收到了开锁信息");
            }else if(ioCtrlType==770){
                Log.v(TAG,"门铃登录时候的返回值  " + "类型mtype:" + mtype);
            }
        }
    }

    /**
     * Session results: 2 posts message 12 to start streaming, and 4, 6, 7 and 8 each post message
     * 7, the reconnect step. 1 only logs, and any other value is ignored.
     */
    @Override
    public void receiveSessionInfo(Camera cam, int resultCode) {
        Log.e(TAG,"receiveIOCtrlData ");
        switch (resultCode)
        {
            case 1:
                Log.v(TAG,"Camera开始连接");
                break;
            case 2:
                Log.e(TAG,"c CameraConnectSuccess = true");
                this.handler.sendEmptyMessage(12);
                break;
            case 4:
                Log.e("wl","Camera除了连接超时的其他错误  cameraStop()");
                this.handler.sendEmptyMessage(7);
                break;
            case 6:
                Log.e("wl","Camera连接超时  未注明的魔数");
                this.handler.sendEmptyMessage(7);
                break;
            case 7:
                Log.v(TAG,"Camera安全模式");
                handler.sendEmptyMessage(7);
                break;
            case 8:
                Log.e("wl","Camera连续错误连接后进入安全模式下再次连接的返回值  CameraConnectOK:" + CameraConnectOK);
                handler.sendEmptyMessage(7);
                break;
        }
    }

    @Override
    public void receiveRDTSendFileResult(Camera cam, int fileKind, int result, String fileName, int kind) {

    }

    @Override
    public void receiveAdioResult(Camera cam, byte[] g711Audio, int i) {
        if (camera != cam) {
        }
    }

    /**
     * Logs the size of received video buffers, for the current camera only.
     */
    @Override
    public void receiveVedioResult(Camera cam, byte[] recvBuf, int i) {
        if (camera == cam) {
            Log.e("as", "recvBuf :" + recvBuf.length);
        }
    }

    /**
     * Keeps the last bitmap the decoder finished with.
     */
    @Override
    public void onFinishDecode(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Called by the decoder for a frame: ends decoding, stops image saving on the camera and puts
     * the snapshot icon back.
     */
    @Override
    public void onDecodeFrame(int index) {
        Log.e("wl","截图完成onDecodeFrame  stopThread()");
        if (videoToFrames != null) {
            videoToFrames.stopDecode();
            videoToFrames = null;
        }
        camera.stopSaveImg();
        Camera_back.setBackgroundResource(R.drawable.device_photo_btn);
    }

    /**
     * Runs once the monitor's surface exists. If a camera is already present, it repeats the
     * playback start of channel info 9 on that surface.
     */
    @Override
    public void surfaceISCreatedOK() {
        Log.v(TAG,"surfaceISCreatedOK-----");
        if (camera!=null) {
            camera.SetCamIndex(mRatio);
            camera.startPlayQueueG711(0);
            camera.startShowHD(0, monitor.getHolder().getSurface(), mtype);
            PermissionUtils.requestPermission(this, PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE, mPermissionGrant);
        }
    }

    /**
     * Ends every TimeThread loop by clearing the shared flag. The reference is dropped but no
     * thread is interrupted, so each one finishes after its current sleep.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.timeThreadStop = false;
        if (this.timeThread != null)
        {
            this.timeThread = null;
        }
    }

    /**
     * Landscape hides the toolbar and the control row; portrait shows both again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bar.hide();
            layout_vcr.setVisibility(View.GONE);
            if (progressBar.getVisibility()==View.VISIBLE&&mtype.equals("call")){

            }
            Log.v(TAG,"在横屏进入的时候");

        } else {
            bar.show();
            layout_vcr.setVisibility(View.VISIBLE);

        }
    }
}

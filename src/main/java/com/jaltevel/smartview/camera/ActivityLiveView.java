/*
 * Shows a camera device's live feed and drives its controls: unlock, snapshot, mute and two-way
 * talk. Lifecycle methods and button listeners start and stop the connection. Camera-library
 * callbacks post message codes to one Handler, which does the UI work and most state changes.
 * cameraStart connects on a background thread; the library reports session and then channel
 * results, and the activity starts audio and video on the monitor surface. cameraStop tears
 * everything down on pause and on errors. Intent extras choose live or call mode, and static flags
 * plus SharedPreferences carry state across instances and restarts.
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MyApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.entity.DoorbellInfo;
import com.jaltevel.smartview.mycenter.CallInfo;
import com.jaltevel.smartview.user.User;
import com.jaltevel.smartview.user.UserActivity;
import com.jaltevel.smartview.utils.CheckButtonTime;
import com.jaltevel.smartview.utils.DownloadService;
import com.jaltevel.smartview.utils.PermissionUtils;
import com.jaltevel.smartview.utils.PersistentCookieStore;
import com.jaltevel.smartview.utils.ToastUtils;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.MyCamera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.VideoToFrames;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Cookie;

/**
 * Receives session, channel, frame and control callbacks as the camera library's listener. It also
 * receives the monitor's surface-ready hook and the frame decoder's callbacks. Callbacks mostly
 * post handler messages instead of touching views directly.
 */
public class ActivityLiveView extends MyBaseNoServiceActivity implements View.OnTouchListener, IRegisterIOTCListener, Monitor.surfaceCreatedChecker, VideoToFrames.Callback {

    private static final String TAG = "ActivityLiveView";
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    public static final String INTENAL_ACTION_FAIL = "pictures_fail";
    public static final String INTENAL_ACTION_PICTURES = "pictures_ok";
    public static final String INTENAL_ACTION_MEDIA = "media_ok";
    /**
     * Message codes consumed by the handler's switch; the callbacks, listeners and broadcast
     * receiver choose one of these to request work on the handler's thread.
     */
    private static final int MSG_ACTION_MEDIA_SUCCESS = 0x0d;
    private static final int MSG_ACTION_PIC_SUCCESS = 0x0e;
    public static final int RECV_DATA_ABOUT = 0x14;
    private static final int RECVMICAMP = 0X01;
    private static final int SESSIONINFORECV = 0x03;
    private static final int MSG_ACTION_PIC_FAIL = 0x0f;
    private static final int MSG_ACTION_CLOSE_VIDEO = 0x10;
    private static final int MSG_HANGUP_SUCCESS = 0x09;//开锁成功
    private static final int MSG_HANGUP_FAIL = 0x0a;//开锁失败
    private static final int MSG_LoadImageCall = 0x11;//加载按呼图片
    private static final int MSG_CAMERA_LAYOUT = 0x12;//设置门铃名称当前连接状态
    private static final int MSG_CAMERA_711 = 0x13;//启动语音对讲
    private static final int MSG_TIME = 0X02;
    private static final int MSG_PHOTO = 0X04;//启动服务取图片
    private static final int MSG_CAMERA_START_TIME_ERR = 0x07;//连接出错,应用会重新连接
    private static final int MSG_CAMERA_START_ERR = 0x06;
    private static final int MSG_CAMERA_PSW_ERR = 0x05;
    private static final int MSG_HANGUP = 0x08;//开锁
    private static final int MSG_REQUEST_FAIL = 0x0b;
    private static final int MSG_OPEN_VOICE = 0x14;
    private static final int MSG_OPEN_Mute = 0x15;
    private static final int MSG_CAMERA_SUCCESS = 0x0c;

    public static final int RECORD_AUDIO_REQUEST_CODE = 40;//录音的申请码

    /**
     * Bitmap.CompressFormat.PNG.toString() gives the enum name "PNG", so this holds "png".
     */
    private final String picFormat = Bitmap.CompressFormat.PNG.toString().toLowerCase();

    private ViewGroup mViewGroup = null;

    /**
     * Set inside CamerStartThread and cleared by cameraStop, so messages and callbacks that arrive
     * after teardown find it null; that is why so many branches test it first.
     */
    private MyCamera camera = null;
    private Monitor monitor = null;
    /**
     * Non-null while a connect thread is running; cameraStart checks it so that a second connect
     * thread is not started in parallel.
     */
    private CamerStartThread camerStartThread = null;

    private ActionBar bar;
    private TimeThread timeThread = null;

    private Button btnCall, btnHangup, btnVedio, btnPicture, btnSpeaker;
    private RelativeLayout line;
    private ImageView cameraBg;
    private TextView tvNetwork, mdevice_name, mconect_state;
    private Chronometer tvPlaytime;//视频播放计时器
    private LinearLayout layout_camera_s, layout_time;

    private File sdCardDir;
    private File dir;
    private String date;
    private String fileTime;

    private VideoToFrames videoToFrames;
    private File file;
    private Bitmap bitmap;
    private ProgressBar Doorbell_pressbar;
    private ProgressDialog mDialog;
    private AlertDialog dialog;

    private PersistentCookieStore cookieStore;
    private String pushUri;
    private CallInfo mcallInfo;

    private DoorbellInfo doorbellInfo;
    private DateBaseHelper dateBaseHelper;
    private User user;
    private String icon;
    private byte[] packet;

    private String mUid, mName, mPwd, mtype, mTime;
    /**
     * Camera index handed to SetCamIndex on session success, on the control reply and on surface
     * creation. It is static, so every instance of the activity shares one value.
     */
    private static int mRatio;
    /**
     * These flags are static and outlive a single activity instance. onPause and onStop reset the
     * connection-related ones, while the permission flags stay true once granted.
     */
    private static boolean pic = false;
    private static boolean WRITE_EXTERNAL_STORAGE_PERMISSION = false;
    private static boolean CameraConnectSuccess = false;
    private static boolean CameraConnectOK = false;
    private static boolean isPause = false;
    private static boolean CameraHangup = true;
    /**
     * Counts consecutive failed snapshot downloads reported by broadcast; both the success and the
     * final-failure handler branches put it back to 0.
     */
    private static int requestNumber = 0;
    private Context mContext;
    private MyApplication myApplication;
    /**
     * Last microphone amplitude written by the listener that rblRecording installs.
     */
    int iMicAmp = 0;
    /**
     * Static; set by the record-audio grant callback and read by MSG_CAMERA_711 to decide whether
     * talking starts.
     */
    static boolean audio = false;
    /**
     * When false, receiveFrameInfo returns early, so stalled frames are not counted. Call mode
     * keeps it false.
     */
    boolean blnAudioOn = true;
    boolean blnVideoOn = true;
    /**
     * isVoice and isAduio are toggled by MSG_OPEN_VOICE and MSG_OPEN_Mute, and each switch also
     * changes the matching button image and the camera setting.
     */
    private boolean isVoice = false;

    private boolean isAduio = true;

    /**
     * Set when initData temporarily turns a notification preference from "1" to "0"; onPause
     * writes "1" back only when these are true, then clears them.
     */
    private boolean switchCall_check = false;
    private boolean switchAmotion_check = false;
    boolean full = false;
    boolean resolution = true;
    /**
     * Only ever set to false in the code shown; MSG_CAMERA_SUCCESS applies mRatio in call mode
     * only when it is false.
     */
    private boolean changeResolution = false;
    /**
     * Shared between frame-stall counting in receiveFrameInfo and the reconnect budget in
     * MSG_CAMERA_START_TIME_ERR, so each path uses up the other's allowance.
     */
    int errTime = 0;
    long startVoiceTime;
    long endVoiceTime;

    /**
     * TimeThread keeps looping while this is true; onDestroy sets it to false.
     */
    private boolean timeThreadStop = true;

    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Created during activity construction with the no-argument Handler, so it binds to the main
     * looper. All view changes requested by library callbacks and worker threads run here.
     */
    private Handler handler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RECVMICAMP:
                    break;
                case MSG_TIME:
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("hh:mm:ss");
                    sDateFormat.format(new Date());
                    break;
                case MSG_HANGUP_FAIL: //开锁失败
                    // Putting CameraHangup back to true re-arms the unlock button, which ignores
                    // taps while a command is waiting for its reply.
                    CameraHangup = true;
                    btnHangup.setBackgroundResource(R.drawable.btn_hangup_on);
                    ToastUtils.showToast(mContext, R.string.Unlock_failed, 1000);
                    break;
                case MSG_HANGUP_SUCCESS://开锁成功
                    CameraHangup = true;
                    btnHangup.setBackgroundResource(R.drawable.btn_hangup_on);
                    ToastUtils.showToast(mContext, R.string.Unlock_success, 1000);
                    break;
                case MSG_CAMERA_PSW_ERR:
                    // the device refused the password: stop as a failed start does and offer to reconnect
                    Doorbell_pressbar.setVisibility(View.GONE);
                    mconect_state.setText(R.string.connection_failed);
                case MSG_CAMERA_START_ERR:
                    cameraStop();
                    tvPlaytime.stop();
                    // cameraStop has just set camera to null. Unless CamerStartThread has created
                    // a new one since, this condition holds and the reconnect dialog is shown.
                    if (camera == null) {
                        handler.sendEmptyMessage(MSG_REQUEST_FAIL);//提示网络链接错误
                    }
                    break;
                case MSG_CAMERA_SUCCESS:
                    // Posted when session result 2 arrives. camera.start opens channel 0 with the
                    // stored password, and the channel result later arrives in receiveChannelInfo.
                    // The buttons that MSG_CAMERA_LAYOUT disabled become clickable again only
                    // here, and only when a password is present.
                    Log.v(TAG, "连接成功，设置界面！！camera:" + camera + ",mRatio:" + mRatio);
                    if (camera != null && camera.getPassword() != null) {
                        camera.start(0, "admin", camera.getPassword());
                        tvPlaytime.setBase(SystemClock.elapsedRealtime());
                        // This is computed right after setBase, so elapsed minus base is 0 and
                        // hour is 0. The format therefore becomes "00:%s", and the chronometer
                        // prints its own time after the "00:" prefix.
                        int hour = (int) ((SystemClock.elapsedRealtime() - tvPlaytime.getBase()) / 1000 / 60);
                        tvPlaytime.setFormat(("0" + String.valueOf(hour) + ":%s"));
                        tvPlaytime.start();//开始计时
                        layout_camera_s.setBackgroundResource(R.drawable.transparent_background1);
                        layout_time.setBackgroundResource(R.drawable.transparent_background);
                        mconect_state.setText(R.string.conected_doorbell);
                        btnPicture.setClickable(true);
                        btnVedio.setClickable(true);
                        btnHangup.setClickable(true);
                        btnSpeaker.setClickable(true);
                    }
                    if (camera != null) {
                        // Live mode makes the monitor visible and applies mRatio; call mode leaves
                        // the monitor as it is and applies mRatio only when no manual resolution
                        // change is pending.
                        if (mtype.equals("live")) {//实时视频
                            if (monitor.getVisibility() == View.INVISIBLE) {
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
                            Log.v(TAG, " onResume: resolution：默认高清" + resolution);
                        } else {
                            Log.v(TAG, "电话模式");
                            if (!changeResolution) {
                                camera.SetCamIndex(mRatio);
                                monitor.SetCamera(camera);
                            }
                            Log.v(TAG, " onResume: resolution：默认高清" + resolution);
                        }
                    }
                    break;
                case MSG_CAMERA_START_TIME_ERR:
                    // Reconnect path for session results 6, 4 and 8, and for the dialog's OK
                    // button. In call mode it only shows the progress bar.
                    Log.e("wl", "MSG_CAMERA_START_TIME_ERR mtype:" + mtype);
                    Doorbell_pressbar.setVisibility(View.VISIBLE);
                    if (mtype.equals("live")) {
                        ++errTime;
                        // Each attempt first increments errTime. Starting from 0, attempts 1 to 9
                        // stop and restart the camera, and the tenth returns to MainActivity. If
                        // frame stalls already left errTime at 5, only attempts 6 to 9 run before
                        // that exit.
                        if (errTime < 10) {
                            Log.e("wl", "errTime:" + errTime);
                            cameraStop();
                            cameraStart();
                            if (dialog != null) {
                                dialog.cancel();
                                dialog = null;
                            }
                            if (tvNetwork.getVisibility() == View.GONE) {
                                tvNetwork.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Log.e("wl", "失败超过10次:" + errTime);
                            Doorbell_pressbar.setVisibility(View.GONE);
                            Intent intent1 = new Intent(mContext, MainActivity.class);
                            startActivity(intent1);
                            finish();
                            overridePendingTransition(android.R.anim.slide_in_left,
                                    android.R.anim.slide_out_right);
                        }
                    }
                    break;
                case MSG_REQUEST_FAIL:
                    // Offers reconnection: Cancel returns to MainActivity, and OK feeds back into
                    // MSG_CAMERA_START_TIME_ERR, which also counts toward its retry limit.
                    AlertDialog dialog = new AlertDialog.Builder(ActivityLiveView.this)
                            .setTitle(R.string.connection_fails) //设置标题
                            .setMessage(R.string.reconnect) //设置提示信息
                            .setNegativeButton(R.string.iscancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(mContext, MainActivity.class);
                                    startActivity(i);
                                    finish();
                                    overridePendingTransition(android.R.anim.slide_in_left,
                                            android.R.anim.slide_out_right);
                                }
                            }).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                // OK does not reconnect directly; it posts the retry message, so a
                                // reconnect happens only in live mode.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //重新连接视频
                                    handler.sendEmptyMessage(MSG_CAMERA_START_TIME_ERR);

                                }

                            }).create();
                    dialog.setCancelable(true);
                    dialog.show();
                    break;
                case MSG_CAMERA_711:

                    // Posted when control reply 770 arrives. Talking starts only if the static
                    // audio flag was already set by an earlier grant, so on the first request it
                    // may stay off until the next reply.
                    PermissionUtils.requestPermission(ActivityLiveView.this, PermissionUtils.CODE_RECORD_AUDIO, mPermissionGrant);
                    if (audio) {
                        try {
                            Thread.sleep(1000);
                            camera.startSpeakingG711(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                case MSG_PHOTO:
                    //推送拍照
                    Log.v(TAG, "开启服务取图片");
                    // DownloadService fetches the snapshot named by fileTime for this device UID.
                    // It reports back through the pictures_ok or pictures_fail broadcasts that
                    // bcrIntenal2 handles.
                    ToastUtils.showToast(mContext, "Photo success", 3000);
                    Intent intent = new Intent(mContext, DownloadService.class);
                    intent.putExtra("screenshotPIC", fileTime);
                    intent.putExtra("pushUID", mUid);
                    mContext.startService(intent);
                    break;
                case MSG_ACTION_MEDIA_SUCCESS:
                    Doorbell_pressbar.setVisibility(View.GONE);
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    if (tvNetwork != null) {
                        if (tvNetwork.getVisibility() == View.VISIBLE) {
                            tvNetwork.setVisibility(View.GONE);
                        }
                    }
                    // Fires when the media-ready broadcast arrives. Call mode stops frame-stall
                    // counting and sends the same control command that MSG_ACTION_CLOSE_VIDEO
                    // sends. Live mode instead hides the placeholder image so the video shows.
                    if (mtype.equals("call")) {//电话  发送暂停指令
                        Log.v(TAG, "电话模式 发送暂停指令");
                        if (camera != null) {
                            blnVideoOn = false;
                            camera.sendIOCtrl(0, 767, Packet.intToByteArray_Little(1));
                            Log.v(TAG, "电话模式关闭视频--");
                        }
                    } else if (mtype.equals("live")) {
                        cameraBg.setVisibility(View.GONE);
                    }
                    break;
                case MSG_ACTION_PIC_SUCCESS:
                    btnPicture.setBackgroundResource(R.drawable.btn_picture_on);
                    requestNumber = 0;
                    if (mtype.equals("call")) {
                        if (pushUri != null) {
                            File pushPic = new File(pushUri);
                            Log.v(TAG, "推送图片刚下载完成！！！！图片大小:" + pushPic.length());
                            // In call mode the downloaded push picture replaces the content of the
                            // background image view.
                            Glide.with(mContext).load(pushPic).into(cameraBg);
                        }
                    }
                    Log.v(TAG, "拍照图片下载成功显示在图库中");
                    // The snapshot is expected at dir/fileTime; dir comes from initData's
                    // external-or-internal choice.
                    File f = new File(dir.getAbsolutePath() + File.separator + fileTime);
                    Log.v(TAG, "拍照图片路径 f:" + f);
                    File mediaDir = null;
                    // A DCIM folder on external storage is prepared as the place for the copy,
                    // which is used only if the first gallery insert fails.
                    File sdcard = Environment.getExternalStorageDirectory();
                    if (sdcard != null) {
                        mediaDir = new File(sdcard, Environment.DIRECTORY_DCIM);
                        if (!mediaDir.exists()) {
                            mediaDir.mkdirs();
                        }
                    }
                    if (f.exists()) {
                        try {
                            // insertImage returns null when the insert fails. In that case the
                            // file is copied to DCIM in 5 KB chunks and inserted again, and either
                            // way a media-scan broadcast is sent for the file that was used.
                            String url = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), f.getAbsolutePath(), fileTime, null);
                            if (url == null) {
                                Log.v(TAG, "Failed to insert image!!");
                                File copyFile = new File(mediaDir + File.separator + fileTime);
                                FileInputStream fileInputStream = new FileInputStream(f);
                                FileOutputStream fileOutputStream = new FileOutputStream(copyFile);
                                byte[] b = new byte[5 * 1024];
                                int len;
                                while ((len = fileInputStream.read(b)) != -1) {
                                    fileOutputStream.write(b, 0, len);
                                }
                                fileOutputStream.flush();
                                fileOutputStream.close();
                                fileInputStream.close();
                                url = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), copyFile.getAbsolutePath(), fileTime, null);
                                Log.v(TAG, "-----------在图库中显示");

                                Intent media = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri contentUri = Uri.fromFile(copyFile);
                                media.setData(contentUri);
                                mContext.sendBroadcast(media);
                            } else {
                                Log.v(TAG, "-----------在图库中显示");
                                Intent media = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri contentUri = Uri.fromFile(f);
                                media.setData(contentUri);
                                mContext.sendBroadcast(media);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.v(TAG, "Failed to insert image!!");
                        }
                    } else {
                        Log.v(TAG, "图库显示文件失败！");
                    }
                    break;
                case MSG_ACTION_PIC_FAIL:
                    btnPicture.setBackgroundResource(R.drawable.btn_picture_on);
                    requestNumber = 0;
                    // Clearing pic lets a later snapshot proceed; the button image is restored as
                    // on success.
                    pic = false;
                    break;
                case MSG_HANGUP:
                    break;
                case MSG_ACTION_CLOSE_VIDEO:
                    if (camera != null) {
                        blnVideoOn = false;
                        camera.sendIOCtrl(0, 767, Packet.intToByteArray_Little(1));
                        Log.v(TAG, "电话模式关闭视频--");
                    }
                    break;
                case MSG_LoadImageCall:
                    loadImageCall();
                    break;
                case MSG_CAMERA_LAYOUT:
                    // Posted from initView, it runs after onCreate returns, which is after
                    // initData has set mName. Actions stay unclickable until MSG_CAMERA_SUCCESS.
                    mdevice_name.setText(mName);
                    btnPicture.setClickable(false);
                    btnVedio.setClickable(false);
                    btnHangup.setClickable(false);
                    btnSpeaker.setClickable(false);
                    break;
                case MSG_OPEN_VOICE:
                    // Each press flips two-way voice. For example, with isVoice false, one press
                    // sets the speaking image, calls setVoice(true) and stores true; the next
                    // press reverses all three.
                    if (!isVoice) {
                        btnSpeaker.setBackgroundResource(R.drawable.btnspeakon);
                        camera.setVoice(true);
                        isVoice = true;
                        Log.e("wl", "开启双向语音~~~~~");
                    } else {
                        btnSpeaker.setBackgroundResource(R.drawable.btnsound_2);
                        camera.setVoice(false);
                        isVoice = false;
                        Log.e("wl", "停止双向语音~~~~~");

                    }
                    break;
                case MSG_OPEN_Mute:
                    // Each press flips audio output through setAduio and swaps the button between
                    // the on and off images; isAduio starts true.
                    if (isAduio) {
                        btnVedio.setBackgroundResource(R.drawable.btn_aduio_off);
                        camera.setAduio(false);
                        isAduio = false;
                        Log.e("wl", "停止语音~~~~~");
                    } else {
                        btnVedio.setBackgroundResource(R.drawable.btn_aduio_on);
                        camera.setAduio(true);
                        isAduio = true;
                        Log.e("wl", "开启 语音~~~~~");
                    }

                    break;

                // Non-cancelable, so the user must confirm. userExit clears the session with the
                // database helper before UserActivity opens and this activity finishes.
                case ResultFailCode.ERR_USER_LOGOUT:
                    AlertDialog exitDialog = new AlertDialog.Builder(mContext)
                            .setTitle(getString(R.string.Someone_Logged_in))
                            .setMessage(getString(R.string.please_Login_again))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    userExit(user, mContext, dateBaseHelper);
                                    Intent i2 = new Intent(mContext, UserActivity.class);
                                    startActivity(i2);
                                    finish();
                                }
                            }).create();
                    exitDialog.setCancelable(false);
                    exitDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Switches from playback to talking: it stops the G711 playback queue, starts speaking on
     * channel 0 and records microphone amplitude into iMicAmp.
     */
    Runnable rblRecording = new Runnable() {
        @Override
        public void run() {
            if (camera != null) {
                Log.e(TAG, "rblRecording running....");
                camera.StopPlayQueueG711();
                PermissionUtils.requestPermission(ActivityLiveView.this, PermissionUtils.CODE_RECORD_AUDIO, mPermissionGrant);
                camera.startSpeakingG711(0);
                camera.setMicAmpListenerListener(new Camera.MicAmpListener() {
                    @Override
                    public void onRecvMicAmp(int MicAmp) {
                        iMicAmp = MicAmp;
                    }
                });
            }

        }
    };

    /**
     * Permission results arrive here from PermissionUtils, either directly or through
     * onRequestPermissionsResult. Only the static flags change; callers check them the next time
     * they run.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case PermissionUtils.CODE_RECORD_AUDIO://录音
                    Log.v(TAG, "PermissionGrant: CODE_RECORD_AUDIO audio = true");
                    audio = true;

                    break;
                case PermissionUtils.CODE_STOP_CAMERA:
                    Log.v(TAG, "PermissionUtils.CODE_STOP_CAMERA");
                    break;
                case PermissionUtils.CODE_READ_EXTERNAL_STORAGE://读写内存卡权限
                    WRITE_EXTERNAL_STORAGE_PERMISSION = true;
                    Log.v(TAG, "PermissionGrant: WRITE_EXTERNAL_STORAGE_PERMISSION = true");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so download results are handled only while
     * the activity is visible.
     */
    private BroadcastReceiver bcrIntenal2 = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(INTENAL_ACTION_PICTURES)) {
                pic = false;
                Log.v(TAG, "surx>>>>>>>>>>>>>>>>>>>>>>>>>>>接收到了拍照完成广播");
                handler.sendEmptyMessage(MSG_ACTION_PIC_SUCCESS);
            } else if (action.equals(INTENAL_ACTION_MEDIA)) {
                Log.v(TAG, "surx>>>>>>>>>>>>>>>>>>>>>>>>>>>接收到了视频完成广播");
                handler.sendEmptyMessage(MSG_ACTION_MEDIA_SUCCESS);
            } else if (action.equals(INTENAL_ACTION_FAIL)) {
                // Retries the download at most twice. Failure 1 gives requestNumber 1 and a retry,
                // failure 2 gives 2 and another retry, and failure 3 gives 3, which posts
                // MSG_ACTION_PIC_FAIL and resets the counter to 0.
                requestNumber++;
                Log.v(TAG, "surx>>>>>>>>>>>>>>>>>>>>>>>>>>>下载截图图片失败！requestNumber：" + requestNumber);
                if (requestNumber <= 2) {
                    handler.sendEmptyMessage(MSG_PHOTO);
                } else {
                    handler.sendEmptyMessage(MSG_ACTION_PIC_FAIL);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_live_view_new);
        mContext = this;
        cookieStore = new PersistentCookieStore(mContext);
        // Order matters: views must exist after setContentView before initView looks them up, and
        // initData reads cameraBg, so initView must run first.
        initView();
        initData();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                MyBaseNoServiceActivity.actionbar(bar, getApplicationContext(), mName);
            }
        }

        // Reads the IOTC library version into a one-element array and logs it as a string.
        int[] ver = new int[1];
        IOTCAPIs.IOTC_Get_Version(ver);
        Log.e("wl", "IOTCAPIs version = " + Camera.verN2Str(ver[0]));
    }

    private void initView() {
        tvNetwork = findViewById(R.id.tv_networke);
        line = findViewById(R.id.line1);
        btnCall = findViewById(R.id.btncall);
        btnHangup = findViewById(R.id.btnhangup);
        btnPicture = findViewById(R.id.btnpicture);
        btnSpeaker = findViewById(R.id.btnsound);
        btnVedio = findViewById(R.id.btnvedio);
        monitor = findViewById(R.id.surfaceView1);
        tvPlaytime = findViewById(R.id.play_time);
        layout_camera_s = findViewById(R.id.camera_s);
        layout_time = findViewById(R.id.layout_time);
        mdevice_name = findViewById(R.id.device_name);
        Doorbell_pressbar = findViewById(R.id.doorbell_pressbar);
        Log.v(TAG, "monitor:" + monitor);
        // Registering here makes the monitor call surfaceISCreatedOK once its surface exists,
        // which restarts video on the new surface.
        monitor.setsurfaceCreatedCheckerListener(this);

        cameraBg = findViewById(R.id.camera_bg);
        mconect_state = findViewById(R.id.conect_state);
        handler.sendEmptyMessage(MSG_CAMERA_LAYOUT);

        btnHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CheckButtonTime.isFastClick()) {
                    if (CameraConnectSuccess) {
                        // CameraHangup stays false from the moment the command is sent until reply
                        // 8227 arrives or onPause resets it, so repeated taps send nothing in
                        // between.
                        if (CameraHangup) {
                            if (camera != null) {
                                btnHangup.setBackgroundResource(R.drawable.btn_hangup_off);
                                CameraHangup = false;
                                // Sends control 8226 on channel 0 with the value 1 encoded as a
                                // little-endian int; the reply arrives as ioCtrlType 8227 in
                                // receiveIOCtrlData.
                                camera.sendIOCtrl(0, 8226, Packet.intToByteArray_Little(1));
                                Log.v(TAG, "发送了开锁指令！");
                            } else {
                                ToastUtils.showToast(mContext, R.string.connect_the_device, 1000);
                            }
                        }
                    } else {
                        ToastUtils.showToast(mContext, R.string.connect_the_device, 1000);
                    }
                }
            }
        });

        btnPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Permission is requested on every tap. WRITE_EXTERNAL_STORAGE_PERMISSION turns
                // true only when the grant callback runs, so the check below reflects earlier
                // grants.
                PermissionUtils.requestPermission(ActivityLiveView.this, PermissionUtils.CODE_READ_EXTERNAL_STORAGE, mPermissionGrant);

                if (CameraConnectSuccess) {
                    if (WRITE_EXTERNAL_STORAGE_PERMISSION) {
                        if (camera != null) {
                            btnPicture.setBackgroundResource(R.drawable.btn_picture_off);
                            pic = true;
                            // Asks the camera to save channel 0's current image.
                            camera.saveImage(0);
                            ToastUtils.showToast(mContext, "Photo success！", 1000);
                            btnPicture.setBackgroundResource(R.drawable.btn_picture_on);
                        } else {
                            ToastUtils.showToast(mContext, "Please connect the device", 1000);
                        }
                    } else {
                        ToastUtils.showToast(mContext, "Please open permissions", 1000);
                    }
                } else {
                    ToastUtils.showToast(mContext, "Please connect the device", 1000);
                }
            }
        });
        btnVedio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CameraConnectSuccess) {
                    if (camera != null) {
                        // Muting goes through the handler, so the toggle and its button image
                        // change together on the main thread.
                        handler.sendEmptyMessage(MSG_OPEN_Mute);
                    } else {
                        handler.sendEmptyMessage(MSG_REQUEST_FAIL);//提示网络链接错误
                    }
                } else {
                    handler.sendEmptyMessage(MSG_REQUEST_FAIL);//提示网络链接错误
                }
            }
        });

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Both branches return to MainActivity; when a camera exists, image saving is
                    // stopped first.
                    if (camera == null) {
                        Intent i = new Intent(mContext, MainActivity.class);
                        startActivity(i);
                        finish();
                        overridePendingTransition(android.R.anim.slide_in_left,
                                android.R.anim.slide_out_right);
                    } else {
                        camera.stopSaveImg();
                        Log.v(TAG, "btnCall  onClick");
                        Intent i = new Intent(mContext, MainActivity.class);
                        startActivity(i);
                        finish();
                        overridePendingTransition(android.R.anim.slide_in_left,
                                android.R.anim.slide_out_right);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        btnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(MSG_OPEN_VOICE);
            }
        });
    }

    private void initData() {
        // Two sets of extra keys are accepted. The arg_* values are read first.
        Intent intent = getIntent();
        if (intent != null) {
            icon = intent.getStringExtra("arg_icon");
            mUid = intent.getStringExtra("arg_uid");
            mName = intent.getStringExtra("arg_uname");
            mPwd = intent.getStringExtra("arg_pwd");
            mtype = intent.getStringExtra("arg_type");
            mTime = intent.getStringExtra("arg_time");
            Log.v(TAG, "呼出界面传递到ActivityLiveView的信息:mDid" + mUid + ",mName :" + mName
                    + ",mtype:" + mtype + ",mTime:" + mTime + ",mRatio:" + mRatio);

        }
        // The extra_* keys are used only when both the UID and the time are missing from the arg_*
        // set.
        if (intent != null && mUid == null && mTime == null) {

            icon = intent.getStringExtra("extra_icon");
            mUid = intent.getStringExtra("extra_uid");
            mName = intent.getStringExtra("extra_uname");
            mPwd = intent.getStringExtra("extra_pwd");
            mtype = intent.getStringExtra("extra_type");
            mTime = intent.getStringExtra("extra_time");
            Log.e("as", "用户观看视频的时候传递到ActivityLiveView的信息:mDid" + mUid + ",mName :" + mName
                    + ",mtype:" + mtype + ",mTime:" + mTime + ",mRatio:" + mRatio);

        }
        // Without a UID there is nothing to connect to, so the connection-failure dialog is
        // queued.
        if (mUid == null) {
            handler.sendEmptyMessage(MSG_REQUEST_FAIL);//提示网络链接错误
        }
        mcallInfo = new CallInfo();
        doorbellInfo = new DoorbellInfo();
        dateBaseHelper = new DateBaseHelper(mContext, "doorbell.db", null, 1);
        // Missing mode defaults to live; later code compares mtype directly and needs it non-null.
        if (mtype == null) {
            mtype = "live";
        }

        Log.v(TAG, "传递到ActivityLiveView的信息:mDid" + mUid + ",mName :" + mName + ",mtype:" + mtype + ",mTime:" + mTime + ",mRatio:" + mRatio);

        // Snapshots go under the app's external Pictures/doorbell_pic folder, or the internal
        // files directory when that is unavailable. dir stays unset when storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            /* 截图文件夹 */
            dir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/doorbell_pic");
            if (dir == null) {
                dir = mContext.getFilesDir();      //得到内部存储的文件路径
            }
            Log.e("as", "截图文件夹file:" + dir.getAbsolutePath());
        }
        mcallInfo.callTime = mTime;
        pushUri = mcallInfo.calliconuri;

        // mTime must be non-null here. For any value other than the literal "000000111",
        // notification preferences that are on ("1") are turned off for this session and flagged
        // so that onPause can restore them.
        if (!mTime.equals("000000111")) {

            //读是否暂停推送
            SharedPreferences pref = mContext.getSharedPreferences("switchCall", MODE_PRIVATE);
            String switchCall = pref.getString("switchCall", "0");
            if ("1".equals(switchCall)) {
                pref = mContext.getSharedPreferences("switchCall", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("switchCall", "0");
                editor.apply();
                Log.v(TAG, "访客呼叫通知，暂时关闭");
                switchCall_check = true;
            }

            //读是否暂停移动推送
            pref = mContext.getSharedPreferences("switchAmotion", MODE_PRIVATE);
            String switchAmotion = pref.getString("switchAmotion", "0");
            if ("1".equals(switchAmotion)) {
                pref = mContext.getSharedPreferences("switchAmotion", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("switchAmotion", "0");
                editor.apply();
                Log.v(TAG, "移动物体检测通知，暂时关闭");
                switchAmotion_check = true;
            }

            // "hh" is the 12-hour field, so for example 15:04:05 is stored as "03:04:05".
            SimpleDateFormat sDateFormat = new SimpleDateFormat("hh:mm:ss");
            date = sDateFormat.format(new Date());
        }
        // Call mode shows the placeholder image and turns off frame-stall counting from the start.
        if (mtype.equals("call")) {
            if (cameraBg.getVisibility() == View.GONE) {
                cameraBg.setVisibility(View.VISIBLE);
            }
            blnVideoOn = false;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.v(TAG, "返回键home id:" + id);
        // Every menu item, including the one matched here, finishes the activity and returns to
        // MainActivity with the same slide animation.
        switch (id) {

            case R.id.home:// 返回
                Log.v(TAG, "返回键home");
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();
                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
                return true;

        }
        Log.v(TAG, "default 返回键home");
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        return true;


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on key-down opens MainActivity and finishes before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(TAG, "onNewIntent!!");
        super.onNewIntent(intent);
        // Only the arg_* keys are read here, with no extra_* fallback and no default for mtype.
        if (intent != null) {
            icon = intent.getStringExtra("arg_icon");
            mUid = intent.getStringExtra("arg_uid");
            mName = intent.getStringExtra("arg_uname");
            mPwd = intent.getStringExtra("arg_pwd");
            mtype = intent.getStringExtra("arg_type");
            mTime = intent.getStringExtra("arg_time");
            Log.v(TAG, "onNewIntent 传递到ActivityLiveView的信息:mDid" + mUid + ",mName :"
                    + mName + ",mtype:" + mtype
                    + ",mTime:" + mTime + ",mRatio:" + mRatio);

        }
        // setIntent matters because onRestart calls initData, which reads getIntent(); without it
        // the old extras would overwrite these values.
        setIntent(intent);
    }

    @Override
    protected void onRestart() {
        Log.v(TAG, "onRestart！");
        super.onRestart();
        // Restores the button images that the last session may have left in their off state, then
        // rereads the extras.
        btnPicture.setBackgroundResource(R.drawable.btn_picture_on);
        btnHangup.setBackgroundResource(R.drawable.btn_hangup_on);
        btnVedio.setBackgroundResource(R.drawable.btn_aduio_on);

        initData();

        isPause = false;
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart！");
        super.onStart();
        // 广播注册
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENAL_ACTION_PICTURES);//后台提示拍照下载成功
        intentFilter.addAction(INTENAL_ACTION_FAIL);//后台提示拍照下载失败
        intentFilter.addAction(INTENAL_ACTION_MEDIA);//后台提示视频完成
        mContext.registerReceiver(bcrIntenal2, intentFilter);
        loadImageCall();

        //推送图片是否下载完成
        myApplication = (MyApplication) getApplication();
        Log.v(TAG, "图片下载文件是否完成标尺：" + myApplication.getDownloadPic());
        if (pushUri != null) {
            // The download flag is compared with the literal "ture" as stored; the result only
            // decides which message is logged.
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

    private void loadImageCall() {
        // Loads the visitor picture only in call mode with the placeholder visible and at least
        // one stored cookie. The first cookie's value is sent as the JSESSIONID cookie header with
        // the device UID and icon name in the request path.
        if (mtype.equals("call")) {
            if (cameraBg.getVisibility() == View.VISIBLE && !cookieStore.getCookies().isEmpty()) {
                Cookie c = cookieStore.getCookies().get(0);
                String JSESSIONID = c.value();
                String uir = "https://mqtt.vendor.example:8080/cloud_platform_api/doorbell/user/" + mUid + "/" + icon;
                Log.v(TAG, "uir   :" + uir);
                String JSESSIONID_Value = "JSESSIONID=" + JSESSIONID;
                GlideUrl glideUrl = new GlideUrl(uir, new LazyHeaders.Builder().addHeader("Cookie", JSESSIONID_Value).build());
                try {
                    Glide.with(mContext).load(glideUrl).listener(new RequestListener<GlideUrl, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                            Log.v(TAG, "加载按键图片失败！11" + e.getMessage());
                            // On failure a reload is scheduled 2 s later through
                            // MSG_LoadImageCall. onPause removes pending messages of that code,
                            // which ends the retry loop.
                            handler.sendEmptyMessageDelayed(MSG_LoadImageCall, 2000);
                            // Returning false lets Glide continue its default handling of the
                            // failure or the loaded image.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache,
                                                       boolean isFirstResource) {
                            Log.v(TAG, "加载按键图片成功！11");
                            return false;
                        }
                    }).diskCacheStrategy(DiskCacheStrategy.ALL).into(cameraBg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop  CameraConnectSuccess = false  恢复推送设置--------");
        // The connection flag is cleared so that button taps report "not connected" until a new
        // channel result sets it again.
        CameraConnectSuccess = false;
        mContext.unregisterReceiver(bcrIntenal2);
        super.onStop();
    }

    private void cameraStart() {
        Log.v(TAG, "cameraStart！！！！！！myApplication.getIspush():" + myApplication.getIspush());
        // A launch flagged as a push skips one connect attempt, and the flag is cleared afterwards
        // either way, so the next cameraStart connects.
        if (!myApplication.getIspush()) {
            if (camera == null) {
                // Camera.init is paired with the Camera.uninit at the end of cameraStop.
                Camera.init();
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
     * Synchronized on the activity, as the connect thread is, so teardown cannot interleave with
     * creating, registering and connecting a new camera. Unregistering the listener first stops
     * further callbacks; after that, audio, video and the monitor attachment are released before
     * the camera is disconnected and cleared.
     */
    private synchronized void cameraStop() {
        CameraConnectSuccess = false;
        btnSpeaker.setClickable(false);// no talk without a camera, until MSG_CAMERA_SUCCESS
        if (camera != null) {
            camera.stopSaveImg();
            Log.v(TAG, " cameraStop()  camera != null+1");
            camera.unregisterIOTCListener(this);
            Log.v(TAG, " cameraStop()  camera != null-0");
            camera.StopPlayQueueG711();
            Log.v(TAG, " cameraStop()  camera != null-1");
            camera.stopShowHD(0);
            Log.e(TAG, " cameraStop()  camera != null-2");
            camera.disconnect();
            Log.e("wl", " cameraStop()1  camera != null-3");
            monitor.RemoveCamera();
            monitor.deattachCamera();
            Log.v(TAG, "cameraStop()  camera != null-4");
            if (camera != null) {
                Log.v(TAG, "onPause()    camera != null ,camera.disconnect()");
                camera.disconnect();
                Log.e("wl", " cameraStop()2  camera != null-5");
                camera = null;
                Log.v(TAG, " cameraStop()  camera != null-6");
            }
            Camera.uninit();
        } else {
            Log.v(TAG, "cameraStop()-----camera == null");
        }
        Log.v(TAG, "cameraStop() 完成！！！！");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "ActivityLiveView.onResume");

        // A new TimeThread starts on every resume; the loop of each one ends only when onDestroy
        // clears timeThreadStop.
        timeThread = new TimeThread();
        timeThread.start();

        // cameraStop in onPause clears camera, so a normal pause-resume cycle reconnects here.
        if (camera == null) {
            cameraStart();
            Log.v(TAG, "onResume camera = null");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.v(TAG, "处理权限申请回调");
        // Forwards results to PermissionUtils, which reports grants through mPermissionGrant.
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    @Override
    public void onPause() {
        // The frame decoder is stopped before the camera so that it no longer consumes frames from
        // a connection that is closing.
        if (videoToFrames != null) {
            videoToFrames.stopDecode();
            videoToFrames = null;
        }

        isPause = true;
        // Stops the connection on every pause, so the feed never runs in the background.
        cameraStop();
        Log.v(TAG, "ActivityLiveView.onPause");
        // Pending error and image-retry messages are dropped so that they cannot act on a stopped
        // camera or restart the image retry loop.
        if (handler != null) {
            handler.removeMessages(MSG_CAMERA_PSW_ERR);
            handler.removeMessages(MSG_CAMERA_START_ERR);
            handler.removeMessages(MSG_LoadImageCall);
            Log.v(TAG, " handler.removeMessages(MSG_CAM bERA_START_ERR)");
        }

        // Writes "1" back only for the preferences that initData switched off in this session.
        if (switchCall_check) {//恢复开启访客呼叫通知
            SharedPreferences pref = mContext.getSharedPreferences("switchCall", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("switchCall", "1");
            editor.apply();
            Log.v(TAG, "恢复开启访客呼叫通知switchCall");
        }

        if (switchAmotion_check) {//恢复开移动物体检测通知
            SharedPreferences pref = mContext.getSharedPreferences("switchAmotion", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("switchAmotion", "1");
            editor.apply();
            Log.v(TAG, "恢复开启移动物体检测通知switchAmotion");
        }

        // Resets the session flags so that the next resume starts with unlock armed and no
        // snapshot pending.
        CameraConnectOK = false;
        changeResolution = false;
        CameraHangup = true;
        pic = false;
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }

        switchCall_check = false;
        switchAmotion_check = false;

        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.e("wl", "onDestroy!!!!!!!!!!");
        // Lets every running TimeThread exit after its current one-second sleep.
        timeThreadStop = false;
        if (timeThread != null) {
            timeThread = null;
        }
        super.onDestroy();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Posts MSG_TIME to the handler roughly once a second while timeThreadStop is true; the
     * do-while posts at least once.
     */
    private class TimeThread extends Thread {
        @Override
        public void run() {
            do {
                try {
                    Thread.sleep(1000);
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_TIME;
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (timeThreadStop);
        }
    }

    @Override
    public void receiveChannelInfo(com.tutk.IOTC.Camera cam, int avChannel, int resultCode) {
        Log.v(TAG, "receiveChannelInfo = " + resultCode);
        Log.v(TAG, "camera.isSessionConnected():" + camera.isSessionConnected());
        camera.isSessionConnected();
        // Channel result codes: 5 goes to the password-error path, 9 starts audio and video, and
        // other codes are only logged.
        switch (resultCode) {
            case 5:
                Log.v(TAG, "密码错误");
                handler.sendEmptyMessage(MSG_CAMERA_PSW_ERR);
                break;
            case 9:
                // 连接成功后开始接收音频和视频
                Log.v(TAG, "不知道的魔数9");
                // Both connection flags become true only here, so unlock, snapshot and mute work
                // only after this channel result.
                CameraConnectSuccess = true;
                CameraConnectOK = true;
                camera.startPlayQueueG711(0);
                // Starts the G711 playback queue and HD rendering on channel 0 to the monitor's
                // surface, passing the mode string along. surfaceISCreatedOK repeats this when the
                // surface is recreated.
                camera.startShowHD(0, monitor.getHolder().getSurface(), mtype);//显示视频
                break;
            case 3:
                Log.v(TAG, "不知道的魔数3 ");
                break;
        }
    }

    @Override
    public void receiveFrameInfo(com.tutk.IOTC.Camera cam, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

        // Stall counting is skipped while video is off, as in call mode.
        if (!blnVideoOn) {
            return;
        }

        // Five consecutive reports with frame rate 0 raise errTime to 5 and post
        // MSG_CAMERA_START_ERR. Any nonzero rate resets the count, so 0, 0, 12, 0 leaves it at 1.
        if (frameRate == 0) {
            errTime++;
            Log.v(TAG, " errTime" + errTime);
        } else {
            if (errTime != 0) {
                errTime = 0;
                Log.v(TAG, "恢复门铃连接失败计数");
            }
        }
        if (errTime >= 5) {
            Log.v("wl", "我需要的连接失败计数:" + errTime);
            // That branch calls cameraStop, which unregisters this listener, so further frame
            // reports stop after teardown.
            handler.sendEmptyMessage(MSG_CAMERA_START_ERR);
            return;
        } else {
            Log.v("wl", "我需要的连接失败计数小鱼5:" + errTime);
        }
    }

    @Override
    public void receiveIOCtrlData(com.tutk.IOTC.Camera cam, int avChannel, int ioCtrlType, byte[] data) {
        // The payload is read as a little-endian int before the sender check, so it is logged even
        // for a stale camera.
        int backData = Packet.byteArrayToInt_Little(data);
        Log.v(TAG, "avChannel:" + avChannel + ",ioCtrlType:" + ioCtrlType + ",data:" + backData);

        // Replies from a camera instance other than the current one are ignored, for example from
        // one replaced during reconnection.
        if (camera != cam) {
            return;
        }

        // Reply 770 sets device type 2, applies mRatio and asks the handler to set up two-way
        // audio.
        if (ioCtrlType == 770) {//开启视频
            Log.v(TAG, "开始视频的返回值 mRatio=" + mRatio);
            camera.setDeviceType(2);
            camera.SetCamIndex(mRatio);
            handler.sendEmptyMessage(MSG_CAMERA_711);
            Log.v(TAG, "开始视频的返回值！！ backData:" + backData);
        } else if (ioCtrlType == 771) {//停止视频
            Log.e("as", "停止视频的返回值！！ backData:" + backData);
        } else if (ioCtrlType == 12388) {//拍照
            handler.sendEmptyMessage(MSG_PHOTO);
        } else if (ioCtrlType == 8227) {//开锁
            // A value of 1 shows success and 0 shows failure. Any other value leaves CameraHangup
            // false, so unlock stays blocked until onPause resets it.
            if (backData == 1) {
                handler.sendEmptyMessage(MSG_HANGUP_SUCCESS);
            } else if (backData == 0) {
                handler.sendEmptyMessage(MSG_HANGUP_FAIL);
            }
            Log.v(TAG, "接收到了开锁信息");

        } else if (ioCtrlType == 770) {
            Log.v(TAG, "门铃登录时候的返回值  类型mtype:" + mtype);
        }

    }

    @Override
    public void receiveSessionInfo(com.tutk.IOTC.Camera cam, int resultCode) {
        Log.e(TAG, "receiveIOCtrlData ");

        // Session codes: 2 leads to channel start, and 6, 4 and 8 each trigger the reconnect path.
        // 7 and 1 are only logged.
        switch (resultCode) {
            case 2:
                //链接成功
                Log.e(TAG, "c CameraConnectSuccess = true");
                handler.sendEmptyMessage(MSG_CAMERA_SUCCESS);
                break;

            case 6:

                Log.e("wl", "Camera连接超时了~~~  未注明的魔数");
                handler.sendEmptyMessage(MSG_CAMERA_START_TIME_ERR);//重新连接
                break;
            case 4:
                Log.v(TAG, "Camera除了连接超时的其他错误  cameraStop()");
                handler.sendEmptyMessage(MSG_CAMERA_START_TIME_ERR);//重新连接

                break;

            case 8:

                Log.v(TAG, "Camera连续错误连接后进入安全模式下再次连接的返回值" + "  CameraConnectOK:" + CameraConnectOK);
                handler.sendEmptyMessage(MSG_CAMERA_START_TIME_ERR);//重新连接
                break;
            case 7:
                Log.v(TAG, "Camera安全模式");
                break;
            case 1:
                Log.v(TAG, "Camera开始连接");
                break;
        }
    }

    @Override
    public void receiveRDTSendFileResult(com.tutk.IOTC.Camera cam, int iFileKind, int Result, String sFileName, int ikind) {
        Log.v(TAG, "iFileKind:" + iFileKind + ",Result" + Result + ",sFileName:" + sFileName + ",ikind:" + ikind);
    }

    @Override
    public void receiveAdioResult(com.tutk.IOTC.Camera cam, byte[] byteG711AudioBuf, int iByteFramSize) {

    }

    @Override
    public void receiveVedioResult(com.tutk.IOTC.Camera cam, byte[] recvBuf, int recvBufSize) {

    }

    /**
     * Called by the monitor once its surface exists; it reapplies mRatio and restarts audio and
     * video on the new surface if a camera is present.
     */
    @Override
    public void surfaceISCreatedOK() {
        Log.v(TAG, "surfaceISCreatedOK-----");
        if (camera != null) {
            camera.SetCamIndex(mRatio);
            camera.startPlayQueueG711(0);
            camera.startShowHD(0, monitor.getHolder().getSurface(), mtype);
        }
    }

    /**
     * 把日期按gb2312编码写入16字节的数据包
     *
     * @param date
     * @return
     */
    public byte[] setProduced_date(String date) {
        // Encodes the text in GB2312 into a new zero-filled 16-byte array stored in packet. An
        // 8-byte "03:04:05" fills bytes 0 to 7 and leaves bytes 8 to 15 as zero. Text encoding to
        // more than 16 bytes makes arraycopy throw. If the charset is unsupported, the previous
        // packet is returned.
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

    @Override
    public void onFinishDecode(Bitmap bitmap) {
        Log.v(TAG, "onFinishDecode  stopThread()");
        // Keeps the decoded bitmap for later use.
        this.bitmap = bitmap;
    }

    @Override
    public void onDecodeFrame(int index) {
        Log.v(TAG, "截图完成onDecodeFrame  stopThread()");

        // Decoding stops after the first frame, image saving on the camera ends, and the snapshot
        // button returns to its normal image.
        if (videoToFrames != null) {
            videoToFrames.stopDecode();
            videoToFrames = null;
        }
        camera.stopSaveImg();
        btnPicture.setBackgroundResource(R.drawable.btn_picture_on);

    }

    /**
     * Creates the camera from the name, UID and password taken from the extras, registers this
     * activity for callbacks and connects by UID. Results arrive later in receiveSessionInfo.
     */
    private class CamerStartThread extends Thread {
        @Override
        public void run() {
            Log.e("as", "cameraStart()-----camera == null");
            synchronized (ActivityLiveView.this) {// cameraStop cannot clear camera in between
                camera = new MyCamera(mName, mUid, mPwd, mContext);
                camera.registerIOTCListener(ActivityLiveView.this);
                camera.connect(camera.getUID());
            }
            Log.e("as", "cameraStart()执行完毕！！！！");
            // Clearing the reference lets a later cameraStart launch a new connect thread.
            camerStartThread = null;
        }

    }

    /**
     * Debounces taps app-wide through a static timestamp. The first call returns false because
     * lastClickTime starts at 0. A call 300 ms later returns true, and because the timestamp moves
     * on every call, taps kept 300 ms apart stay filtered. Exactly 500 ms also counts as a repeat,
     * since the comparison is strict.
     */
    public static class ClickFilter {
        public static final long INTERVAL = 500;
        private static long lastClickTime = 0;

        // 距上次点击不超过 INTERVAL 时返回 true
        public static boolean filter() {
            long time = System.currentTimeMillis();
            if (time - lastClickTime > INTERVAL) {
                lastClickTime = time;
                return false;
            } else {
                lastClickTime = time;
                return true;
            }
        }
    }

}

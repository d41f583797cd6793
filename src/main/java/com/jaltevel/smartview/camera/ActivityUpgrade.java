/*
 * Checks a device for a newer firmware over HTTP, then pushes the update to it over a camera
 * session. onCreate posts the OTA query, and the handler turns the reply into a version text and
 * shows the upgrade button. Confirming the button's dialog starts a Camera connection on a worker
 * thread. The IOTC callbacks report session, channel and control results only by posting message
 * codes, so every dialog and view change runs inside the handler. The camera, the progress spinner
 * and the isUpgrade flag are shared between those callbacks and the handler, and cameraStop
 * releases them.
 */
package com.jaltevel.smartview.camera;

import com.jaltevel.smartview.GlobalDefinition;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.utils.DoorbellAPI;
import com.jaltevel.smartview.utils.ResultFailCode;
import com.jaltevel.smartview.utils.SetRequestBodyMap;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the upgrade button's click listener and as the IOTC listener that upgrade() registers on
 * its own Camera.
 */
public class ActivityUpgrade extends MyBaseNoServiceActivity implements View.OnClickListener, IRegisterIOTCListener {

    public ActivityUpgrade() {
    }

    /**
     * Intent extra key for the device type; 1 picks the doorbell OTA query and 0 picks the camera
     * one.
     */
    private static final String ARG_DEVICE_TYPE = "type";
    private FancyButton btnOk;
    private Context mContext;
    /**
     * Guards the upgrade button so a second tap cannot stack another confirmation dialog; it is
     * cleared on click and set back when the user answers no or any IOCtrl data arrives.
     */
    private boolean isUpgrade = true;
    private TextView textView;
    /**
     * sn is sent to the HTTP OTA query, subSN is the ID the Camera connects to, psw is the
     * password passed to camera.start, and otaUir holds the firmware URL from the query reply.
     */
    private String sn, subSN, psw, name, firmwareVersion, versionNew, versionOld, otaUir;
    private int errTime = 0;
    private int device_type = 0;
    private AlertDialog dialog;
    /**
     * One spinner at a time: the query spinner from onCreate, then the "OTA in progress" spinner.
     * Each exit path cancels it and sets it to null.
     */
    private ProgressDialog mDialog;
    private final String TAG = "ActivityUpgrade";
    private Camera camera;
    /**
     * Codes the IOTC callbacks post to handler, so the UI work happens on the main thread rather
     * than on the camera library's callback threads.
     */
    private final int MSG_CAMERA_SUCCESS = 0;
    private final int MSG_CAMERA_START_TIME_ERR = 1;
    private final int MSG_CAMERA_CONNECET_SUCCESS = 2;
    private final int MSG_CAMERA_OTA_SUCCESS = 3;
    private final int MSG_CAMERA_OTA_FAIL = 4;

    /**
     * Reads the device extras and starts the OTA version query. It then blocks the screen with a
     * non-cancelable spinner until handler gets DEVICE_OTA or RESULT_FAIL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        initView();
        mContext = this;

        try {
            Intent mIntent = getIntent();
            if (mIntent != null) {
                sn = mIntent.getStringExtra("arg_uuid");
                subSN = mIntent.getStringExtra("arg_subsn");
                psw = mIntent.getStringExtra("arg_psw");
                name = mIntent.getStringExtra("arg_name");
                device_type = mIntent.getIntExtra(ARG_DEVICE_TYPE, 0);
                firmwareVersion = mIntent.getStringExtra("arg_version");
            }
            // The version extra is split on '#' and the second piece is kept, so "X#2.1.0" gives
            // versionOld "2.1.0". Without a '#', the index throws, the catch below swallows it,
            // and versionOld stays null.
            if (firmwareVersion != null)
                versionOld = firmwareVersion.split("#")[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only device types 1 and 0 send a query. Either reply comes back through handler, as
        // DEVICE_OTA on success or RESULT_FAIL on error.
        Map<String, String> postBody = SetRequestBodyMap.set_DevicesOTA(sn);
        if (device_type == 1)
            DoorbellAPI.device_ota(mContext, handler, postBody);
        else if (device_type == 0)
            DoorbellAPI.camera_ota(mContext, handler, postBody);

        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage(getString(R.string.please_wait));
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * Sets up the toolbar with an up arrow and a title, and binds the status text and the upgrade
     * button; the button only becomes visible once a newer version is reported.
     */
    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setTitle(R.string.action_setting);
                actionbar(actionbar, getApplicationContext(), R.string.Upgrade_Firmware);
            }
        }
        textView = (TextView) findViewById(R.id.textView);
        btnOk = (FancyButton) findViewById(R.id.btn_done);

        btnOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                // isUpgrade is cleared before the dialog is built, so repeated taps do nothing
                // until the user answers no or the device replies.
                if (isUpgrade) {
                    isUpgrade = false;
                    dialog = new AlertDialog.Builder(mContext)
                            .setMessage(R.string.upgrade)
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Answering no re-arms the button for another attempt.
                                    isUpgrade = true;
                                }
                            })
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    // This replaces the query spinner, which handler already
                                    // cancelled. It stays up until cameraStop or an OTA result
                                    // cancels it.
                                    mDialog = new ProgressDialog(ActivityUpgrade.this);
                                    mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    mDialog.setMessage(getString(R.string.device_ota_ing));
                                    mDialog.setIndeterminate(true);
                                    mDialog.setCancelable(false);
                                    mDialog.show();
                                    upgrade();
                                }
                            }).create();
                    dialog.setCancelable(false);
                    dialog.show();
                }
                break;
            default:
                Log.v(TAG, "dddddd" + "0");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the toolbar up arrow is handled: it closes the keyboard, finishes with a slide-out
     * animation and returns true. Other items return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean mFlag = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                closeSoftKeyboard();
                Log.v(TAG, "点击返回");
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                mFlag = true;
                break;
        }
        return mFlag;
    }

    /**
     * A fresh Camera is created on the main thread. init, registering this listener and
     * connect(subSN) then run on a worker thread, and the outcome arrives later through
     * receiveSessionInfo.
     */
    private void upgrade() {
        camera = new Camera(mContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Covers the case where cameraStop has cleared the field between creating the
                // camera and the thread starting.
                if (camera == null)
                    camera = new Camera(mContext);
                camera.init();
                Log.v(TAG, "c2:" + camera);
                camera.registerIOTCListener(ActivityUpgrade.this);
                Log.v(TAG, "c3:" + camera);
                camera.connect(subSN);
                Log.v(TAG, "c4:" + subSN);
            }
        }).start();
    }

    /**
     * Fires after camera.start from the MSG_CAMERA_SUCCESS branch. A result of 9 leads to sending
     * the firmware URL, so this is the second stage of the connection.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        Log.v(TAG, "receiveChannelInfo = " + resultCode);
        Log.v(TAG, "camera.isSessionConnected():" + this.camera.isSessionConnected());
        this.camera.isSessionConnected();
        // Only 9 moves the flow on to sending the OTA request. 5 (the device refused the password)
        // ends in the connect-error dialog; 3 is logged.
        switch (resultCode) {
            case 9:
                Log.v(TAG, "不知道的魔数9");
                handler.sendEmptyMessage(MSG_CAMERA_CONNECET_SUCCESS);
                break;
            case 5:  //密码错误
                Log.v(TAG, "密码错误");
                handler.sendEmptyMessage(MSG_CAMERA_START_TIME_ERR);
                break;
            case 3:
                Log.v(TAG, "不知道的魔数3 ");
                break;
        }
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
                                 int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    /**
     * First-stage connection results from connect(subSN). A result of 2 moves on to camera.start.
     * 4, 6 and 8 end the session with the check-device dialog, and 1 and 7 are only logged.
     */
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        Log.e(TAG, "receiveIOCtrlData ");
        switch (resultCode) {
            case 1: // 开始连接
                Log.v(TAG, "Camera开始连接");
                break;
            case 2: // 连接成功
                Log.e(TAG, "c CameraConnectSuccess = true");
                handler.sendEmptyMessage(MSG_CAMERA_SUCCESS);
                break;
            case 4:
                Log.v(TAG, "Camera除了连接超时的其他错误  cameraStop()");
                handler.sendEmptyMessage(MSG_CAMERA_START_TIME_ERR);
                break;
            case 6: // Connection time out
                Log.v(TAG, "Camera连接超时  未注明的魔数");
                handler.sendEmptyMessage(MSG_CAMERA_START_TIME_ERR);
                break;
            case 7:
                Log.v(TAG, "Camera安全模式");
                break;
            case 8: // 连续错误连接后进入安全模式下再次连接的返回值

                Log.v(TAG, "Camera连续错误连接后进入安全模式下再次连接的返回值  CameraConnectOK:");
                handler.sendEmptyMessage(MSG_CAMERA_START_TIME_ERR);
                break;
        }
    }

    /**
     * The first four bytes of IOCtrlData are read as a little-endian int. For the 1139 reply, 1
     * means success and any other value means failure. For example, bytes 01 00 00 00 give 1,
     * which leads to MSG_CAMERA_OTA_SUCCESS.
     */
    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int IOCtrlType, byte[] IOCtrlData) {
        int backData = Packet.byteArrayToInt_Little(IOCtrlData);
        // Any control reply, not only 1139, re-arms the upgrade button.
        isUpgrade = true;
        // OTA complete response
        if (IOCtrlType == 1139) {
            Log.v(TAG, "OTA的返回值！！ backData:" + backData);
            if (backData == 1) {
                //成功
                handler.sendEmptyMessage(MSG_CAMERA_OTA_SUCCESS);
            } else {
                handler.sendEmptyMessage(MSG_CAMERA_OTA_FAIL);
            }
        }
    }

    @Override
    public void receiveAdioResult(Camera camera, byte[] audioBuf, int audioSize) {

    }

    @Override
    public void receiveVedioResult(Camera camera, byte[] videoBuf, int videoSize) {

    }

    @Override
    public void receiveRDTSendFileResult(Camera camera, int fileKind, int result, String fileName, int kind) {

    }


    /**
     * Built with the no-argument Handler constructor during field initialization, so it runs on
     * the main thread that creates the activity. The callbacks can then post to it from any
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CAMERA_START_TIME_ERR:
                    // Releases the camera and spinner before asking the user. OK finishes the
                    // activity, while No or Back leaves the screen open.
                    cameraStop();
                    dialog = new AlertDialog.Builder(mContext)
                            .setMessage(R.string.check_device)
                            .setNegativeButton(R.string.no, null)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    ActivityUpgrade.this.finish();
                                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                }
                            }).create();
                    dialog.setCancelable(true);
                    dialog.show();
                    break;
                case MSG_CAMERA_SUCCESS:
                    // The session is up. If psw is present, the channel is started as user "admin"
                    // and the flow continues in receiveChannelInfo. Otherwise the attempt is
                    // abandoned with the failure dialog, but the camera is not stopped here.
                    if (camera != null && psw != null)
                        camera.start(0, "admin", psw);
                    else {
                        if (mDialog != null) {
                            mDialog.cancel();
                            mDialog = null;
                        }
                        dialog = new AlertDialog.Builder(mContext)
                                .setTitle(R.string.Upgrade_Firmware)
                                .setMessage(R.string.device_ota_fail)
                                .setNegativeButton(R.string.no, null)
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        Intent mIntent = new Intent(mContext, MainActivity.class);
                                        startActivity(mIntent);
                                        ActivityUpgrade.this.finish();
                                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                    }
                                }).create();
                        dialog.setCancelable(true);
                        dialog.show();
                        Log.v(TAG, "连接门铃数据不全！！");
                    }
                    break;
                // Success and failure both cancel the spinner, release the camera and offer a
                // dialog whose OK returns to MainActivity. Only the message differs between them.
                case MSG_CAMERA_OTA_SUCCESS:
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    cameraStop();
                    dialog = new AlertDialog.Builder(mContext)
                            .setTitle(R.string.Upgrade_Firmware)
                            .setMessage(R.string.device_ota_suceess)
                            .setNegativeButton(R.string.no, null)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Intent mIntent = new Intent(mContext, MainActivity.class);
                                    startActivity(mIntent);
                                    ActivityUpgrade.this.finish();
                                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                }
                            }).create();
                    dialog.setCancelable(true);
                    dialog.show();
                    break;
                case MSG_CAMERA_OTA_FAIL:
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    cameraStop();
                    dialog = new AlertDialog.Builder(mContext)
                            .setTitle(R.string.Upgrade_Firmware)
                            .setMessage(R.string.device_ota_fail)
                            .setNegativeButton(R.string.no, null)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Intent mIntent = new Intent(mContext, MainActivity.class);
                                    startActivity(mIntent);
                                    ActivityUpgrade.this.finish();
                                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                }
                            }).create();
                    dialog.setCancelable(true);
                    dialog.show();
                    break;
                case MSG_CAMERA_CONNECET_SUCCESS:
                    // start OTA request with the firmware url
                    camera.sendIOCtrl(0, 1138, setProduced_date(otaUir));
                    break;
                // The HTTP query failed, so the failure code is shown as a toast and the screen
                // closes, because there is no version to offer.
                case GlobalDefinition.RESULT_FAIL:
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    ResultFailCode.toastFail(mContext, (Integer) msg.obj);
                    finish();
                    break;
                // The query reply arrives as msg.obj and is read as a JSON string. When
                // isNewVersion is "1", the new version and the firmware URL are stored, and the
                // button is revealed. Any other value shows the up-to-date text. A parse error
                // leaves the screen unchanged, with the spinner already gone.
                case DoorbellAPI.DEVICE_OTA://doorbell api http
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }
                    Log.v(TAG, "获取到门铃OTA升级信息！" + msg.obj);
                    String jsonStr = msg.obj.toString();
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String ok = jsonObject.optString("isNewVersion");
                        if (ok == null) Log.v(TAG, "isNewVersion==null");
                        else if (ok.equals("1")) {
                            versionNew = jsonObject.optString("version");
                            otaUir = jsonObject.optString("url");
                            btnOk.setVisibility(View.VISIBLE);
                            // versionOld may be null here if the version extra had no '#'; string
                            // concatenation then shows the text "null".
                            textView.setText("The device Firmware  is " + versionOld + "\nThe newest version is " + versionNew);
                        } else {
                            textView.setText("The firmware is lastest.\nNo new version available.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Cancels the spinner, unregisters this listener and disconnects the camera. It then nulls the
     * field and calls the static Camera.uninit, which is why upgrade() must create and init a new
     * Camera every time.
     */
    private void cameraStop() {
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
        if (camera != null) {
            camera.unregisterIOTCListener(ActivityUpgrade.this);
            Log.v(TAG, " cameraStop()  camera != null-0");
            camera.disconnect();
            Log.v(TAG, "cameraStop()  camera != null-4");
            // The field was not changed since the outer check, so this block always runs. The
            // second disconnect and the nulling make a later cameraStop or onDestroy skip the
            // camera branch.
            if (camera != null) {
                Log.v(TAG, "onPause()    camera != null ,camera.disconnect()");
                camera.disconnect();
                Log.v(TAG, " cameraStop()  camera != null-5");
                camera = null;
                Log.v(TAG, " cameraStop()  camera != null-6");
            }
            Camera.uninit();

        } else {
            Log.v(TAG, "cameraStop()-----camera == null");
        }
        Log.v(TAG, "cameraStop() 完成！！！！");
    }

    /**
     * Reused output buffer of setProduced_date. A new array is allocated on each successful call,
     * so the returned array is not shared with earlier sends.
     */
    private byte[] packet;

    public byte[] setProduced_date(String date) {

        try {
            Log.v(TAG, "date:" + date.toString());
            byte[] bversion = date.getBytes("gb2312");
            packet = new byte[1000];
            System.arraycopy(bversion, 0, packet, 0, bversion.length);
            Log.v(TAG, "packet:" + packet + ",date:" + date + ",bversion:" + bversion);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return packet;
    }

    /**
     * Releases the buffer, the camera session and any spinner still showing. The camera branch is
     * skipped when an earlier cameraStop already cleared the field.
     */
    @Override
    protected void onDestroy() {
        packet = null;
        if (camera != null)
            cameraStop();
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
        super.onDestroy();
    }
}

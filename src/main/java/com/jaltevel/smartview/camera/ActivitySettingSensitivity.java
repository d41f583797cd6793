package com.jaltevel.smartview.camera;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.RadioGroup;

import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.utils.ToastUtils;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MyCamera;
import com.tutk.IOTC.Packet;

/**
 * 摄像头设置中的灵敏度页面：标题与灵敏度选项
 * Reads the camera's motion sensitivity and sets a new choice over the P2P SDK's motion-detection
 * IO controls (payload: channel, then sensitivity 0..100, both little-endian uint32).
 */
public class ActivitySettingSensitivity extends MyBaseNoServiceActivity implements IRegisterIOTCListener, RadioGroup.OnCheckedChangeListener {
    private static final String TAG = "ActivitySensitivity";
    private static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ = 0x0324, IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP = 0x0325;
    private static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ = 0x0326, IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP = 0x0327;
    private static final int MSG_CONNECT_FAIL = 1;
    /** Low, Medium, High: the camera's sensitivity and the choice that shows it. */
    private static final int[] LEVELS = {25, 50, 75};
    private static final int[] CHOICES = {R.id.rb_sensitivity_low, R.id.rb_sensitivity_medium, R.id.rb_sensitivity_high};

    private MyCamera camera;
    private RadioGroup choices;
    private boolean showingCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_sensitivity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            actionbar(bar, getApplicationContext(), R.string.scr_sensitivity_title);
        }
        choices = (RadioGroup) findViewById(R.id.rg_sensitivity);
        choices.setOnCheckedChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Camera.init();
        camera = new MyCamera("", getIntent().getStringExtra(ActivitySettingDevice.ARG_DEVICE_SUBSN),
                getIntent().getStringExtra(ActivitySettingDevice.ARG_DEVICE_PSW), this);
        camera.registerIOTCListener(this);
        camera.connect(camera.getUID());
        camera.start(0, "admin", camera.getPassword());
        camera.sendIOCtrl(0, IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ, new byte[8]);
    }

    @Override
    public void onPause() {
        camera.unregisterIOTCListener(this);
        camera.disconnect();
        Camera.uninit();
        super.onPause();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; !showingCamera && i < CHOICES.length; i++) {
            if (CHOICES[i] == checkedId) {
                byte[] req = new byte[8];
                System.arraycopy(Packet.intToByteArray_Little(LEVELS[i]), 0, req, 4, 4);
                camera.sendIOCtrl(0, IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ, req);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT_FAIL:
                    ToastUtils.showToast(ActivitySettingSensitivity.this, R.string.connection_failed, 1000);
                    break;
                case IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP:
                    // the level nearest to the camera's sensitivity
                    int level = 0;
                    for (int i = 1; i < LEVELS.length; i++) {
                        if (Math.abs(LEVELS[i] - msg.arg1) < Math.abs(LEVELS[level] - msg.arg1)) level = i;
                    }
                    showingCamera = true;
                    choices.check(CHOICES[level]);
                    showingCamera = false;
                    break;
                case IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP:
                    ToastUtils.showToast(ActivitySettingSensitivity.this, msg.arg1 == 0 ? R.string.success : R.string.fail, 1000);
                    break;
            }
        }
    };

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int ioCtrlType, byte[] data) {
        Log.v(TAG, "receiveIOCtrlData " + ioCtrlType);
        if (ioCtrlType == IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP && data.length >= 8) {
            handler.obtainMessage(ioCtrlType, Packet.byteArrayToInt_Little(data, 4), 0).sendToTarget();
        } else if (ioCtrlType == IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP) {
            handler.obtainMessage(ioCtrlType, Packet.byteArrayToInt_Little(data, 0), 0).sendToTarget();
        }
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        // 4 unknown device, 6 timed out, 8 not online
        if (resultCode == 4 || resultCode == 6 || resultCode == 8) handler.sendEmptyMessage(MSG_CONNECT_FAIL);
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        // 5: the camera refused the password
        if (resultCode == 5) handler.sendEmptyMessage(MSG_CONNECT_FAIL);
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveRDTSendFileResult(Camera camera, int fileKind, int result, String fileName, int kind) {
    }

    @Override
    public void receiveAdioResult(Camera camera, byte[] g711Audio, int size) {
    }

    @Override
    public void receiveVedioResult(Camera camera, byte[] frame, int size) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

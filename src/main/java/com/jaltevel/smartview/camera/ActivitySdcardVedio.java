/*
 * Plays back recordings stored on a camera's SD card over a TUTK session. initTutk opens the
 * session on a worker thread and starts an IOT receive thread that asks for the list of recorded
 * days; the reply fills the horizontal date list and requests that day's minute table, which
 * setMin turns into time ranges on the ruler. Moving the ruler or picking a date builds a
 * day-and-time string that starts a history thread, whose video frames go straight to the
 * VideoView. Worker threads change views only through the handler's message codes, and they share
 * fields such as client, days, yeras and isWrite with the main thread. onStop, the back key and
 * onDestroy stop the threads and close the session, and onRestart opens it again.
 */
package com.jaltevel.smartview.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jaltevel.smartview.Adapter.SdCardInformationAdapter;
import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.entity.SdInfo;
import com.jaltevel.smartview.utils.DecimalScaleRulerView;
import com.jaltevel.smartview.utils.DensityUtils;
import com.jaltevel.smartview.utils.PermissionUtils;
import com.jaltevel.smartview.utils.ScreenUtils;
import com.jaltevel.smartview.utils.TK;
import com.jaltevel.smartview.utils.VedioPopupWindow;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.HKTUTK;
import com.tutk.IOTC.HKTutkStreamRecvListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.VideoView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class ActivitySdcardVedio extends MyBaseNoServiceActivity implements View.OnClickListener {
    /**
     * Message codes posted by the worker threads; each maps to one branch of handleMessage, which
     * runs on the main thread because the handler is created there.
     */
    private static final int MSG_SD_VEDIO = 1;//视频回读
    private static final int MSG_CAMERA_SUCCESS = 2;//隐藏进度条
    private static final int MSG_SD_0 = 3;//SD 卡不存在
    private static final int MSG_RULE_TIME = 4;//选择日期
    private static final int MSG_RULE_OK = 5;//选择时间段
    private static final int MSG_CONECT_NO = 6;//tutk 连接失败
    private static final int MSG_VD_0 = 7;//显示进度条
    private Button Camera_back;
    private Button Vedio_back;
    private ImageView ledView;
    private Chronometer vedio_system_time;
    private LinearLayout lay_vedio_time;
    private DecimalScaleRulerView mWeightRulerView;
    private Button CardInfo;// sd卡信息
    private VideoView videoView;
    private Calendar cal;//当前时间
    private ProgressBar progressBar;//进度条
    private RecyclerView mSd_recyclerView;
    /**
     * Days with recordings as MM/DD strings; setmTime appends to this list and the adapter reads
     * the same list, so onRestart clears it before a new session refills it.
     */
    private ArrayList<SdInfo> sdInfo = new ArrayList<>();
    private RecyclerView.LayoutManager mLayoutManager;
    private SdCardInformationAdapter cardInformationAdapter;
    /**
     * Ruler position in minutes since midnight, from 0 to 1440; for example 14:30 gives 14*60+30 =
     * 870.
     */
    private int defaultvalue;//刻度尺当前值（分钟）
    /**
     * days holds the day whose recordings are requested, as YYYY-MM-DD; the IOT thread and item
     * clicks both write it, and Ruletime puts it in front of the ruler time.
     */
    private String days = "", time = "";
    /**
     * Full year of the recorded days, 2000 plus the year byte of the day-list reply; it stays 0
     * until that reply arrives, and until then getDataTime only shows the progress bar.
     */
    private int yeras = 0;
    private Context mContext;
    private LayoutInflater mInflater;
    private String TAG = "ActivitySdcardVedio";
    private File file;
    /**
     * Created on the main thread, so the TUTK worker threads post here and every view change
     * happens on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent for each received history frame, so the spinner hides and the playback and
                // card-info buttons become usable once video flows.
                case MSG_CAMERA_SUCCESS://隐藏进度条
                    progressBar.setVisibility(View.GONE);
                    Vedio_back.setBackgroundResource(R.drawable.device_vedio_btn);
                    Vedio_back.setEnabled(true);
                    CardInfo.setBackgroundResource(R.drawable.card_infomation_btn);
                    CardInfo.setEnabled(true);
                    break;

                case MSG_SD_VEDIO://视频回读
                    // vedioflag flips on each press: the first press shows the blinking icon and
                    // running clock and sets isWrite, and the next press hides them and clears it.
                    if (vedioflag) {
                        lay_vedio_time.setVisibility(View.VISIBLE);
                        ledView.setVisibility(View.VISIBLE);
                        vedio_system_time.setVisibility(View.VISIBLE);
                        startLed();
                        startChronometer();
                        isWrite = true;
                        vedioflag = false;
                    } else {
                        lay_vedio_time.setVisibility(View.GONE);
                        ledView.setVisibility(View.GONE);
                        vedio_system_time.setVisibility(View.GONE);
                        ledView.clearAnimation();
                        isWrite = false;
                        vedioflag = true;
                    }
                    break;
                // Posted when the day-list reply's status byte is not 1; confirming the dialog
                // returns to MainActivity.
                case MSG_SD_0:
                    AlertDialog dialog = new AlertDialog.Builder(ActivitySdcardVedio.this).setMessage(R.string.sd_isexit).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ActivitySdcardVedio.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        }
                    }).create();
                    dialog.setCancelable(true);
                    dialog.show();
                    break;
                // The IOT thread has already appended dates to sdInfo; the adapter is refreshed
                // here because views may only change on the main thread.
                case MSG_RULE_TIME:
                    cardInformationAdapter.notifyDataSetChanged();
                    break;
                // setMin has already given the ruler its new time ranges; this only redraws it.
                case MSG_RULE_OK:
                    mWeightRulerView.invalidate();
                    break;
                // Posted when avClientStart fails. Each failure tears TUTK down and calls initTutk
                // again; on the 11th failure (ertime above 10) the activity returns to
                // MainActivity instead. ertime is never reset, so the count covers every retry of
                // this activity instance.
                case MSG_CONECT_NO:
                    ertime += 1;
                    Log.e("wl", "errTime超过10次:" + ertime);
                    if (ertime > 10) {
                        Intent intent = new Intent(ActivitySdcardVedio.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    } else {
                        Log.e("wl", "errTime:" + ertime);
                        HKTUTK.uninit();
                        initTutk();
                    }

                    break;
                // Posted when a status reply reports no footage, or when a date is clicked before
                // the year is known; the spinner then stays up until frames arrive.
                case MSG_VD_0:
                    mWeightRulerView.invalidate();
                    progressBar.setVisibility(View.VISIBLE);//没有录像时候就一直显示菊花圈
                    break;
            }
        }
    };
    /**
     * Created on the initTutk worker thread and null until that thread assigns it; HostryMedioPlay
     * and btMic read its first AV client.
     */
    private HKTUTK.HKTutkSessionClient client = null;
    private HKTutkIOTRecvThread threadIOTRecv = null;
    private HKTutkFrameHistoryRecvThread threadRecvFrameHistory = null;
    private AudioRecvThread threadRecvAudio = null;
    private ActionBar bar;
    private String icon;
    private String mUid;
    private String mName;
    private String mPwd;
    private String mtype;
    private String mTime;
    /**
     * true means the next playback-button press starts the recording display.
     */
    private boolean vedioflag = true;
    private String Ruletime;
    /**
     * Base added to the one-byte year in the day-list reply.
     */
    public static final int IOTBUFF_YEAR = 2000;
    /**
     * Set and cleared by MSG_SD_VEDIO on the main thread and read by the history thread, which
     * only logs it.
     */
    public boolean isWrite = false;
    private static int mRatio;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdcard_vedio);
        mInflater = LayoutInflater.from(this);
        mContext = ActivitySdcardVedio.this;
        initData();
        initTutk();
        initView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            bar = getSupportActionBar();
            if (null != bar) {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setTitle(R.string.vedio_back);
                MyBaseNoServiceActivity.actionbar(bar, getApplicationContext(), R.string.vedio_back);
            }
        }

    }

    /**
     * Count of failed AV client starts, raised by MSG_CONECT_NO.
     */
    int ertime = 0;

    /**
     * Connects off the main thread: init, a session to mUid, an AV client login as admin with
     * mPwd, then the IOT receive thread and the day-list request. A failed login posts
     * MSG_CONECT_NO, but the IOT thread is still started on that client; its loop exits when
     * isConnect is false.
     */
    private void initTutk() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HKTUTK.init(); // 初始化TUTK接口
                client = new HKTUTK.HKTutkSessionClient(mUid);
                client.connect();
                HKTUTK.HKTutkAVClient avClient = client.createAVClient(); // 视频客户端
                if (avClient.avClientStart("admin", mPwd) >= 0) // 视频数据接受器初始化
                {
                    Log.e("wl", "连接 avClient 成功 > avClient");
                } else {
                    handler.sendEmptyMessage(MSG_CONECT_NO);
                }
                threadIOTRecv = new HKTutkIOTRecvThread(avClient);
                threadIOTRecv.start();
                // The day-list reply handled in the IOT thread's run fills the date list and then
                // requests the minute table.
                threadIOTRecv.hkStartRecvTodayHistoryFile();

            }
        }).start();

    }

    /**
     * The buttons stay disabled and the spinner shows until the first history frame posts
     * MSG_CAMERA_SUCCESS; Camera_back is not re-enabled by that message.
     */
    private void initView() {
        videoView = (VideoView) findViewById(R.id.surfaceView1);
        progressBar = (ProgressBar) findViewById(R.id.vedio_loading);
        Camera_back = (Button) findViewById(R.id.camera_back);
        Vedio_back = (Button) findViewById(R.id.vedio_back);
        CardInfo = (Button) findViewById(R.id.card_inf);
        ledView = (ImageView) findViewById(R.id.iv_video_record_icon);
        lay_vedio_time = (LinearLayout) findViewById(R.id.lay_vedio_time);
        vedio_system_time = (Chronometer) findViewById(R.id.play_time);
        mWeightRulerView = (DecimalScaleRulerView) findViewById(R.id.ruler_weight);
        mSd_recyclerView = (RecyclerView) findViewById(R.id.sd_recyclerView);
        mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        mSd_recyclerView.setLayoutManager(mLayoutManager);
        cardInformationAdapter = new SdCardInformationAdapter(mContext, sdInfo);
        mSd_recyclerView.setAdapter(cardInformationAdapter);
        // A click marks the item and asks for that day's minute table through getDataTime.
        cardInformationAdapter.setOnItemClickLitener(new SdCardInformationAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                cardInformationAdapter.setCheckIndex(position);
                getDataTime(position);
                cardInformationAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                return false;
            }
        });

        progressBar.setVisibility(View.VISIBLE);
        // 收到视频数据前按钮不可用
        Camera_back.setEnabled(false);
        Vedio_back.setEnabled(false);
        CardInfo.setEnabled(false);
        CardInfo.setOnClickListener(this);
        Camera_back.setOnClickListener(this);
        Vedio_back.setOnClickListener(this);
        DecimalRulerLisen();

    }

    /**
     * Sets the ruler to the current minute of the day within 0 to 1440 and, on every change,
     * starts playback at the chosen time.
     */
    private void DecimalRulerLisen() {
        //刻度尺
        cal = Calendar.getInstance();// 返回的当前时间
        cal.setTime(new Date());
        defaultvalue = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);//当前时间转为分钟数

        // 初始化刻度尺：当前值、最小值、最大值（一天的分钟数）、比率
        mWeightRulerView.initViewParam(defaultvalue, 0f, 1440, 1);

        //实时监听刻度尺是的数值变化
        mWeightRulerView.setValueChangeListener(new DecimalScaleRulerView.OnValueChangeListener() {
            @Override
            public void onValueChange(final String timeTe, float value) {
                defaultvalue = (int) value; //获取当前value值
                // If timeTe begins with HH:mm, for example 08:30:00, the colons become slashes and
                // the first five characters are kept, giving 08/30.
                String partime = timeTe.replaceAll(":", "/").substring(0, 5);
                Ruletime(partime);
            }
        });
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, the intent values are read again and the session closed in onStop is
        // reopened; its date list replaces the one shown.
        initData();
        // Emptied here because setmTime only appends.
        sdInfo.clear();
        cardInformationAdapter.notifyDataSetChanged();
        initTutk();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * 根据选中的日期请求当天的录像时间段；年份未知时只显示进度条
     **/
    private void getDataTime(int position) {
        // Builds the day from the year and the item's MM/DD text, so year Y and item MM/DD become
        // Y-MM-DD. An exception, such as threadIOTRecv still being null, is caught and nothing is
        // requested.
        try {
            if (yeras == 0) {
                handler.sendEmptyMessage(MSG_VD_0);
            } else {
                days = yeras + "-" + cardInformationAdapter.getmDatas().get(position).getmDatas();
                days = days.replace("/", "-");
                Log.e("wl", "当前点击的是第 ：" + position + "个" + days);
                threadIOTRecv.hkStartRecvDayTabsFile(days);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The label shows the wall-clock start time. The base is set to now, so hour computes to 0 and
     * the format becomes 00:%s, followed by the chronometer's own elapsed minutes and seconds.
     */
    private void startChronometer() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss     ");
        Date curDate = new Date(System.currentTimeMillis());
        vedio_system_time.setText("Card Vedio " + formatter.format(curDate));
        vedio_system_time.setBase(SystemClock.elapsedRealtime());
        int hour = (int) ((SystemClock.elapsedRealtime() - vedio_system_time.getBase()) / 1000 / 60);
        vedio_system_time.setFormat("0" + String.valueOf(hour) + ":%s");
        vedio_system_time.start();
    }

    /**
     * Runs R.anim.alpha on the recording icon; MSG_SD_VEDIO clears it when the recording display
     * stops.
     */
    private void startLed() {
        AlphaAnimation alphaAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(this, R.anim.alpha);
        ledView.startAnimation(alphaAnimation);
    }

    private void HostryMedioPlay(String ruletime) {
        // Uses the session's first AV client; if client is still null or has no AV client, the
        // exception is caught and nothing plays. Each new thread pushes its frames through
        // framePush.
        try {
            // A history thread already running is stopped, and one is started for the new ruler
            // time.
            if (threadRecvFrameHistory != null) {
                threadRecvFrameHistory.interrupt();
            }
            HKTUTK.HKTutkAVClient hkTutkAVClient = client.avClients.get(0);
            threadRecvFrameHistory = new HKTutkFrameHistoryRecvThread(hkTutkAVClient, ruletime, new HKTutkStreamRecvListener() {
                @Override
                public void onAppendStream(byte[] buff) throws InterruptedException {
                    framePush(buff);
                }
            });
            threadRecvFrameHistory.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called on the history thread for every video frame; the bytes go to the VideoView directly,
     * not through the handler.
     */
    public void framePush(byte[] buff) throws InterruptedException {
        videoView.frameDataPush(buff);
    }

    /**
     * Reads the connection settings from the starting intent under arg_ keys, and falls back to
     * extra_ keys only when both uid and time are missing from the first set.
     */
    private void initData() {
        try {
            Intent intent = getIntent();
            if (null != intent) {
                icon = intent.getStringExtra("arg_icon");
                mUid = intent.getStringExtra("arg_uid");
                mName = intent.getStringExtra("arg_uname");
                mPwd = intent.getStringExtra("arg_pwd");
                mtype = intent.getStringExtra("arg_type");
                mTime = intent.getStringExtra("arg_time");
            }
            if (null != intent && null == mUid && null == mTime) {
                icon = intent.getStringExtra("extra_icon");
                mUid = intent.getStringExtra("extra_uid");
                mName = intent.getStringExtra("extra_uname");
                mPwd = intent.getStringExtra("extra_pwd");
                mtype = intent.getStringExtra("extra_type");
                mTime = intent.getStringExtra("extra_time");
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //时间段的回调
    private void Ruletime(String time) {
        // Joins the selected day and the ruler time, so days D and 08/30 give D/08/30, and
        // restarts playback from that point.
        try {
            String ruletime = days + "/" + time;
            if (null != time) {
                Log.e("wl", "ruletime ：" + ruletime);
                HostryMedioPlay(ruletime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads (year, month, day) byte triples from offset 1 up to nRet and stops at the first triple
     * with a zero byte. Each triple is packed as (y*100+m)*100+d so that a numeric sort orders by
     * date; for example y=7, m=1, d=9 gives 70109. Sorted entries are appended to sdInfo as MM/DD,
     * and the latest is returned as 20YY-MM-DD. With no triple, tims.get throws
     * IndexOutOfBoundsException, which the IOT thread's catch absorbs.
     */
    public String setmTime(int nRet, byte[] ioCtrlBuf) {
        int y, m, d;
        ArrayList<Integer> tims = new ArrayList<>();
        for (int i = 1; i < nRet; i += 3) {
            // Masking with 0xFF turns each signed byte into 0..255.
            y = ioCtrlBuf[i] & 0x00FF;
            m = ioCtrlBuf[i + 1] & 0x00FF;
            d = ioCtrlBuf[i + 2] & 0x00FF;

            if (0 == y || 0 == m || 0 == d)
                break;

            tims.add(((y * 100 + m) * 100 + d));
        } // -- end for
        Collections.sort(tims); // -- sort, x1, x2, x3, x4, ...
        for (Integer v : tims) {
            d = v % 100;
            m = (v / 100) % 100;
            // m=1 and d=9 format as 01-09, then become 01/09.
            String tmps = (String.format("%02d-%02d", m, d)).replace("-", "/");
            sdInfo.add(new SdInfo(tmps));
        }
        handler.sendEmptyMessage(MSG_RULE_TIME);
        // Unpacks the largest value from the right: 70109 gives -09, then -01-09, and the
        // remaining 7 is printed as 07 after the 20 prefix.
        long days = tims.get(tims.size() - 1);
        String tmp = "";
        tmp += String.format("-%02d", days % 100);
        days /= 100;
        tmp = String.format("-%02d", days % 100) + tmp;
        days /= 100;
        return "20" + String.format("%02d", days) + tmp;
    }

    /**
     * Hour and minute of the latest range found by setMin; only setMin uses them.
     */
    private int startTimeHour;
    private int startTimeMin;
    private int endTimeHour;
    private int endTimeMin;

    /**
     * From offset 3, buff holds 180 bytes with one bit per minute: bit j (least significant first)
     * of byte i is minute i*8+j, so 180*8 = 1440 covers a day. For example, byte 7 bit 6 is minute
     * 62, which is 01:02. buff needs at least 183 bytes; the IOT thread passes its 2048-byte
     * buffer. The ruler gets the ranges directly on the calling thread, and MSG_RULE_OK then
     * redraws it.
     */
    public void setMin(byte[] buff) {
        byte[] data = new byte[180];
        System.arraycopy(buff, 3, data, 0, data.length);
        ArrayList<DecimalScaleRulerView.TimePart> list = new ArrayList<>();
        int start = -1;
        int end = -1;
        for (int i = 0; i < 180; i++) {
            for (int j = 0; j < 8; j++) {
                int index = i * 8 + j;
                // Shifting a negative byte sign-extends it, but & 1 still yields bit j, because j
                // is at most 7.
                int power = (data[i] >> j) & 1;
                if (power == 1) {
                    if (start == -1) {
                        start = index;
                    }
                } else {
                    // A run of set bits is closed at the first clear bit and stored as an
                    // inclusive range. For example, minutes 62..65 set and 66 clear give
                    // 01:02–01:05. A run that lasts through minute 1439 meets no clear bit; it is
                    // added after the loop.
                    if (end == -1 && start != -1) {
                        end = index - 1;
                        startTimeHour = start / 60;
                        startTimeMin = start % 60;
                        endTimeHour = end / 60;
                        endTimeMin = end % 60;
                        DecimalScaleRulerView.TimePart timePart = new DecimalScaleRulerView.TimePart(startTimeHour, startTimeMin, 0, endTimeHour, endTimeMin, 0);
                        list.add(timePart);
                        Log.e("wl", "start :" + start / 60 + ":" + start % 60 + "---end :" + end / 60 + ":" + end % 60);
                        start = end = -1;
                    }

                    if (end != -1) {
                        start = end = -1;
                    }
                }
            }
        }
        // A run still open at minute 1439 is closed at 23:59.
        if (start != -1) {
            list.add(new DecimalScaleRulerView.TimePart(start / 60, start % 60, 0, 23, 59, 0));
        }
        mWeightRulerView.setTimeParts(list);
        handler.sendEmptyMessage(MSG_RULE_OK);
    }

    /**
     * Filled by AudioRecvThread with each 1024-byte buffer it receives.
     */
    LinkedBlockingQueue<byte[]> audioQueue = new LinkedBlockingQueue<>();
    Object lock = new Object();//声音

    /**
     * Toggles audio: it starts an AudioRecvThread on the first AV client, or interrupts and drops
     * the running one. synchronized, so two calls cannot both see a null thread and start two. It
     * returns at once while client is null.
     */
    protected synchronized void btMic() {
        Log.e("TAG", "声音接收");
        if (client == null)
            return;
        if (threadRecvAudio == null) {
            HKTUTK.HKTutkAVClient hkTutkAVClient = client.avClients.get(0);
            threadRecvAudio = new AudioRecvThread(hkTutkAVClient);
            threadRecvAudio.start();
        } else {
            threadRecvAudio.interrupt();
            threadRecvAudio = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                Log.e("wl","点击了返回");
                finish();

                break;

        }

        return false;
    }

    /**
     * Only logs which request was granted.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case PermissionUtils.CODE_STOP_CAMERA:
                    Log.v(TAG, "PermissionUtils.CODE_STOP_CAMERA");
                    break;
                case PermissionUtils.CODE_RECORD_AUDIO:
                    Log.v(TAG, "PermissionGrant: CODE_RECORD_AUDIO audio = true");
                    break;
                case PermissionUtils.CODE_READ_EXTERNAL_STORAGE://授予写取外部存储权限
                    Log.v(TAG, "PermissionGrant: WRITE_EXTERNAL_STORAGE_PERMISSION = true");
                    break;
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.v(TAG, "处理权限申请回调");
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (threadRecvAudio != null) {
            threadRecvAudio.interrupt();
            threadRecvAudio = null;
        }
        if (threadRecvFrameHistory != null) {
            threadRecvFrameHistory.interrupt();
            threadRecvFrameHistory = null;
        }
        if (client != null)
            client.close();
        HKTUTK.uninit();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Vedio_back 视频回放
            case R.id.vedio_back:
                handler.sendEmptyMessage(MSG_SD_VEDIO);
                break;
            // CardInfo sd 卡的信息
            case R.id.card_inf:
                initPopup(CardInfo);
                break;
        }

    }

    /**
     * Shows dialog_tf_info in a popup 60 dp narrower than the screen, anchored to the card-info
     * button.
     */
    private void initPopup(View anchorView) {
        View contentView = mInflater.inflate(R.layout.dialog_tf_info, null);

        VedioPopupWindow fitPopupWindow = new VedioPopupWindow(this, ScreenUtils.getScreenWidth(this) - DensityUtils.dp2px(60), WindowManager.LayoutParams.WRAP_CONTENT);
        fitPopupWindow.setView(contentView, anchorView);
        fitPopupWindow.show();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (client != null)
                client.close();
            if (threadRecvFrameHistory != null) {
                threadRecvFrameHistory.interrupt();
                threadRecvFrameHistory = null;
            }
            if (threadIOTRecv != null) {
                threadIOTRecv.interrupt();
                threadIOTRecv = null;
            }
            HKTUTK.uninit();
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (client != null)
            client.close();
        if (threadRecvFrameHistory != null) {
            threadRecvFrameHistory.interrupt();
            threadRecvFrameHistory = null;
        }
        if (threadIOTRecv != null) {
            threadIOTRecv.interrupt();
            threadIOTRecv = null;
        }
        HKTUTK.uninit();
    }


    /**
     * Plays history from startTime: it sends one request carrying the time, then reads frames
     * until interrupted or disconnected and hands the video part of each frame to the listener.
     */
    class HKTutkFrameHistoryRecvThread extends Thread {
        HKTUTK.HKTutkAVClient hkTutkAVClientl;
        String startTime;
        HKTutkStreamRecvListener streamRecvListener;

        public HKTutkFrameHistoryRecvThread(HKTUTK.HKTutkAVClient hkTutkAVClient, String startTime, HKTutkStreamRecvListener streamRecvListener) {
            hkTutkAVClientl = hkTutkAVClient;
            this.streamRecvListener = streamRecvListener;
            this.startTime = startTime;
        }

        @Override
        public void run() {

            int ret = 0;
            // Passed to avRecvFrameData2 as the size limit, so it must exceed the largest frame.
            final byte[] recvBuf = new byte[512000]; // 应大于一帧的最大大小
            byte[] bytAVFrame = new byte[24];
            int[] pFrmNo = new int[1];
            int[] frameSizeOut = new int[1];
            int[] frameTimeOut = new int[1];
            int[] frameFlagOut = new int[1];
            Log.d("wl", "avRecvFrameData2 run...");
            {

                // 历史播放
                byte[] iotbuf = new byte[20]; // 跟C代码快速交互的一些参数
                // The request buffer holds 20 bytes, so startTime must be at most 20 characters; a
                // day plus ruler time in the form YYYY-MM-DD/HH/MM is 16.
                System.arraycopy(startTime.getBytes(), 0, iotbuf, 0, startTime.length());
                // The result is not acted on; the receive loop starts regardless.
                if (AVAPIs.avSendIOCtrl(hkTutkAVClientl.getAvIndex(), 12419, iotbuf, iotbuf.length) < 0) {
                }
            }
            while (Thread.currentThread().isInterrupted() == false && hkTutkAVClientl.isConnect()) {
                ret = AVAPIs.avRecvFrameData2(hkTutkAVClientl.getAvIndex(), recvBuf, recvBuf.length, frameSizeOut, frameTimeOut, bytAVFrame, 16, frameFlagOut, pFrmNo);
                if (ret > 0) {
                    // The little-endian field at offset 8 of the frame info counts 320-byte audio
                    // blocks appended after the video. For example, 2 means 640 trailing bytes, so
                    // a 10000-byte frame keeps 9360 bytes of video.
                    int iAudioSize = Packet.byteArrayToInt_Little(bytAVFrame, 8) * 320;
                    // Frames whose sizes do not fit the buffer or the frame are skipped.
                    if (ret > recvBuf.length || iAudioSize < 0 || iAudioSize > ret) {
                        continue;
                    }
                    byte[] frameData = new byte[ret - iAudioSize];
                    System.arraycopy(recvBuf, 0, frameData, 0, (ret - iAudioSize));
                    handler.sendEmptyMessage(MSG_CAMERA_SUCCESS);
                    if (isWrite) {
                        Log.e("wl", "isWrite :  true" + isWrite);
                    }

                    // Audio of 1 to 1280 bytes, up to four 320-byte blocks, is copied out
                    // separately; frameData already excludes it.
                    if (iAudioSize > 0 && iAudioSize < 1281) {
                        // 音频数据
                        byte[] frameAudioData = new byte[iAudioSize];
                        System.arraycopy(recvBuf, ret - iAudioSize, frameAudioData, 0, iAudioSize);
                        Log.d("wl", "音频");
                    }

                    try {
                        if (streamRecvListener != null) {
                            streamRecvListener.onAppendStream(frameData);
                        }
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        break;
                    }
                } else {
                    continue;
                }

            }
        }

    }

    /**
     * Sends request 768, clears the AV buffer and waits 100 ms, then polls for audio about every
     * 33 ms until interrupted or disconnected, and sends request 769 on exit.
     */
    class AudioRecvThread extends Thread {
        HKTUTK.HKTutkAVClient client;

        public AudioRecvThread(HKTUTK.HKTutkAVClient client) {
            this.client = client;
        }

        @Override
        public void run() {
            byte[] bytAVFrame = new byte[24];
            int[] pFrmNo = new int[1];
            // With a threshold of 0, the wait branch only runs when avCheckAudioBuf returns a
            // negative count; raising it makes the thread wait for more buffered frames.
            int nAudioCheckBufThreshold = 0;// 设置声音缓冲buf,进行额外的丢帧,降低声音比画面延时,当有延时时增大该值,默认可调整为0
            Log.e("as", "AudioRecvThread-avClientCleanBuf:" + client.getAvIndex());
            byte[] iotbuf = new byte[8]; // 跟C代码快速交互的一些参数
            int ret = AVAPIs.avSendIOCtrl(client.getAvIndex(), 768, iotbuf, iotbuf.length);
            Log.e("as", "IOTYPE_USER_IPCAM_AUDIOSTART SendIOCtrl:" + ret);
            AVAPIs.avClientCleanBuf(client.getAvIndex());

            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
            }
            while (Thread.currentThread().isInterrupted() == false && client.isConnect()) {

                int nBufCnt = AVAPIs.avCheckAudioBuf(client.getAvIndex());
                if (nBufCnt < nAudioCheckBufThreshold) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    // A new array each pass, because the queue keeps the array reference; all 1024
                    // bytes are queued whatever ret is.
                    byte[] recvBuf = new byte[1024];
                    ret = AVAPIs.avRecvAudioData(client.getAvIndex(), recvBuf, recvBuf.length, bytAVFrame, bytAVFrame.length, pFrmNo);
                    if (ret > 0) {
                        audioQueue.add(recvBuf);
                    }
                }
                try {
                    // An interrupt during this sleep ends the loop; interrupts during the earlier
                    // sleeps are re-flagged and caught by the loop test.
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }

            }
            iotbuf = new byte[8]; // 跟C代码快速交互的一些参数
            ret = AVAPIs.avSendIOCtrl(client.getAvIndex(), 769, iotbuf, iotbuf.length);
            Log.e("as", "IOTYPE_USER_IPCAM_AUDIOSTART SendIOCtrl:" + ret);

        }
    }

    /**
     * Polls control replies every 100 ms and acts on three types: 12420 status, 12427 day list and
     * 12433 minute table. Its request methods are also called from other threads.
     */
    class HKTutkIOTRecvThread extends Thread {
        HKTUTK.HKTutkAVClient client;

        public HKTutkIOTRecvThread(HKTUTK.HKTutkAVClient client) {
            this.client = client;
        }

        @SuppressLint("LongLogTag")
        @Override
        public void run() {

            while (!Thread.currentThread().isInterrupted()) {
                int[] ioCtrlType = new int[1];
                // A fresh buffer each pass, so setmTime and setMin read only the current reply.
                byte[] ioCtrlBuf = new byte[2048];
                if (client.isConnect() == false)
                    break;
                int nRet = AVAPIs.avRecvIOCtrl(client.getAvIndex(), ioCtrlType, ioCtrlBuf, ioCtrlBuf.length, 0);
                if (nRet >= 0) {

                    Log.e("wl", "ioCtrlType1 :" + String.format("0x%x", ioCtrlType[0]) + "," + TK.arrayToHexString(ioCtrlBuf, " "));

                    switch (ioCtrlType[0]) {
                        case 12420: // 没有录像时显示进度条
                            // Byte 0 of the reply, read as a one-byte value, is a status; 0 keeps
                            // the spinner up through MSG_VD_0.
                            long isExist = TK.getLong(ioCtrlBuf, 0, 1);

                            if (isExist == 0) {
                                handler.sendEmptyMessage(MSG_VD_0);
                            }
                            break;

                        case 12427: // 录像日期列表
                            Log.e("wl", "ioCtrlType day:" + String.format("0x%x", ioCtrlType[0]) + "," + TK.arrayToHexString(ioCtrlBuf, " "));
                            // Takes the year from byte 1, which is also the year byte of the first
                            // triple that setmTime reads.
                            yeras = IOTBUFF_YEAR + ((int) ioCtrlBuf[1] & 0x00FF);
                            try {
                                isExist = TK.getLong(ioCtrlBuf, 0, 1);
                                Log.e("wl", "isExist :" + isExist);
                                // Any status other than 1 shows the missing-card dialog, yet the
                                // list is still parsed.
                                if (isExist != 1) {
                                    handler.sendEmptyMessage(MSG_SD_0);
                                }
                                days = setmTime(nRet, ioCtrlBuf);
                                Log.e("wl", "threadIOTRecv start " + days);
                                // Asks for the minute table of the latest recorded day, so the
                                // ruler fills in without a click.
                                threadIOTRecv.hkStartRecvDayTabsFile(days);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        case 12433: {
                            //SD卡分钟信息返回

                            Log.e("wl", "ioCtrlType2 :" + String.format("0x%x", ioCtrlType[0]) + "," + TK.arrayToHexString(ioCtrlBuf, " "));

                            setMin(ioCtrlBuf);

                            break;

                        }
                        default:
                            break;
                    }

                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }

            }
        }

        /**
         * Sends request 12426 with an all-zero 8-byte buffer; the day list is handled as type
         * 12427 in run.
         */
        public void hkStartRecvTodayHistoryFile() {
            byte[] iotbuf = new byte[8];
            AVAPIs.avSendIOCtrl(client.getAvIndex(), 12426, iotbuf, iotbuf.length);
        }

        /**
         * Sends request 12428 with dayspath's bytes at their own length, without padding.
         */
        public void hkStartRecvHourHistoryFile(String dayspath) {
            byte[] iotbuf = dayspath.getBytes();
            AVAPIs.avSendIOCtrl(client.getAvIndex(), 12428, iotbuf, iotbuf.length);
        }

        /**
         * Copies hourpath into a zero-filled 50-byte buffer and sends request 12432; a path over
         * 50 bytes makes arraycopy throw, which is caught, and nothing is sent. The minute table
         * is handled as type 12433 in run.
         */
        public void hkStartRecvDayTabsFile(String hourpath) {
            try {
                byte[] iotbuf = new byte[50];
                byte[] bytes = hourpath.getBytes();
                System.arraycopy(bytes, 0, iotbuf, 0, bytes.length);
                AVAPIs.avSendIOCtrl(client.getAvIndex(), 12432, iotbuf, iotbuf.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

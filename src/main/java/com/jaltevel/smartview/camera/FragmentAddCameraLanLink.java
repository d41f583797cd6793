/*
 * Sends a request through DoorbellAPI to add a doorbell with the given serial number over the LAN
 * link, and shows a spinning image with a percentage while it waits. Once the view exists, the
 * request goes out with the handler as its target and a one-second tick starts. From then on the
 * handler drives the screen: ticks raise the percentage, a timeout or a failure result swaps in
 * the failure layout, and a success result stores the device locally and opens the naming screen
 * for the same serial. Destroying the view removes pending tick and timeout messages.
 */
package com.jaltevel.smartview.camera;

import com.jaltevel.smartview.GlobalDefinition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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

import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.entity.DoorbellInfo;
import com.jaltevel.smartview.utils.DoorbellAPI;
import com.jaltevel.smartview.utils.LocalDataChange;
import com.jaltevel.smartview.utils.ResultFailCode;
import com.jaltevel.smartview.utils.SetRequestBodyMap;

import java.lang.ref.WeakReference;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

public class FragmentAddCameraLanLink extends MyBaseFragment implements View.OnClickListener {
    private static final String TAG = "FragmentAddCameraLanLink";
    private static final String ARG_SN = "arg_sn";

    private String sn;
    private ActionBar bar;
    private ImageView imageView;
    private LinearLayout linkLL;
    private RelativeLayout linkRL;
    private TextView linkTV;
    private TextView progressText;
    private FancyButton btn;
    private LinearLayout linkFail;
    private Context mContext;

    /**
     * Seconds left before the attempt counts as timed out. Each tick takes one off.
     */
    private int mTime = 30;
    /**
     * Percentage shown on screen, one point per elapsed second. It is never reset, so it equals 30
     * minus mTime.
     */
    private int progress = 0;
    /**
     * Receives both the timer ticks and the request results, so all screen changes run on the
     * looper of the thread that built the fragment.
     */
    private final MyHandler mMyHandler = new MyHandler(this);

    private DoorbellInfo doorbellInfo;
    /**
     * Messages that arrive after the fragment is gone or detached are dropped by the check below.
     */
    private class MyHandler extends Handler {
        static final int MSG_SEARCHGATEWAY = 0;
        static final int MSG_SEARCHGATEWAY_OK = 1;
        static final int MSG_SEARCHGATEWAY_TIMEOUT = 2;
        static final int MSG_COUNT = 3;
        private final WeakReference<FragmentAddCameraLanLink> mActivity;

        MyHandler(FragmentAddCameraLanLink activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        @SuppressLint("LongLogTag")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FragmentAddCameraLanLink theActivity = mActivity.get();
            if (theActivity == null || !theActivity.isAdded()) {
                return;
            }
            // The request result codes share this switch with the local codes 0 to 3. Case labels
            // must differ, so those constants cannot reuse these values.
            switch (msg.what) {
                // One tick adds 1% and schedules the next tick one second later. After 30 ticks
                // the text reads "30%" and the timeout shows the failure view.
                case MSG_COUNT:
                    progress++;
                    progressText.setText(progress + "%");
                    theActivity.mTime--;
                    if (theActivity.mTime > 0) {
                        theActivity.count();
                    } else {
                        // Sent without delay, so the failure view follows the last tick on the
                        // next pass of the loop.
                        theActivity.mMyHandler.sendEmptyMessage(MSG_SEARCHGATEWAY_TIMEOUT);
                    }
                    break;
                case MSG_SEARCHGATEWAY_TIMEOUT://更新界面
                    failView();
                    Log.e("lan", "连接超时！！！！");
                    break;
                case GlobalDefinition.RESULT_FAIL:
                    Log.e("lan", "连接失败！！！！");
                    failView();
                    // msg.obj must be an Integer failure code here, or the cast throws
                    // ClassCastException.
                    ResultFailCode.toastFail(mContext, (Integer) msg.obj);
                    break;
                case DoorbellAPI.DEVICE_USER_ADD:
                    Log.v(TAG, "Lan 添加门铃设备成功!!!");
                    // An error while storing the device locally is only printed, so the naming
                    // screen still opens.
                    try {
                        // Appending to an empty string turns the result object into text. A null
                        // obj becomes "null".
                        String dataLan = msg.obj + "";
                        LocalDataChange.addDev(dataLan, doorbellInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(mContext, com.jaltevel.smartview.camera.ActivityDeviceName.class);
                    intent.putExtra("arg_uuid", sn);
                    startActivity(intent);
                    // Finishing the host activity takes this progress screen off the back stack.
                    getActivity().finish();
                    break;
            }
        }
    }

    public static FragmentAddCameraLanLink newInstance(String sn) {
        FragmentAddCameraLanLink fragment = new FragmentAddCameraLanLink();
        Bundle args = new Bundle();
        args.putString(ARG_SN, sn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Assumes the fragment came from newInstance. Without arguments, getArguments returns null
        // and this line throws.
        sn = bundle.getString(ARG_SN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_camera_add_lan_link, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bar = ((AppCompatActivity) getActivity())
                .getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setShowHideAnimationEnabled(true);
            // mContext is set in onAttach, which runs before the view is created, so it is already
            // available here.
            MyBaseNoServiceActivity.actionbar(bar, mContext,R.string.lan_link);
        }

        progressText = (TextView) view.findViewById(R.id.text_rang);
        progressText.setText("0%");
        imageView = (ImageView) view.findViewById(R.id.img_rang);

        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tip);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        imageView.startAnimation(operatingAnim);

        linkLL = (LinearLayout) view.findViewById(R.id.link_ll);
        linkRL = (RelativeLayout) view.findViewById(R.id.link_rl);
        linkTV = (TextView) view.findViewById(R.id.link_tv);
        linkFail = (LinearLayout) view.findViewById(R.id.link_fail);
        btn = (FancyButton) view.findViewById(R.id.btn_done);
        btn.setOnClickListener(this);

        // sn identifies the device. The handler's switch deals with the RESULT_FAIL and
        // DEVICE_USER_ADD results.
        Map<String, String> mDevusreAdd = SetRequestBodyMap.set_DevicesUsreAdd("doorbell", sn, "2");
        DoorbellAPI.device_user_add(mContext, mMyHandler, mDevusreAdd);

        // The countdown runs alongside the request, so a result can still arrive after the failure
        // view is shown. A success then still opens the naming screen.
        count();
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.v(TAG, "FragmentAddCameraWifiLink onRequestPermissionsResult");
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onPause() {
        super.onPause();
        Log.v(TAG, "FragmentAddCameraWifiLink onPause");

    }

    /**
     * Queues one tick a second from now. Each tick calls this again while time remains, which
     * forms the timer chain.
     */
    private void count() {
        mMyHandler.sendEmptyMessageDelayed(MyHandler.MSG_COUNT, 1000);
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onDestroyView() {
        super.onDestroyView();
        Log.v(TAG, "FragmentAddCameraWifiLink onDestroyView");
        // Removing the pending tick ends the chain, since only a tick schedules the next one.
        mMyHandler.removeMessages(MyHandler.MSG_COUNT);
        mMyHandler.removeMessages(MyHandler.MSG_SEARCHGATEWAY);
        mMyHandler.removeMessages(MyHandler.MSG_SEARCHGATEWAY_TIMEOUT);
        mMyHandler.removeMessages(MyHandler.MSG_SEARCHGATEWAY_OK);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                // mListener comes from the base fragment. The host decides what the LAN back code
                // does.
                mListener.onFragmentInteraction(ActivityAddCamera.FRAGMENT_ADDCAMERA_LAN_BACK);
                break;

        }
    }
    /**
     * Stops the spinning image, hides the progress layouts and shows the failure layout that holds
     * the done button. The action bar title switches to the failure text.
     */
    private void failView() {
        MyBaseNoServiceActivity.actionbar(bar, mContext,R.string.connection_failed);
        imageView.clearAnimation();
        linkTV.setVisibility(View.GONE);
        linkLL.setVisibility(View.GONE);
        linkRL.setVisibility(View.GONE);
        linkFail.setVisibility(View.VISIBLE);
    }
}

/*
 * Runs a timed LAN search for devices with the IOTC library and passes what it finds to the
 * hosting listener as a JSON string. onStart calls searchLan, which sets the search length, starts
 * the spinner, posts a timeout message to MyHandler and then starts SearchLanThread. The thread
 * blocks in Camera.SearchLAN and, if any devices answer, posts MSG_SEARCHGATEWAY_OK with a JSON
 * array of uid, ip and port. The handler forwards that to mListener on the handler's thread. When
 * the timeout message arrives, reset shows the empty-result tip and lets a tap on the progress
 * circle start a new search. onPause removes queued messages, and onDestroy releases the library
 * that onViewCreated initialised.
 */
package com.jaltevel.smartview.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSearchDevices extends MyBaseFragment implements View.OnClickListener {


    /**
     * Bundle key under which newInstance stores the search type that onCreate reads back.
     */
    private static final String ARG_TYPE = "arg_type";
    private static final String ARG_SSID = "arg_ssid";
    private static final String ARG_PASSWORD = "arg_password";
    private static final String ARG_CHANNEL = "arg_channel";

    public static final String MSG_TYPE = "Search";
    /**
     * Type that asks for a longer first search; initSearch then swaps it for MSG_TYPE, so later
     * restarts use the short search.
     */
    public static final String MSG_TYPE_ONE = "wirelessToSearch";
    /**
     * Built in a field initializer, so the handler uses the looper of the thread that constructs
     * the fragment and delivers messages there.
     */
    private final MyHandler mMyHandler = new MyHandler(this);

    private int mTime = 10;
    private CircleProgressView mCPV;
    /**
     * True only between a timeout reset and the next searchLan; it decides whether a tap on the
     * progress circle restarts the search.
     */
    private boolean mIsReset = false;
    private TextView mTitle;
    private DateBaseHelper dateBaseHelper;
    private String type;
    private String mSSID;
    private String mPassword;
    private String mChannel;
    private ProgressDialog mDialog;

    private SearchLanThread searchLanThread;
    private Context mContext;
    /**
     * Search length in milliseconds, used both as the SearchLAN duration and as the base of the
     * timeout delay; it is set before the thread is started, so the thread sees the current value.
     */
    private int searchTime;

    /**
     * Only arguments built here supply ARG_TYPE; onCreate reads it without a null check.
     */
    public static FragmentSearchDevices newInstance(String type) {
        FragmentSearchDevices fragment = new FragmentSearchDevices();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        type = getArguments().getString(ARG_TYPE);
        Log.v("cao", "type :" + type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_camera_add_wireless_3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setShowHideAnimationEnabled(true);
            // mContext was set in onAttach, which runs before onViewCreated.
            MyBaseNoServiceActivity.actionbar(supportActionBar, mContext, R.string.setup_wizard);
        }
        // IOTC_Get_Version writes the version into the one-element array; Camera.init must run
        // before SearchLAN and is paired with uninit in onDestroy.
        int[] version = new int[1];
        IOTCAPIs.IOTC_Get_Version(version);
        Log.v("cao", "IOTCAPIs version = " + com.tutk.IOTC.Camera.verN2Str(version[0]));
        com.tutk.IOTC.Camera.init();
        mCPV = (CircleProgressView) view.findViewById(R.id.circleView);
        mTitle = (TextView) view.findViewById(R.id.tv_tips);

        // Tapping the progress view restarts the search once it has timed out
        mCPV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsReset) {
                    searchLan();
                }


            }
        });


    }

    @Override
    public void onStart() {
        // Runs on every start, so each return to this screen begins a fresh search.
        searchLan();
        super.onStart();
    }

    /**
     * Example: type "wirelessToSearch" gives searchTime 10000 and a timeout after 11000 ms, and
     * type becomes "Search", so a later restart uses 3000 and a timeout after 4000 ms. The extra
     * second lets the search thread normally finish before the timeout fires.
     */
    private void initSearch() {
        if (type.equals(MSG_TYPE_ONE)) {
            searchTime = 10000;
            type = MSG_TYPE;
        } else {
            searchTime = 3000;
        }
        mCPV.spin();
        mCPV.setText(getString(R.string.searching));
        mTitle.setText(R.string.searchdoorbelllist);
        // The timeout is posted whatever the search finds; only onPause removes it, so reset runs
        // after the result message unless the fragment pauses first.
        mMyHandler.sendEmptyMessageDelayed(MyHandler.MSG_SEARCHGATEWAY_TIMEOUT, searchTime + 1000);
        mListener.onFragmentInteraction(ActivityAddCamera.SEARCHING);
    }

    @Override
    public void onPause() {
        Log.v("cao", "onPause:");
        if (searchLanThread != null) {
            // Dropping the reference does not interrupt a thread already blocked in SearchLAN; it
            // can still post its result after the queue is cleared.
            searchLanThread = null;

        }
        mCPV.stopSpinning();
        mCPV.setValue(0);
        mCPV.invalidate();
        // Clears every queued message type so neither reset nor a result is handled while the
        // fragment is paused.
        mMyHandler.removeMessages(MyHandler.MSG_COUNT);
        mMyHandler.removeMessages(MyHandler.MSG_SEARCHGATEWAY);
        mMyHandler.removeMessages(MyHandler.MSG_SEARCHGATEWAY_TIMEOUT);
        Log.v("cao", "执行了清除消息队列");
        mMyHandler.removeMessages(MyHandler.MSG_SEARCHGATEWAY_OK);

        super.onPause();
    }

    /**
     * The flag is cleared and initSearch runs before the thread starts, so searchTime is set for
     * the thread and a second tap during the search does nothing.
     */
    private void searchLan() {
        mIsReset = false;
        Log.v("cao1", "searchLan");
        initSearch();
        searchLanThread = new SearchLanThread();
        searchLanThread.start();
    }

    /**
     * Marks the search as finished, offers the reset label on the circle and tells the host the
     * search ended.
     */
    private void reset() {
        mIsReset = true;
        mTitle.setText(R.string.searchlannone);
        mCPV.setValueAnimated(0);
        mCPV.setText(getString(R.string.reset));
        mListener.onFragmentInteraction(ActivityAddCamera.SEARCH_FINISH);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        // The helper's constructor ignores the name and version passed here; SQLiteOpenHelper only
        // opens the database on first use.
        dateBaseHelper = new DateBaseHelper(mContext, DateBaseHelper.DATEBASE_NAME, null, DateBaseHelper.DATEBASE_VERSION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        com.tutk.IOTC.Camera.uninit();
    }


    /**
     * Holds the fragment weakly so queued messages do not keep it alive; a message that arrives
     * after the fragment is gone is dropped. MSG_SEARCHGATEWAY and MSG_COUNT cause no action.
     */
    private static class MyHandler extends Handler {
        static final int MSG_SEARCHGATEWAY = 0;
        static final int MSG_SEARCHGATEWAY_OK = 1;
        static final int MSG_SEARCHGATEWAY_TIMEOUT = 2;
        static final int MSG_COUNT = 3;

        private final WeakReference<FragmentSearchDevices> mActivity;

        MyHandler(FragmentSearchDevices activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FragmentSearchDevices theActivity = mActivity.get();
            if (theActivity != null) {
                switch (msg.what) {
                    case MSG_SEARCHGATEWAY:
                        break;
                    case MSG_SEARCHGATEWAY_OK:
                        // msg.obj is the JSON array string built by SearchLanThread.
                        theActivity.mListener.onFragmentInteraction(ActivityAddCamera.FRAGMENT_ADDCAMERA_LIST, msg.obj);

                        break;

                    case MSG_SEARCHGATEWAY_TIMEOUT:
                        theActivity.reset();
                        break;

                    case MSG_COUNT:
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Blocks in SearchLAN for up to searchTime milliseconds off the main thread, then hands
     * results to mMyHandler instead of touching views.
     */
    private class SearchLanThread extends Thread {

        @Override
        public void run() {
            JSONArray jsonArray = new JSONArray();
            Log.v("cao1", "SearchLAN");
            st_LanSearchInfo[] searchResults = com.tutk.IOTC.Camera.SearchLAN(searchTime);
            Log.v("cao1", "SearchLAN over");
            if (mDialog != null) {
                mDialog.cancel();
                mDialog = null;
                getActivity().finish();
            } else {
                if (searchResults != null && searchResults.length > 0) {
                    for (st_LanSearchInfo data : searchResults) {
                        // UID and IP bytes are decoded with the platform default charset; the
                        // zero bytes that pad the fixed-size arrays are trimmed off.
                        String strUUID = new String(data.UID).trim();

                        String strIp = new String(data.IP).trim();

                        int port = data.port;
                        // A device whose JSON entry fails to build is left out of the array; the
                        // rest are still sent.
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("uid", strUUID);
                            jsonObject.put("ip", strIp);
                            jsonObject.put("port", port);
                            jsonArray.put(jsonObject);
                        } catch (Exception e) {
                        }
                        Log.v("cao1", "UUID = " + strUUID);
                        Log.v("cao1", "IP = " + strIp);

                    }
                    // The payload is one string shaped like [{"uid":…,"ip":…,"port":…}], with one
                    // object per device answered.
                    Message msg = mMyHandler.obtainMessage();
                    msg.what = MyHandler.MSG_SEARCHGATEWAY_OK;
                    msg.obj = jsonArray.toString();
                    mMyHandler.sendMessage(msg);
                } else {
                    Log.v("cao", "skldjflsjdlfjsldfljks");
                }
                searchLanThread = null;
                super.run();
            }
        }
    }

}

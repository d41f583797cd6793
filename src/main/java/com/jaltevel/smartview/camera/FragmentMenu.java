/*
 * Shows the user's doorbell devices in a vertical list and keeps that list in step with the
 * server. On attach it takes the device list from the fragment arguments, restores the saved
 * selected row from preferences and marks that device checked. On view creation it binds the
 * static list to a DeviceListAdapter and starts a worker thread that requests device info. Replies
 * and events arrive as messages on MyHandler, which rebuilds the list from JSON, opens the device
 * settings screen, shows add-device or logged-out dialogs, or logs the user in again. A
 * pull-to-refresh header sends the same device-info request.
 */
package com.jaltevel.smartview.camera;

import com.jaltevel.smartview.utils.ResultFailCode;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaltevel.smartview.Adapter.DeviceListAdapter;
import com.jaltevel.smartview.GlobalDefinition;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.View.SuperSwipeRefreshLayout;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.entity.BaseInfoBean;
import com.jaltevel.smartview.entity.DoorbellInfo;
import com.jaltevel.smartview.user.User;
import com.jaltevel.smartview.user.UserActivity;
import com.jaltevel.smartview.utils.DoorbellAPI;
import com.jaltevel.smartview.utils.LocalDataChange;
import com.jaltevel.smartview.utils.OkhttpUtils;
import com.jaltevel.smartview.utils.PermissionUtils;
import com.jaltevel.smartview.utils.PersistentCookieStore;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.litepal.crud.DataSupport;

public class FragmentMenu extends MyBaseFragment {

    private static final String ARG_SN = "arg_sn";
    private static final String TAG = "FragmentMenu";
    private static final String ARG_DEVICE_TYPE = "type";
    /**
     * Message codes handled by MyHandler next to DoorbellAPI.DEVICE_INFO and the ResultFailCode
     * values in one switch, so a duplicate value among them would not compile.
     */
    private static final int NO_CAMERADATA = 0;
    private static final int FRAGMENT_SETTING = 2;
    private static final int MSG_USER_UPDATA_SUCCESS = 4;
    /**
     * Static, so every instance shares one list. The adapter holds this same object, and
     * DEVICE_INFO clears and refills it in place; onAttach may replace it with the argument list
     * before the adapter is created.
     */
    private static ArrayList<DoorbellInfo> doorbellInfos = new ArrayList<>();

    private static String switchAmotion = "0";

    private static String switchCall = "0";
    private static String switchmotion = "0";
    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the fragment; messages posted from RefeshThread are handled there and may touch
     * views.
     */
    private final MyHandler mMyHandler = new MyHandler(this);
    /**
     * Index of the checked device. onPause saves it under "recycleview_position" and onAttach
     * reads it back.
     */
    private int mposition;
    private DoorbellInfo doorbellInfo;
    private RecyclerView mRecyclerView;
    private SuperSwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private TextView textView;
    private ImageView imageView;
    private RecyclerView.LayoutManager mLayoutManager;
    private DeviceListAdapter adapater;
    private DateBaseHelper mDateBaseHelper;
    private PersistentCookieStore cookieStore;
    private AlertDialog dialog;
    private RefeshThread refeshThread = null;
    private SharedPreferences msp;
    private User user;
    private ProgressDialog mDialog;

    /**
     * Passes the device list through the arguments bundle as a Serializable; onAttach reads it
     * back under ARG_SN.
     */
    public static FragmentMenu newInstance(ArrayList<DoorbellInfo> sn) {

        FragmentMenu fragment = new FragmentMenu();

        Bundle args = new Bundle();
        args.putSerializable(ARG_SN, sn);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments, getArguments() returns null in onAttach. The resulting exception is
     * caught before the assignment, so doorbellInfos keeps whatever the static list already held
     * and mposition keeps its default.
     */
    public static FragmentMenu newInstance() {
        return new FragmentMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_cameras, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.device);
        }
        // The cookie store is only handed to the adapter here.
        cookieStore = new PersistentCookieStore(getContext());
        mRecyclerView = (RecyclerView) view.findViewById(R.id.camera_recyclerView);

        mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // mDateBaseHelper is already set because onAttach runs before onViewCreated.
        adapater = new DeviceListAdapter(mContext, doorbellInfos, mRecyclerView, mMyHandler, mDateBaseHelper, cookieStore);

        if (adapater == null) initswipeRefreshLayout();
        else {
            mRecyclerView.setAdapter(adapater);
            mRecyclerView.setHasFixedSize(true);
        }

        // Starts a device-info request each time the view is built, unless a thread reference is
        // still held.
        if (refeshThread == null) {
            refeshThread = new RefeshThread();
            refeshThread.start();
        }

        // initswipeRefreshLayout dereferences swipeRefreshLayout, so it has to run after this
        // lookup.
        swipeRefreshLayout = (SuperSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        initswipeRefreshLayout();
    }

    /**
     * createHeaderView runs inside setHeaderView's argument and assigns progressBar, textView and
     * imageView. That order matters because the listener below uses all three.
     */
    private void initswipeRefreshLayout() {
        swipeRefreshLayout.setHeaderViewBackgroundColor(0xFF888888);
        swipeRefreshLayout.setHeaderView(createHeaderView());
        swipeRefreshLayout.setTargetScrollWithLayout(true);
        swipeRefreshLayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // The reply arrives later as a DoorbellAPI.DEVICE_INFO message on mMyHandler, not
                // in this method.
                DoorbellAPI.device_info(mContext, mMyHandler);
                textView.setText(R.string.RefreshHeaderRefreshingText);
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                // The spinner is hidden after a fixed 1000 ms, whether or not the request has
                // returned by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                    }
                }, 1000L);
            }

            @Override
            public void onPullEnable(boolean enable) {
                Log.v(TAG, "刷新onPullEnable " + "");
                // When enable is true the arrow turns 180 degrees and the pulling text shows; when
                // false the idle text and normal rotation come back.
                textView.setText(enable ? R.string.RefreshHeaderPullingText : R.string.RefreshHeaderIdleText);
                imageView.setVisibility(View.VISIBLE);
                imageView.setRotation(enable ? 180 : 0);
            }

            @Override
            public void onPullDistance(int distance) {

            }
        });
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Context, user, preferences and database helper are set here because onViewCreated and
        // the handler use them later.
        mContext = context;
        user = User.getInstance();
        msp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Opens doorbell.db at version 1 and passes it, with the User singleton, to queryUserData.
        mDateBaseHelper = new DateBaseHelper(getContext(), "doorbell.db", null, 1);
        MyBaseFragment.queryUserData(mDateBaseHelper, user);

        try {
            doorbellInfos = (ArrayList) getArguments().getSerializable(ARG_SN);
            SharedPreferences recycleview_position = mContext.getSharedPreferences("recycleview_position", Context.MODE_PRIVATE);
            mposition = recycleview_position.getInt("recycleview_position", 0);
            Log.v(TAG, "onAttach mposition:" + mposition);

            if (doorbellInfos != null && doorbellInfos.size() > 0) {
                // A saved index past the end falls back to 0 so get() stays in range. For example,
                // a saved 3 with a 2-item list selects item 0.
                if (mposition >= doorbellInfos.size())
                    mposition = 0;
                doorbellInfo = doorbellInfos.get(mposition);
                doorbellInfo.setIschecked(true);

            } else
                Log.v(TAG, "获取设备列表为空~！！！！！！！！");

        } catch (Exception e) {
            // Any failure here, including absent arguments, is only logged and the fragment goes
            // on with its current state.
            e.printStackTrace();
        }
    }

    private View createHeaderView() {
        // Inflated with a null parent because SuperSwipeRefreshLayout takes the view through
        // setHeaderView.
        View headerView = LayoutInflater.from(swipeRefreshLayout.getContext()).inflate(R.layout.layout_head, null);
        progressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        textView = (TextView) headerView.findViewById(R.id.text_view);
        textView.setText(R.string.RefreshHeaderIdleText);
        imageView = (ImageView) headerView.findViewById(R.id.image_view);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.down_arrow);
        progressBar.setVisibility(View.GONE);
        return headerView;
    }

    @Override
    public void onResume() {
        // Starts a new request thread after onStop has cleared the reference.
        if (refeshThread == null) {

            refeshThread = new RefeshThread();
            refeshThread.start();
        }
        super.onResume();

    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause()" + mposition);
        // Saving the index lets a recreated fragment restore the same checked device. apply()
        // writes to disk asynchronously.
        SharedPreferences recycleview_position = mContext.getSharedPreferences("recycleview_position", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = recycleview_position.edit();
        e.putInt("recycleview_position", mposition);
        e.apply();

        // Both dialogs are closed and cleared. The ERR_USER_LOGOUT case only builds a new dialog
        // while dialog is null.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }

        if (refeshThread == null) {
            refeshThread = new RefeshThread();
            refeshThread.start();
        }
        super.onPause();
    }

    @Override
    public void onStop() {

        super.onStop();
        // Dropping the reference lets the next onResume start a fresh request thread. A thread
        // that is already running keeps running.
        if (refeshThread != null)
            refeshThread = null;
    }

    @Override
    public void onDestroy() {

        OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
        // Cancels every queued and running call on the application-wide client, not only the ones
        // this fragment started.
        okHttpClient.dispatcher().cancelAll();

        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
        super.onDestroy();
        if (refeshThread != null)
            refeshThread = null;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Delegates to PermissionUtils, which reports granted request codes to mPermissionGrant.
        PermissionUtils.requestPermissionsResult(getActivity(), requestCode, permissions, grantResults, mPermissionGrant);
    }

    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {

            }
        }
    };

    /**
     * Dispatches every message code this fragment handles. Each case runs on the handler's looper
     * thread.
     */
    private class MyHandler extends Handler {
        private final WeakReference<FragmentMenu> mActivity;

        MyHandler(FragmentMenu activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FragmentMenu theActivity = mActivity.get();
            switch (msg.what) {
                // A non-cancelable dialog whose OK asks the host, through mListener, for
                // interaction 1. The user_has_device preference is set to NO whether or not the
                // dialog could be shown.
                case NO_CAMERADATA:

                    // No dialog is shown once the host activity is gone or finishing.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        dialog = new AlertDialog.Builder(theActivity.mContext).
                                setMessage(R.string.addCamera).
                                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mListener.onFragmentInteraction(1);
                                    }
                                }).create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                    SharedPreferences.Editor ed = theActivity.msp.edit();
                    ed.putInt("user_has_device", GlobalDefinition.NO);
                    ed.apply();

                    break;

                case FRAGMENT_SETTING:

                    Log.v(TAG, "设置门铃信息!!!!");

                    // msg.obj carries the device and arg1 a type. They are forwarded as the
                    // "arg_uuid" and "type" extras to ActivitySettingDevice; a null device only
                    // shows a toast.
                    DoorbellInfo doorbellData = (DoorbellInfo) msg.obj;
                    if (doorbellData != null) {

                        Intent intent = new Intent(mContext, ActivitySettingDevice.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("arg_uuid", doorbellData);
                        bundle.putInt("type", msg.arg1);
                        intent.putExtras(bundle);
                        FragmentMenu.this.startActivity(intent);
                    } else {
                        Toast.makeText(mContext, R.string.add_devices, Toast.LENGTH_LONG).show();
                    }

                    break;
                case MSG_USER_UPDATA_SUCCESS:
                    // Closes the progress dialog and writes the static switch values to the
                    // "switchAmotion" and "switchCall" preference files.
                    if (mDialog != null) {
                        mDialog.cancel();
                        mDialog = null;
                    }

                    SharedPreferences sharedPreferences = mContext.getSharedPreferences("switchAmotion", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("switchAmotion", switchAmotion);
                    editor.putString("switchAmotion", switchmotion);
                    editor.apply();

                    SharedPreferences sharedPreferences2 = mContext.getSharedPreferences("switchCall", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor2 = sharedPreferences2.edit();
                    editor2.putString("switchCall", switchCall);
                    editor2.apply();


                    Log.v(TAG, "switchCall: "+switchCall);

                    break;

                case ResultFailCode.ERR_USER_NOT_LOGIN:
                    // Logs in again with msg.obj passed on as a string. A failed call, an
                    // unsuccessful response or a non-200 code clears the user through userExit,
                    // opens UserActivity and finishes the host.
                    if (user == null)
                        queryUserData(mDateBaseHelper, user);

                    OkhttpUtils.login(user, mContext, (String) msg.obj, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            MyBaseNoServiceActivity.userExit(user, mContext, mDateBaseHelper);
                            Intent i = new Intent(getActivity(), UserActivity.class);
                            startActivity(i);
                            getActivity().finish();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                            if (response.isSuccessful()) {
                                if (response.code() == 200) {
                                    if ("v1/user/update".equals(msg.obj)) {
                                    }
                                } else {
                                    MyBaseNoServiceActivity.userExit(user, mContext, mDateBaseHelper);
                                    Intent i = new Intent(getActivity(), UserActivity.class);
                                    startActivity(i);
                                    getActivity().finish();
                                }
                            } else {
                                MyBaseNoServiceActivity.userExit(user, mContext, mDateBaseHelper);
                                Intent i = new Intent(getActivity(), UserActivity.class);
                                startActivity(i);
                                getActivity().finish();
                            }
                        }
                    });
                    break;

                case ResultFailCode.ERR_USER_LOGOUT:
                    // Shows at most one non-cancelable dialog. Confirming it clears the user,
                    // opens UserActivity and finishes the host activity.
                    if (getActivity() != null && !getActivity().isFinishing() && dialog == null) {
                        dialog = new AlertDialog.Builder(mContext).
                                setTitle(getString(R.string.Someone_Logged_in)).
                                setMessage(getString(R.string.please_Login_again)).
                                setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        MyBaseNoServiceActivity.userExit(user, mContext, mDateBaseHelper);
                                        Intent i = new Intent(mContext, UserActivity.class);
                                        startActivity(i);
                                        getActivity().finish();
                                    }
                                }).create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }

                    break;
                case DoorbellAPI.DEVICE_INFO:
                    try {
                        // msg.obj holds the device list JSON. The shared list is cleared before
                        // parsing, so if parsing throws, the list stays empty and the adapter
                        // below shows no devices.
                        String json = msg.obj + "";
                        Gson gson = new Gson();
                        Log.v(TAG, "setAdapter时mData地址：" + doorbellInfos.hashCode());
                        doorbellInfos.clear();
                        Log.v(TAG, "setAdapter时mData地址：" + doorbellInfos.hashCode());

                        ArrayList<DoorbellInfo> cameraInfoBeen = gson.fromJson(json, new TypeToken<List<DoorbellInfo>>() {
                        }.getType());
                        Log.e("as", "返回成功数据1 getDevPhoto" + cameraInfoBeen.toString());
                        Log.v(TAG, "setAdapter时mData地址：" + cameraInfoBeen.hashCode());

                        Log.v(TAG, "解析成功 doorbellInfos=" + cameraInfoBeen.size());
                        // Every stored DoorbellInfo row is deleted before the loop hands each
                        // parsed device to LocalDataChange.addDev.
                        DataSupport.deleteAll(DoorbellInfo.class);

                        for (DoorbellInfo doorbellInfo : cameraInfoBeen) {

                            Object baseInfo = doorbellInfo.getBaseInfo();

                            // baseInfo is typed as Object, so Gson reads it as a generic map.
                            // Writing it back to JSON and parsing it again yields a typed
                            // BaseInfoBean.
                            BaseInfoBean baseInfo1 = gson.fromJson(gson.toJson(baseInfo), BaseInfoBean.class);
                            Log.e("as", "返回成功数据1 baseInfo" + baseInfo1.toString());

                            LocalDataChange.addDev(baseInfo1, doorbellInfo);

                            Log.e("as", "返回成功数据2 doorbellInfos" + baseInfo1.getDevPhoto());

                            doorbellInfos.add(doorbellInfo);
                        }

                        // After a refresh the first device becomes checked and the saved index
                        // resets to 0.
                        if (doorbellInfos.size() > 0) {
                            DoorbellInfo doorbellInfo = doorbellInfos.get(0);
                            doorbellInfo.setIschecked(true);
                            mposition = 0;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs even after a caught exception so the view matches the list's current
                    // contents.
                    adapater.notifyDataSetChanged();
                    break;

            }


        }

    }

    /**
     * Calls device_info from a worker thread. The reply comes back through mMyHandler, as with
     * pull-to-refresh.
     */
    private class RefeshThread extends Thread {
        @Override
        public void run() {
            DoorbellAPI.device_info(mContext, mMyHandler);
            Log.e("as", "RefeshThread ...");

        }
    }

}

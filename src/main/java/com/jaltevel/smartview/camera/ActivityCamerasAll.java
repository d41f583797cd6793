/*
 * Shows the pushed motion-event records of one camera as a three-column grid grouped under date
 * headers. onCreate reads the camera id from the intent and starts getPushMSG, whose background
 * OkHttp callback parses the JSON reply with Gson into mPushMSGs. It then posts REQUEST_SUCCES to
 * the main-thread handler, which groups the records by day and builds the adapter. The same
 * handler deals with login failures: a logout shows a dialog and exits to the user screen, while
 * not-logged-in logs in again and repeats the request. Pull-to-refresh repeats the request,
 * push-to-load-more enlarges pagelen before repeating it, and tapping a record opens the video
 * screen.
 */
package com.jaltevel.smartview.camera;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaltevel.smartview.Adapter.CameraListAdapter;
import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.View.SuperSwipeRefreshLayout;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.entity.DoorbellInfo;
import com.jaltevel.smartview.mycenter.ActivityVedios;
import com.jaltevel.smartview.mycenter.PushGroup;
import com.jaltevel.smartview.mycenter.PushMSG;
import com.jaltevel.smartview.user.FragmentLogin;
import com.jaltevel.smartview.user.User;
import com.jaltevel.smartview.user.UserActivity;
import com.jaltevel.smartview.utils.OkhttpUtils;
import com.jaltevel.smartview.utils.PersistentCookieStore;
import com.jaltevel.smartview.utils.ResultFailCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * The handler's messages are queued on the main looper and handled only after onCreate returns, so
 * the header and footer views made in initView exist before REQUEST_SUCCES or MSG_ACTION_PIC_FAIL
 * touches them.
 */
public class ActivityCamerasAll extends MyBaseNoServiceActivity implements View.OnClickListener {
    private String TAG = "ActivityCamerasAll";
    private LinearLayout play_back;
    private TextView device_call_name;
    private String devName;
    private RecyclerView camera_recyclerview;
    private PersistentCookieStore cookieStore;
    private Gson gson;
    private SuperSwipeRefreshLayout swipe_refresh;
    private String uid;
    private TextView textView;
    private ImageView imageView;
    private ProgressBar progressBar;
    private ImageView footerImageView;
    private ProgressBar footerProgressBar;
    private TextView footerTextView;
    /**
     * Number of records asked for in the single page 0; each load-more adds 10, so the whole list
     * is fetched again at a larger size (100, then 110, 120...).
     */
    private int pagelen = 100;
    private String icon;
    private AlertDialog dialog;
    private boolean isLoading = false;
    /**
     * Replaced by each successful parse on the OkHttp thread and read by the handler on the main
     * thread; it is set to null in onDestroy.
     */
    private ArrayList<PushMSG> mPushMSGs = new ArrayList<>();
    private CameraListAdapter listAdapter;
    private String videoName, imagName;
    private PushMSG mpushMSG;
    /**
     * Intent extra key under which callers pass the camera id (uid) this screen lists records for.
     */
    public static final String MSG_UUID = "uuid";
    private DateBaseHelper mDateBaseHelper;
    private static final int MSG_ACTION_PIC_SUCCESS = 1;
    private static final int MSG_ACTION_PIC_FAIL = 2;
    /**
     * Handler "what" codes; they share the switch with the ResultFailCode login codes, so new
     * codes must not collide with those values.
     */
    private static final int REQUEST_SUCCES = 0;
    private DoorbellInfo doorbellInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_list);
        gson = new Gson();
        mDateBaseHelper = new DateBaseHelper(getApplicationContext(), "doorbell.db", null, 1);
        Intent in = getIntent();
        if (in != null) {
            uid = in.getStringExtra(MSG_UUID);
            Log.e("wl", "uid" + uid);
            // Without an id nothing is requested, and the queued MSG_ACTION_PIC_FAIL shows the
            // check-network dialog instead.
            if (uid != null) {
                getPushMSG();
            }
            else {
                handler.sendEmptyMessage(MSG_ACTION_PIC_FAIL);
            }
        }

        doorbellInfo = new DoorbellInfo();
        try {
            if (uid != null) {
                // A LitePal query for the stored doorbell whose subSN equals the id; the first
                // match's name becomes the title and is passed to the adapter. With no match
                // devName stays null and the adapter is built without a name.
                List<DoorbellInfo> newsList = DataSupport.where("subSN = ?", uid).find(DoorbellInfo.class);
                if (newsList.size() > 0) {
                    doorbellInfo = newsList.get(0);
                    devName = doorbellInfo.getName();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initView();


    }

    private void initView() {
        play_back = (LinearLayout) findViewById(R.id.play_back);
        device_call_name = (TextView) findViewById(R.id.device_call_name);
        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        camera_recyclerview = (RecyclerView) findViewById(R.id.camera_recyclerview);
        play_back.setOnClickListener(this);
        device_call_name.setText(devName);
        initswipeRefreshLayout();

    }


    /*
* 获取门铃视频列表
* */

    private void getPushMSG() {
        OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
        String url = "https://mqtt.vendor.example:8080/cloud_platform_api/camera/user/pushmsg?uid=" + uid + "&page=0" + "&pagelen=" + pagelen + "&sortdesc=true&where_event=pir";
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                  /* 数据获取失败*/
                Log.v(TAG, "getPushMSG失败：" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        String json = response.body().string();
                        Log.v(TAG, "josn:" + json);
                        try {
                            JSONObject obj = new JSONObject(json);
                            int res = obj.getInt("result");
                            // A result of 0 means success: the data array is mapped to a list of
                            // PushMSG and REQUEST_SUCCES is posted for the main thread to rebuild
                            // the list.
                            if (res == 0) {
                                JSONArray ary = obj.getJSONArray("data");
                                Log.e("wl", "我要的data数据:"+ary.toString());
                                mPushMSGs = gson.fromJson(ary.toString(), new TypeToken<List<PushMSG>>() {
                                }.getType());
                                handler.sendEmptyMessage(REQUEST_SUCCES);
                                mpushMSG = new PushMSG();
                                Log.v(TAG, "mPushMSGs:" + mPushMSGs.size());
                                for (int i = mPushMSGs.size() - 1; i >= 0; i--) {
                                    mpushMSG = mPushMSGs.get(i);
                                }
                            }
                            else if (res == ResultFailCode.ERR_USER_NOT_LOGIN) {
                                handler.sendEmptyMessage(ResultFailCode.ERR_USER_NOT_LOGIN);
                            }
                            else if (ResultFailCode.ERR_USER_LOGOUT ==res){
                                handler.sendEmptyMessage(ResultFailCode.ERR_USER_LOGOUT);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    else {
                        Log.v(TAG, "getPushMSG失败：" + "response.code()");
                    }

                }
                else {
                    Log.v(TAG, "getPushMSG失败：" + "response.isSuccessful");
                }
            }
        });


    }


    /**
     * Created while the activity is constructed on the main thread, so it uses the main looper and
     * its cases may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ResultFailCode.ERR_USER_LOGOUT:
                    // The account is in use elsewhere: the dialog cannot be cancelled, and its
                    // only button logs the user out, opens UserActivity and closes this screen.
                    AlertDialog dialog = new AlertDialog.Builder(ActivityCamerasAll.this).setTitle(getString(R.string.Someone_Logged_in)).setMessage(getString(R.string.please_Login_again)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            userExit(FragmentLogin.user, ActivityCamerasAll.this, mDateBaseHelper);
                            Intent intent = new Intent(ActivityCamerasAll.this, UserActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;

                case ResultFailCode.ERR_USER_NOT_LOGIN:
                    // The session has expired: it logs in again with the saved user and repeats
                    // getPushMSG only on an HTTP 200 reply. A network failure or a non-successful
                    // reply logs the user out and returns to UserActivity.
                    User mUser = User.getInstance();
                    if (mUser == null) {
                        MyBaseFragment.queryUserData(mDateBaseHelper, mUser);
                    }
                    OkhttpUtils.login(FragmentLogin.user, ActivityCamerasAll.this, null, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            userExit(FragmentLogin.user, ActivityCamerasAll.this, mDateBaseHelper);
                            Intent intent = new Intent(ActivityCamerasAll.this, UserActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                if (response.code() == 200) {
                                    getPushMSG();
                                }
                            }
                            else {
                                userExit(FragmentLogin.user, ActivityCamerasAll.this, mDateBaseHelper);
                                Intent intent = new Intent(ActivityCamerasAll.this, UserActivity.class);
                                startActivity(intent);
                                finish();

                            }

                        }
                    });
                    break;

                case REQUEST_SUCCES:
                    // Ends any load-more animation, because each reply, whether from refresh,
                    // load-more or the first load, arrives here.
                    footerImageView.setVisibility(View.VISIBLE);
                    footerProgressBar.setVisibility(View.GONE);
                    swipe_refresh.setLoadMore(false);
                    cookieStore = new PersistentCookieStore(ActivityCamerasAll.this);
                    try {
                        if (mPushMSGs != null) {
                            // A new adapter is built from scratch on every reply, so the grid
                            // always shows exactly the latest fetched list.
                            List<PushGroup> groups = getGroup(mPushMSGs);
                            if (devName != null) {
                                listAdapter = new CameraListAdapter(groups, ActivityCamerasAll.this, cookieStore, devName);
                            }
                            else {
                                listAdapter = new CameraListAdapter(groups, ActivityCamerasAll.this, cookieStore);
                            }
                            Log.v(TAG, "new madapater " + listAdapter.hashCode());
                            listAdapter.setOnItemClickLitener(new CameraListAdapter.OnItemClickLitener() {
                                @Override
                                public void onItemClick(View view, PushMSG pushMSG) {
                                    mpushMSG = pushMSG;
                                    videoName = mpushMSG.getVideoName();
                                    imagName = mpushMSG.getImgName();
                                    Intent intent = new Intent(ActivityCamerasAll.this, ActivityVedios.class);
                                    if (mpushMSG != null) {
                                        intent.putExtra("vedioname", videoName);
                                        intent.putExtra("imag", imagName);
                                        intent.putExtra("uuid", mpushMSG.getSn());
                                        intent.putExtra("time", mpushMSG.getCreateTimeStamp());
                                        startActivity(intent);

                                    }
                                }

                                @Override
                                public boolean onItemLongClick(View view, PushMSG pushMSG) {
                                    return false;
                                }
                            });
                            GridLayoutManager gridLayoutManager = new GridLayoutManager(ActivityCamerasAll.this, 3);
                            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    // date header rows span the full width
                                    return listAdapter.getItemViewType(position) == CameraListAdapter.TYPE_GROUP ? 3 : 1;
                                }
                            });
                            camera_recyclerview.setLayoutManager(gridLayoutManager);
                            camera_recyclerview.setAdapter(listAdapter);
                            camera_recyclerview.setHasFixedSize(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_ACTION_PIC_SUCCESS:
                    if (listAdapter != null) listAdapter.notifyDataSetChanged();
                    break;
                case MSG_ACTION_PIC_FAIL:
                    AlertDialog dialog1 = new AlertDialog.Builder(ActivityCamerasAll.this).setMessage(R.string.check_network).setPositiveButton(android.R.string.ok, null).create();
                    dialog1.setCancelable(false);
                    dialog1.show();
                    break;
            }
        }
    };


    /**
     * Sets up the pull-down header and push-up footer, and ties them to repeated fetches.
     */
    private void initswipeRefreshLayout() {
        swipe_refresh.setHeaderViewBackgroundColor(0xff888888);
        swipe_refresh.setHeaderView(createHeaderView());
        swipe_refresh.setFooterView(createFooterView());
        swipe_refresh.setTargetScrollWithLayout(true);
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                getPushMSG();
                textView.setText(R.string.RefreshHeaderRefreshingText);
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // Hides the spinner after a fixed 1000 ms whether or not the reply has arrived;
                // the list itself changes only when REQUEST_SUCCES comes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipe_refresh.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                    }
                }, 1000);
            }

            @Override
            public void onPullDistance(int distance) {
            }

            @Override
            public void onPullEnable(boolean enable) {
                // The arrow turns 180 degrees while letting go would start a refresh.
                textView.setText(enable ? R.string.RefreshHeaderPullingText : R.string.RefreshHeaderIdleText);
                imageView.setVisibility(View.VISIBLE);
                imageView.setRotation(enable ? 180 : 0);
            }
        });
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // isLoading blocks a second load-more during the 1000 ms delay. It is cleared
                // right after the request is queued, not when the reply comes.
                if (!isLoading) {
                    isLoading = true;
                    footerTextView.setText(R.string.RefreshAutoFooterRefreshingText);
                    footerImageView.setVisibility(View.GONE);
                    footerProgressBar.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            pagelen = pagelen + 10;
                            Log.v(TAG, "pagelen:" + pagelen);
                            getPushMSG();
                            isLoading = false;
                            // Redraws the old data right away; the enlarged list appears only when
                            // REQUEST_SUCCES builds a new adapter.
                            if (listAdapter != null) listAdapter.notifyDataSetChanged();
                        }
                    }, 1000);
                }

            }

            @Override
            public void onPushDistance(int distance) {
            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? R.string.RefreshBackFooterPullingText : R.string.RefreshBackFooterIdleText);
                footerImageView.setVisibility(View.VISIBLE);
                footerImageView.setRotation(enable ? 0 : 180);
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home ends the screen with a right-slide animation; it returns false even when it handles the
     * item.
     */
    @SuppressLint("LongLogTag")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "点击了返回键 onOptionsItemSelected :" + item.getItemId());
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                Log.v(TAG, "点击了返回键");
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The back control opens MainActivity and finishes, rather than only popping this
            // screen.
            case R.id.play_back:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
        }

    }

    /**
     * Also stores the footer's spinner, arrow and text in fields that the load-more listener and
     * REQUEST_SUCCES update.
     */
    private View createFooterView() {

        View footerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.layout_footer, null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.down_arrow);
        footerTextView.setText(R.string.RefreshBackFooterIdleText);
        return footerView;
    }


    /**
     * Also stores the header's spinner, arrow and text in fields that the pull-refresh listener
     * updates.
     */
    private View createHeaderView() {
        View headerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.layout_head, null);
        progressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        textView = (TextView) headerView.findViewById(R.id.text_view);
        textView.setText(R.string.RefreshHeaderIdleText);
        imageView = (ImageView) headerView.findViewById(R.id.image_view);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.down_arrow);
        progressBar.setVisibility(View.GONE);
        return headerView;
    }

    /**
     * Groups the records by the part of getCreateTime before the first space, e.g. "D T1" and "D
     * T2" both go under "D". Records keep their server order inside a group. HashMap order is
     * arbitrary, so the groups are sorted in descending string order of their date text, and text
     * that sorts lexically puts the newest day first.
     */
    private List<PushGroup> getGroup(List<PushMSG> list) {
        ArrayList<PushGroup> groups = new ArrayList<PushGroup>();
        HashMap<String, List<PushMSG>> map = new HashMap<String, List<PushMSG>>();
        for (PushMSG pm : list) {
            String date = pm.getCreateTime().split(" ")[0];
            if (map.containsKey(date)) {
                map.get(date).add(pm);
            }
            else {
                List<PushMSG> msgs = new ArrayList<PushMSG>();
                msgs.add(pm);
                map.put(date, msgs);
            }
        }
        for (String date : map.keySet()) {
            PushGroup pushGroup = new PushGroup();
            pushGroup.setDate(date);
            pushGroup.setList((ArrayList<PushMSG>) map.get(date));
            groups.add(pushGroup);
            Collections.sort(groups, new Comparator<PushGroup>() {
                @Override
                public int compare(PushGroup o1, PushGroup o2) {
                    // Multiplying by -1 reverses the natural order so that larger date strings
                    // come first.
                    return o1.getDate().compareTo(o2.getDate()) * -1;
                }
            });
        }
        return groups;
    }

    @Override
    public void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Nulling the list makes a REQUEST_SUCCES handled later skip building the adapter.
        mPushMSGs.clear();
        mPushMSGs = null;
        super.onDestroy();
    }
}

/*
 * Shows a list of cameras passed in as JSON array text, and lets the user pick one. onCreate keeps
 * the argument string, and onViewCreated splits it into one JSON string per element. The
 * RecyclerView adapter then parses each element for uid, ip and port to fill a row. Tapping a row
 * hands that row's JSON string to the host through mListener with the enter-serial/PIN code, and
 * the refresh menu item asks the host for the device search step instead. The adapter also holds a
 * request that posts a uid with the user's email and password. Its reply goes to upDoorBellData
 * and queryDate, then through MyHandler to the host on the main thread.
 */
package com.jaltevel.smartview.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.MyApplication;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.user.User;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAddCameraList extends MyBaseFragment implements View.OnClickListener {
    private static final String ARG_LIST = "arg_list";
    /**
     * Holds this fragment only weakly, so a queued message does not keep a destroyed fragment
     * alive.
     */
    private final MyHandler mMyHandler = new MyHandler(this);
    /**
     * Raw JSON array text from the arguments; set in onCreate and parsed later in onViewCreated,
     * so that order of lifecycle calls is required.
     */
    private String mListStr;
    /**
     * One re-serialized JSONObject string per array element; the adapter reads it by position, so
     * its size is the row count.
     */
    private List<String> mList = new ArrayList<>();
    private Context mContext;
    private User mUser;
    private SharedPreferences msp;
    private DateBaseHelper dateBaseHelper;
    /**
     * Rebuilt from the data array of each reply in addDoolBell; cleared first so old entries never
     * mix with a new reply.
     */
    private List<Camera> cameras = new ArrayList<>();
    private Camera camera;
    private MyRecyclerAdapter mRecyclerAdapter=null;
    private RecyclerView mRecyclerView=null;

    public static FragmentAddCameraList newInstance(final String listStr) {
        FragmentAddCameraList fragment = new FragmentAddCameraList();
        Bundle args = new Bundle();
        args.putString(ARG_LIST, listStr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_in_step1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires an AppCompatActivity host; mContext is already set because onAttach
        // runs before onViewCreated.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setShowHideAnimationEnabled(true);
            MyBaseNoServiceActivity.actionbar(actionBar, mContext, R.string.door_bells);
        }

        mRecyclerAdapter = new MyRecyclerAdapter();
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Cleared so that rebuilding the view, for example when it comes back from the back stack,
        // does not add the same rows twice.
        mList.clear();
        // If the text cannot be parsed, the exception is only logged and the list keeps whatever
        // elements were added before the failure.
        try {
            JSONArray array = new JSONArray(mListStr);
            for (int t = 0; t < array.length(); t++) {
                JSONObject o1 = (org.json.JSONObject) array.get(t);
                mList.add(o1.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Needed because the adapter was attached before the list was filled.
        mRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was made through newInstance; otherwise there are no arguments to
        // read.
        mListStr = getArguments().getString(ARG_LIST);
        // Without this, onCreateOptionsMenu is never called and the refresh item does not appear.
        setHasOptionsMenu(true);
        Log.v("tempa11", "onCreate  = " + mListStr);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mUser=User.getInstance();
        msp = PreferenceManager.getDefaultSharedPreferences(mContext);
        dateBaseHelper = new DateBaseHelper(mContext, "doorbell.db", null, 1);
    }

    @Override
    public void onClick(View v) {
    }

    private   class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.ViewHolder> {
        /**
         * Overwritten on every bind, so it holds the uid of the row bound most recently, which
         * addDoolBell then sends.
         */
        String uid;
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(mContext).inflate(R.layout.layout_item_icon_title_subtitle, parent, false);
            return new ViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.mTitle.setVisibility(View.VISIBLE);
            holder.mSubTitle.setVisibility(View.VISIBLE);
            holder.mIcon.setVisibility(View.VISIBLE);

            String json = mList.get(position);
            Camera gw = new Camera();
            try {
                JSONObject o1 = new JSONObject(json);
                uid=o1.getString("uid");
                gw.uid=o1.getString("uid");
                gw.ip=o1.getString("ip");
                gw.port=o1.getInt("port");
            } catch (JSONException e) {

            }
            // Reassigned on each bind because holders are recycled, so a click always sends the
            // string of the row now shown.
            holder.json=json;
            holder.mIcon.setImageResource(R.drawable.ic_menu_camera);
            holder.mTitle.setText(gw.uid);
            holder.mSubTitle.setText(gw.ip+":"+gw.port);
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            final   TextView mTitle,mSubTitle;
            final  ImageView mIcon;
            String json;
            public ViewHolder(View itemView) {
                super(itemView);
                // Set once per holder; it reads the json field at click time rather than capturing
                // a value.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onFragmentInteraction(ActivityAddCamera.FRAGMENT_ADD_ENTERSNPIN, json);
                    }
                });
                mTitle = (TextView) itemView.findViewById(R.id.mainText);
                mSubTitle = (TextView) itemView.findViewById(R.id.subText);
                mIcon = (ImageView) itemView.findViewById(R.id.icon);
            }

        }

        private void addDoolBell() {
            // Taken before the call so the background callback can fill and send it.
            final Message msg = mMyHandler.obtainMessage();
            OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
            String url = "https://api.doorbell.example:8080/cloud_platform_api/doorbell/user/add";
            RequestBody body = new FormBody.Builder()
                    .add("uuid", uid)
                    .add("name", mUser.mEmail)
                    .add("password", mUser.mPassword)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Accept", "application/json")
                    .build();

            // enqueue runs the callbacks on an OkHttp worker thread, which is why the result goes
            // through mMyHandler to reach the main thread.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed request is only logged and sends no message, so the host is never
                    // notified.
                    Log.v("cao", "添加门铃数据失败；" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.v("cao", "添加门铃数据成功；" + response);
                    // The response body can be read only once, so the string is kept and reused
                    // below.
                    String json = response.body().string();
                    // These two calls run before the result code is checked, so they see every
                    // reply body, successful or not.
                    upDoorBellData(dateBaseHelper, mUser, json);
                    queryDate(dateBaseHelper, mUser);
                    try {
                        JSONObject obj = new JSONObject(json);
                        int res = obj.getInt("result");
                        if (cameras == null) {
                            cameras = new ArrayList<>();
                        } else {
                            cameras.clear();
                        }
                        // Only result 0 notifies the host. Any other code, or a JSONException,
                        // leaves cameras cleared and sends nothing.
                        if (res == 0) {
                            JSONArray ary = obj.getJSONArray("data");
                            // Each data element becomes a Camera with id, userId, uuid and
                            // createTime; a missing key aborts the loop through the catch below.
                            for (int i = 0; i < ary.length(); i++) {
                                JSONObject o = ary.getJSONObject(i);
                                Camera camera = new Camera();
                                camera.id = o.getString("id");
                                camera.userid = o.getString("userId");
                                camera.uid = o.getString("uuid");
                                camera.time = o.getString("createTime");
                                cameras.add(camera);
                            }
                            msg.what = MyHandler.MSG_ADDCAMERA_OK;
                            msg.obj = obj.toString();
                            mMyHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private static class MyHandler extends Handler {
        private final WeakReference<FragmentAddCameraList> mActivity;

        /**
         * Of these codes, handleMessage acts only on MSG_ADDCAMERA_OK; the other codes fall
         * through the switch.
         */
        public static final int MSG_SEARCHGATEWAY = 0;
        public static final int MSG_SEARCHGATEWAY_TIMEOUT = 2;
        public static final int MSG_ADDCAMERA_OK=1;

        MyHandler(FragmentAddCameraList activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Returns null once the fragment has been garbage collected.
            FragmentAddCameraList theActivity = mActivity.get();
            switch (msg.what) {
                case  MSG_ADDCAMERA_OK:
                    // msg.obj is the whole reply re-serialized as a JSON string, sent with the
                    // same code a row click uses.
                    theActivity.mListener.onFragmentInteraction(ActivityAddCamera.FRAGMENT_ADD_ENTERSNPIN, msg.obj);
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates through the activity's own MenuInflater rather than the one passed in.
        getActivity().getMenuInflater().inflate(R.menu.refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_refresh:
                // Refresh does not reload here; it asks the host to switch to the device search
                // step.
                mListener.onFragmentInteraction(ActivityAddCamera.Fragment_Search_Devices);
                break;
        }

        // The base result is returned even for the refresh item, so handling does not stop the
        // event reaching other listeners.
        return super.onOptionsItemSelected(item);
    }
}

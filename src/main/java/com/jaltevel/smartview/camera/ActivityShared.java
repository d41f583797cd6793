/*
 * Lists the accounts a device is already shared with and lets the owner remove one or open the
 * screen for sharing with someone new. onCreate calls initData, which reads the serial and device
 * type from the intent and asks DoorbellAPI.device_user_share_info for the share list with this
 * screen's handler. The list only appears once the handler receives DEVICE_USER_SHAREINFO: it
 * creates the cookie store, parses the JSON with Gson into shareToDatas and calls initView to
 * build the adapter. Deleting an entry asks for confirmation, sends the delete request, removes
 * the row from the adapter at once and posts MSG_DEL_SUCCESS to show a toast. The share menu item
 * opens ActivityShareOther for the same serial and closes this screen.
 */
package com.jaltevel.smartview.camera;

import com.jaltevel.smartview.GlobalDefinition;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaltevel.smartview.Adapter.RemoveItemRecyclerAdapter;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.View.RemoveItemRecyclerView;
import com.jaltevel.smartview.entity.DoorbellInfo;
import com.jaltevel.smartview.entity.ShareToData;
import com.jaltevel.smartview.utils.DoorbellAPI;
import com.jaltevel.smartview.utils.PersistentCookieStore;
import com.jaltevel.smartview.utils.ResultFailCode;
import com.jaltevel.smartview.utils.SetRequestBodyMap;
import com.jaltevel.smartview.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class ActivityShared extends MyBaseNoServiceActivity {


    private static final String TAG = "ActivityShared";
    /**
     * Intent key for the device type; 0 and 1 select the request type values "3" and "2" in
     * initData.
     */
    private static final String ARG_TYPE = "arg_type";
    /**
     * Stays 0 when the extra is missing, which selects the "3" request.
     */
    private int DEVICE_TYPE = 0;
    /**
     * 上下文
     */
    private Context mContext;
    /**
     * Created only when the share list arrives, then handed to the adapter in initView; null
     * before that.
     */
    private PersistentCookieStore cookieStore;

    /**
     * RemoveItemRecyclerView
     */
    private RemoveItemRecyclerView removeItemRecyclerView;

    /**
     * 声明适配器
     */
    private RemoveItemRecyclerAdapter adapter;

    /**
     * 自定义提示框
     */
    private AlertDialog dialog;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Replaced wholesale by the parsed list; the adapter receives that instance and the delete
     * callback reads entries from it by position.
     */
    private ArrayList<ShareToData> shareToDatas = new ArrayList<>();//显示共享用户的信息
    /**
     * Request map for the share list; stays null for a device type other than 0 or 1.
     */
    private Map<String,String> body;
    private String sn;
    private DoorbellInfo doorbellInfo;
    /**
     * Used as a case label in the same switch as DoorbellAPI.DEVICE_USER_SHAREINFO and
     * GlobalDefinition.RESULT_FAIL, so its value must differ from both or the class will not
     * compile.
     */
    private static final int MSG_DEL_SUCCESS = 0;//删除分享其他用户成功

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared);
        mContext = this;
        //初始化页面数据
        initData();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null){
            setSupportActionBar(toolbar);
            ActionBar bar = getSupportActionBar();
            if (bar != null){
                bar.setDisplayHomeAsUpEnabled(true);
                actionbar(bar, getApplicationContext(), R.string.shared_list);
            }
        }
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null){
            sn = intent.getStringExtra("arg_uuid");
            DEVICE_TYPE = intent.getIntExtra(ARG_TYPE,0);
            List<DoorbellInfo> newsList = DataSupport//通过litepel 数据库操作
                    .where("sn = ?", sn)
                    .find(DoorbellInfo.class);
            if (newsList.size() > 0) {
                doorbellInfo = newsList.get(0);
            }
            // Any exception while building or sending the request is printed and swallowed, which
            // leaves the screen without a list.
            try {
                //获取共享人信息(门铃和PIR共用)
                switch (DEVICE_TYPE) {
                    case 0:
                        // Type 0 maps to "3" and type 1 to "2"; any other type skips both branches
                        // and the API is called with body still null.
                        body = SetRequestBodyMap.set_DevicesUsreShareInfo(sn, "3");
                        break;
                    case 1:
                        body = SetRequestBodyMap.set_DevicesUsreShareInfo(sn, "2");
                        break;
                    default:
                        break;
                }
                DoorbellAPI.device_user_share_info(mContext,handler,body);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs from the handler each time a list arrives, building a new adapter over the freshly
     * parsed list and the current cookie store.
     */
    private void initView() {

        removeItemRecyclerView = (RemoveItemRecyclerView) findViewById(R.id.remove_item_recycler);
        adapter = new RemoveItemRecyclerAdapter(mContext, shareToDatas,cookieStore);
        removeItemRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        removeItemRecyclerView.setAdapter(adapter);
        removeItemRecyclerView.setItemOnClickListener(new RemoveItemRecyclerAdapter.ItemOnClickListener() {
            @Override
            public void deleteOnClickListener(final int position) {
                // position indexes shareToDatas, the same list the adapter was given, so the email
                // shown in the prompt belongs to the tapped row.
                final String shareName = shareToDatas.get(position).getEmail();
                dialog = new AlertDialog.Builder(mContext)
                        .setMessage("Delete the sharing of " + shareName)
                        .setNegativeButton(R.string.iscancel, null)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //删除分享的用户
                                Map<String,String> body = SetRequestBodyMap.set_DevicesUsreShareDel(shareToDatas.get(position).getPkCudevId());
                                // The entry's id is read before removeItem so it still refers to
                                // the tapped row; the row is removed and MSG_DEL_SUCCESS posted
                                // right after sending, without waiting for the server, so any
                                // RESULT_FAIL the API posts to the handler arrives as a separate
                                // toast.
                                DoorbellAPI.device_user_sharedel(getApplicationContext(),handler,body);
                                adapter.removeItem(position);

                                handler.sendEmptyMessage(MSG_DEL_SUCCESS);
                            }
                        })
                        .create();
                // Tapping outside or pressing back dismisses the prompt without deleting anything.
                dialog.setCancelable(true);
                dialog.show();
            }

            @Override
            public void contentOnClickListener(int position, View view) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG,"点击了返回键 onOptionsItemSelected :" + item.getItemId());
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                Log.v(TAG,"点击了返回键");
                finish();
                // Slide animation played as the screen closes.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case R.id.action_share_doorbell:
                Intent intent = new Intent(mContext,ActivityShareOther.class);
                intent.putExtra("arg_uuid",sn);
                startActivity(intent);
                // This list is finished, so leaving ActivityShareOther does not return to it.
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left2);
                break;
            default:
                break;
        }
        return false;
    }

    //非主线程不能直接操作UI线程，但是可以使用Handle
    private Handler handler = new Handler() {

        // Delete toasts, the share list response and failure codes all arrive here on the thread
        // that created the activity.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DEL_SUCCESS:
                    ToastUtils.showToast(mContext,"Delete Success",2000);
                    break;
                case DoorbellAPI.DEVICE_USER_SHAREINFO:

                    //获取到已分享用户的信息
                    Log.e("as","获取到门铃分享信息" + msg.obj);
                    // Created before initView so the adapter receives a non-null cookie store.
                    cookieStore = new PersistentCookieStore(mContext);//获取cookieStore
                    String data = msg.obj.toString();//分享信息的json串

                    Gson gson = new Gson();
                    // The JSON is expected to be an array; an array of two objects yields two
                    // entries, and this new list replaces the previous one.
                    shareToDatas = gson.fromJson(data,new TypeToken<List<ShareToData>>(){}.getType());//返回ShareToData列表

                    initView();
                    break;
                case GlobalDefinition.RESULT_FAIL:
                    // msg.obj must be an Integer failure code, otherwise this cast throws.
                    ResultFailCode.toastFail(mContext, (int) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

}

/*
 * Shows a doorbell's call history as four pages (all, missed, live, motion) in a ViewPager that is
 * kept in step with a RadioGroup. onCreate reads the uuid extra and looks up the matching
 * DoorbellInfo by subSN to get the device name. It then builds the views, listeners and adapter in
 * that order, because the title and every fragment receive deviceName. The back row, the action
 * bar home item and the back key each start MainActivity and finish this activity.
 */
package com.jaltevel.smartview.mycenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.entity.DoorbellInfo;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class ActivityCallInfo extends MyBaseNoServiceActivity implements MyBaseFragment.OnFragmentInteractionListener {


    /**
     * Intent extra key whose value is the doorbell serial matched against subSN.
     */
    public static final String MSG_UUID = "uuid";

    public static final String PIC = "pic";

    public static final int MSG_EMPTY = 10;

    public static final int MSG_DELETE = 11;

    public static final String INTENT_PUSH_TIME = "time";

    private static final String TAG = "ActivityCallInfo";


    /**
     * Stays null when the intent has no extra; then no lookup runs, and deviceName and the
     * fragments' arguments stay null.
     */
    private String uuid;
    private ArrayList<Fragment> fragments;
    //剩余需要强制刷新的fragment数
    private int mChildCount = 0;


    private LinearLayout layout_call_back;
    public RadioGroup mRadioGroup;
    public ViewPager mViewPager;
    public RadioButton rb_all;
    public RadioButton rb_missed;
    public RadioButton rb_live;
    public RadioButton rb_motion;
    private MainPagerAdapter pagerAdapter;
    private TextView mdevice_name;
    private String deviceName;
    private DoorbellInfo doorbellInfo;
    private DateBaseHelper mDateBaseHelper;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_info);
        /**
         * 与数据库建立连接
         */
        mDateBaseHelper=new DateBaseHelper(getApplicationContext(),"doorbell.db",null,1);
        /**
         * 获取传来的uuid,通过uuid查找数据库里相关数据
         */
        Intent intent = getIntent();
        // A launch without an intent leaves uuid null.
        if (intent != null) {
            uuid = intent.getStringExtra(MSG_UUID);
            Log.v(TAG, "uuid" + uuid);
        }
        // A blank DoorbellInfo is assigned first, so the field stays non-null when no row matches
        // or the query throws.
        doorbellInfo = new DoorbellInfo();
        try{
            if (uuid!= null){
                // Only the first matching row is used, even if several share the serial.
                List<DoorbellInfo> newsList = DataSupport.where("subSN = ?", uuid).find(DoorbellInfo.class);
                if (newsList.size()>0){
                    doorbellInfo = newsList.get(0);
                    deviceName = doorbellInfo.getName();//设备名
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        // initView must run before setListener and setAdapter, because both use the views it looks
        // up.
        initView();
        setListener();
        setAdapter();

        Log.v(TAG, "ActivityCallInfo.onCreat");
    }

    private void initView() {
        layout_call_back = (LinearLayout) findViewById(R.id.call_back);
        mdevice_name = (TextView) findViewById(R.id.device_call_name);
        mRadioGroup = (RadioGroup) findViewById(R.id.rg_choose);
        mViewPager = (ViewPager) findViewById(R.id.vp);
        rb_all = (RadioButton) findViewById(R.id.rb_call_all);
        rb_live = (RadioButton) findViewById(R.id.rb_call_live);
        rb_missed = (RadioButton) findViewById(R.id.rb_call_missed);
        rb_motion = (RadioButton) findViewById(R.id.rb_call_motion);

        //获取相应的deviceName
        mdevice_name.setText(deviceName);

        //点击退出首页
        layout_call_back.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The back row opens MainActivity explicitly rather than only finishing, so the
                // list is shown even if it is not on the back stack.
                Intent intent = new Intent(ActivityCallInfo.this,MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }


    //actionbar上返回按钮
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so non-home items are reported as handled too.
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.v("cao","点击返回");
                Intent intent = new Intent(ActivityCallInfo.this,MainActivity.class);
                startActivity(intent);
                ActivityCallInfo.this.finish();
                break;

        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acts on the key-down event only; super.onKeyDown is still called after finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Intent intent = new Intent(ActivityCallInfo.this,MainActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    private void setListener() {

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The radio-id-to-page mapping has to match the fragment order added in setAdapter
                // (all, missed, live, motion).
                switch(i){
                    case R.id.rb_call_all:
                        mViewPager.setCurrentItem(0);
                        break;
                    case R.id.rb_call_missed:
                        mViewPager.setCurrentItem(1);
                        break;
                    case R.id.rb_call_live:
                        mViewPager.setCurrentItem(2);
                        break;
                    case R.id.rb_call_motion:
                        mViewPager.setCurrentItem(3);
                        break;
                }
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Reverse of the radio mapping; the setChecked here triggers onCheckedChanged,
                // which asks for the page already shown.
                switch (i) {
                    case 0:
                        rb_all.setChecked(true);
                        break;
                    case 1:
                        rb_missed.setChecked(true);
                        break;
                    case 2:
                        rb_live.setChecked(true);
                        break;

                    case 3:
                        rb_motion.setChecked(true);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void setAdapter() {
        // The order of adds fixes the page indices 0 to 3 used by both listeners.
        fragments = new ArrayList<>();

        fragments.add(FragmentCallAll.newInstance(uuid,deviceName));
        fragments.add(FragmentCallMissed.newInstance(uuid,deviceName));
        fragments.add(FragmentCallLive.newInstance(uuid,deviceName));
        fragments.add(FragmentCallMotion.newInstance(uuid,deviceName));

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
        // 为ViewPager装载adapter
        mViewPager.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 keeps every fragment alive whichever page is shown.
        mViewPager.setOffscreenPageLimit(3);
    }


    /**
     * Serves the fixed fragment list; after notifyDataSetChanged it forces the pager to recreate
     * its pages once.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public MainPagerAdapter(android.support.v4.app.FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public void notifyDataSetChanged() {
            // With four fragments, mChildCount becomes 4, so the next four getItemPosition calls
            // return POSITION_NONE.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // 刷新后前mChildCount次返回POSITION_NONE，强制重建页面
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            // Once the counter reaches zero, positions fall back to the default,
            // POSITION_UNCHANGED, and pages are kept.
            return super.getItemPosition(object);

        }
    }


    @Override
    public void onFragmentInteraction(int id) {

    }

    @Override
    public void onFragmentInteraction(int id, Object obj) {

    }

    @Override
    protected void onDestroy() {
        // The database helper opened in onCreate is closed before the base teardown.
        mDateBaseHelper.close();
        super.onDestroy();
        try{
            // Glide.with on a context needs the main thread, so the pause is skipped elsewhere,
            // and any failure is only logged.
            if (Util.isOnMainThread()){
                Glide.with(getApplication().getApplicationContext()).pauseRequests();
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e("cao", "e:" + e.getMessage());
        }
    }

}

/*
 * Shows a read-only list of one device's details: name, firmware version, hardware version, serial
 * number and MAC. onCreate builds the toolbar first, then reads these values from intent extras
 * and splits arg_version on '#' into hardware (before) and software (after). initData turns them
 * into five label/value rows, which are bound to AboutDeviceAdapter in a vertical list. Without a
 * version string no adapter is set and the list stays empty.
 */
package com.jaltevel.smartview.camera;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.jaltevel.smartview.Adapter.AboutDeviceAdapter;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.entity.DeviceState;
import com.jaltevel.smartview.entity.DevicesStateInterface;

import java.util.ArrayList;
import java.util.List;

public class ActivityDeviceInfo extends MyBaseNoServiceActivity {
    private String sn;
    private String mac;
    private String firmwareVersion;
    RecyclerView device_para_set_list;
    AboutDeviceAdapter aboutDeviceAdapter;
    private List<DevicesStateInterface> deviceStates;
    private String devicename;
    private String sotV;
    private String hardV;

    /**
     * Starts with an empty list; initData replaces it with a new one before the adapter is
     * created.
     */
    public ActivityDeviceInfo() {
        deviceStates = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        initView();
        try {
            Intent in = getIntent();
            if (in != null) {
                sn = in.getStringExtra("arg_uuid");
                mac = in.getStringExtra("arg_mac");
                devicename = in.getStringExtra("arg_name");
                firmwareVersion = in.getStringExtra("arg_version");
                Log.e("wl", "ActivityDeviceInfo : sn:" + sn + ";mac:" + mac + ",firmwareVersion:" + firmwareVersion);
            }
            // Example: "H1#S2" gives hardV "H1" and sotV "S2". A version with no '#' throws at
            // temp[1], the catch below prints it, and no adapter is set.
            if (firmwareVersion != null) {
                String[] temp = firmwareVersion.split("#");
                hardV = temp[0];
                sotV = temp[1];
                initData();
                device_para_set_list.setLayoutManager(new LinearLayoutManager(this));
                aboutDeviceAdapter = new AboutDeviceAdapter(this, deviceStates);
                device_para_set_list.setAdapter(aboutDeviceAdapter);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Row order here is the order shown on screen; values missing from the intent go in as null.
     */
    private void initData() {
        deviceStates = new ArrayList<>();
        deviceStates.add(new DeviceState("Device Name", devicename));
        deviceStates.add(new DeviceState("Firmware Version", sotV));
        deviceStates.add(new DeviceState("Hardware Version", hardV));
        deviceStates.add(new DeviceState("Serial Number", sn));
        deviceStates.add(new DeviceState("Mac", mac));
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        device_para_set_list = (RecyclerView) findViewById(R.id.device_para_set_list);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setTitle(R.string.action_setting);
                // The title set just before is then passed, together with the device_info string,
                // to the shared actionbar helper.
                MyBaseNoServiceActivity.actionbar(bar, getApplicationContext(), R.string.device_info);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Home just finishes; the method still returns false after handling it.
            case android.R.id.home:
                Log.v("cao", "点击了返回键");
                finish();
                break;
        }
        return false;
    }


}

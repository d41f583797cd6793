/*
 * Shows device state entries in a RecyclerView, one row per entry, with the entry's value and name
 * in two text views. The adapter holds the caller's list by reference, so rows reflect that list
 * at bind time and need the usual notify calls after it changes.
 */
package com.jaltevel.smartview.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltevel.smartview.R;
import com.jaltevel.smartview.entity.DevicesStateInterface;

import java.util.List;

public class AboutDeviceAdapter extends RecyclerView.Adapter<AboutDeviceAdapter.myViewHolder> {

    /**
     * Held by reference; position n in the list is row n.
     */
    private List<DevicesStateInterface> deviceStates;
    private LayoutInflater mInflater;

    public AboutDeviceAdapter(Context context,List<DevicesStateInterface> devicesStateInterfaces) {
        mInflater = LayoutInflater.from(context);
        this.deviceStates = devicesStateInterfaces;
    }

    @Override
    public myViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = mInflater.inflate(R.layout.activity_about_device_item,parent,false);
        return new myViewHolder(v);
    }

    @Override
    public void onBindViewHolder(myViewHolder holder, int position) {
        // The entry's value goes to device_data and its name to device_name.
        holder.device_para.setText(deviceStates.get(position).getValue());
        holder.device_name.setText(deviceStates.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return deviceStates.size();
    }

    class myViewHolder extends RecyclerView.ViewHolder{
        TextView device_para;
        TextView device_name;

        public myViewHolder(View itemView) {
            super(itemView);
            device_para = (TextView) itemView.findViewById(R.id.device_data);
            device_name = (TextView) itemView.findViewById(R.id.device_name);

        }
    }
}

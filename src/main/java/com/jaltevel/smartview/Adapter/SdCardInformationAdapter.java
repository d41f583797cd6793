/*
 * Shows a list of SD-card entries as buttons in a RecyclerView, with the text of each taken from
 * its SdInfo and one "checked" position drawn with a different background. The caller supplies the
 * list and may replace it or set the checked index; neither setter refreshes the views. Taps and
 * long presses go to a listener that must be set before rows are bound, because onBindViewHolder
 * attaches click handlers only when one exists. The checked index starts unset (-1), and
 * getItemCount sets it to the last item.
 */
package com.jaltevel.smartview.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltevel.smartview.R;
import com.jaltevel.smartview.entity.SdInfo;

import java.util.List;

public class SdCardInformationAdapter extends RecyclerView.Adapter<SdCardInformationAdapter.MyViewHolder> {
    private Context context;
    /**
     * -1 means no entry is checked. getItemCount replaces -1 with the last index.
     */
    private int checkIndex = -1;
    private List<SdInfo> mDatas;

    public SdCardInformationAdapter(Context context, List<SdInfo> Datas) {
        this.context = context;
        mDatas = Datas;
    }

    public List<SdInfo> getmDatas() {
        return mDatas;
    }

    public void setmDatas(List<SdInfo> mDatas) {
        this.mDatas = mDatas;
    }

    public int getCheckIndex() {
        return checkIndex;
    }

    /**
     * Only stores the value. The new highlight appears after the caller asks the RecyclerView to
     * rebind its rows.
     */
    public void setCheckIndex(int checkIndex) {
        this.checkIndex = checkIndex;
    }

    public static interface OnItemClickLitener {
        void onItemClick(View view, int position);

        boolean onItemLongClick(View view, int position);
    }

    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
        Log.v("cao", "setOnItemClickLitener");
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_sd__time_item, parent, false);
        MyViewHolder vh = new MyViewHolder(view);
        return vh;
    }

    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        SdInfo sdInfo = mDatas.get(position);
        holder.mdata_btn.setText(sdInfo.getmDatas());
        // Only the row whose position equals checkIndex gets the "coners" background. Every other
        // row is reset to "sd_coners", so a recycled holder does not keep an old highlight.
        if (checkIndex == position) {
            holder.mdata_btn.setBackgroundResource(R.drawable.coners);
        } else {
            holder.mdata_btn.setBackgroundResource(R.drawable.sd_coners);
        }

        // Rows bound while no listener is set get no click handlers, so a listener set later only
        // reaches rows bound after that.
        if (mOnItemClickLitener != null) {
            holder.mdata_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickLitener.onItemClick(null, position);
                }

            });
            // Returning false leaves the long press unconsumed, so the plain click handler can
            // also fire when the finger lifts. Both handlers pass a null view and the position
            // captured at bind time.
            holder.mdata_btn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mOnItemClickLitener.onItemLongClick(null, position);
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // This makes the last entry checked by default. Example: with 4 items, checkIndex goes
        // from -1 to 3. With an empty list it stays at -1, so it is tried again on the next call.
        if (checkIndex == -1) {
            checkIndex = mDatas.size() - 1;
        }
        return mDatas.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public AppCompatButton mdata_btn;

        public MyViewHolder(View itemView) {
            super(itemView);
            mdata_btn = (AppCompatButton) itemView.findViewById(R.id.sd_time_bt);

        }
    }
}

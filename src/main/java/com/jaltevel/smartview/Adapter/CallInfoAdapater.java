/*
 * Turns a list of push messages into RecyclerView rows grouped by date. Each row shows the time,
 * "Calling" for button events and "Motion detected" otherwise, a status icon, and a snapshot. The
 * snapshot is fetched with Glide using the first cookie of a shared cookie store as the session. A
 * date header appears only where a row's date differs from the row above it, so binding depends on
 * the message at position - 1. The list given to the constructor stays the adapter's data source
 * and is returned by getData. A click listener, if set before binding, gets row clicks and long
 * clicks.
 */
package com.jaltevel.smartview.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.util.Util;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.mycenter.PushMSG;
import com.jaltevel.smartview.utils.PersistentCookieStore;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Cookie;

public class CallInfoAdapater extends RecyclerView.Adapter<CallInfoAdapater.MyViewHolder> {
    private Context context;
    /**
     * Starts empty and is replaced by the list passed in by either constructor.
     */
    private List<PushMSG> pushMSGs = new ArrayList<>();
    private String doorbellName;
    private PersistentCookieStore cookieStore;
    /**
     * Holds the previous message's createTime during a bind; it has no meaning between binds.
     */
    private String strLast;
    private static final String TAG = "CallInfoAdapater";

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public CallInfoAdapater(List<PushMSG> data, Context context, PersistentCookieStore cookistore) {
        this.context = context;
        this.pushMSGs = data;
        this.cookieStore = cookistore;
    }

    public CallInfoAdapater(List<PushMSG> data, Context context, PersistentCookieStore cookieStore, String doorbellName) {
        this.context = context;
        this.pushMSGs = data;
        this.cookieStore = cookieStore;
        this.doorbellName = doorbellName;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvCallDate;
        public TextView tvCallTiem;
        public TextView tvCallType;
        public ImageView ivCallType;
        public CircleImageView circleImageView;


        public MyViewHolder(View itemView) {
            super(itemView);
            tvCallDate = (TextView) itemView.findViewById(R.id.tv_call_date);
            tvCallTiem = (TextView) itemView.findViewById(R.id.tv_call_time);
            tvCallType = (TextView) itemView.findViewById(R.id.tv_call_type);
            ivCallType = (ImageView) itemView.findViewById(R.id.iv_call_type);
            circleImageView = (CircleImageView) itemView.findViewById(R.id.call_icon);
        }
    }

    //定义接口
    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        /**
         * Whatever this returns is returned from onLongClick, so true stops further long-press
         * handling.
         */
        boolean onItemLongClick(View view, int position);
    }

    private CallInfoAdapater.OnItemClickLitener mOnItemClickLitener;

    /**
     * Must be set before rows are bound, since onBindViewHolder skips attaching handlers while
     * this is null.
     */
    public void setOnItemClickLitener(CallInfoAdapater.OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    @Override
    public CallInfoAdapater.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_callinfo, parent, false);
        CallInfoAdapater.MyViewHolder vh = new CallInfoAdapater.MyViewHolder(view);
        return vh;
    }


    @Override
    public void onBindViewHolder(final CallInfoAdapater.MyViewHolder holder, final int position) {
        PushMSG pushMSG = pushMSGs.get(position);
        // With a timestamp, the text is built as yyyy-MM-dd HH:mm:ss. Without one, createTime is
        // used unchanged and must contain a space for temp[1] to exist.
        Long time = pushMSG.getCreateTimeStamp();
        String str;
        if (time != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            str = formatter.format(new Date(time));
        } else {
            str = pushMSG.getCreateTime();

        }
        // get(0) throws on an empty cookie store; the first cookie's value becomes the JSESSIONID
        // header below.
        Cookie c = cookieStore.getCookies().get(0);
        String JSESSIONID = c.value();

        // For text shaped like yyyy-MM-dd HH:mm:ss, temp[0] is the date and temp[1] the time of
        // day.
        String[] temp = str.split(" ");
        // The top row has no row above it, so its date header is shown.
        if (position == 0) {
            holder.tvCallDate.setVisibility(View.VISIBLE);
            holder.tvCallDate.setText(temp[0]);
            if (pushMSG.getEvent().equals("button")) {
                holder.tvCallType.setText("Calling");
            } else {
                holder.tvCallType.setText("Motion detected");
            }
            holder.tvCallTiem.setText(temp[1]);

        } else {
            // The date is compared against the createTime text of the row above. Two messages on
            // the same date give a header on the first and none on the second.
            strLast = pushMSGs.get(position - 1).getCreateTime();

            String[] tempLast = strLast.split(" ");


            if (temp[0].equals(tempLast[0])) {
                // The header is hidden explicitly, because a reused holder may have been made
                // visible for an earlier row.
                holder.tvCallDate.setVisibility(View.GONE);
                if (pushMSG.getEvent().equals("button")) {
                    holder.tvCallType.setText("Calling");
                } else {
                    holder.tvCallType.setText("Motion detected");
                }
                holder.tvCallTiem.setText(temp[1]);

            } else {
                holder.tvCallDate.setVisibility(View.VISIBLE);
                holder.tvCallDate.setText(temp[0]);
                if (pushMSG.getEvent().equals("button")) {
                    holder.tvCallType.setText("Calling");
                } else {
                    holder.tvCallType.setText("Motion detected");
                }
                holder.tvCallTiem.setText(temp[1]);

            }
        }

        // The image path joins the message's sn and image name.
        String uir = "https://cloud.example:8080/cloud_platform_api/doorbell/user/" + pushMSG.getSn() + "/"
                + pushMSG.getImgName();
        Log.v("as", "uir   :" + uir);

        // The cookie header is added per request through LazyHeaders, so the server sees the
        // current session.
        GlideUrl glideUrl = new GlideUrl(uir, new LazyHeaders.Builder()
                .addHeader("Cookie", "JSESSIONID=" + JSESSIONID)
                .build());

//        Glide提供了一个Util类便于我们快速判断当前所处线程，我们可以在图片加载代码前加上如下判断，以确保一定在主线程上执行。
        Log.v(TAG,"position:"+position);
        // The Glide load runs only on the main thread; on any other thread the row's image is left
        // as it was.
        if (Util.isOnMainThread()) {
            // Do work with Glide.
            if (position == 0){
                Log.v(TAG,"position:"+position+" --"+"Priority.LOW");
                // Priority falls with position: HIGH for row 0, NORMAL for row 1, LOW after that.
                // The profile placeholder shows while loading, and DiskCacheStrategy.ALL keeps
                // results on disk.
                Glide.with(context).load(glideUrl).dontAnimate().skipMemoryCache(false)
                        .placeholder(R.drawable.profileicon).priority(Priority.HIGH).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.circleImageView);
            }else if (position == 1){
                Glide.with(context).load(glideUrl).dontAnimate().skipMemoryCache(false)
                        .placeholder(R.drawable.profileicon).priority(Priority.NORMAL).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.circleImageView);
            }else {
                Log.v(TAG,"position:"+position+" --"+"Priority.HIGH");
                Glide.with(context).load(glideUrl).dontAnimate().skipMemoryCache(false)
                        .placeholder(R.drawable.profileicon).priority(Priority.LOW).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.circleImageView);
            }
        } else {

            Log.v("cao", "Glide 不在主线程上执行！！！！！");
        }
        // Button events choose call_info_miss for status 0 or call_info_call for status 1, and pir
        // events choose call_info_ir. Other values set no icon.
        if (pushMSG.getEvent().equals("button")) {
            if (pushMSG.getStatus() == 0) {
                holder.ivCallType.setImageResource(R.drawable.call_info_miss);

            } else if (pushMSG.getStatus() == 1) {
                holder.ivCallType.setImageResource(R.drawable.call_info_call);
            }

        } else if (pushMSG.getEvent().equals("pir")) {
            holder.ivCallType.setImageResource(R.drawable.call_info_ir);
        }


        // The position captured here is the one reported to the listener on click and long click.
        if (mOnItemClickLitener != null) {
            //holder.itemView是recyclerview的item，此处是对item设置监听,两个的接口方法也不同
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickLitener.onItemClick(holder.itemView, position);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return mOnItemClickLitener.onItemLongClick(holder.itemView, position);
                }
            });
        }

    }

    /**
     * Hands out the backing list itself; callers that change it must notify the adapter.
     */
    public List<PushMSG> getData() {
        return pushMSGs;
    }

    @Override
    public int getItemCount() {
        // Rows equal the number of messages in the list.
        return pushMSGs.size();
    }

}

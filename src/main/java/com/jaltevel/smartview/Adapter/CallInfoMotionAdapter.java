/*
 * Shows a list of doorbell push messages in a RecyclerView, one row per message with its time, a
 * call or motion label, an event icon and a snapshot image. Each bind formats the message time and
 * hides the date header when the previous message falls on the same day. It then loads the
 * snapshot through Glide, sending the first cookie from the cookie store as a JSESSIONID header.
 * Row taps and long presses go to an optional listener with their adapter position, and only rows
 * bound after the listener is set get handlers. The caller owns the message list, and getData
 * returns that same instance.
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
import com.jaltevel.smartview.mycenter.CallInfo;
import com.jaltevel.smartview.mycenter.PushMSG;
import com.jaltevel.smartview.utils.PersistentCookieStore;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Cookie;

public class CallInfoMotionAdapter extends RecyclerView.Adapter<CallInfoMotionAdapter.MyViewHolder> {
    private Context                 context;
    private List<PushMSG>    pushMSGs = new ArrayList<>();
    private List<CallInfo> calls = new ArrayList<>();
    /**
     * Used only as scratch while binding a row; its value carries no meaning between binds.
     */
    private String strLast;
    private PersistentCookieStore cookieStore;
    private static final String TAG = "CallInfoMotionAdapter";
    private String doorbellName;//门铃呢称

    // 条目点击回调接口
    public interface OnItemClickLitener {
        /**
         * position is the adapter position captured when the row was bound; the long-press result
         * is handed back to the view as whether the press was consumed.
         */
        void onItemClick(View view, int position);

        boolean onItemLongClick(View view, int position);
    }

    private OnItemClickLitener mOnItemClickLitener;


    // 提供set方法
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    /**
     * The list is kept by reference, so the caller's later changes show after a notify call; the
     * cookie store must hold at least one cookie by the time rows are bound.
     */
    public CallInfoMotionAdapter(List<PushMSG> data, Context context , PersistentCookieStore cookieStore) {
        this.context = context;
        this.pushMSGs = data;
        this.cookieStore = cookieStore;
    }
    /**
     * Same as the three-argument constructor, but also stores a doorbell nickname.
     */
    public CallInfoMotionAdapter(List<PushMSG> data, Context context , PersistentCookieStore cookieStore , String doorbellName) {
        this.context = context;
        this.pushMSGs = data;
        this.cookieStore = cookieStore;
        this.doorbellName = doorbellName;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_callinfo, parent, false);
        MyViewHolder vh = new MyViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final PushMSG pushMSG = pushMSGs.get(position);
        String timeText;
        // A millisecond timestamp is preferred and formatted as date, a space, then time; without
        // one, the server's creation text is used as is and must have the same date-space-time
        // shape for the split below.
        Long createTimeStamp = pushMSG.getCreateTimeStamp();
        if( createTimeStamp != null ){
            SimpleDateFormat formatter  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timeText = formatter.format(new Date(createTimeStamp));
        }else {
            timeText = pushMSG.getCreateTime();
        }
        Log.v("cao", "------- cookieStore.getCookies():" + cookieStore.getCookies().size());
        // Only the first stored cookie is used, and its value goes on the image request below; the
        // store must not be empty here, since get(0) would throw.
        Cookie c = cookieStore.getCookies().get(0);
        Log.v("cao","-------c:"+c.name());
        String JSESSIONID = c.value();
        // temp[0] is the part before the first space (the date) and temp[1] the part after it (the
        // time).
        String temp[] = timeText.split(" ");
        // The first row always shows its date as a header.
        if (position == 0) {
            holder.tvCallDate.setVisibility(View.VISIBLE);
            holder.tvCallDate.setText(temp[0]);
            // Any event other than "button" is labelled as motion.
            if (pushMSG.getEvent().equals("button"))
                holder.tvCallType.setText("Calling");
            else//pir
                holder.tvCallType.setText("Motion detected");
            holder.tvCallTiem.setText(temp[1]);
        } else {
            // Later rows compare their date part with the previous message's creation text; when
            // the parts before the space match, this row's date is hidden, so each day's header
            // appears once above its first row.
            strLast = pushMSGs.get(position - 1).getCreateTime();
            String tempLast[] = strLast.split(" ");

            // 与上一条同一天则不显示日期
            if (temp[0].equals(tempLast[0])) {
                holder.tvCallDate.setVisibility(View.GONE);
                if (pushMSG.getEvent().equals("button"))
                    holder.tvCallType.setText("Calling");
                else//pir
                    holder.tvCallType.setText("Motion detected");
                holder.tvCallTiem.setText(temp[1]);
            } else {
                holder.tvCallDate.setVisibility(View.VISIBLE);
                holder.tvCallDate.setText(temp[0]);
                if (pushMSG.getEvent().equals("button"))
                    holder.tvCallType.setText("Calling");
                else//pir
                    holder.tvCallType.setText("Motion detected");
                holder.tvCallTiem.setText(temp[1]);
            }
        }

        // The snapshot path is built from the message's serial number and image name.
        String uir = "https://mqtt.doorcam.example:8080/cloud_platform_api/doorbell/user/"+pushMSG.getSn()+"/"+pushMSG.getImgName();
        Log.v("as","uir   :"+uir);
        // Glide sends this cookie header with the image request, so the server sees the logged-in
        // session.
        GlideUrl glideUrl = new GlideUrl( uir ,new LazyHeaders.Builder()
                .addHeader("Cookie","JSESSIONID="+JSESSIONID)
                .build());
        Log.v(TAG,"position:"+position);
        // Glide is only called on the main thread; off it, no image is requested and the row keeps
        // whatever image its view already had.
        if (Util.isOnMainThread()) {
            // Load priority falls with position: row 0 gets HIGH, row 1 NORMAL and every later row
            // LOW, so the top snapshots are fetched first. All three branches share the
            // placeholder and cache both raw and processed data on disk.
            if(position==0){
                Log.v(TAG,"position:" +position + " --Priority.LOW");
                Glide.with(context)
                        .load(glideUrl)
                        .dontAnimate()
                        .skipMemoryCache(false)//是否跳过内存缓存 false
                        .placeholder(R.drawable.profileicon)
                        .priority(Priority.HIGH)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)//缓存原始数据和处理后的数据 原始数据：ALL
                        .into(holder.circleImageView);
            }else if(position==1){
                Glide.with(context)
                        .load(glideUrl)
                        .dontAnimate()
                        .skipMemoryCache(false)//是否跳过内存缓存 false
                        .placeholder(R.drawable.profileicon)
                        .priority(Priority.NORMAL)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)//缓存原始数据和处理后的数据 原始数据：ALL
                        .into(holder.circleImageView);
            }else {
                Log.v(TAG,"position:" +position+ " --Priority.HIGH");
                Glide.with(context)
                        .load(glideUrl)
                        .dontAnimate()
                        .skipMemoryCache(false)//是否跳过内存缓存 false
                        .placeholder(R.drawable.profileicon)
                        .priority(Priority.LOW)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)//缓存原始数据和处理后的数据 原始数据：ALL
                        .into(holder.circleImageView);
            }


        }else {
            Log.v("cao","Glide 不在主线程上执行！！！！！");
        }


        // Call rows get the missed icon for status 0 and the answered icon for status 1, and pir
        // rows get the infrared icon; any other event or status leaves the image view unchanged.
        if (pushMSG.getEvent().equals("button")) {
            if (pushMSG.getStatus() == 0) {
                holder.ivCallType.setImageResource(R.drawable.call_info_miss);
            } else if (pushMSG.getStatus() ==1){
                holder.ivCallType.setImageResource(R.drawable.call_info_call);
            }

        }else if (pushMSG.getEvent().equals("pir")){
            holder.ivCallType.setImageResource(R.drawable.call_info_ir);
        }


        // The anonymous handlers capture this bind's position, so they report the position the row
        // had when it was bound.
        if (mOnItemClickLitener != null) {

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
     * 获取数据
     */
    public List<PushMSG> getData() {
        // Returns the adapter's own list, not a copy.
        return pushMSGs;
    }
    @Override
    public int getItemCount() {
        // One row per message; this adapter has no separate header rows.
        return pushMSGs.size();
    }

    /**
     * Looks up the row's child views once, so later binds reuse them.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView circleImageView;
        public TextView tvCallDate;
        public TextView tvCallTiem;
        public TextView tvCallType;
        public ImageView ivCallType;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvCallDate = (TextView) itemView.findViewById(R.id.tv_call_date);
            tvCallTiem = (TextView) itemView.findViewById(R.id.tv_call_time);
            tvCallType = (TextView) itemView.findViewById(R.id.tv_call_type);
            ivCallType = (ImageView) itemView.findViewById(R.id.iv_call_type);
            circleImageView = (CircleImageView) itemView.findViewById(R.id.call_icon);
        }
    }
}

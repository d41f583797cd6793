/*
 * Shows camera push messages grouped by date in a RecyclerView, flattening each group into a date
 * header row followed by one row per message. getItemCount, getItemViewType and getItem walk the
 * group list with the same running offset, so a position maps to either a group's date string or
 * one of its messages. Message rows load the snapshot through Glide, sending the first stored
 * cookie as a JSESSIONID header. Taps on message rows go to an optional listener with the message
 * itself rather than the position.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.util.Util;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.mycenter.PushGroup;
import com.jaltevel.smartview.mycenter.PushMSG;
import com.jaltevel.smartview.utils.PersistentCookieStore;
import com.jaltevel.smartview.utils.TK;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;

public class CameraListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Groups are kept by reference, and each must have a non-null message list, since the
         * counting loops call size on it.
         */
        private List<PushGroup> list = new ArrayList<>();
        private String cameraName;//摄像机呢称
        private LayoutInflater mInflater;
        private String TAG = "CameraListAdapter";
        private Context context;


        // 条目点击回调接口
        public interface OnItemClickLitener {
                /**
                 * Receives the message behind the tapped row; header rows never reach it.
                 */
                void onItemClick(View view, PushMSG pushMSG);

                boolean onItemLongClick(View view, PushMSG pushMSG);
        }

        private OnItemClickLitener mOnItemClickLitener;


        // 提供set方法
        public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
                this.mOnItemClickLitener = mOnItemClickLitener;
        }

        /**
         * Both constructors create the inflater from the given context; this one leaves cameraName
         * unset.
         */
        public CameraListAdapter(List<PushGroup> data, Context context,PersistentCookieStore cookieStore ) {
                mInflater = LayoutInflater.from(context);
            this.context = context;
            list = data;
                this.cookieStore = cookieStore;
        }
    public CameraListAdapter(List<PushGroup> data, Context context,PersistentCookieStore cookieStore ,String cameraName) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        list = data;
        this.cookieStore = cookieStore;
        this.cameraName = cameraName;
    }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder;

                // Any type other than TYPE_GROUP, including 0 for a position outside every group,
                // gets a message row.
                if (viewType == TYPE_GROUP) {
                        View view = mInflater.inflate(R.layout.activity_camera_group_item,parent, false);
                        holder = new DateViewHolder(view);
                } else {
                        View view = mInflater.inflate(R.layout.activity_camera_list_item,parent, false);

                        holder = new MyViewHolder(view);
                }
               return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                Log.e("我需要的数据",""+getItemViewType(position));
                // Header rows show the group's date string returned by getItem.
                if(getItemViewType(position)==TYPE_GROUP){
                        ((DateViewHolder)holder).textView_tv_camera_date.setText((String)getItem(position));
                }else{

                        final MyViewHolder myViewHolder = (MyViewHolder) holder;
                        PushMSG camera = (PushMSG) getItem(position);

                        // The first stored cookie's value is used as the session id, so the store
                        // must not be empty when a message row binds.
                        Cookie c = cookieStore.getCookies().get(0);
                        Log.v("cao","-------c:"+c.name());
                        String JSESSIONID = c.value();
                        String time = TK.stampToDate(camera.getCreateTimeStamp());
                        Log.v("cao","时间戳:"+ time.split("")[1]);
                        // Only the text after the first space of the formatted stamp is shown as
                        // the row's time.
                        myViewHolder.textView_tv_camera_time.setText(time.split(" ")[1]);




                        // The snapshot path comes from the message's serial number and image name.
                        String uir = "https://mqtt.doorcam.example:8080/cloud_platform_api/camera/user/"+camera.getSn()+"/"+camera.getImgName();
                        Log.e("wl","我需要的uri路径"+uir);


                        GlideUrl glideUrl = new GlideUrl( uir ,new LazyHeaders.Builder()
                                .addHeader("Cookie","JSESSIONID="+JSESSIONID)
                                .build());
                        // Loading is skipped off the main thread; RESULT caches only the
                        // transformed image on disk.
                        if (Util.isOnMainThread()) {
                        Glide.with(mInflater.getContext())
                                .load(glideUrl)
                             .dontAnimate()
                            .placeholder(R.drawable.vedio_bg)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(myViewHolder.imageView_tv_camera_image);
                        }
                        Log.v(TAG,"position:"+position);

                        // The handlers re-check the view type at the bound position and pass the
                        // message found there, so a header position consumes no tap and a long
                        // press on it reports false.
                        if (mOnItemClickLitener != null) {

                                holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        if(getItemViewType(position)!=TYPE_GROUP)
                                        mOnItemClickLitener.onItemClick(myViewHolder.itemView, (PushMSG) getItem(position));
                                }
                        });

                                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                        if(getItemViewType(position)!=TYPE_GROUP)
                                        return mOnItemClickLitener.onItemLongClick(myViewHolder.itemView, (PushMSG) getItem(position));
                                        return false;
                                }
                        });
                        }
                }

        }
        /**
         * View type codes; 0, returned for positions outside all groups, is neither.
         */
        public static final int TYPE_CAMERA = 1;
        public static final int TYPE_GROUP = 2;
        private PersistentCookieStore cookieStore;

        @Override
        public int getItemCount() {

                // Each group adds one header row plus its messages, e.g. groups with 2 and 3
                // messages give 5 + 2 = 7 rows.
                int total = 0;
                for (int i = 0; i < list.size(); i ++) {
                        total += list.get(i).getList().size();
                }

                return total+list.size();
        }

        // 每组占一行日期，后面跟该组的条目
        @Override
        public int getItemViewType(int position) {
            // frist is the position of the current group's header. With groups of 2 and 3
            // messages, position 4 gives index 4 in group 0, past its 2 messages, so frist becomes
            // 3; in group 1 the index is 1, a message row.
            int frist=0;
                for (int i = 0; i < list.size(); i ++) {
                       int index = position - frist;
                        if( index == 0 )
                                return TYPE_GROUP;
                        if( index  > 0 && index <= list.get(i).getList().size())
                                return TYPE_CAMERA;
                        frist += list.get(i).getList().size()+1;
                }
            return 0;
        }

        /**
         * Uses the same walk as getItemViewType: index 0 returns the group's date, and an index k
         * from 1 to the group size returns message k-1. For example, position 4 above returns the
         * first message of the second group, and positions past the end return null.
         */
        public Object getItem(int position) {
            int frist=0;

                for (int i = 0; i < list.size(); i ++) {
                       int index = position - frist;
                        if( index == 0 ) {
                                return list.get(i).getDate();
                        }
                        if( index  > 0 && index <= list.get(i).getList().size())
                                return list.get(i).getList().get(index - 1);
                        frist +=  list.get(i).getList().size()+1;
                }
                return null;
        }

        @Override
        public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
            // When a row cannot be recycled, Glide's memory cache is cleared before the default
            // answer is returned.
            Glide.get(mInflater.getContext()).clearMemory();
            return super.onFailedToRecycleView(holder);
        }

        /**
         * Holds the snapshot image and time text of a message row.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView_tv_camera_image;
        public TextView  textView_tv_camera_time;

        public MyViewHolder(View itemView) {
            super(itemView);
            imageView_tv_camera_image = (ImageView) itemView.findViewById(R.id.tv_camera_image);
            textView_tv_camera_time = (TextView) itemView.findViewById(R.id.tv_camera_time);


        }
    }

            /**
             * Holds the date text of a group header row.
             */
            public class DateViewHolder extends RecyclerView.ViewHolder {
                public TextView textView_tv_camera_date;
                public DateViewHolder(View itemView) {
                    super(itemView);
                    textView_tv_camera_date = (TextView) itemView.findViewById(R.id.tv_camera_date);
                }
    }

}

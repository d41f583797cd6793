/*
 * Lists share records in a RecyclerView, one row each with the nickname, email, creation time and
 * avatar. The avatar is loaded by Glide from the cloud API's userlogo path. The request carries a
 * Cookie header holding the first stored cookie's value as JSESSIONID, and row position sets its
 * load priority. removeItem deletes from the backing list and refreshes every row.
 */
package com.jaltevel.smartview.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.util.Util;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.entity.ShareToData;
import com.jaltevel.smartview.utils.PersistentCookieStore;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import okhttp3.Cookie;

/***
 * 用于展示分享设置的列表显示适配器
 *
 */
public class RemoveItemRecyclerAdapter extends RecyclerView.Adapter<RemoveItemRecyclerAdapter.RemoveItemViewHolder> {
    private Context context;
    private List<ShareToData> shareToDatas;
    private ShareToData shareToData;
    private PersistentCookieStore cookieStore;

    /**
     * Callbacks keyed by row position: one for a tap on the row content, which also passes the
     * tapped view, and one for the delete control.
     */
    public interface ItemOnClickListener {
        void contentOnClickListener(int position, View view);
        void deleteOnClickListener(int position);
    }


    /**
     * The list is kept by reference, so removeItem also shrinks the caller's list.
     */
    public RemoveItemRecyclerAdapter(Context context, List<ShareToData> shareToDataList, PersistentCookieStore cookieStore) {
       this.context = context;
       this.shareToDatas = shareToDataList;
       this.cookieStore = cookieStore;
    }

    @Override
    public RemoveItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recyclerview_item_layout,parent,false);

        //将创建好的view 传入ViewHolder
        RemoveItemViewHolder viewHolder = new RemoveItemViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RemoveItemViewHolder holder, int position) {
        //绑定数据到holder上面
        holder.shareName.setText(shareToDatas.get(position).getNickname());
        holder.shareEmail.setText(shareToDatas.get(position).getEmail());
        holder.shareTime.setText(shareToDatas.get(position).getCreateTime());
        Log.e("wl","-------getCreateTime:"+shareToDatas.get(position).getCreateTime());
        // The cookie store must hold at least one cookie, since get(0) on an empty list throws
        // IndexOutOfBoundsException during binding.
        Cookie c = cookieStore.getCookies().get(0);
        Log.v("cao", "-------c:" + c.name());
        String JSESSIONID = c.value();
        // The image URL is the fixed userlogo base plus the record's photo name.
        String uir = "https://mqtt.cloud.example:8080/cloud_platform_api/userlogo/" + shareToDatas.get(position).getPhoto();
        Log.e("as", "uir  :"+uir);
        // LazyHeaders attaches the session cookie to the image request itself, so Glide's fetch is
        // sent within the logged-in session.
        GlideUrl glideUrl = new GlideUrl(uir, new LazyHeaders.Builder()
                .addHeader("Cookie", "JSESSIONID=" + JSESSIONID)
                .build());
        Log.v("as", "position:" + position);
        // Images are requested only on the main thread; otherwise the event is just logged and the
        // row's image view is left as it was.
        if (Util.isOnMainThread()) {
            // Priority depends on position: row 0 gets HIGH, row 1 NORMAL, and every later row
            // LOW, so the top avatars are fetched first.
            if (position == 0) {
                Log.v("as", "position:" + position + " --Priority.LOW");
                // DiskCacheStrategy.ALL keeps both the downloaded and the resized image on disk;
                // item_img is shown until the load finishes.
                Glide.with(context)
                        .load(glideUrl)
                        .dontAnimate()
                        .skipMemoryCache(false)
                        .placeholder(R.drawable.item_img)
                        .priority(Priority.HIGH)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.sitem_img);
            } else if (position==1) {

                Glide.with(context)
                        .load(glideUrl)
                        .dontAnimate()
                        .skipMemoryCache(false)
                        .placeholder(R.drawable.item_img)
                        .priority(Priority.NORMAL)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.sitem_img);
            } else  {
                Log.v("as", "position:" + position + " --Priority.HIGH");
                Glide.with(context)
                        .load(glideUrl)
                        .dontAnimate()
                        .skipMemoryCache(false)
                        .placeholder(R.drawable.item_img)
                        .priority(Priority.LOW)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.sitem_img);
            }
        } else {
            Log.v("cao", "Glide 不在主线程上执行！！！！！");
        }
    }

    @Override
    public int getItemCount() {
        return shareToDatas.size();
    }

    /***
     * 布局对象
     */
    public class RemoveItemViewHolder extends RecyclerView.ViewHolder {

        public TextView shareName;
        public TextView shareEmail;
        public TextView shareTime;
        public TextView delete;
        public LinearLayout layout;
        public CircleImageView sitem_img;
        /**
         * Views are looked up once when the holder is created, so each bind only sets values.
         */
        public RemoveItemViewHolder(View itemView) {
            super(itemView);
            //初始化Holder
            shareName = (TextView) itemView.findViewById(R.id.tv_item_name);
            shareEmail = (TextView) itemView.findViewById(R.id.tv_item_email);
            shareTime = (TextView) itemView.findViewById(R.id.tv_item_sharetiem);
            delete = (TextView) itemView.findViewById(R.id.item_delete);
            layout = (LinearLayout) itemView.findViewById(R.id.item_remove_layout);
            sitem_img = (CircleImageView) itemView.findViewById(R.id.item_img);
        }
    }

    /**
     * 移除item项
     * @param position 移除item项所在的位置
     */
    public void removeItem(int position) {
            // position must be within 0 to size-1, or List.remove throws. notifyDataSetChanged
            // then rebinds every row instead of animating a single removal.
            shareToDatas.remove(position);//删除数据源
            notifyDataSetChanged();//刷新页面
    }
}

package com.jaltevel.smartview.entity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 多类型列表的 ViewHolder 基类，每种类型实现自己的数据绑定
 */
public abstract class TypeAbstractViewHolder<T> extends RecyclerView.ViewHolder {

    /** The serial number of the device this row shows. */
    protected String sn;

    public TypeAbstractViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindViewHolder(T model);

    /** Binds this row again on the main thread, unless it shows another device than uid by then. */
    protected void bindAgain(final String uid, final Object payload) {
        itemView.post(new Runnable() {
            @Override
            public void run() {
                if (uid.equals(sn) && itemView.getParent() instanceof RecyclerView && getAdapterPosition() != RecyclerView.NO_POSITION)
                    ((RecyclerView) itemView.getParent()).getAdapter().notifyItemChanged(getAdapterPosition(), payload);
            }
        });
    }
}

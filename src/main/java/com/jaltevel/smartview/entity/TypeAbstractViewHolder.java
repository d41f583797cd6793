package com.jaltevel.smartview.entity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 多类型列表的 ViewHolder 基类，每种类型实现自己的数据绑定
 */
public abstract class TypeAbstractViewHolder<T> extends RecyclerView.ViewHolder {

    public TypeAbstractViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindViewHolder(T model);
}

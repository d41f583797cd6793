package com.jaltevel.smartview.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Popup that shows a content view (the SD card info) centred across the screen, just below its
 * anchor, or above the anchor when there is not enough room below.
 */
public class VedioPopupWindow extends PopupWindow {
    private final Context mContext;
    private View mAnchorView;

    public VedioPopupWindow(Context context, int width, int height) {
        super(width, height);
        mContext = context;
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /** Sets what is shown and the view it is shown next to. */
    public void setView(View contentView, View anchorView) {
        setContentView(contentView);
        mAnchorView = anchorView;
    }

    /** Shows the popup next to the anchor given to setView. */
    public void show() {
        View content = getContentView();
        if (content == null || mAnchorView == null) return;
        int screenW = mContext.getResources().getDisplayMetrics().widthPixels;
        int screenH = mContext.getResources().getDisplayMetrics().heightPixels;
        int width = getWidth() > 0 ? getWidth() : screenW;
        content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int contentH = content.getMeasuredHeight();
        int[] loc = new int[2];
        mAnchorView.getLocationOnScreen(loc);
        int x = Math.max(0, (screenW - width) / 2);
        int below = loc[1] + mAnchorView.getHeight();
        int y = (below + contentH <= screenH || loc[1] < contentH) ? below : loc[1] - contentH;
        showAtLocation(mAnchorView, Gravity.TOP | Gravity.START, x, y);
    }
}

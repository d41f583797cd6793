package com.jaltevel.smartview.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps one scrolling child (a RecyclerView). Pulling down at the top shows the header view and,
 * when released past the header's height, starts a refresh (OnPullRefreshListener.onRefresh);
 * pushing up at the bottom shows the footer view and, released past the footer's height, starts
 * loading more (OnPushLoadMoreListener.onLoadMore). setRefreshing(true) / setLoadMore(true) start
 * the same from code; setRefreshing(false) / setLoadMore(false) hide the header / footer again.
 */
public class SuperSwipeRefreshLayout extends ViewGroup {

    public interface OnPullRefreshListener {
        void onRefresh();

        /** Current pull distance in px. */
        void onPullDistance(int distance);

        /** True once releasing would refresh, false when it no longer would. */
        void onPullEnable(boolean enable);
    }

    public interface OnPushLoadMoreListener {
        void onLoadMore();

        /** Current push distance in px. */
        void onPushDistance(int distance);

        /** True once releasing would load more, false when it no longer would. */
        void onPushEnable(boolean enable);
    }

    private static final float DRAG_RATE = 0.5f;
    private static final int MIN_TRIGGER_DP = 50;

    private View mTarget;
    private FrameLayout mHeadViewContainer;
    private FrameLayout mFooterViewContainer;
    private OnPullRefreshListener mPullListener;
    private OnPushLoadMoreListener mPushListener;
    private boolean mTargetScrollWithLayout = true;

    private boolean mRefreshing;
    private boolean mLoadMore;
    /** >0: header pulled down by this many px; <0: footer pushed up. */
    private int mOffset;

    private final int mTouchSlop;
    private final int mMinTrigger;
    private float mDownY;
    private float mStartY;
    private int mMode; // 0 none, 1 pull, -1 push
    private boolean mEnable;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMinTrigger = (int) (MIN_TRIGGER_DP * context.getResources().getDisplayMetrics().density);
    }

    private FrameLayout headContainer() {
        if (mHeadViewContainer == null) {
            mHeadViewContainer = new FrameLayout(getContext());
            addView(mHeadViewContainer);
        }
        return mHeadViewContainer;
    }

    public void setHeaderView(View child) {
        if (child == null) return;
        headContainer().removeAllViews();
        mHeadViewContainer.addView(child, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setFooterView(View child) {
        if (child == null) return;
        if (mFooterViewContainer == null) {
            mFooterViewContainer = new FrameLayout(getContext());
            addView(mFooterViewContainer);
        }
        mFooterViewContainer.removeAllViews();
        mFooterViewContainer.addView(child, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHeaderViewBackgroundColor(int color) {
        headContainer().setBackgroundColor(color);
    }

    /** true: the child moves with the header/footer; false: they slide over the child. */
    public void setTargetScrollWithLayout(boolean targetScrollWithLayout) {
        mTargetScrollWithLayout = targetScrollWithLayout;
        requestLayout();
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        mPullListener = listener;
    }

    public void setOnPushLoadMoreListener(OnPushLoadMoreListener listener) {
        mPushListener = listener;
    }

    /** true starts a refresh (header shown, onRefresh called); false ends it. */
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            if (mRefreshing) return;
            mLoadMore = false;
            mRefreshing = true;
            setOffset(pullTrigger());
            if (mPullListener != null) mPullListener.onRefresh();
        } else {
            mRefreshing = false;
            if (!mLoadMore) setOffset(0);
            mEnable = false;
        }
    }

    /** true starts loading more (footer shown, onLoadMore called); false ends it. */
    public void setLoadMore(boolean loadMore) {
        if (loadMore) {
            if (mLoadMore) return;
            mRefreshing = false;
            mLoadMore = true;
            setOffset(-pushTrigger());
            if (mPushListener != null) mPushListener.onLoadMore();
        } else {
            mLoadMore = false;
            if (!mRefreshing) setOffset(0);
            mEnable = false;
        }
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public boolean isLoadMore() {
        return mLoadMore;
    }

    private int pullTrigger() {
        return Math.max(mMinTrigger, mHeadViewContainer != null ? mHeadViewContainer.getMeasuredHeight() : 0);
    }

    private int pushTrigger() {
        return Math.max(mMinTrigger, mFooterViewContainer != null ? mFooterViewContainer.getMeasuredHeight() : 0);
    }

    private void setOffset(int offset) {
        if (mOffset != offset) {
            mOffset = offset;
            requestLayout();
            invalidate();
        }
    }

    private View getTarget() {
        if (mTarget == null || mTarget.getParent() != this) {
            mTarget = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != mHeadViewContainer && child != mFooterViewContainer) {
                    mTarget = child;
                    break;
                }
            }
        }
        return mTarget;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerW = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerH = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        View target = getTarget();
        if (target != null) {
            target.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(innerH, MeasureSpec.EXACTLY));
        }
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int exactW = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        if (mHeadViewContainer != null) mHeadViewContainer.measure(exactW, unspecified);
        if (mFooterViewContainer != null) mFooterViewContainer.measure(exactW, unspecified);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        View target = getTarget();
        if (target != null) {
            int top = getPaddingTop() + (mTargetScrollWithLayout ? mOffset : 0);
            target.layout(getPaddingLeft(), top, getPaddingLeft() + target.getMeasuredWidth(),
                    top + target.getMeasuredHeight());
        }
        if (mHeadViewContainer != null) {
            int hh = mHeadViewContainer.getMeasuredHeight();
            int bottom = Math.max(mOffset, 0);
            mHeadViewContainer.layout(0, bottom - hh, width, bottom);
        }
        if (mFooterViewContainer != null) {
            int fh = mFooterViewContainer.getMeasuredHeight();
            int top = height + Math.min(mOffset, 0);
            mFooterViewContainer.layout(0, top, width, top + fh);
        }
    }

    private boolean canChildScrollUp() {
        View target = getTarget();
        return target != null && target.canScrollVertically(-1);
    }

    private boolean canChildScrollDown() {
        View target = getTarget();
        return target != null && target.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || mLoadMore || getTarget() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mMode = 0;
                mEnable = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == 0) {
                    float dy = ev.getY() - mDownY;
                    if (dy > mTouchSlop && mPullListener != null && !canChildScrollUp()) {
                        mMode = 1;
                        mStartY = mDownY + mTouchSlop;
                    } else if (dy < -mTouchSlop && mPushListener != null && !canChildScrollDown()) {
                        mMode = -1;
                        mStartY = mDownY - mTouchSlop;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMode = 0;
                break;
        }
        return mMode != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || mLoadMore) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mMode = 0;
                mEnable = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - mDownY;
                if (mMode == 0) {
                    if (dy > mTouchSlop && mPullListener != null && !canChildScrollUp()) {
                        mMode = 1;
                        mStartY = mDownY + mTouchSlop;
                    } else if (dy < -mTouchSlop && mPushListener != null && !canChildScrollDown()) {
                        mMode = -1;
                        mStartY = mDownY - mTouchSlop;
                    } else {
                        return true;
                    }
                }
                int distance = (int) ((ev.getY() - mStartY) * DRAG_RATE);
                if (mMode == 1) {
                    distance = Math.max(0, distance);
                    setOffset(distance);
                    mPullListener.onPullDistance(distance);
                    boolean enable = distance >= pullTrigger();
                    if (enable != mEnable) {
                        mEnable = enable;
                        mPullListener.onPullEnable(enable);
                    }
                } else {
                    distance = Math.max(0, -distance);
                    setOffset(-distance);
                    mPushListener.onPushDistance(distance);
                    boolean enable = distance >= pushTrigger();
                    if (enable != mEnable) {
                        mEnable = enable;
                        mPushListener.onPushEnable(enable);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int mode = mMode;
                boolean release = mEnable && ev.getActionMasked() == MotionEvent.ACTION_UP;
                mMode = 0;
                mEnable = false;
                if (release && mode == 1) {
                    setRefreshing(true);
                } else if (release && mode == -1) {
                    setLoadMore(true);
                } else {
                    setOffset(0);
                }
                return false;
            }
        }
        return true;
    }
}

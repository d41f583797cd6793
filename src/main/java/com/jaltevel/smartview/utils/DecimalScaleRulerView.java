package com.jaltevel.smartview.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Horizontal time ruler for one day, in minutes (0 - 1440 = 00:00 - 24:00). The value under the
 * centre pointer is the selected time. Recorded spans (TimePart) are drawn as bars under the
 * scale. Dragging sideways moves the scale; when the finger is lifted the value is rounded to the
 * span and the listener gets "HH:mm:ss" and the value.
 */
public class DecimalScaleRulerView extends View {

    /** A recorded span, start and end time of day (end inclusive, to the minute). */
    public static class TimePart {
        public int sHour, sMinute, sSeconds;
        public int eHour, eMinute, eSeconds;

        public TimePart(int sHour, int sMinute, int sSeconds, int eHour, int eMinute, int eSeconds) {
            this.sHour = sHour;
            this.sMinute = sMinute;
            this.sSeconds = sSeconds;
            this.eHour = eHour;
            this.eMinute = eMinute;
            this.eSeconds = eSeconds;
        }

        float startMinutes() {
            return sHour * 60 + sMinute + sSeconds / 60f;
        }

        /** End of the span: the end minute counts as recorded, so the bar runs to its end. */
        float endMinutes() {
            return eHour * 60 + eMinute + (eSeconds > 0 ? eSeconds / 60f : 1f);
        }
    }

    public interface OnValueChangeListener {
        /** time is "HH:mm:ss" for value minutes since midnight. */
        void onValueChange(String time, float value);
    }

    private float mValue = 0;
    private float mMinValue = 0;
    private float mMaxValue = 1440;
    private int mSpanValue = 1;
    private volatile List<TimePart> mTimeParts = Collections.emptyList();
    private OnValueChangeListener mListener;

    private final float mDensity;
    /** px for one minute. */
    private final float mUnitPx;
    private final int mTouchSlop;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mDownX;
    private float mLastX;
    private boolean mDragging;

    public DecimalScaleRulerView(Context context) {
        this(context, null);
    }

    public DecimalScaleRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mUnitPx = 1.5f * mDensity;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setStrokeWidth(mDensity);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(11 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mPartPaint.setColor(0xFF4CAF50);
        mPointerPaint.setColor(Color.RED);
        mPointerPaint.setStrokeWidth(2 * mDensity);
    }

    /**
     * @param defaultValue the value shown first
     * @param minValue     smallest value (minutes)
     * @param maxValue     largest value (minutes)
     * @param spanValue    values are rounded to this step when a drag ends
     */
    public void initViewParam(float defaultValue, float minValue, float maxValue, int spanValue) {
        mMinValue = minValue;
        mMaxValue = Math.max(minValue, maxValue);
        mSpanValue = spanValue > 0 ? spanValue : 1;
        mValue = clamp(defaultValue);
        invalidate();
    }

    public void setValueChangeListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    /** Replaces the recorded spans; may be called from any thread. */
    public void setTimeParts(List<TimePart> parts) {
        mTimeParts = parts == null ? Collections.<TimePart>emptyList() : new ArrayList<>(parts);
        postInvalidate();
    }

    private float clamp(float v) {
        return Math.max(mMinValue, Math.min(mMaxValue, v));
    }

    private static String format(float value) {
        int total = Math.round(value);
        return String.format(Locale.US, "%02d:%02d:00", total / 60, total % 60);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) (80 * mDensity);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float centerX = w / 2f;
        float textY = 14 * mDensity;
        float baseY = h * 0.45f;

        // recorded spans under the scale
        float partTop = h * 0.62f;
        float partBottom = h * 0.85f;
        for (TimePart p : mTimeParts) {
            float l = centerX + (p.startMinutes() - mValue) * mUnitPx;
            float r = centerX + (p.endMinutes() - mValue) * mUnitPx;
            if (r < 0 || l > w) continue;
            canvas.drawRect(Math.max(0, l), partTop, Math.min(w, r), partBottom, mPartPaint);
        }

        // scale: a tick every 10 minutes, a long tick and a label every hour
        canvas.drawLine(0, baseY, w, baseY, mLinePaint);
        float first = Math.max(mMinValue, mValue - centerX / mUnitPx);
        float last = Math.min(mMaxValue, mValue + centerX / mUnitPx);
        int start = (int) Math.ceil(first / 10f) * 10;
        for (int m = start; m <= last; m += 10) {
            float x = centerX + (m - mValue) * mUnitPx;
            boolean hour = m % 60 == 0;
            float len = (hour ? 14 : 7) * mDensity;
            canvas.drawLine(x, baseY - len, x, baseY, mLinePaint);
            if (hour) {
                canvas.drawText(String.format(Locale.US, "%02d:00", m / 60), x, baseY + 12 * mDensity, mTextPaint);
            }
        }

        // pointer and the selected time
        canvas.drawLine(centerX, textY + 4 * mDensity, centerX, h, mPointerPaint);
        canvas.drawText(format(mValue).substring(0, 5), centerX, textY, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mLastX = x;
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
                    mDragging = true;
                    mLastX = x;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    mValue = clamp(mValue - (x - mLastX) / mUnitPx);
                    mLastX = x;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    mValue = clamp(Math.round(mValue / mSpanValue) * (float) mSpanValue);
                    invalidate();
                    if (mListener != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        mListener.onValueChange(format(mValue), mValue);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}

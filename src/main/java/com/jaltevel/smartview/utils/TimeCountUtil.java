package com.jaltevel.smartview.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Count-down for the "get code" button: while it runs the button is disabled and shows the
 * seconds left ("120s", "119s", ...); when it ends the original text comes back and the button
 * is enabled again.
 */
public class TimeCountUtil extends CountDownTimer {
    private final TextView mButton;
    private final CharSequence mText;

    public TimeCountUtil(TextView button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        mButton = button;
        mText = button.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mButton.setEnabled(false);
        mButton.setClickable(false);
        mButton.setText((millisUntilFinished + 999) / 1000 + "s");
    }

    @Override
    public void onFinish() {
        mButton.setText(mText);
        mButton.setClickable(true);
        mButton.setEnabled(true);
    }
}

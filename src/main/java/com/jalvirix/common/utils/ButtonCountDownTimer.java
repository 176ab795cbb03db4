/*
 * Drives a TextView through a countdown: each tick disables it and shows the whole seconds left
 * followed by 秒, and on finish it shows the reload string resource and enables it again.
 */
package com.jalvirix.common.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.quanliucheng.jxrmyy.R;

public class ButtonCountDownTimer extends CountDownTimer {
    private TextView button;
    private int finishedTextRes;
    private String label;

    public ButtonCountDownTimer(long millisInFuture, long countDownInterval,TextView button,String label) {
        super(millisInFuture, countDownInterval);
        this.button   = button;
        this.finishedTextRes = R.string.reload;
        this.label = label;
    }

    @Override
    public void onFinish() {
        button.setText(finishedTextRes);
        button.setEnabled(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setEnabled(false);
        // Integer division rounds down, so 4999 ms remaining shows as 4秒 and the final partial
        // second can show 0秒.
        button.setText(millisUntilFinished / 1000+"秒");
    }
}

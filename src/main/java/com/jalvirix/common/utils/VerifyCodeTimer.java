/*
 * Runs a 60-second countdown in one-second steps on a TextView; each tick disables it and shows
 * the seconds left, rounded up, followed by s, and on finish it shows the reload string resource
 * and enables it again.
 */
package com.jalvirix.common.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.jalvirix.common.log.LogManager;
import com.quanliucheng.jxrmyy.R;

/**
 * 获取验证码的倒计时，倒计时期间按钮显示剩余秒数
 */
public class VerifyCodeTimer extends CountDownTimer {
    private static final long TOTAL_MILLIS = 60 * 1000;//1分钟
    private static final long INTERVAL_MILLIS = 1 * 1000; 	     	//1秒
    private TextView button;
    private String defaultText;
    private int idleTextRes;

    public VerifyCodeTimer(long millisInFuture, long countDownInterval,TextView button,String defaultText) {
        super(millisInFuture, countDownInterval);
        this.button = button;
        this.idleTextRes = R.string.reload;
        this.defaultText = defaultText;
    }

    /**
     * Builds a timer with the fixed 60 s and 1 s settings and starts it at once; keep the returned
     * timer to cancel it later.
     */
    public static VerifyCodeTimer startCountdown(TextView button) {
        String defaultText = button.getContext().getString(R.string.erification_code_obtain);
        VerifyCodeTimer counter = new VerifyCodeTimer(TOTAL_MILLIS, INTERVAL_MILLIS, button, defaultText);
        counter.start();
        return counter;
    }

    @Override
    public void onFinish() {
        button.setText(idleTextRes);
        button.setEnabled(true);

    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Float division keeps the fraction before rounding up, so 59400 ms gives 59.4, then 60,
        // and "60s" is shown; with integer division 59 would be shown.
        double cell = Math.ceil(millisUntilFinished/1000f);
        int second = (int)cell;
        LogManager.logDebug("MyCountTimer", " millisUntilFinished : " + millisUntilFinished + " bigDecimal :  second : " + second + " cell : " + cell);
        button.setEnabled(false);
        button.setText(second + "s");
    }
}

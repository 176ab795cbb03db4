/*
 * Shows centred white text on a custom background as a toast, from any thread, by posting the work
 * to the application's main handler. Both methods rebuild the view on one static Toast that is
 * created on first use and then reused, so each call replaces the view, gravity and duration of
 * the one before. The views are built with the application context.
 */
package com.jalvirix.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.jalvirix.ui.MyApplication;
import com.quanliucheng.jxrmyy.R;

public class ToastUtils {
    /**
     * Shared by both methods and touched only inside the posted runnables, so only on the main
     * thread.
     */
    static Toast toast;

    public static void showToastText(Context context, String text, int duration) {
        final String str = text;
        final int i = duration;
        // Posting lets background threads call this; the toast appears when the main looper runs
        // the task, not before this method returns.
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Null or empty text shows nothing and leaves the shared toast unchanged.
                if (!TextUtils.isEmpty(str)) {
                    Context contextItem = MyApplication.getAppContext();
                    if (ToastUtils.toast == null) {
                        ToastUtils.toast = new Toast(contextItem);
                    }
                    // Gravity and offsets are set again on each call because the toast object is
                    // reused.
                    ToastUtils.toast.setGravity(Gravity.CENTER, 0, 0);
                    LinearLayout layout = new LinearLayout(contextItem);
                    layout.setBackgroundResource(R.drawable.background_toast);
                    TextView tv = new TextView(contextItem);
                    tv.setText(str);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(16.0f);
                    tv.setTextColor(Color.WHITE);
                    WindowManager wm = (WindowManager) contextItem.getApplicationContext().getSystemService("window");
                    DisplayMetrics dm = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(dm);
                    int width = dm.widthPixels;
                    tv.setGravity(Gravity.CENTER);
                    // The layout spans the width less the c32 margin on each side.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int margin = (int) contextItem.getResources().getDimension(R.dimen.c32);
                    lp.setMargins(margin, 0, margin, 0);
                    layout.setLayoutParams(lp);
                    layout.addView(tv);
                    // The new layout replaces whatever view the previous call set.
                    ToastUtils.toast.setView(layout);
                    // Any duration other than LENGTH_SHORT becomes LENGTH_LONG.
                    if (i == Toast.LENGTH_SHORT) {
                        ToastUtils.toast.setDuration(Toast.LENGTH_SHORT);
                    } else {
                        ToastUtils.toast.setDuration(Toast.LENGTH_LONG);
                    }
                    if (!(ToastUtils.toast instanceof Toast)) {
                        ToastUtils.toast.show();
                    } else {
                        VdsAgent.showToast(ToastUtils.toast);
                    }
                }
            }
        });
    }

    public static void showToastRes(Context context, int resId, int duration) {
        final int i = resId;
        final int i2 = duration;
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Unlike the text variant, nothing is checked before the toast is built, so every
                // call shows something.
                Context contextItem = MyApplication.getAppContext();
                if (ToastUtils.toast == null) {
                    ToastUtils.toast = new Toast(contextItem);
                }
                ToastUtils.toast.setGravity(Gravity.CENTER, 0, 0);
                LinearLayout layout = new LinearLayout(contextItem);
                layout.setBackgroundResource(R.drawable.background_toast);
                TextView tv = new TextView(contextItem);
                // resId must name a string resource; otherwise setText throws
                // Resources.NotFoundException inside the posted task.
                tv.setText(i);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(16.0f);
                tv.setTextColor(Color.WHITE);
                WindowManager wm = (WindowManager) contextItem.getApplicationContext().getSystemService("window");
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
                tv.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = (int) contextItem.getResources().getDimension(R.dimen.c32);
                lp.setMargins(margin, 0, margin, 0);
                layout.setLayoutParams(lp);
                layout.addView(tv);
                ToastUtils.toast.setView(layout);
                if (i2 == Toast.LENGTH_SHORT) {
                    ToastUtils.toast.setDuration(Toast.LENGTH_SHORT);
                } else {
                    ToastUtils.toast.setDuration(Toast.LENGTH_LONG);
                }
                if (!(ToastUtils.toast instanceof Toast)) {
                    ToastUtils.toast.show();
                } else {
                    VdsAgent.showToast(ToastUtils.toast);
                }
            }
        });
    }
}

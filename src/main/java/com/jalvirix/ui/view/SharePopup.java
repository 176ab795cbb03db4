/*
 * Shows a full-width sheet of share targets and routes each tap to a sharing platform. initView
 * inflates custom_board and makes this popup the click handler for every button and row. onClick
 * first tells the optional ShareListener about the tap, then either dismisses or calls shareTo
 * with the matching SHARE_MEDIA value. shareTo hands the activity, the platform and a callback to
 * shareService.a. That callback maps a result code of 200 to a numeric platform code for the
 * listener, logs the outcome and dismisses the popup.
 */
package com.jalvirix.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.log.LogManager;
import com.quanliucheng.jxrmyy.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.n;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * 分享Popup框
 * 
 */
public class SharePopup extends PopupWindow implements View.OnClickListener {

    /**
     * Log tag used by every debug message in this class.
     */
    private String TAG = "CustomShareBoard";
    /**
     * Optional, and read at each click and each result, so it may be set after construction.
     */
    private ShareListener listener;
    private Activity activity;
    //处理分享逻辑
    private UMSocialService shareService;

    public interface ShareListener {
        public void onPlatformShared(int shareType);
        public void onBoardClick();
    }

    public SharePopup(Activity activity, UMSocialService shareService) {
        super(activity);
        this.activity = activity;
        this.shareService = shareService;
        initView(activity);
    }

    private void initView(Context context) {
        // Inflated with a null parent, so the root layout params in custom_board are not applied;
        // the size comes from setWidth and setHeight below.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_board,null);

        view.findViewById(R.id.wechat).setOnClickListener(this);
        view.findViewById(R.id.wechat_circle).setOnClickListener(this);
        view.findViewById(R.id.qq).setOnClickListener(this);
        view.findViewById(R.id.qzone).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        // Each target has both an icon view and a row view wired to this handler; onClick treats
        // each pair as one target.
        view.findViewById(R.id.weixin_relayout).setOnClickListener(this);
        view.findViewById(R.id.weixincircle_relayout).setOnClickListener(this);
        view.findViewById(R.id.qq_relayout).setOnClickListener(this);
        view.findViewById(R.id.sina_relayout).setOnClickListener(this);

        setContentView(view);
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup receive key events, such as back, while it is shown.
        this.setFocusable(true);
        // 实例化一个BitmapDrawable
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setTouchable(true);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);

        int id = v.getId();
        // Fires for every tap, cancel included, before the tap is routed.
        if (listener != null) {
            listener.onBoardClick();
        }

        switch (id) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.weixin_relayout:
            case R.id.wechat:
                shareTo(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.weixincircle_relayout:
            case R.id.wechat_circle:
                shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.qq_relayout:
            case R.id.qq:
                shareTo(SHARE_MEDIA.QQ);
                break;
            case R.id.sina_relayout:
            case R.id.qzone:
                shareTo(SHARE_MEDIA.SINA);
                break;
        }
    }

    private void shareTo(SHARE_MEDIA platform) {
        // The anonymous listener overrides two methods named a. The no-argument one does nothing;
        // only the three-argument one acts on a result.
        shareService.a(activity, platform, new SocializeListeners.SnsPostListener() {
            @Override
            public void a() {
            }

            @Override
            public void a(SHARE_MEDIA platform, int eCode, n entity) {
                String showText = platform.toString();
                // Only a code of 200 counts as success. Every other code takes the failure branch,
                // and the listener is not told.
                if (eCode == 200) {
                    showText += "平台分享成功";
                    LogManager.logDebug(TAG, "分享成功platform=" + platform);
                    LogManager.logDebug(TAG, "分享成功platform="+ platform.equals(SHARE_MEDIA.QQ));

                    // WEIXIN, WEIXIN_CIRCLE, QQ and SINA report 1, 2, 4 and 8, one distinct power
                    // of two each. A success on any other platform reaches no listener call.
                    if (platform.equals(SHARE_MEDIA.WEIXIN)) {
                        if (listener != null) {
                            listener.onPlatformShared(1);
                        }
                    } else if (platform.equals(SHARE_MEDIA.WEIXIN_CIRCLE)) {
                        if (listener != null) {
                            listener.onPlatformShared(2);
                        }
                    } else if (platform.equals(SHARE_MEDIA.QQ)) {
                        if (listener != null) {
                            listener.onPlatformShared(4);
                        }
                    } else if (platform.equals(SHARE_MEDIA.SINA)) {
                        if (listener != null) {
                            listener.onPlatformShared(8);
                        }
                    }
                } else {
                    showText += "平台分享失败";
                    LogManager.logDebug(TAG, "分享失败platform=" + platform);
                }
                // The popup closes after every result, success or failure.
                dismiss();
            }
        });
    }

    /**
     * Passing null stops further callbacks.
     */
    public void setShareListener(ShareListener listener) {
        this.listener = listener;
    }
}

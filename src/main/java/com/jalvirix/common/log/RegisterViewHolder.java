/*
 * Binds an appointment or registration order onto views already present in an activity's layout.
 * The views are looked up by id once, in the constructor. The mode passed to create hides groups
 * of views, and three bind methods then fill different subsets of the same views. Clicks on the
 * comment view go to a listener that can be set at any time after construction. The holder keeps
 * no order data of its own; each bind writes straight into the views.
 */
package com.jalvirix.common.log;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.image2.ImageLoader;
import com.jalvirix.entities.CommentItem;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.quanliucheng.jxrmyy.R;

/**
 * 通用预约挂号订单
 */
public class RegisterViewHolder {

    private Activity activity;
    private LinearLayout numberLayout;
    private TextView reserveIdView;
    private TextView statusView;
    private ImageView avatarView;
    private TextView doctorNameView;
    private TextView doctorRankView;
    private TextView departmentView;
    private TextView hospitalView;
    private TextView commentView;
    private LinearLayout userLayout;
    private TextView nameView;
    private TextView timeView;
    private TextView feeView;
    private LinearLayout priceLayout;

    private OnCommentClickListener listener;

    /**
     * Public, non-final ints; any mode other than 1, 2 or 3, including MODE_DEFAULT, leaves every
     * view visible.
     */
    public static int MODE_DEFAULT = 0;
    public static int MODE_HIDE_PRICE = 1;
    public static int MODE_HIDE_PATIENT = 2;
    public static int MODE_HIDE_COMMENT = 3; //隐藏评价按钮

    /**
     * The activity's content view must already contain every id used below; a missing view gives
     * null and the constructor then throws on the first call to it.
     */
    public static RegisterViewHolder create(@NonNull Activity activity, int mode) {
        return new RegisterViewHolder(activity, mode);
    }

    private RegisterViewHolder(Activity activity, int mode) {
        this.activity = activity;
        numberLayout = (LinearLayout) activity.findViewById(R.id.ll_number);
        reserveIdView = (TextView) activity.findViewById(R.id.tv_reserveid);
        statusView = (TextView) activity.findViewById(R.id.quhao);
        avatarView = (ImageView) activity.findViewById(R.id.img_icon);
        doctorNameView = (TextView) activity.findViewById(R.id.tv_doctorName);
        doctorRankView = (TextView) activity.findViewById(R.id.tv_doctorRank);
        departmentView = (TextView) activity.findViewById(R.id.tv_doctor_depart);
        hospitalView = (TextView) activity.findViewById(R.id.tv_hospital);
        commentView = (TextView) activity.findViewById(R.id.tv_comment);
        userLayout = (LinearLayout) activity.findViewById(R.id.user_ll);
        nameView = (TextView) activity.findViewById(R.id.tv_name);
        timeView = (TextView) activity.findViewById(R.id.tv_time);
        priceLayout = (LinearLayout) activity.findViewById(R.id.ll_price);
        feeView = (TextView) activity.findViewById(R.id.tv_fee);

        // Price mode hides the number, comment and price views; patient mode hides the number,
        // comment and user views; comment mode hides only the comment view.
        if (mode == MODE_HIDE_PRICE) {
            numberLayout.setVisibility(View.GONE);
            commentView.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);
        } else if (mode == MODE_HIDE_PATIENT) {
            numberLayout.setVisibility(View.GONE);
            commentView.setVisibility(View.GONE);
            userLayout.setVisibility(View.GONE);
        } else if (mode == MODE_HIDE_COMMENT) {
            commentView.setVisibility(View.GONE);
        }

        // The listener field is read at click time, so a listener set after create still receives
        // clicks; clicks before one is set are ignored.
        commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                // Reports the click to the analytics agent before dispatching it.
                VdsAgent.onClick(this, v);
                if (listener != null) {
                    listener.onCommentClick();
                }
            }
        });
    }

    public void bindRegister(MyRegisterHospitalEntity item) {
        // A null item leaves every view as it was.
        if (item != null) {
            ImageLoader.loadImage(item.doctorphoto, avatarView, avatarView.getContext());
            // Null or empty strings are shown as empty text.
            doctorNameView.setText(!TextUtils.isEmpty(item.doctorname) ? item.doctorname : "");
            doctorRankView.setText(!TextUtils.isEmpty(item.doctorrank) ? item.doctorrank : "");
            departmentView.setText(!TextUtils.isEmpty(item.departmentname) ? item.departmentname : "");
            hospitalView.setText(!TextUtils.isEmpty(item.hospitalname) ? item.hospitalname : "");
            nameView.setText(!TextUtils.isEmpty(item.realname) ? item.realname : "");
            // Date and time are joined with no separator, e.g. "A"+"B" shows "AB", whereas
            // bindReserve inserts a space; a null part shows as "null".
            timeView.setText(item.regdate + item.regtime);
            // Concatenation with "" turns the fee into its string form, whatever its type.
            feeView.setText("" + item.bsregisterfee);
        }
    }

    /**
     * Fills only the avatar, doctor and hospital views; the order, patient, time and fee views
     * keep their previous content.
     */
    public void bindComment(CommentItem  item){
        if (item != null) {
            ImageLoader.loadImage(item.doctorPhoto, avatarView,
                    avatarView.getContext());
            doctorNameView.setText(!TextUtils.isEmpty(item.doctorName) ? item.doctorName : "");
            doctorRankView.setText(!TextUtils.isEmpty(item.doctorRank) ? item.doctorRank : "");
            departmentView.setText(!TextUtils.isEmpty(item.departmentName) ? item.departmentName : "");
            // The hospital name is passed as is, without the empty-string fallback used above.
            hospitalView.setText(item.hospitalName);
        }
    }

    public void bindReserve(MyRegisterHospitalEntity item) {
        // The comment button is hidden here whatever the mode, and even when item is null.
        commentView.setVisibility(View.GONE);
        if (item != null) {
            ImageLoader.loadImage(item.doctorphoto, avatarView, avatarView.getContext());
            doctorNameView.setText(!TextUtils.isEmpty(item.doctorname) ? item.doctorname : "");
            doctorRankView.setText(!TextUtils.isEmpty(item.doctorrank) ? item.doctorrank : "");
            departmentView.setText(!TextUtils.isEmpty(item.departmentname) ? item.departmentname : "");
            hospitalView.setText(!TextUtils.isEmpty(item.hospitalname) ? item.hospitalname : "");
            // Falls back to the order number when the reservation id is null or empty.
            String reserveid = TextUtils.isEmpty(item.reserveid) ? item.orderno : item.reserveid;
            reserveIdView.setText(reserveid);
            nameView.setText(!TextUtils.isEmpty(item.realname) ? item.realname : "");
            timeView.setText(item.regdate + " " + item.regtime);
            feeView.setText("" + item.bsregisterfee);
            this.updateStatus(item.status, item.regtype);
        }
    }

    /**
     * 根据订单状态码，更新状态显示
     */
    private void updateStatus(int status, int regType) {
        // Status 0 shows "已预约", or "已挂号" when regType is 1. Statuses 1–5, 11 and 12 map to fixed
        // texts, and status 7 with regType 1 shows "挂号失败". Any other combination falls back to
        // "已预约"; for example status 7 with regType 0 gives "已预约".
        if (status == 0) {
            statusView.setText("已预约");
            if (regType == 1) {
                statusView.setText("已挂号");
            }
        } else if (status == 1) {
            statusView.setText("已退号");
        } else if (status == 2) {
            statusView.setText("爽约");
        } else if (status == 3) {
            statusView.setText("已就诊");
        } else if (status == 4) {
            statusView.setText("已取号");
        } else if (status == 5) {
            statusView.setText("已停诊");
        } else if (status == 11) {
            statusView.setText("请就诊");
        } else if (status == 12) {
            statusView.setText("挂号成功");
        } else {
            if (regType == 1 && status == 7) {
                statusView.setText("挂号失败");
            } else {
                statusView.setText("已预约");
            }
        }
    }

    /**
     * Replaces any previous listener; passing null makes later clicks do nothing.
     */
    public void setOnCommentClickListener(OnCommentClickListener listener) {
        this.listener = listener;
    }

    /**
     * 评价点击回调
     */
    public interface OnCommentClickListener {
        public void onCommentClick();
    }
}

/*
 * Shows a pending registration taken from the intent's serialized map and lets the user pick one
 * of two payment options. It then starts a third-party payment through PayRequestHelper, with this
 * activity receiving the callbacks. Between onCreate and onDestroy it also listens on
 * CallbackDispatcher for "SUCCESS" and "FAIL" strings. On "SUCCESS" it re-checks the order using
 * orderNo, which is stored only by an onAlipayInfo order callback, so that callback must arrive
 * first. A verify callback finishes with RESULT_OK, while onError and most onPayResult calls open
 * the fail page and finish with RESULT_CANCELED.
 */
package com.jalvirix.ui.activity.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvirix.api.PayRequestHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.listener.OnInputListener;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付挂号费
 * 
 */
public class PayRegistrationFeeActivty extends BaseActivity implements
        View.OnClickListener, OnInputListener, PayRequestHelper.Callback {

    private static final String TAG = "PayRegistrationFeeActivty";

    /**
     * Key of a serialized HashMap extra whose "entity" entry must hold the
     * MyRegisterHospitalEntity; getRegisterEntity casts both without checks.
     */
    public static final String EXTRA_MAP = "extra_map";
    /**
     * Card number extra, forwarded as the medicalCard argument of the payment request.
     */
    public static final String EXTRA_CARD_NO = "extra_card_no";

    private MyRegisterHospitalEntity registerEntity;
    private ImageView alipaySelected, wxpaySelected;
    private Button confirmButton;

    /**
     * Stays null until an onAlipayInfo action containing URL_ORDER_WECHAT supplies "orderNo";
     * onInput passes it to checkPayOrder as it is.
     */
    private String orderNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_registration_fee);

        // Must run before initViews, which reads every displayed field from registerEntity.
        registerEntity = getRegisterEntity();

        initViews();
        registerEventBus();
    }

    private MyRegisterHospitalEntity getRegisterEntity() {
        // A missing extra makes map null and the next line throws, so callers must always put the
        // map under EXTRA_MAP.
        HashMap map = (HashMap) getIntent().getSerializableExtra(EXTRA_MAP);
        return (MyRegisterHospitalEntity) map.get("entity");
    }

    private String getCardNo() {
        return getIntent().getStringExtra(EXTRA_CARD_NO);
    }

    private void initViews() {
        TitleBarHelper.create(this, 0, getString(R.string.pay_register_fee));

        TextView hospitalView = (TextView) findViewById(R.id.tv_hospital);
        TextView doctorNameView = (TextView) findViewById(R.id.tv_doctorName);
        TextView doctorDepartView = (TextView) findViewById(R.id.tv_doctor_depart);
        TextView nameView = (TextView) findViewById(R.id.tv_name);
        TextView dateView = (TextView) findViewById(R.id.tv_date);
        TextView timeView = (TextView) findViewById(R.id.tv_time);
        TextView feeView = (TextView) findViewById(R.id.tv_fee);

        hospitalView.setText(registerEntity.hospitalname);
        doctorNameView.setText(registerEntity.doctorname);
        doctorDepartView.setText(registerEntity.departmentname);
        nameView.setText(registerEntity.realname);
        dateView.setText(registerEntity.regdate);
        timeView.setText(registerEntity.regtime);
        feeView.setText(getString(R.string.money_rmb, registerEntity.registerfee));

        alipaySelected = (ImageView) findViewById(R.id.img_selected);
        wxpaySelected = (ImageView) findViewById(R.id.img_selected_2);

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        findViewById(R.id.layout_alipay).setOnClickListener(this);
        findViewById(R.id.layout_wxpay).setOnClickListener(this);
    }

    /**
     * Turns the UI state into a channel code: a visible Alipay mark gives 2, otherwise a visible
     * WeChat mark gives 3, otherwise 4. It returns -1 when the pay-way section is hidden.
     */
    private int getSelectedPayWay() {
        if (findViewById(R.id.layout_pay_way).getVisibility() == View.VISIBLE) {
            return (alipaySelected.getVisibility() == View.VISIBLE) ? 2
                    : ((wxpaySelected.getVisibility() == View.VISIBLE) ? 3
                            : 4);
        } else {
            return -1;
        }
    }

    /**
     * 0 marks Alipay and 1 marks WeChat, each hiding the other mark; any other value leaves both
     * marks as they were.
     */
    private void selectPayWay(int payType) {
        if (payType == 0) {
            alipaySelected.setVisibility(View.VISIBLE);
            wxpaySelected.setVisibility(View.INVISIBLE);
        } else if (payType == 1) {
            alipaySelected.setVisibility(View.INVISIBLE);
            wxpaySelected.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 发起第三方支付请求
     */
    private void requestPayment(int bizType, int riid, String amount, String medicalCard) {
        // bizType is the channel code from onClick and is sent twice: once to the helper and once
        // as the last string argument.
        PayRequestHelper helper = new PayRequestHelper(this, this, bizType);
        // Reads the shared hospital at call time, so it must already be set before confirm is
        // pressed; the patient is the registration's family member in the cache.
        Hospital hospital = HospitalHolder.getInstance().hospital;
        // The cache key is built from the registration id, e.g. riid 57 gives "familyid=57"; the
        // found member supplies cid and name below.
        FamilyMember family = CacheEntityDao.findCacheEntity(this, "familyid=" + riid, null, false);
        helper.requestThirdPartyPay(amount,
                String.valueOf(riid),
                medicalCard,
                hospital.name,
                hospital.code,
                family.cid,
                hospital.pkregHospitalId,
                family.name,
                "3",
                String.valueOf(bizType));
    }

    private void registerEventBus() {
        // Paired with the removal in onDestroy, so onInput only receives strings while this
        // activity exists.
        CallbackDispatcher.getInstance().addInputListener(this);
    }

    private void unregisterEventBus() {
        CallbackDispatcher.getInstance().removeInputListener(this);
    }

    /**
     * Repacks the same entity under "entity", which is the key PayRegistrationFeeFailActivity
     * reads from its own EXTRA_MAP extra.
     */
    private void goToFailPage() {
        HashMap map = new HashMap();
        map.put("entity", registerEntity);

        Intent intent = new Intent(this, PayRegistrationFeeFailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(PayRegistrationFeeFailActivity.EXTRA_MAP, map);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            int payWay = getSelectedPayWay();
            // -1 means the pay-way section is hidden: the user gets a toast and no request is
            // sent.
            if (payWay == -1) {
                showToastRes(this, R.string.pay_choose_way_tip, true);
                return;
            }
            if (payWay == 0) {
                payWay = 2;
            } else if (payWay == 1) {
                payWay = 3;
            }

            // The dialog stays up until onInput "FAIL", a verify callback, onPayResult or onError
            // dismisses it.
            showCancelableLoading(this, false);

            // 付款的渠道
            requestPayment(payWay, registerEntity.riid, registerEntity.registerfee, getCardNo());
        } else if (v.getId() == R.id.layout_alipay) {
            selectPayWay(0);
        } else if (v.getId() == R.id.layout_wxpay) {
            selectPayWay(1);
        }
    }

    @Override
    public void onInput(String inputString) {
        // 监听微信支付
        if (inputString.equals("SUCCESS")) {
            // 微信支付成功后再次查询该订单
            new PayRequestHelper(this, this, 3).checkPayOrder(orderNo, 1);
        } else if (inputString.equals("FAIL")) {
            dismissLoadingDialog();

            showToastRes(this, R.string.toast_pay_fail, true);
        }
    }

    @Override
    public void onPaid(String state) {
        showCancelableLoading(this, false);
    }

    @Override
    public void onAlipayInfo(String action, Map<String, String> params) {
        // Verify URLs for either channel count as completion; the WeChat order URL only records
        // the order number for the later re-check.
        if (action.contains(PayRequestHelper.URL_VERIFY_WECHAT)
                || action.contains(PayRequestHelper.URL_VERIFY_ALIPAY)) {
            // 验证支付成功与否，关闭这个页面
            dismissLoadingDialog();

            setResult(RESULT_OK);
            finish();
        } else if (action.contains(PayRequestHelper.URL_ORDER_WECHAT)) {
            orderNo = params.get("orderNo");
        }
    }

    @Override
    public void onPayResult(String action, Map<String, String> params, String result) {
        dismissLoadingDialog();

        // When the result triggers the offline dialog, the activity stays open and no fail page is
        // shown.
        if (!showOfflineDialogIfNeeded(result)) {
            goToFailPage();

            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onError(String error) {
        dismissLoadingDialog();

        showToastRes(this, R.string.network_error, true);

        goToFailPage();

        setResult(RESULT_CANCELED);
        finish();
    }
}

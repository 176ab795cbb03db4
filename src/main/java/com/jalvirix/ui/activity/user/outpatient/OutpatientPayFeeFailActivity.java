/*
 * Shows the details of one outpatient bill that was passed in under the info key, with its
 * pay-status label. The label is coloured red when it is the failure label. Tapping the detail
 * area opens the unpaid-bill detail screen for the same bill with the pay button hidden, and then
 * closes this screen.
 */
package com.jalvirix.ui.activity.user.outpatient;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.entities.OutpatientBill;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

/**
 * 缴费详情页面
 */
public class OutpatientPayFeeFailActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvName, tvItemName;
    private TextView tvStatus;
    private TextView tvNameTop;
    private OutpatientBill info;
    private int fid = 0;
    private int cardType = 0;
    private String cardNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_registration_fee_fail);

        initView();

    }

    private void initView() {

        TitleBarHelper.create(this, 0,
                getResources().getString(R.string.charge_result));

        Bundle bundle = getIntent().getBundleExtra("bundle");
        // The outer Bundle extra must be present, since getSerializable is called on it directly;
        // a missing info entry leaves every field at its layout default.
        info = (OutpatientBill) bundle.getSerializable("info");
        // Defaults are fid -1 and card_type 1. The card number is read from the key cardNo, not
        // card_no.
        fid = getIntent().getIntExtra("fid", -1);
        cardType = getIntent().getIntExtra("card_type", 1);
        cardNo = getIntent().getStringExtra("cardNo");
        TextView tvTradeNo = (TextView) findViewById(R.id.tv_trade_no);
        TextView tvHospital = (TextView) findViewById(R.id.tv_hospital);
        TextView tvDoctorName = (TextView) findViewById(R.id.tv_doctorName);
        TextView tvDoctorDepart = (TextView) findViewById(R.id.tv_doctor_depart);
        // This local variable and the field tvName both resolve R.id.tv_name, so the patient name
        // is written to the same view twice.
        TextView tvName = (TextView) findViewById(R.id.tv_name);
        TextView tvDate = (TextView) findViewById(R.id.tv_date);
        TextView tvObject = (TextView) findViewById(R.id.tv_object);
        TextView tvFee = (TextView) findViewById(R.id.tv_fee);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        tvNameTop = (TextView) findViewById(R.id.tv_name_top);
        this.tvName = (TextView) findViewById(R.id.tv_name);
        tvItemName = (TextView) findViewById(R.id.tv_item_name);

        if (info != null) {
            // A null or empty order number or item name is shown as blank rather than as the text
            // null.
            tvTradeNo.setText(TextUtils.isEmpty(info.orderNo) ? "" : info.orderNo);
            tvObject.setText(TextUtils.isEmpty(info.itemName) ? "" : info.itemName);
            tvHospital.setText(info.hospitalName + "");
            tvDoctorName.setText(info.doctorName + "");
            tvDoctorDepart.setText(info.deptName + "");
            tvName.setText(info.patientName + "");
            tvDate.setText(info.createTime + "");
            // The amount is formatted through the money_rmb string resource.
            tvFee.setText(getString(R.string.money_rmb, info.amount));
            this.tvName.setText(info.patientName + "");
            tvNameTop.setText(info.patientName + "");
            tvItemName.setText(TextUtils.isEmpty(info.itemName) ? "" : info.itemName);

            // The label comes from payType. Only an exact match with the failure label turns it
            // red (#ff4949); any other label keeps the layout's colour.
            String status = CommonUtils.statusLabel(info.payType);
            tvStatus.setText(status);

            if (status.equals("交费失败")) {
                tvStatus.setTextColor(Color.parseColor("#ff4949"));
            }
        }
        findViewById(R.id.layout_detail).setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.layout_detail:
                // Without a bill there is no outId to pass, so the tap does nothing.
                if (info != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle", null);
                    Intent intent = new Intent(OutpatientPayFeeFailActivity.this, OutpatientUnPayDetailActivity.class);
                    intent.putExtra("entity", bundle);
                    intent.putExtra("fid", fid);
                    intent.putExtra("payId", info.outId);
                    intent.putExtra("card_type", cardType);
                    intent.putExtra("cardNo", cardNo);
                    // The detail screen opens read-only, and finish removes this page from the
                    // back stack.
                    intent.putExtra("isShowPayButton", false);
                    startActivity(intent);
                    finish();
                }
                break;

        }
    }
}

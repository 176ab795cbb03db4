/*
 * Shows the details of a registration whose payment did not complete, read from the "entity" entry
 * of the serialized map extra. Unlike the pay screen, it also shows reserveid as the trade number.
 * Tapping the detail row opens PayRegisterActivity for that reservation.
 */
package com.jalvirix.ui.activity.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.ui.activity.user.registration.PayRegisterActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import java.util.HashMap;

/**
 * 订单支付处理结果
 * 
 */
public class PayRegistrationFeeFailActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Same key string as PayRegistrationFeeActivty.EXTRA_MAP; the map must contain an "entity"
     * entry or the cast in getRegisterEntity fails.
     */
    public static final String EXTRA_MAP = "extra_map";

    private MyRegisterHospitalEntity registerEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_registration_fee_fail);

        // Set before initViews because every text view is filled from it.
        registerEntity = getRegisterEntity();

        initViews();
    }

    private MyRegisterHospitalEntity getRegisterEntity() {
        HashMap map = (HashMap) getIntent().getSerializableExtra(EXTRA_MAP);
        return (MyRegisterHospitalEntity) map.get("entity");
    }

    private void initViews() {
        TitleBarHelper.create(this, 0, getString(R.string.pay_register_fee));

        TextView tradeNoView = (TextView) findViewById(R.id.tv_trade_no);
        TextView hospitalView = (TextView) findViewById(R.id.tv_hospital);
        TextView doctorNameView = (TextView) findViewById(R.id.tv_doctorName);
        TextView doctorDepartView = (TextView) findViewById(R.id.tv_doctor_depart);
        TextView nameView = (TextView) findViewById(R.id.tv_name);
        TextView dateView = (TextView) findViewById(R.id.tv_date);
        TextView timeView = (TextView) findViewById(R.id.tv_time);
        TextView feeView = (TextView) findViewById(R.id.tv_fee);

        tradeNoView.setText(registerEntity.reserveid);
        hospitalView.setText(registerEntity.hospitalname);
        doctorNameView.setText(registerEntity.doctorname);
        doctorDepartView.setText(registerEntity.departmentname);
        nameView.setText(registerEntity.realname);
        dateView.setText(registerEntity.regdate);
        timeView.setText(registerEntity.regtime);
        feeView.setText(getString(R.string.money_rmb, registerEntity.registerfee));

        findViewById(R.id.layout_detail).setOnClickListener(this);
    }

    /**
     * The reservation id goes under "orderNo" and the second argument under "notice"; the only
     * caller passes an empty string for the second.
     */
    private void goToPayRegister(String reserveNo, String departmentCode) {
        Intent intent = new Intent(this, PayRegisterActivity.class);
        // With SINGLE_TOP, an instance of PayRegisterActivity already at the top of the task is
        // reused instead of being stacked again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("orderNo", reserveNo);
        intent.putExtra("notice", departmentCode);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_detail) {
            goToPayRegister(registerEntity.reserveid, "");
        }
    }
}

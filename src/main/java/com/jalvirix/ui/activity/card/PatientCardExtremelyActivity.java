/*
 * Displays a recharge result page built entirely from intent extras supplied by the recharge
 * screen: order number, member name, amount, card number, card type and pay type. No request is
 * made; fillDetails writes the values into the views, using the current time and a fixed status
 * label.
 */
package com.jalvirix.ui.activity.card;

import android.os.Bundle;
import android.widget.TextView;

import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

public class PatientCardExtremelyActivity extends BaseActivity {

	private String bsOrderNo, cardNo, price, cardType = "-1";
	private TextView cardNumText, itemNameText, priceText, payTypeText,
			stateText, orderNumberText, timeText, cardTitleText;
	private int payType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patientcard_extremel);
		initViews();
	}

	private void initViews() {
		TitleBarHelper.create(this, 0, getResources().getString(R.string.charge_result));
		bsOrderNo = getIntent().getStringExtra("bsOrderNo");
		String name = getIntent().getStringExtra("name");
		price = getIntent().getStringExtra("price");
		cardNo = getIntent().getStringExtra("cardNo");
		cardType = getIntent().getStringExtra("cardType");
		// -1 when the extra is missing, which matches neither branch in fillDetails, so the
		// pay-type view keeps its layout text.
		payType = getIntent().getIntExtra("payType", -1);

		cardNumText = (TextView) findViewById(R.id.tv_card_num);
		itemNameText = (TextView) findViewById(R.id.tv_item_name);
		priceText = (TextView) findViewById(R.id.tv_price);
		payTypeText = (TextView) findViewById(R.id.tv_pay_type);
		stateText = (TextView) findViewById(R.id.tv_state);
		orderNumberText = (TextView) findViewById(R.id.tv_order_number);
		timeText = (TextView) findViewById(R.id.tv_time);
		cardTitleText = (TextView) findViewById(R.id.card_title);

		itemNameText.setText(name);
		fillDetails();
	}

	private void fillDetails() {
		if (payType == 2) {
			payTypeText.setText(getString(R.string.alipay));
		} else if (payType == 3) {
			payTypeText.setText(getString(R.string.wechat));
		}
		orderNumberText.setText(bsOrderNo);
		cardNumText.setText(cardNo);
		// The time shown is when this screen opens, not a time taken from the payment.
		timeText.setText(CommonUtils.currentDateTime());
		priceText.setText("\u00a5 " + price);
		stateText.setText("充值异常");
		// cardType must be a numeric string here. Every "号" is stripped from the category label
		// wherever it occurs, then exactly one is appended, so the title ends with a single such
		// character.
		String categoryName = CommonUtils.categoryLabel(Integer.valueOf(cardType)).replace("号", "");
		cardTitleText.setText(categoryName + "号");
	}
}

/*
 * Shows the details of a just-booked registration from a 14-slot string array passed in the "info"
 * extra, and routes taps to follow-up screens. onCreate binds views, builds the avatar image
 * options and then fills the views, so imageOptions exists before the avatar load runs. The text
 * and avatar are set in a Runnable posted to mainHandler. Order-related taps open
 * PayRegisterActivity with the order number from slot 4, and the notice text opens
 * TreatmentNoticeActivity with slot 13. The back button returns RESULT_OK, so the registration
 * screen that started this one for a result also closes.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.image.loader.ImageLoadHelper;
import com.jalvirix.ui.activity.user.registration.PayRegisterActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quanliucheng.jxrmyy.R;

public class TodayOrderDetailActivity extends BaseActivity implements View.OnClickListener {

	private TextView orderIdView,  queueNumberView,  noticeView,
			 hospitalNameView,   professionView,  departmentView,
			 hospitalView,dateView, timeView, personView,professionSpView;
	protected static final int REQUEST_CODE = 101;
	private DisplayImageOptions imageOptions;
	private ImageScaleType sampleSize = ImageScaleType.IN_SAMPLE_POWER_OF_2;
	/**
	 * Slot layout as filled by the registration screen: 0 doctorRank, 1 realName, 2 doctorName, 3
	 * regTime, 4 orderNo, 6 regDate, 7 hospitalName, 8 hospitalDeptName, 9 queueNo, 10 photo URL,
	 * 11 doctorSpecialty, 13 doctorNotice.
	 */
	private String[] orderInfo;
	private ImageView avatarView;

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_todayorderdetail);
		bindViews();
		buildImageOptions(true, sampleSize);
		loadOrderInfo();
	}

	private void bindViews() {

		findViewById(R.id.dingdanNum).setOnClickListener(this);
		findViewById(R.id.backBtn).setOnClickListener(this);

		
		orderIdView = (TextView) findViewById(R.id.orderid);
		queueNumberView = (TextView) findViewById(R.id.haoma);
		noticeView = (TextView) findViewById(R.id.tv_bookingRegisterNotice);
		avatarView = (ImageView) findViewById(R.id.btn_usercenter_usericon);
		

		hospitalNameView = (TextView) findViewById(R.id.yuyuehospitalname);
		professionView = (TextView) findViewById(R.id.profession);
		departmentView = (TextView) findViewById(R.id.department);
		hospitalView = (TextView) findViewById(R.id.yuyuehospital);
		dateView = (TextView) findViewById(R.id.yuyuedate);
		timeView = (TextView) findViewById(R.id.time3);
		personView = (TextView) findViewById(R.id.persion);
		professionSpView = (TextView) findViewById(R.id.profession_sp);
		
		findViewById(R.id.doctor_info).setOnClickListener(this);
		findViewById(R.id.doctor_info_time).setOnClickListener(this);
		findViewById(R.id.bianhao).setOnClickListener(this);
		noticeView.setOnClickListener(this);
	}

	private void loadOrderInfo() {
		// When the extra is missing, nothing is posted and the views keep whatever the layout
		// gives them.
		orderInfo = getIntent().getStringArrayExtra("info");
		if (orderInfo != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					// Slot 9 holds the queue number and slot 4 the order number, so each view
					// shows the value its name describes.
					orderIdView.setText(orderInfo[4]);
					queueNumberView.setText(orderInfo[9]);
					hospitalNameView.setText(orderInfo[2]);
					professionView.setText(orderInfo[0]);
					departmentView.setText(orderInfo[11]);
					// Hospital name and department name are joined with two spaces, e.g. "H" and
					// "D" give "H  D".
					hospitalView.setText(orderInfo[7] + "  "
							+ orderInfo[8]);
					dateView.setText(orderInfo[6]);
					timeView.setText(orderInfo[3]);
					personView.setText(orderInfo[1]);
					// An empty URL shows ic_personage through showImageForEmptyUri, and a failed
					// load shows the same drawable.
					ImageLoadHelper.display(orderInfo[10], avatarView, imageOptions);
				}

			});
		}
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		// Four different views all lead to the payment-register screen with the same order number
		// from slot 4.
		if ((view.getId() == R.id.dingdanNum)
				|| (view.getId() == R.id.doctor_info_time)
				|| (view.getId() == R.id.doctor_info)
				|| (view.getId() == R.id.bianhao)) {
			Intent intent = new Intent(this, PayRegisterActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("orderNo", orderInfo[4]);
			startActivity(intent);

		} else if (view.getId() == R.id.tv_bookingRegisterNotice) {
			Intent intent = new Intent(this, TreatmentNoticeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("treatmentNotice", orderInfo[13]);
			startActivity(intent);

		} else if (view.getId() == R.id.backBtn) {
			// RESULT_OK tells the registration screen, which started this one with REQUEST_CODE,
			// to finish as well.
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Passes a child's success up the chain by closing this screen with RESULT_OK too.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Stores the options in imageOptions as well as returning them; images are cached on disk,
	 * EXIF orientation is applied, and scaling follows sampleSize, power-of-two subsampling by
	 * default.
	 */
	private DisplayImageOptions buildImageOptions(boolean cacheInMemory, ImageScaleType sampleSize) {
		imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_personage)
				.showImageOnFail(R.drawable.ic_personage)
				.cacheOnDisk(true).considerExifParams(true).imageScaleType(sampleSize)
				.bitmapConfig(cacheInMemory ? Bitmap.Config.RGB_565 : Bitmap.Config.RGB_565)
				.build();
		return imageOptions;
	}
}

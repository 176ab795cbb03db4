/*
 * Lists the blood types returned by BloodTypeDao in a ListView through BloodTypeAdapter. The list
 * is loaded once in onCreate, with no network call.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.widget.ListView;

import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.db.BloodTypeDao;
import com.jalvirix.entities.BloodType;
import com.jalvirix.ui.adapter.BloodTypeAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class BloodTypeActivity extends BaseActivity {

	private static final String TAG = "BloodTypeActivity";

	private ListView bloodTypeListView; // 血型的ListView
	private BloodTypeAdapter bloodTypeAdapter; // 血型的adapter

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_bloodtype);

		CommonUtils.bindBackButton(this);

		bloodTypeListView = (ListView) findViewById(R.id.list_departments);

		// The DAO is queried directly inside onCreate, and its list goes to the adapter as it is
		// returned.
		List<BloodType> bloodTypeList = BloodTypeDao
				.findAllBloodTypes(BloodTypeActivity.this);
		bloodTypeAdapter = new BloodTypeAdapter(BloodTypeActivity.this,
				bloodTypeList);
		bloodTypeListView.setAdapter(bloodTypeAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the base class loading dialog after super.onDestroy has run.
		dismissLoadingDialog();
	}

}

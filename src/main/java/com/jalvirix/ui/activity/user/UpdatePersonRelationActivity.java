/*
 * Presents a list of relationship entries for choosing a member's relation. onCreate reads the
 * entries from RelationShipDao once, leaving out the one named in the where clause, and hands them
 * to a PersonRelationAdapter on the ListView. The cancel button closes the screen.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.constants.FeatureFlags;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.db.RelationShipDao;
import com.jalvirix.entities.RelationShip;
import com.jalvirix.ui.adapter.PersonRelationAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class UpdatePersonRelationActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "UpdatePersonRelationActivity";

	private ListView personList;

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// Only the cancel view is registered with this listener, so that is the only id handled
		// here.
		switch (v.getId()) {
		case R.id.tv_cancel:
			finish();
			break;
		}
	}

	private PersonRelationAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_selectperson);
		personList = (ListView) findViewById(R.id.list_departments);

		findViewById(R.id.tv_cancel).setOnClickListener(this);

		RelationShipDao.findAll(UpdatePersonRelationActivity.this);

		LogManager.logDebug(TAG, "StaticGlobalVariable.flag=" + FeatureFlags.logLevel);

		// The where clause keeps every relationship except the row whose name is '本人'.
		List<RelationShip> infos = RelationShipDao.findList(
				UpdatePersonRelationActivity.this, "name!='本人'", null, false);

		adapter = new PersonRelationAdapter(this, infos);

		personList.setAdapter(adapter);
	}

}

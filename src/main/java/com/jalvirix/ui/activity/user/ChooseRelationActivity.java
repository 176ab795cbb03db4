/*
 * Shows the relationship types for choosing a person's relation, filling the relation table from a
 * string-array resource when it is empty. If a cache entry exists for the active account with
 * isregbyself='1', the list is loaded again without the relation whose name equals the literal in
 * that query. Cancel only finishes the screen.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.constants.FeatureFlags;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.RelationShipDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.RelationShip;
import com.jalvirix.ui.adapter.PersonRelationAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseRelationActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = ChooseRelationActivity.class.getSimpleName();

	private ListView relationList;
	private PersonRelationAdapter relationAdapter;

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		switch (view.getId()) {

		case R.id.tv_cancel:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_selectperson);

		relationList = (ListView) this.findViewById(R.id.list_departments);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		
		List<RelationShip> list = RelationShipDao.findAll(this);
		// The table is read again after seeding, so the adapter shows the stored rows rather than
		// the array directly.
		if (list == null || list.isEmpty()) {
			loadDefaultRelations();
			list = RelationShipDao.findAll(this);
		}
		LogManager.logDebug(TAG, "StaticGlobalVariable.flag="
				+ FeatureFlags.logLevel);
		// The active account's uid is joined into the query unquoted.
		Object accountCache = CacheEntityDao.findCacheEntity(this,
				"isregbyself='1' AND userID="
						+ StatefulEntityDao.findOneActive(this).getUid(), null, false);
		if (accountCache != null) {
			list = RelationShipDao.findList(this, "name!='" + "本人" + "'", null, false);
		}
		relationAdapter = new PersonRelationAdapter(ChooseRelationActivity.this, list);
		relationList.setAdapter(relationAdapter);
	}

	private void loadDefaultRelations() {
		String[] types = getResources().getStringArray(R.array.RelationShip);
		List<RelationShip> relations = new ArrayList<RelationShip>();
		for (String type : types) {
			relations.add(new RelationShip(type));
		}
		// Clearing before insert leaves the table holding exactly the resource array's entries, in
		// array order.
		RelationShipDao.clear(this);
		RelationShipDao.insertAll(this, relations);
	}
}

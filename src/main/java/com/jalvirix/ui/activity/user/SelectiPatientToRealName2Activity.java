/*
 * Lists the active account's family members from the local Family table so the user can pick one
 * for real-name verification. The list is read again from the database in onCreate and whenever
 * the dispatcher reports an add or a remove. Each load also sets FeatureFlags.logLevel from
 * whether any member registered themselves. Tapping a verified member returns its name, position
 * and familyId to the caller and finishes. Tapping an unverified one selects it, shows a toast for
 * the caller's label and starts RealName2Activity with request code 1007; a successful reply
 * writes the ID number and verified flag into the cached member and finishes.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.constants.FeatureFlags;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.listener.OnDataChangeListener;
import com.jalvirix.ui.adapter.FamilyAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.AddFamilyDialog;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择就诊人作为实名认证的主人
 */
public class SelectiPatientToRealName2Activity extends BaseActivity implements AdapterView.OnItemClickListener, OnDataChangeListener {
	private final String TAG = "SelectiPatientToRealName2Activity";
	private ListView familyListView;
	/**
	 * Rebuilt on every reload; onDestroy calls release on whichever adapter is current.
	 */
	private FamilyAdapter familyAdapter;
	private AddFamilyDialog loadingDialog;
	private Button addSelfOrFriendButton;
	private View addPersonView;
	private FamilyMember selectedFamily;
	/**
	 * Replaced by every reload; onAdd and onRemove query the table again instead of editing this
	 * list.
	 */
	List<FamilyMember> families;
	UserAccount currentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_selectfriends);
		CommonUtils.bindBackButton(SelectiPatientToRealName2Activity.this);
		familyListView = (ListView) findViewById(R.id.list_friends);
		familyListView.setOnItemClickListener(this);
		// The active account is the row with state=0. Its uid selects the members, ordered
		// self-registered first and then by descending familyid.
		currentUser = StatefulEntityDao.findOne(this, "state=0", null, false);
		String sql = "select * from Family where userID='" + currentUser.getUid() + "' order by isregbyself desc,familyid desc";
		families = cursorToFamilyList(CacheEntityDao.queryCacheEntityCursor(this, sql));
		// With no members the add-member block is shown in place of the list.
		if(families.size()==0){
			showAddPersonView();
		}else{
			updateRealNameStatus(families);
		}
			
		
		if (families.size() == 0) {
			showAddPersonView();
		}
		String extra = getIntent().getStringExtra("extra");
		// The extra must be absent or an integer string; absent becomes -1, and a non-numeric
		// value makes parseInt throw NumberFormatException.
		int isSystemDefineFirst = (extra == null) ? -1 : Integer.parseInt(extra);
		familyAdapter = new FamilyAdapter(this, families, isSystemDefineFirst);
		familyListView.setAdapter(familyAdapter);
		fixListViewHeight(familyListView, familyAdapter, families.size());

		// Registered here and removed in onDestroy, so the dispatcher stops calling onAdd and
		// onRemove once the activity is gone.
		CallbackDispatcher.getInstance().addDataChangeListener(this);

	}

	public void gotoaddfriend(View v) {
		Intent intent = new Intent(SelectiPatientToRealName2Activity.this, AddPersonActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 家人中有本人注册（isregbyself为1）的成员时，FeatureFlags.logLevel设为1，否则设为2
	 * @param families
	 */
	public void updateRealNameStatus(List<FamilyMember> families) {
		// For members with isregbyself 0 then 1, the loop sets 2, then 1 and stops; for 0, 0 it
		// ends at 2; an empty list leaves the flag unchanged.
		for (FamilyMember familyMember : families) {
			if (familyMember.isRegisteredBySelf == 1) {
				FeatureFlags.logLevel = 1;
				break;
			}
			FeatureFlags.logLevel = 2;
		}
	}

	@Override
	public void onAdd(FamilyMember familyMember, String cardNumber) {
		// The reload is posted to the handler here, while onRemove runs the same reload directly
		// on its calling thread.
		handler.post(new Runnable() {
			public void run() {
				String sql = "select * from Family where userID='" + currentUser.getUid() + "' order by isregbyself desc,familyid desc";
				families = cursorToFamilyList(CacheEntityDao.queryCacheEntityCursor(SelectiPatientToRealName2Activity.this, sql));
				if (families.size() == 0) {
					showAddPersonView();
				}
				else {
					updateRealNameStatus(families);
				}
				String extra = getIntent().getStringExtra("extra");
				int isSystemDefineFirst = (extra == null) ? -1 : Integer.parseInt(extra);
				familyAdapter = new FamilyAdapter(SelectiPatientToRealName2Activity.this, families, isSystemDefineFirst);
				familyListView.setAdapter(familyAdapter);
				familyAdapter.notifyDataSetChanged();
				fixListViewHeight(familyListView, familyAdapter, families.size());

			}
		});
	}

	@Override
	public void onRemove(FamilyMember familyMember, String cardNumber) {
		String sql = "select * from Family where userID='" + currentUser.getUid() + "' order by isregbyself desc,familyid desc";
		families = cursorToFamilyList(CacheEntityDao.queryCacheEntityCursor(this, sql));
		if (families.size() == 0) {
			showAddPersonView();
		}
		else {
			updateRealNameStatus(families);
		}
		String extra = getIntent().getStringExtra("extra");
		int isSystemDefineFirst = (extra == null) ? -1 : Integer.parseInt(extra);
		familyAdapter = new FamilyAdapter(SelectiPatientToRealName2Activity.this, families, isSystemDefineFirst);
		familyListView.setAdapter(familyAdapter);
		familyAdapter.notifyDataSetChanged();
		fixListViewHeight(familyListView, familyAdapter, families.size());
	}

	@Override
	protected void onDestroy() {
		// The adapter is released before the listener is removed, then the base class tears down.
		familyAdapter.release();

		CallbackDispatcher.getInstance().removeDataChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Reads the row the cursor points at by column name; getColumnIndex returns -1 for an absent
	 * column, so the query must return every column named here.
	 */
	protected FamilyMember cursorToFamily(Cursor cursor) {
		FamilyMember familyMember = new FamilyMember();
		familyMember.familyId = cursor.getInt(cursor.getColumnIndex("familyid"));
		familyMember.name = cursor.getString(cursor.getColumnIndex("name"));
		familyMember.nickName = cursor.getString(cursor.getColumnIndex("nickName"));
		familyMember.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
		familyMember.cid = cursor.getString(cursor.getColumnIndex("cid"));
		familyMember.isRegisteredBySelf = cursor.getInt(cursor.getColumnIndex("isregbyself"));
		familyMember.relation = cursor.getString(cursor.getColumnIndex("relation"));
		familyMember.relationFlag = cursor.getString(cursor.getColumnIndex("relationflag"));
		familyMember.insuranceId = cursor.getString(cursor.getColumnIndex("insuranceid"));
		familyMember.medicalCardList = cursor.getString(cursor.getColumnIndex("medicalcardlist"));
		familyMember.gender = cursor.getString(cursor.getColumnIndex("gender"));
		familyMember.birthday = cursor.getString(cursor.getColumnIndex("birthday"));
		familyMember.headShotUrl = cursor.getString(cursor.getColumnIndex("headshoturl"));
		familyMember.infoCompletion = cursor.getString(cursor.getColumnIndex("infocompletion"));
		familyMember.createTime = cursor.getString(cursor.getColumnIndex("createtime"));
		familyMember.age = cursor.getString(cursor.getColumnIndex("age"));
		familyMember.userId = cursor.getInt(cursor.getColumnIndex("userID"));
		familyMember.bloodType = cursor.getString(cursor.getColumnIndex("blood_type"));
		familyMember.height = cursor.getString(cursor.getColumnIndex("height"));
		familyMember.weight = cursor.getString(cursor.getColumnIndex("weight"));
		familyMember.isRealName = cursor.getInt(cursor.getColumnIndex("isrealname"));
		return familyMember;
	}

	protected List<FamilyMember> cursorToFamilyList(Cursor cursor) {
		List<FamilyMember> families = new ArrayList<FamilyMember>();
		if (cursor != null) {
			// With no rows isAfterLast is already true, so nothing is added; the cursor is closed
			// here and callers must not use it again.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				families.add(cursorToFamily(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return families;
	}

	private void showAddPersonView() {
		addPersonView = findViewById(R.id.ll_addSelfOrFriend);
		addPersonView.setVisibility(View.VISIBLE);
		// Setting the block as the empty view keeps it showing whenever the adapter has no items.
		familyListView.setEmptyView(addPersonView);
		addSelfOrFriendButton = (Button) findViewById(R.id.addSelfOrFriend);
		addSelfOrFriendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent(SelectiPatientToRealName2Activity.this, AddPersonActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		LogManager.logDebug("SelectiPatientToRealName2Activity", "-------listview点击了-----" + id);

		// The item is fetched by the row id, while position is only echoed back in the result.
		FamilyMember familyMember = (FamilyMember) parent.getAdapter().getItem((int) id);
		Intent intent = new Intent();
		intent.putExtra("result", familyMember.name);
		intent.putExtra("position", "" + position);
		intent.putExtra("fid", familyMember.familyId);
		// The result is set before the branches, so the caller gets RESULT_OK with this member
		// whether or not verification follows.
		setResult(RESULT_OK, intent);
		if (familyMember.isRealName == 0) {
			((FamilyAdapter) parent.getAdapter()).setSelectedPosition(position);
			((FamilyAdapter) parent.getAdapter()).notifyDataSetChanged();
			// The caller's label picks the toast; a label that matches none of the four string
			// resources shows none.
			String label = this.getIntent().getStringExtra("label");
			if (label.equals(getString(R.string.report_medical_card))) {
				ToastUtils.showToastText(this, "使用就诊卡需要进行实名认证。", Toast.LENGTH_SHORT);
			}
			if (label.equals(getString(R.string.medical_report))) {
				ToastUtils.showToastText(this, "查体检报告需要进行实名认证。", Toast.LENGTH_SHORT);
			}
			if (label.equals(getString(R.string.bookingRegisterOk))) {
				ToastUtils.showToastText(this, "预约挂号需要进行实名认证。", Toast.LENGTH_SHORT);
			}
			if (label.equals(getString(R.string.today_registration))) {
				ToastUtils.showToastText(this, "当日挂号需要进行实名认证。", Toast.LENGTH_SHORT);
			}
			Intent intentRealName = new Intent(SelectiPatientToRealName2Activity.this, RealName2Activity.class);
			intentRealName.putExtra("name", familyMember.name);
			intentRealName.putExtra("extra", String.valueOf(familyMember.familyId));
			intentRealName.putExtra("id", (int) id);
			intentRealName.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 1007 links the reply to onActivityResult below.
			startActivityForResult(intentRealName, 1007);
		}
		// A member whose isRealName is neither 0 nor 1 neither finishes the screen nor starts
		// verification.
		if (familyMember.isRealName == 1) {
			finish();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogManager.logDebug("SelectiPatientToRealName2Activity", "onActivityResult1执行了");
		// Only a successful reply to request 1007 updates the cache: the member found by the fid
		// extra gets the shenfenzhengid value as cid, and only the cid and isrealname columns are
		// written.
		if (requestCode == 1007 && resultCode == RESULT_OK) {
			LogManager.logDebug("SelectiPatientToRealName2Activity", "onActivityResult2执行了");
			String fid = data.getStringExtra("fid");
			String fs = data.getStringExtra("shenfenzhengid");
			FamilyMember fm = CacheEntityDao.findCacheEntity(this, "familyid=" + DatabaseUtils.sqlEscapeString(fid), null, false);
			fm.cid = fs;
			fm.isRealName = 1;
			CacheEntityDao.updateCacheEntity(this, fm, "cid", "isrealname");
			finish();
		}

	}

	private void fixListViewHeight(ListView listView, FamilyAdapter adapter, int effectLength) {

		// Called after each adapter change; the sizing is left to ListViewUtils.setListViewHeight
		// with both extra arguments zero.
		ListViewUtils.setListViewHeight(listView, 0, 0);

	}
}

/*
 * Lets the user choose a family member, a hospital and a medical card number, then returns them to
 * the calling screen. The family grid is filled from the cached family table for the active
 * account, and its last cell opens AddPersonActivity. The hospital and card rows open picker
 * screens through startActivityForResult, and onActivityResult writes their answers back into the
 * fields. The starting hospital comes from the "hospitalname" extra, or else from HospitalHolder,
 * and its code is looked up in the hospital table. On confirm, a non-blank "extra" extra returns
 * the family id, hospital and card text; otherwise the card text is returned with pkcard and the
 * hospital, taken from the stored card when the hospital is blank.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.view.MyGridView;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.adapter.FamilyAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.activity.records.AutoPickActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * 就诊卡填写页面
 */
public class AddMedicalcardActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	
	private TextView hospitalView;
	private TextView keshiView;
	private Button confirmButton;
	private Button sureButton;
	private MyGridView familyGrid;
	
	/**
	 * Passed as the isfirst argument of startPickActivity when opening the hospital picker.
	 */
	private String filter = "1";
	/**
	 * When non-blank, grid taps change the selected family and confirm returns family_id instead
	 * of pkcard.
	 */
	private String sourceExtra;
	
	private FamilyAdapter familyAdapter;
	
	private String hospitalName;
	private String hospitalCode;
	
	private String cardNum;
	private String pkCard;
	private String extraFlag;
	private TextView titleView;
	private CharSequence modify;
	private String intentHospitalName;
	
	private static final int REQUEST_PICK_HOSPITAL = 2;
	private static final int REQUEST_KESHI = 3;
	protected static final int REQUEST_ADD_PERSON = 4;
	private static final String TAG = "AddMedicalcardActivity";
	
	private FamilyMember selectedFamily;
	private String cardNo = "";
	/**
	 * A value of -1 tells loadFamilies to recompute the index from selectedFamily, or to use 0.
	 */
	private int selectedIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activityuser_addmedicalcard);
		findViewById(R.id.backTV).setOnClickListener(this);
		// Views are bound first, and loadFamilies creates familyAdapter, so setSelectedFamilyId
		// must come last. A missing "familyt_id" passes -1.
		initViews();
		initData();
		loadFamilies();
		familyAdapter.setSelectedFamilyId(parseFamilyId());
	}
	
	private void initData() {
		final Intent intent = getIntent();
		sourceExtra = intent.getStringExtra("extra");
     extraFlag = intent.getStringExtra("extraflag");
		cardNum = intent.getStringExtra("cardnum");
		pkCard = intent.getStringExtra("pkcard");
		intentHospitalName = intent.getStringExtra("hospitalname");
		LogManager.logDebug(TAG, "hospitalname=" + intentHospitalName);
		hospitalName = intentHospitalName;
		LogManager.logDebug(TAG, "hospitalname=" + intentHospitalName);
		hospitalView.setText(intentHospitalName);
		if (TextUtils.isEmpty(intentHospitalName)) {
			HospitalHolder holder = HospitalHolder.getInstance();
			if (holder != null) {
				// Appending "" turns a null name into the text "null".
				String string = holder.hospital.name + "";
				hospitalView.setText(string);
				hospitalName = string;
				hospitalCode = holder.hospital.code;
				intentHospitalName = hospitalName;
			}
		} else {
			// The name is quoted with sqlEscapeString, so a name containing an apostrophe still
			// forms a valid where clause. The code stays null when no row matches.
			Hospital findHospital = HospitalDao.findHospital(this, "name=" + DatabaseUtils.sqlEscapeString(intentHospitalName), "id", true);
			if (findHospital != null) {
				hospitalCode = findHospital.code;
			}
		}
		int flag = intent.getIntExtra("CardManagerActivityFlag", 0);
		String fromFlag = getFromFlag();
		LogManager.logDebug(TAG, "CardManagerActivityFlag=" + flag);
		if (!CommonUtils.isBlank(extraFlag)) {
			// In edit mode the stored card number is shown in the card field.
			if (extraFlag.equals("修改就诊卡")) {
				titleView.setText("就诊卡详情");
				hospitalView.setText(intentHospitalName);
				keshiView.setText(cardNum);
			}
		}
		// When opened from card management (flag 1) or with a non-empty "from" extra, the hospital
		// is locked: both the text and its row are disabled and the text's drawables are removed.
		if (flag == 1 || (!TextUtils.isEmpty(fromFlag))) {
			LogManager.logDebug(TAG, "CardManagerActivityFlag进来了");
			hospitalView.setText(intentHospitalName);
			hospitalView.setEnabled(false);
			findViewById(R.id.layout_hospital).setEnabled(false);
			hospitalView.setCompoundDrawables(null, null, null, null);
		}
	}
	
	/**
	 * 初始化界面控件
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.textView2);
		familyGrid = (MyGridView) findViewById(R.id.grid_petient);
		hospitalView = (TextView) findViewById(R.id.tv_auto);
		keshiView = (TextView) findViewById(R.id.upload_edit_keshi);
		sureButton = (Button) findViewById(R.id.btn_sure);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		hospitalView.setOnClickListener(this);
		keshiView.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);
		findViewById(R.id.layout_hospital).setOnClickListener(this);
		findViewById(R.id.layout_keshi).setOnClickListener(this);
		familyGrid.setOnItemClickListener(this);
	}
	
	private void loadFamilies() {
		// The active account is the row with state=0. Without one, an empty where string is passed
		// to the family query.
		UserAccount user = StatefulEntityDao.findOne(this, "state=0", null, false);
		String where = null;
		if (user != null) {
			where = "userID=" + user.uid;
		} else {
			where = "";
		}
		// Members are sorted by isregbyself, then familyid.
		List<FamilyMember> findCacheEntityList = CacheEntityDao.findCacheEntityList(this, where, "isregbyself,familyid", true);
		FamilyAdapter familyAdapter = new FamilyAdapter(this, findCacheEntityList, false);
		familyGrid.setAdapter(familyAdapter);
		this.familyAdapter = familyAdapter;
		// If no index has been chosen yet, the previous selection is located by family id in the
		// fresh list; otherwise the first member is used.
		if (selectedIndex == -1) {
			if (selectedFamily != null) {
				selectedIndex = indexOfFamily(findCacheEntityList, selectedFamily.familyId);
			} else {
				selectedIndex = 0;
			}
		}
		// An empty list leaves selectedFamily as it was, null on first start, so confirm then
		// shows the select-person toast.
		if (selectedIndex < findCacheEntityList.size()) {
			selectedFamily = findCacheEntityList.get(selectedIndex);
		}
	}
	
	private int parseFamilyId() {
		String familyt_id = getIntent().getStringExtra("familyt_id");
		// A non-numeric "familyt_id" throws NumberFormatException.
		int parseInt = TextUtils.isEmpty(familyt_id) ? -1 : Integer.parseInt(familyt_id);
		return parseInt;
	}
	
	private String getFromFlag() {
		return getIntent().getStringExtra("from");
	}
	
	/**
	 * Linear scan returning the first match. It falls back to 0, not -1, so an unknown id selects
	 * the first member.
	 */
	private int indexOfFamily(List<FamilyMember> familyList, int fid) {
		for (int i = 0; i < familyList.size(); i++) {
			FamilyMember familyMember = familyList.get(i);
			if (familyMember.familyId == fid) {
				return i;
			}
		}
		return 0;
	}
	
	
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
			case R.id.btn_sure:
				// Both this activity's selectedFamily and the adapter's own selection must be set.
				if (selectedFamily == null || familyAdapter.getSelectedFamily() == null) {
					ToastUtils.showToastRes(AddMedicalcardActivity.this, R.string.clinic_selected_person_hint, Toast.LENGTH_SHORT);
					return;
				}
				String s = hospitalView.getText().toString();
				if (CommonUtils.isBlank(s)) {
					ToastUtils.showToastText(this, "请选择医院", Toast.LENGTH_SHORT);
					return;
				}
				String keShiString = keshiView.getText().toString();
				if (CommonUtils.isBlank(keShiString)) {
					ToastUtils.showToastText(this, "请选择卡号", Toast.LENGTH_SHORT);
					return;
				}
				if (!CommonUtils.isBlank(sourceExtra)) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("family_id", familyAdapter.getSelectedFamily().familyId);
					resultIntent.putExtra("strHospital", hospitalName);
					resultIntent.putExtra("hospitalcode", hospitalCode);
					// This sends the shown card text, so a prefilled card that was never
					// re-picked is sent as shown.
					resultIntent.putExtra("strMedicalCard", keShiString);
					setResult(RESULT_OK, resultIntent);
					finish();
					return;
				}
				// Card-management path: it returns the card number together with its pkcard and
				// hospital.
				Intent result = new Intent();
				if (CommonUtils.isBlank(hospitalName)) {
					// A null pkCard becomes the SQL literal NULL. In SQLite, "mid=NULL" matches no
					// row, so the hospital then stays blank.
					MedicalCard medicalCard = MedicalCardDbHelper.find(this, "userID=" + StatefulEntityDao.findOneActive(this).uid + " AND mid=" +
							(pkCard == null ? "NULL" : DatabaseUtils.sqlEscapeString(pkCard)), null, false);
					if (medicalCard != null) {
						hospitalName = medicalCard.hospitalName;
						hospitalCode = medicalCard.hospitalCode;
					}
				}
				result.putExtra("result", keshiView.getText().toString());
				result.putExtra("pkcard", pkCard);
				result.putExtra("hospitalname", hospitalName);
				result.putExtra("hospitalcode", hospitalCode);
				setResult(RESULT_OK, result);
				finish();
				break;
			case R.id.tv_auto:
			case R.id.layout_hospital:
				// Arguments land as the "extra", "filter" and "isfirst" extras in order. Here that
				// sends the picker title, the literal "filter", and "1".
				startPickActivity(AutoPickActivity.class, REQUEST_PICK_HOSPITAL, getString(R.string.pick_hospital), "filter", filter);
				break;
			case R.id.upload_edit_keshi:
			case R.id.layout_keshi:
				// The card picker receives the current cardNum as its "extra", an empty filter,
				// and sourceExtra as isfirst.
				startPickActivity(MedicalCardNumActivity.class, REQUEST_KESHI, cardNum, "", sourceExtra);
				break;
			
			case R.id.backTV:
				finish();
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PICK_HOSPITAL && resultCode == RESULT_OK) {
			// A picked hospital replaces both the name and the code, so a code found earlier by
			// name is discarded.
			hospitalName = data.getCharSequenceExtra("result").toString();
			hospitalCode = data.getStringExtra("hospitalcode");
			hospitalView.setText(data.getCharSequenceExtra("result"));
		} else if (requestCode == REQUEST_KESHI && resultCode == RESULT_OK) {
			cardNo = data.getCharSequenceExtra("result").toString();
			keshiView.setText(data.getCharSequenceExtra("result"));
		} else if (requestCode == REQUEST_ADD_PERSON) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					int fid = data.getIntExtra("fid", -1);
					selectedIndex = -1;
					if (selectedFamily != null) {
						selectedFamily.familyId = fid;
					}
					loadFamilies();
					familyAdapter.setSelectedFamilyId(selectedFamily.familyId);
				}
			} else if (resultCode == 1) {
				int fid = data.getIntExtra("fid", -1);
				int mid = data.getIntExtra("mid", -1);
				MedicalCard medicalCard = MedicalCardDbHelper.find(this, "userID=" + StatefulEntityDao.findOneActive(this).uid + " AND mid=" +
						mid, null, false);
				if (medicalCard != null) {
					hospitalName = medicalCard.hospitalName;
					hospitalCode = medicalCard.hospitalCode;
				}
				Intent intent = new Intent();
				intent.putExtra("family_id", fid);
				intent.putExtra("hospitalname", hospitalName);
				intent.putExtra("hospitalcode", hospitalCode);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
	
	private void startPickActivity(Class<?> cls, int requestCode, CharSequence t, String filterValue, String isFirst) {
		Intent intent = new Intent(this, cls);
		// FLAG_ACTIVITY_SINGLE_TOP reuses the target activity if it is already on top instead of
		// stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extra", t);
		intent.putExtra("filter", filterValue);
		intent.putExtra("isfirst", isFirst);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 携带来源标记启动页面
	 */
	private void startActivityWithFlag(Class<?> cls, int requestCode) {
		Intent intent = new Intent(this, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The "from" extra is forwarded under the key "lebel".
		intent.putExtra("lebel", getFromFlag());
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		VdsAgent.onItemClick(this, adapter, view, position, id);
		if (adapter.getId() == R.id.grid_petient) {
			// The last grid cell opens AddPersonActivity in either mode.
			if (position == (adapter.getCount() - 1)) {
				startActivityWithFlag(AddPersonActivity.class, REQUEST_ADD_PERSON);
				return;
			}
			// Tapping a member changes the selection here only in selection mode.
			if (!CommonUtils.isBlank(sourceExtra)) {
				selectedIndex = position;
				selectedFamily = (FamilyMember) adapter.getAdapter().getItem(position);
				familyAdapter.setSelectedFamilyId(selectedFamily.familyId);
			}
		}
	}
}

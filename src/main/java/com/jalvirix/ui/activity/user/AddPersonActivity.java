/*
 * Collects a relation, real name and ID card number for a new family member through picker
 * screens, validates them, checks the local cache for a duplicate, and registers the person with
 * the family API. Each field row opens a picker through startPickerForResult, and onActivityResult
 * writes the returned "result" text back into the matching TextView, which onClick reads again on
 * every tap. After a successful registration the member and its medical cards are cached locally
 * and listeners are notified. The screen then returns a result or, when launched from
 * RegisterActivity, moves on to hospital selection. The in-flight call is kept in request so that
 * a new submission or onDestroy can cancel it.
 */
package com.jalvirix.ui.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.BaseApi.ApiType;
import com.jalvirix.api.HttpHelper.HttpCallback;
import com.jalvirix.api.PatientApi;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.IdCardValidator;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从无到有添加人类
 * 
 * @继承 BaseActivity
 * @实现 OnClickListener
 * @类型 Activity
 */
public class AddPersonActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = "AddPersonActivity";
	String name;
	String idCard;
	/**
	 * Request codes for the four pickers, matched in onActivityResult. REQUEST_RELATION is also
	 * reused as the result code when a newly registered member already has medical cards.
	 */
	private static final int REQUEST_RELATION = 1;
	private static final int REQUEST_NAME = 2;
	private static final int REQUEST_ID_CARD = 3;
	private static final int REQUEST_HOSPITAL = 4;
	/**
	 * Intent extra keys read by getLabel and getFrom; callers must put the label under this exact
	 * key string.
	 */
	public static final String EXTRA_LABEL = "lebel";
	public static final String EXTRA_FROM = "from";
	private TextView relationView;
	private TextView nameView;
	private TextView idCardView;
	/**
	 * Most recent registration call, kept so cancelRequest can stop it.
	 */
	private Call request;
	private PatientApi familyService = new BaseApi<PatientApi>()
			.resolveApi(ApiType.FAMILY);
	Button confirmButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_addperson);
		bindViews();
		updateRelationLabel();
		String from = getFrom();
		// During registration the cancel button is hidden and confirm shows the next-step text.
		// onKeyUp also swallows Back in this case, so the user can only leave forward.
		if (from != null && from.equals("RegisterActivity")) {
			findViewById(R.id.tv_cancel).setVisibility(View.GONE);
			((Button) findViewById(R.id.btn_confirm))
					.setText(R.string.common_next);
		}
	}

	private String getLabel() {
		String label = getIntent().getStringExtra(EXTRA_LABEL);
		// A missing or empty label becomes "", so the TextUtils.equals checks in addFamilyMember
		// simply fail instead of comparing against null.
		return TextUtils.isEmpty(label) ? "" : label;
	}

	private String getFrom() {
		String from = getIntent().getStringExtra(EXTRA_FROM);
		return from;
	}

	private UserAccount getCurrentUser() {
		return StatefulEntityDao.findOneActive(this);
	}

	private void bindViews() {
		View layoutRelation = findViewById(R.id.ll_relation);
		View layoutName = findViewById(R.id.ll_name);
		View layoutIdcard = findViewById(R.id.ll_SFZNum);
		confirmButton = (Button) findViewById(R.id.btn_confirm);

		findViewById(R.id.tv_cancel).setOnClickListener(this);
		layoutRelation.setOnClickListener(this);
		layoutName.setOnClickListener(this);
		layoutIdcard.setOnClickListener(this);
		confirmButton.setOnClickListener(this);

		relationView = (TextView) findViewById(R.id.tv_selfOrFriend);
		nameView = (TextView) findViewById(R.id.tv_realName);
		idCardView = (TextView) findViewById(R.id.tv_SFZNum);
	}

	private void updateRelationLabel() {
		// Presets the relation. If the cache already holds a member registered by the user
		// themself (isregbyself=1) for the active account, the new person defaults to a relative,
		// otherwise to self. findOneActive must return an account here, since getUid is called on
		// it directly.
		String indentity = "isregbyself='" + 1 + "'" + " AND " + "userID="
				+ StatefulEntityDao.findOneActive(this).getUid();
		FamilyMember currentPerson = CacheEntityDao
				.findCacheEntity(this, indentity, null, false);
		if (currentPerson != null) {
			relationView.setText(R.string.relatives);
		} else {
			relationView.setText(R.string.family_self);
		}
	}

	@Instrumented
	@Override
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// Both fields are re-read on every click so the name and ID card pickers below can receive
		// the current values as their starting text.
		name = nameView.getText().toString();
		idCard = idCardView.getText().toString();
		switch (v.getId()) {
		case R.id.btn_confirm:
			// Checks run in order: name present, name length 2 to 20 characters (so a
			// one-character name is rejected), ID card present, then IdCardValidator. Only the
			// first failing check shows a message. During registration a blank name skips this
			// step and opens the hospital picker without registering anyone.
			if (CommonUtils.isBlank(name)) {
				String from = getFrom();
				if (from != null && from.equals("RegisterActivity")) {
					startPickerForResult(ChooseHospitalActivity.class,
							REQUEST_HOSPITAL, TAG);
				} else {
					ToastUtils.showToastText(this, "请输入真实姓名",
							Toast.LENGTH_SHORT);
				}
			} else if (name.length() < 2 || name.length() > 20) {
				ToastUtils.showToastText(this, "真实姓名错误，请重新输入",
						Toast.LENGTH_SHORT);
			} else if (CommonUtils.isBlank(idCard)) {
				ToastUtils.showToastRes(this, R.string.nocid,
						Toast.LENGTH_SHORT);
			} else {
				boolean result = false;
				IdCardValidator validator = new IdCardValidator();
				result = validator.validate(idCard);
				if (result) {
					ToastUtils.showToastRes(this, R.string.toast_ID_correct,
							Toast.LENGTH_SHORT);
					String relation = relationView.getText().toString();
					LogManager.logDebug(TAG, "relation=" + relation);
					// Any relation other than the self label goes through a duplicate check on
					// name, ID card and the current user id. The self label instead checks whether
					// a member with that relation already exists for the active account.
					if (!relation.equals("本人")) {
						String where = "";
						LogManager.logDebug(TAG, "-------添加的不为本人----");
						// single quotes are doubled so user input stays inside the SQL literal
						if (!TextUtils.isEmpty(name) && TextUtils.isEmpty(idCard)) {
							where = "name='" + name.replace("'", "''") + "'" + " AND "
									+ "userID='" + getCurrentUserId() + "'";
						} else if (!TextUtils.isEmpty(name)
								&& !TextUtils.isEmpty(idCard)) {
							where = "name='" + name.replace("'", "''") + "' AND cid='"
									+ idCard.replace("'", "''")
									+ "' AND userID='" + getCurrentUserId()
									+ "'";
						}
						FamilyMember family = CacheEntityDao.findCacheEntity(
								AddPersonActivity.this, where, null, false);
						LogManager.logDebug(TAG, " It is exsist " + family);
						// With no cached match, relatives are registered only when a connection is
						// available, and the soft keyboard is hidden after the request starts.
						if (family == null) {
							if (NetworkUtils.isNetworkConnected(this)) {
								confirmButton.setEnabled(false);
								addFamilyMember(this, name, relation, idCard);
								InputMethodManager imm = (InputMethodManager) v
										.getContext().getSystemService(
												Context.INPUT_METHOD_SERVICE);
								if (imm.isActive()) {
									imm.hideSoftInputFromWindow(
											v.getApplicationWindowToken(), 0);
								}
							} else {
								ToastUtils.showToastRes(this,
										R.string.toast_check_network,
										Toast.LENGTH_SHORT);
							}
						} else {
							ToastUtils
									.showToastText(this, "真实姓名存在，请不要重复添加",
											Toast.LENGTH_LONG);
							confirmButton.setEnabled(true);
						}
					} else {
						LogManager.logDebug(TAG, "-------添加的是本人----");
						String indentity = "relation='" + relation + "'"
								+ " AND " + "userID="
								+ StatefulEntityDao.findOneActive(this).getUid();
						FamilyMember indentityPerson = CacheEntityDao
						        .findCacheEntity(AddPersonActivity.this,
								indentity, null, false);
						// Self registration calls addFamilyMember directly, without the network
						// check or keyboard hiding used for relatives.
						if (indentityPerson == null) {
							LogManager.logDebug(TAG, "-------添加的是本人----");
							addFamilyMember(AddPersonActivity.this, name,
									relation, idCard);
						} else {
							LogManager.logDebug(TAG, "-------添加的是本人----");
							ToastUtils.showToastText(AddPersonActivity.this,
									"已经添加过本人了", Toast.LENGTH_SHORT);
							confirmButton.setEnabled(true);
						}
					}
				} else {
					ToastUtils.showToastRes(this, R.string.toast_ID_error,
							Toast.LENGTH_SHORT);
				}
			}
			break;
		case R.id.tv_skip:
			finish();
			break;
		case R.id.tv_cancel:
			finish();
			break;
		case R.id.ll_relation:
			// The relation picker starts with an empty value, while the name and ID card pickers
			// get the current field text as "extra".
			startPickerForResult(ChooseRelationActivity.class, REQUEST_RELATION,
					"");
			break;
		case R.id.ll_name:
			startPickerForResult(InputNameActivity.class, REQUEST_NAME, name);
			break;
		case R.id.ll_SFZNum:
			startPickerForResult(InputSFZNumActivity.class, REQUEST_ID_CARD,
					idCard);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the registration and handles its response. labelType is "1" only when the launch label
	 * equals the inpatient detail string, otherwise "0". targetCode is the held hospital's code
	 * only when a hospital is set and the label is the inpatient or outpatient detail string,
	 * otherwise "". For example, an empty label with a hospital selected sends labelType "0" and
	 * an empty targetCode.
	 */
	public void addFamilyMember(final Context context, final String name,
			final String relation, final String idCard) {
		showLoadingDialog(this);
		confirmButton.setEnabled(true);
		// Cancelling first means a repeated submission leaves only the newest call in request.
		cancelRequest();
		String label = getLabel();
		String labelType = TextUtils.equals(label,
				getString(R.string.inpatient_detail)) ? "1" : "0";
		// The hospital comes from the shared HospitalHolder singleton, not from this screen's
		// intent.
		Hospital selectedHospital = HospitalHolder.getInstance().hospital;
		String targetCode = "";
		if (selectedHospital != null) {
			if (TextUtils.equals(label, getString(R.string.inpatient_detail))
					|| TextUtils.equals(label,
							getString(R.string.outpatient_detail))) {
				targetCode = selectedHospital.code;
			}
		}
		request = familyService.registerPatient(this, name, relation, idCard,targetCode,labelType,new HttpCallback() {
		        
			@Override
			public void onFailure(Call call, IOException e) {
				// A network failure only clears the dialog and shows a toast; nothing is saved.
				dismissLoadingDialog();
				ToastUtils.showToastText(AddPersonActivity.this, "添加亲友失败，请检查网络",Toast.LENGTH_SHORT);
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				// Both callbacks run off the UI thread. The UI work after a success is posted
				// through mainHandler.
				dismissLoadingDialog();
				String json = response.body().string();
				LogManager.logDebug(TAG, "添加人界面添加亲友返回实体为＝" + json);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(json);
					// Status "0" marks success. Any other status goes to the offline-dialog check
					// and then to a toast with the server's msg text.
					if(jsonObject.getString("status").equals("0")){
						JSONObject jsonObject2 = JsonParseUtil
				                .parseJsonObject(json);
							JSONObject jsonObject3 = jsonObject2
							        .optJSONObject("data");
						// The member is built from the data object and cached. Its medicalCardList
						// is parsed with the family id so each card row links to this member.
						final FamilyMember family = JsonParseUtil
						        .parseFamily(jsonObject3);
						CacheEntityDao.saveCacheEntity(AddPersonActivity.this,family);
						final List<MedicalCard> cards = JsonParseUtil
				                .parseMedicalCardList(family.medicalCardList,
						                family.familyId);
						MedicalCardDbHelper.saveList(AddPersonActivity.this,cards);
						CallbackDispatcher.getInstance().dispatchHide();
							// Three outcomes. From RegisterActivity the hospital picker opens, and
							// this screen finishes later when that picker returns RESULT_OK. With
							// at least one card the result code is REQUEST_RELATION (1, the same
							// value as RESULT_FIRST_USER), carrying fid and the first card's mid.
							// With no cards the result is RESULT_OK with fid only.
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									CallbackDispatcher.getInstance()
									        .dispatchDataChange(true, family,
									                getFrom());
									if (getFrom() != null
									        && getFrom().equals(
									                "RegisterActivity")) {
										startPickerForResult(
										        ChooseHospitalActivity.class,
										        REQUEST_HOSPITAL, TAG);
									} else if (!cards.isEmpty()) {
										Intent intent = new Intent();
										intent.putExtra("fid", family.familyId);
										intent.putExtra("mid", cards.get(0).mid);
										AddPersonActivity.this.setResult(
										        REQUEST_RELATION, intent);
										AddPersonActivity.this.finish();
									} else {
										AddPersonActivity.this
										        .setResult(
										                RESULT_OK,
										                new Intent().putExtra(
										                        "fid",
										                        family.familyId));
										AddPersonActivity.this.finish();
									}
								}
							});
					}else{
                        if(!showOfflineDialogIfNeeded(json)){
                            showToastStr(AddPersonActivity.this, jsonObject.getString("msg"), true);
                        }
                    }
				} catch (JSONException e) {
					// A malformed body is only logged; the dialog is already dismissed, so the
					// screen stays as it was.
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Looks the account up with the state=0 query rather than findOneActive, and returns "" when
	 * no account matches, which then goes into the userID term.
	 */
	private String getCurrentUserId() {
		UserAccount account = StatefulEntityDao.findOne(this, "state=0", null,
				false);
		return account != null ? account.getUid() : "";
	}

	/**
	 * Opens a picker with SINGLE_TOP and the starting text under "extra"; the picker's answer
	 * arrives in onActivityResult.
	 */
	private void startPickerForResult(Class<?> clazz, int requestCode,
			CharSequence charSequence) {
		Intent intent = new Intent(this, clazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extra", charSequence);
		LogManager.logDebug(TAG, "charSequence=" + charSequence);
		startActivityForResult(intent, requestCode);
	}

	private void startActivityWithExtra(Class<?> clazz, String extra) {
		Intent intent = new Intent(this, clazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extra", extra);
		startActivity(intent);
	}

	private void cancelRequest() {
		// Only a call that exists and is not already cancelled is cancelled, so calling this twice
		// does nothing more.
		if (request != null && !request.isCanceled()) {
			request.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops any pending registration when the screen goes away.
		cancelRequest();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is consumed during registration so this step cannot be left backwards; everywhere
		// else the default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String from = getFrom();
			if (from != null && from.equals("RegisterActivity")) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Each picker returns its text under "result". Any code other than RESULT_OK leaves the
		// field unchanged. A successful hospital pick closes this screen as well.
		if (requestCode == REQUEST_RELATION && resultCode == RESULT_OK) {
			relationView.setText(intent.getCharSequenceExtra("result"));
		} else if (requestCode == REQUEST_NAME && resultCode == RESULT_OK) {
			nameView.setText(intent.getCharSequenceExtra("result"));
		} else if (requestCode == REQUEST_ID_CARD && resultCode == RESULT_OK) {
			idCardView.setText(intent.getCharSequenceExtra("result"));
		} else if (requestCode == REQUEST_HOSPITAL && resultCode == RESULT_OK) {
			finish();
		}
	}

}

/*
 * Entry screen for inpatient deposits that lists family members. Tapping a member opens
 * HospitalzationDetailActivity directly when that member has exactly one card of a supported type.
 * Otherwise it opens HospitalQueryCardActivity, and the card that screen returns opens the detail.
 * Supported types are fetched asynchronously into cardInfos, so a tap before they arrive always
 * goes to the card chooser. In quick mode a selection saved in PrefsHelper opens the detail at
 * once. CallbackDispatcher listeners refresh the list when members are added or removed, and
 * replay the last tap on show.
 */
package com.jalvirix.ui.activity.user.deposit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.PatientApi;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewHelper;
import com.jalvirix.common.utils.PrefsHelper;
import com.jalvirix.entities.CardInfo;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.listener.OnDataChangeListener;
import com.jalvirix.listener.OnShowListener;
import com.jalvirix.ui.activity.user.AddPersonActivity;
import com.jalvirix.ui.activity.user.deposit.payment.DepositUtils;
import com.jalvirix.ui.adapter.PatientListAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description: 住院费用入口界面
 */
public class HospitalDepositActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		OnDataChangeListener, OnShowListener {

	/**
	 * Request code used when opening the card chooser; onActivityResult acts only on this code.
	 */
	public static final int REQUEST_PERSON_EDIT = 1010;
	public static final int REQUEST_CHOOSE_CARD = 1002;
	public static final int INVALID_ID = -2;
	/**
	 * Sent as the "from" extra to AddPersonActivity and matched against the tag passed to onAdd.
	 */
	public static final String SOURCE_CHOOSE_PATIENT = "ChoosePatientActivity";
	public static final String EXTRA_FAMILY_ID = "extra_family_id";
	public static final String EXTRA_CARD_NO = "extra_card_no";
	public static final String RETURN_CARD = "return_card";
	private List<FamilyMember> familyList;
	private ListView familyListView;
	private PatientListAdapter familyAdapter;
	/**
	 * Request code for the detail screen; its results are not handled in onActivityResult.
	 */
	private final int REQUEST_HOSPITALIZATION = 1009;
	private String labelText;

	private PatientApi familyApi;
	private TextView tipView;

	private FamilyMember selectedMember;
	private int selectedFamilyId;
	/**
	 * Stays -1 until a member is tapped; onShow replays the tap at this position.
	 */
	private int selectedPosition = -1;
	/**
	 * When true, openHospitalizationDetail finishes this screen right after launching the detail.
	 */
	private boolean finishOnResult = false;

	private boolean quickMode = false;

	private boolean isReturnCard() { return getIntent().getBooleanExtra(RETURN_CARD, false); }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_selectfriends);
        	initViews();

	}

	private void initViews() {

	 	findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				finish();
			}
		});
		familyListView = (ListView) findViewById(R.id.list_friends);
		tipView = (TextView) findViewById(R.id.tv_tip);
		tipView.setText(R.string.tip_choose_person);
		//家人列表
		familyList = DepositUtils.getFamilyList(this);
		//标题字符串
		labelText = getString(R.string.inpatient_plagde);
		//为true时直接打开上次保存的住院详情
		quickMode = getIntent().getBooleanExtra("quick", true);
		// Resolved before loadCardInfos runs, because that call uses it for the config request.
		familyApi = (PatientApi) new BaseApi<>().resolveApi(BaseApi.ApiType.FAMILY);
		if(quickMode) {
			HashMap<String, String> params = PrefsHelper.getDeposit(this);
			// The saved map must hold numeric "riId" and "cardType" values, or Integer.valueOf
			// throws here.
			int riId = Integer.valueOf(params.get("riId"));
			if (riId != -1) {
				openHospitalizationDetail(riId, params.get("cardNumber"), Integer.valueOf(params.get("cardType")));
				// finish() does not return early, so the rest of initViews still builds the list
				// and registers listeners.
				finish();
			}
		}

		((TextView)findViewById(R.id.tv_title)).setText(labelText);
		findViewById(R.id.layout_tip).setVisibility(View.VISIBLE);

		initFamilyList();
		// Fills cardInfos in the background; a tap before the response arrives finds no supported
		// type.
		loadCardInfos(busiCode);

		// Both listeners are removed again in onDestroy.
		CallbackDispatcher.getInstance().addDataChangeListener(this);
		CallbackDispatcher.getInstance().addShowListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-read on every start, so a true value set by an earlier tap is reset unless the
		// "finish" extra is set.
		finishOnResult = getIntent().getBooleanExtra("finish", false);
	}


	private void initFamilyList() {
		//列表适配器
		familyAdapter = new PatientListAdapter(this, familyList, -1);
		View footer = View.inflate(this, R.layout.add_person_footer, null);
		familyListView.addFooterView(footer);
		familyListView.setAdapter(familyAdapter);
		ListViewHelper.setup(familyListView, 0, 0);
		familyListView.setOnItemClickListener(this);
	}


	@Override
	public void onAdd(final FamilyMember member, final String tag) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.equals(tag, SOURCE_CHOOSE_PATIENT)) {
					// Whatever the parsed cards hold, every branch opens the card chooser with
					// REQUEST_CHOOSE_CARD.
					List<MedicalCard> mCards = JsonParseUtil.parseMedicalCardList(member.medicalCardList, member.familyId);
					if (!mCards.isEmpty()) {
						boolean isGoBind = mCards.get(0).isGoBind == 1;
						if (isGoBind) {
							openQueryCard(member, REQUEST_CHOOSE_CARD);
						} else {
							openQueryCard(member, REQUEST_CHOOSE_CARD);
						}
					} else {
						openQueryCard(member, REQUEST_CHOOSE_CARD);
					}
				}
				// familyList is refilled in place, so familyAdapter, which was built with it,
				// shows the new entries.
				List<FamilyMember> latest = DepositUtils.getFamilyList(HospitalDepositActivity.this);
				familyList.clear();
				familyList.addAll(latest);
				DepositUtils.updateFamilyStatus(familyList);
				familyAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onRemove(FamilyMember member, String tag) {
		// Unlike onAdd, this refresh runs on the calling thread without posting to mainHandler.
		List<FamilyMember> latest = DepositUtils.getFamilyList(this);
		familyList.clear();
		familyList.addAll(latest);
		DepositUtils.updateFamilyStatus(familyList);
		familyAdapter.notifyDataSetChanged();
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		// The footer was added as the last item, so tapping it opens the add-person screen instead
		// of selecting a member.
		if (position == parent.getCount() - 1) {
			Intent intent = new Intent(this, AddPersonActivity.class);
			intent.putExtra("from", SOURCE_CHOOSE_PATIENT);
			// The "lebel" key is the one AddPersonActivity receives the title under.
			intent.putExtra("lebel", labelText);
			startActivity(intent);
		} else {
			//应该是返回点击的那个成员
			selectedMember = (FamilyMember) parent.getAdapter().getItem(position);
			selectedFamilyId = selectedMember.familyId;
			selectedPosition = position;
			boolean isFind = false;
			//每个成员都应该有一些卡号
			List<MedicalCard> mcs = DepositUtils.getMedicalCards(this, selectedMember.familyId);
			if (mcs != null && !mcs.isEmpty()) {
				//卡数为1 的时候 卡类型受支持则跳转到详情界面
				if (mcs.size() == 1) {
					// With exactly one card, its type is matched against the supported card codes;
					// for example, cardtype 2 matches a CardInfo whose code is "2".
					MedicalCard mc = mcs.get(mcs.size() - 1);
					for(int i = 0; i<cardInfos.size(); i++) {
						if(cardInfos.get(i).getCardTypeCode().equals(""+mc.cardtype)){
							finishOnResult = true;
							isFind = true;
							openHospitalizationDetail(selectedMember.familyId, mc.cardNum, mc.cardtype);
							// Saving the selection is what lets quick mode reopen this member and
							// card on the next visit.
							PrefsHelper.saveDeposit(this,""+selectedMember.familyId,mc.cardNum,""+mc.cardtype);
						}
					}
				}
				//	重新进行查询卡号
				if (!isFind) {
					openQueryCard(selectedMember, REQUEST_CHOOSE_CARD);
				}
			} else {
				openQueryCard(selectedMember, REQUEST_CHOOSE_CARD);
			}
		}
	}


	private void openQueryCard(FamilyMember member, int requestCode) {
		// A null member does nothing; otherwise the family id is sent as text under "riId" with
		// the business code "ZYYJJ".
		if (member != null) {
			Intent intent = new Intent(this, HospitalQueryCardActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("riId", String.valueOf(member.familyId));
			intent.putExtra("busi","ZYYJJ");
			startActivityForResult(intent, requestCode);
		}
	}

	//跳转到 留观住院详情界面
	private void openHospitalizationDetail(int familyId, String cardNum, int cardType) {
		Intent intent = new Intent(this, HospitalzationDetailActivity.class);
		// REORDER_TO_FRONT brings an existing detail screen forward instead of starting another
		// one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra(EXTRA_FAMILY_ID, familyId);
		intent.putExtra(EXTRA_CARD_NO, cardNum);
		intent.putExtra("card_type", cardType);
		intent.putExtra("label", getString(R.string.clinic_person_hint));
		intent.putExtra("phoneNum", "");
		startActivityForResult(intent, REQUEST_HOSPITALIZATION);
		if (finishOnResult) {
			finish();
		}
	}

	@Override
	public void onShow() {
		// Replays the last member tap with a null view; a member must have been tapped first,
		// since position -1 is not a valid item.
		onItemClick(familyListView, null, selectedPosition, selectedPosition);
	}


	@Override
	protected void onDestroy() {
		// The adapter is released before the dispatcher listeners are removed.
		familyAdapter.release();
		CallbackDispatcher.getInstance().removeDataChangeListener(this);
		CallbackDispatcher.getInstance().removeShowListener(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful card choice with data continues; an empty or "null" card type is
		// ignored.
		if (requestCode == REQUEST_CHOOSE_CARD && resultCode == Activity.RESULT_OK && data != null) {
			String card = data.getStringExtra("card_no");
			String cardType = data.getStringExtra("cardType");
			if (!TextUtils.isEmpty(cardType) && !cardType.equals("null")) {
				finishOnResult = true;

				// The card type comes back as text and is parsed here, so it must be numeric.
				int cType = Integer.valueOf(cardType);
				openHospitalizationDetail(selectedFamilyId, card, cType);
			}
		}
	}

	/**
	 * 业务支持的卡类型列表
	 */
	private List<CardInfo> cardInfos = new ArrayList<CardInfo>();
	/**
	 * Business code sent with both the config request and the card chooser.
	 */
	private String busiCode = "ZYYJJ";
	/**
	 * Does nothing when no hospital is set. Entries are appended to cardInfos, so calling this
	 * twice would list each type twice.
	 */
	private void loadCardInfos(final String code){
		Hospital h = HospitalHolder.getInstance().hospital;

		if(h!=null){
			familyApi.getBusinessConfig(this, h.code, code, new HttpHelper.HttpCallback() {
				@Override
				public void onFailure(Call httpCall, IOException e) {
					dismissLoadingDialog();
				}

				@Override
				public void onResponse(Call httpCall, Response httpResponse) throws IOException {
					dismissLoadingDialog();

					String response = httpResponse.body().string();
					if (httpResponse.isSuccessful() && JsonParseUtil.isStatusOk(response)) {
						JSONObject jsonObject = JsonParseUtil.parseJsonObject(response);
						String data = jsonObject.optString("data");

						StringBuilder str = new StringBuilder();
						// The "data" field is read as a string and parsed again into an array of
						// card type objects.
						JSONArray array = JsonParseUtil.parseJsonArray(data);
						for (int i = 0; i < array.length(); i++) {
							  	CardInfo cardInfo  = new CardInfo();
								JSONObject jObject = array.optJSONObject(i);
								// Each entry's id, code and name become one CardInfo; the code is
								// what onItemClick compares with a card's type.
								String typeId = jObject.optString("cardtypeid");
								String code = jObject.optString("cardtypecode");
								String name = jObject.optString("cardtype");
								cardInfo.setCardTypeId(typeId);
								cardInfo.setCardType(name);
								cardInfo.setCardTypeCode(code);
								cardInfos.add(cardInfo);

							}
						}
					 else {
						if(!showOfflineDialogIfNeeded(response)) {
							if(!showOfflineDialogIfNeeded(response)){
								JSONObject object = JsonParseUtil.parseJsonObject(response);
								String msg = "";
								if (object != null) {
									msg = object.optString("msg");
								}
								showToastStr(HospitalDepositActivity.this, msg, true);
							}
						}
					}

			}});
		}
	}

}

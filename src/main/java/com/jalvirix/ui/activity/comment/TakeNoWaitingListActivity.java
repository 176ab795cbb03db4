/*
 * Shows the user's registrations that can take a queue number, polls the list on a timer, and runs
 * the take-number flow for a chosen row. Tapping a status-1 row's button opens a confirm dialog,
 * then the card picker. The returned card drives a check request, then either the take request or
 * the fee-payment screen followed by the take request. Every network reply comes back through
 * onResponse, which tells the three request kinds apart by URL. Almost every reply or failure
 * queues another list poll on refreshHandler. selectedEntity, cardNo and cardType carry the user's
 * choice across these asynchronous steps.
 */
package com.jalvirix.ui.activity.comment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.dialog.DialogHelper;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CalendarUtil;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.activity.recharge.PayRegistrationFeeActivty;
import com.jalvirix.ui.activity.user.MyCardActivity;
import com.jalvirix.ui.activity.user.registration.MyRegisterHospitalActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 取号
 */
public class TakeNoWaitingListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, HttpHelper.HttpCallback {

	private static final String logTag = "TakeNoWaitingListActivty";
	/**
	 * Each URL constant is both the key of its in-flight Call in requestMap and the string
	 * onResponse compares the finished request's URL against. A reply whose URL differs in any
	 * character matches no branch and only reschedules polling.
	 */
	private static final String listTag = ApiUrls.getTodayTakeNoListUrl;
	private static final String takeTag = ApiUrls.getTakeNoUrl;
	private static final String checkTag = ApiUrls.isPayOrderUrl;

	private PullToRefreshListView refreshList = null;
	private ListView listView;
	private TakeNoAdapter adapter;
	private MyRegisterHospitalEntity selectedEntity;

	/**
	 * Delay before the next list poll. It is 60 seconds until setRefreshInterval runs after the
	 * first successful non-empty list.
	 */
	private int refreshInterval = 60 * 1000;
	/**
	 * Kept apart so that removeCallbacksAndMessages(null) in cancelRefresh drops only the queued
	 * polls, not other work posted to the same looper.
	 */
	private Handler refreshHandler = new Handler();
	private Dialog dialog = null;

	// 选择的就诊卡号和卡类型
	private String cardNo;
	/**
	 * Set only by the card picker's result in onActivityResult and read later by the check,
	 * payment and take steps, which run in separate callbacks.
	 */
	private int cardType;

	/**
	 * Request codes that onActivityResult uses to tell the card picker's result from the payment
	 * screen's.
	 */
	public static final int requestCardCode = 1001;
	public static final int requestPayCode = 1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activivt_take_no_list);
		initViews();
		// Dismissed by the first onResponse or onFailure, which for this call is the list reply.
		showLoadingDialog(this);
		requestList();
	}

	/**
	 * Returns the caller's "label" extra, or null if none was given; it is only forwarded to the
	 * card picker as "second_label".
	 */
	private String getLabel() {
		String label = getIntent().getStringExtra("label");
		return label;
	}

	private void initViews() {
		findViewById(R.id.backBtn).setOnClickListener(this);
		refreshList = (PullToRefreshListView) findViewById(R.id.list_take_no);
		// Pull gestures are disabled, so the pull callbacks never fire; refreshing comes only from
		// scheduleRefresh.
		refreshList.setMode(PullToRefreshBase.Mode.DISABLED);
		listView = refreshList.getRefreshableView();
		refreshList.setOnRefreshListener(this);
	}

	/**
	 * Posted through mainHandler because it is called from onResponse. A null or empty list swaps
	 * the list for the empty-state layout and wires its history button.
	 */
	private void updateList(final List<MyRegisterHospitalEntity> list) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (list == null || list.isEmpty()) {
					findViewById(R.id.layout_nothing_tip).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_order_his).setOnClickListener(TakeNoWaitingListActivity.this);
					refreshList.setVisibility(View.GONE);
				} else {
					// The first non-empty list creates the adapter. Later lists reuse it and
					// replace its contents through updateItems.
					if (listView.getAdapter() == null) {
						adapter = new TakeNoAdapter(TakeNoWaitingListActivity.this, list);
						refreshList.setAdapter(adapter);
					} else {
						adapter.updateItems(list);
					}
				}
			}
		});
	}

	private ArrayList<MyRegisterHospitalEntity> parseEntities(String content) {
		ArrayList<MyRegisterHospitalEntity> results = GsonHelper.parseRegisteredHospitals(content);
		return results;
	}

	/**
	 * Any list call still in flight is cancelled first, so at most one is pending; the reply is
	 * handled in the listTag branch of onResponse.
	 */
	private void requestList() {
		RegistrationApi2 api = (RegistrationApi2) new BaseApi().resolveApi(BaseApi.ApiType.REGISTRATION);
		cancelRequest(listTag);
		Call call = api.loadHospitalInfo(this, "1", this);
		requestMap.put(listTag, call);
	}

	/**
	 * Sends the entity's registration, reservation, password and hospital ids with the chosen
	 * card; handled in the takeTag branch of onResponse.
	 */
	private void requestTake(MyRegisterHospitalEntity e, String cardNo, int cardType) {
		showLoadingDialog(this);
		RegistrationApi2 api = (RegistrationApi2) new BaseApi().resolveApi(BaseApi.ApiType.REGISTRATION);
		cancelRequest(takeTag);
		Call call = api.confirmRegistration(this, e.reghistoryid, e.reserveid, e.password, cardNo, cardType, e.hospitalid, this);
		requestMap.put(takeTag, call);
	}

	/**
	 * The reply decides whether the take request is sent at once or the payment dialog is shown
	 * first.
	 */
	private void requestCheck(String reghistoryId) {
		showLoadingDialog(this);
		RegistrationApi2 api = (RegistrationApi2) new BaseApi().resolveApi(BaseApi.ApiType.REGISTRATION);
		cancelRequest(checkTag);
		Call call = api.loadRegHistoryDetail(this, reghistoryId, this);
		requestMap.put(checkTag, call);
	}

	/**
	 * True when data.bsrestut is 1 or absent. Any other value makes onResponse offer payment
	 * before taking a number.
	 */
	private boolean parseCanTakeNo(String content) {
		JSONObject jsonObject = JsonParseUtil.parseJsonObject(content);
		jsonObject = jsonObject.optJSONObject("data");
		int bsrestut = jsonObject.optInt("bsrestut", 1);
		return bsrestut == 1;
	}

	/**
	 * Uses the opposite convention to parseCanTakeNo: only bsrestut 0 is success, and a missing
	 * value defaults to 1, which is failure. On success the queue number and people-ahead count
	 * are written into selectedEntity. That is the same object the adapter holds, so a redraw
	 * shows them.
	 */
	private boolean parseTakeNoResult(String content) {
		JSONObject jsonObject = JsonParseUtil.parseJsonObject(content);
		jsonObject = jsonObject.optJSONObject("data");
		int bsrestut = jsonObject.optInt("bsrestut", 1);
		Integer result = Integer.valueOf(bsrestut);
		if (result.intValue() == 0) {
			String lineNo = jsonObject.optString("lineno");
			String frontPeople = jsonObject.optString("frontpeople");
			LogManager.logDebug(logTag, "parseIsTakeNoSuccess -- lineNo : " + lineNo + " frontPeople : " + frontPeople);
			selectedEntity.lineNo = lineNo;
			selectedEntity.frontpeople = frontPeople;
			return true;
		}
		return false;
	}

	/**
	 * Each call queues one more delayed poll without removing earlier ones. The delay is read from
	 * refreshInterval at the moment of the call.
	 */
	private void scheduleRefresh() {
		refreshHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				LogManager.logDebug(logTag, "startCountTimer");
				requestList();
			}
		}, refreshInterval);
	}

	/**
	 * Example: 5 or 0 people ahead gives 30 s and 1 gives 15 s. Exactly 2 matches neither branch
	 * and leaves the previous interval in place.
	 */
	private void setRefreshInterval(int frontPeople) {
		if (frontPeople > 2 || frontPeople <= 0) {
			this.refreshInterval = 30 * 1000;
		} else if (2 > frontPeople && frontPeople > 0) {
			this.refreshInterval = 15 * 1000;
		}
	}

	/**
	 * Clears every queued poll so none runs after the activity is destroyed.
	 */
	private void cancelRefresh() {
		refreshHandler.removeCallbacksAndMessages(null);
	}

	private MyRegisterHospitalEntity findCalledEntity(List<MyRegisterHospitalEntity> entities) {
		MyRegisterHospitalEntity calledEntity = null;
		for (int i = 0; i < entities.size(); ++i) {
			calledEntity = entities.get(i);
			if (calledEntity.status == 4) {
				break;
			}
		}
		return calledEntity;
	}

	/**
	 * Returns the smallest non-negative frontpeople among status-4 rows that is below 3, else 3.
	 * Example: status-4 rows with "5" and "1" give 1, and no status-4 row gives 3.
	 */
	private int computeFrontPeople(List<MyRegisterHospitalEntity> entities) {
		int time = 3;
		for (int i = 0; i < entities.size(); ++i) {
			MyRegisterHospitalEntity e = entities.get(i);
			if (e.status == 4) {
				// Throws NumberFormatException if a status-4 row's frontpeople is null, empty or
				// not numeric.
				int fp = Integer.parseInt(e.frontpeople);
				if (fp > -1 && fp < time) {
					time = fp;
				}
			}
		}
		return time;
	}

	/**
	 * Type 0 confirms taking a number and opens the card picker for entity.riid. Type 1 opens the
	 * payment screen with the stored card and selectedEntity. Type 2 only informs, and either
	 * button just closes it.
	 */
	private void showConfirmDialog(final int type, final MyRegisterHospitalEntity entity, String cardNo) {

		int titleResId = R.string.take_num_confirm_content;
		int contentResId = R.string.take_num_confirm_content_desc;
		String content = "";
		if (type == 1) {
			titleResId = R.string.take_num_confirm_content_1;
			contentResId = R.string.take_num_confirm_content_desc_1;
		} else if (type == 2) {
			titleResId = R.string.take_num_confirm_content_2;
			contentResId = R.string.take_num_confirm_content_desc_2;
		}
		dialog = DialogHelper.showTwoButtonDialog(this, titleResId, contentResId, content, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before acting, so the next screen or request never runs behind an open
				// dialog.
				dialog.dismiss();
				if (v.getId() == R.id.userout_btn_sure) {
					if (type == 1) {
						openPayActivity(requestPayCode, TakeNoWaitingListActivity.this.cardNo, selectedEntity);
					} else if (type == 0) {
						openCardActivity(entity.riid, requestCardCode, false, false);
					}
				} else if (v.getId() == R.id.userout_btn_cancel) {
					// 取消
				}
			}
		});
		dialog.show();
	}

	/**
	 * "return_card" asks the picker to return a card. The result arrives in onActivityResult under
	 * the given request code.
	 */
	private void openCardActivity(int extra, int requestCode, boolean auto, boolean bindCard) {
		Intent intent = new Intent(this, MyCardActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extra", String.valueOf(extra));
		intent.putExtra("label", getString(R.string.clinic_person_hint));
		intent.putExtra("second_label", getLabel());
		intent.putExtra("add_card", auto);
		intent.putExtra("bind_card", bindCard);
		intent.putExtra("return_card", true);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * The entity goes inside a HashMap passed as Serializable, so MyRegisterHospitalEntity must
	 * itself be serializable for the intent to be delivered.
	 */
	private void openPayActivity(int requestCode, String cardNo, MyRegisterHospitalEntity entity) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entity", entity);
		Intent intent = new Intent(this, PayRegistrationFeeActivty.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extra_map", (Serializable) params);
		intent.putExtra("extra_card_no", cardNo);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == requestCardCode && resultCode == RESULT_OK) {
			cardNo = data.getStringExtra("extra_card_no");
			// The card type falls back to 1 when the picker returns none.
			cardType = data.getIntExtra("card_type", 1);
			LogManager.logDebug(logTag, " num : " + cardNo + " type : " + cardType);
			// Checks the registration before taking a number; selectedEntity was set when the
			// row's button was tapped.
			requestCheck(selectedEntity.reghistoryid);
		} else if (requestCode == requestPayCode && resultCode == RESULT_OK) {
			// Payment succeeded, so the number is taken with the card saved from the earlier
			// picker result.
			requestTake(selectedEntity, cardNo, cardType);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelRefresh();
		cancelRequest(takeTag);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.backBtn) {
			finish();
		} else if (view.getId() == R.id.btn_order_his) {
			Intent i = new Intent(this, MyRegisterHospitalActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase base) {

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase base) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Polling continues after a network failure; the loading dialog is still closed.
	 */
	@Override
	public void onFailure(Call call, IOException e) {
		dismissLoadingDialog();
		scheduleRefresh();
		LogManager.logDebug(logTag, "error : " + e.getMessage());
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		dismissLoadingDialog();
		// The body can be read only once, so it is kept here for logging, parsing and the error
		// message.
		String content = response.body().string();
		LogManager.logDebug(logTag, " onResponse : " + content);
		// Needs both an HTTP success code and an OK status inside the JSON body.
		if (response.isSuccessful() && JsonParseUtil.isStatusOk(content)) {
			if (response.request().url().toString().equals(listTag)) {
				ArrayList<MyRegisterHospitalEntity> entities = parseEntities(content);
				updateList(entities);
				// The interval is adjusted only for a non-empty list; an empty list keeps the
				// previous delay.
				if (!entities.isEmpty()) {
					int frontPeople = computeFrontPeople(entities);
					setRefreshInterval(frontPeople);
				}
			} else if (response.request().url().toString().equals(checkTag)) {
				boolean r = parseCanTakeNo(content);
				if (r) {
					requestTake(selectedEntity, cardNo, cardType);
				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// The check did not allow a direct take, so the payment dialog is
							// offered.
							showConfirmDialog(1, selectedEntity, cardNo);
						}
					});
				}
			} else if (response.request().url().toString().equals(takeTag)) {
				boolean r = parseTakeNoResult(content);
				if (r) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// parseTakeNoResult already wrote the queue number into the shared
							// entity, so a redraw is enough.
							adapter.notifyDataSetChanged();
						}
					});
				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							showConfirmDialog(2, null, null);
						}
					});
				}
			}
		} else {
			// When the offline dialog is shown the method returns before scheduleRefresh, so
			// polling stops there.
			if (showOfflineDialogIfNeeded(content)) {
				return;
			}
			JSONObject jsonObject = JsonParseUtil.parseJsonObject(content);
			// A body that is not JSON yields an empty toast message.
			String msg = jsonObject != null ? jsonObject.optString("msg") : "";
			showToastStr(TakeNoWaitingListActivity.this, msg, true);
		}
		// Reached by every reply except the offline case, whichever request it answers.
		scheduleRefresh();
	}

	private class TakeNoAdapter extends BaseAdapter implements View.OnClickListener {

		List<MyRegisterHospitalEntity> entities;
		LayoutInflater inflater;

		public TakeNoAdapter(Context context, List<MyRegisterHospitalEntity> entities) {
			// The rows live in the adapter's own list, which holds the same entity objects as the
			// parsed list.
			this.entities = new ArrayList<MyRegisterHospitalEntity>();
			this.entities.addAll(entities);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * A null list is ignored and the current rows stay.
		 */
		public void updateItems(List<MyRegisterHospitalEntity> list) {
			if (list != null) {
				entities.clear();
				entities.addAll(list);
				this.notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return entities.size();
		}

		@Override
		public Object getItem(int position) {
			return entities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated once and their child views cached in a ViewHolder tag, so recycled
			// rows skip the findViewById calls.
			if (view == null) {
				view = inflater.inflate(R.layout.item_take_no, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) view.findViewById(R.id.tv_name);
				holder.takeNoDescView = (TextView) view.findViewById(R.id.tv_take_no_desc);
				holder.reserveIdView = (TextView) view.findViewById(R.id.tv_reserveid);
				holder.hospitalView = (TextView) view.findViewById(R.id.tv_hospital);
				holder.doctorNameView = (TextView) view.findViewById(R.id.tv_doctorName);
				holder.departmentView = (TextView) view.findViewById(R.id.tv_doctor_depart);
				holder.timeView = (TextView) view.findViewById(R.id.tv_time);
				holder.feeView = (TextView) view.findViewById(R.id.tv_fee);
				holder.takeView = (TextView) view.findViewById(R.id.tv_take);
				holder.numView = (TextView) view.findViewById(R.id.tv_num);
				holder.tipView1 = (TextView) view.findViewById(R.id.tv_tip_1);
				holder.tipView2 = (TextView) view.findViewById(R.id.tv_tip_2);
				holder.lineLayout = view.findViewById(R.id.layout_line);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			MyRegisterHospitalEntity entity = entities.get(position);
			holder.nameView.setText(entity.realname);
			holder.takeNoDescView.setText(toDisplayText(entity.canTakeTime));

			holder.reserveIdView.setText(entity.reserveid);
			holder.hospitalView.setText(entity.hospitalname);
			holder.doctorNameView.setText(entity.doctorname);
			holder.departmentView.setText(entity.departmentname);
			holder.feeView.setText(entity.registerfee);
			// 就诊时间与可取号时间相差<=1个小时 显示取号按钮
			int show = timeVisibility(entity.regdate + " " + entity.regtime.split("-")[0], entity.regdate + " " + entity.canTakeTime);
			// show is compared with 0 because timeVisibility returns View.VISIBLE, whose value is
			// 0.
			holder.takeView.setVisibility(show == 0 ? View.VISIBLE : View.GONE);
			holder.takeView.setText(statusText(entity.status));
			// The position travels on the button's tag, so a recycled row always reports the row
			// it is now bound to.
			holder.takeView.setTag(position);
			holder.takeView.setOnClickListener(this);
			holder.takeNoDescView.setVisibility(show == 0 ? View.GONE : View.VISIBLE);
			if (entity.status == 4) {
				holder.lineLayout.setVisibility(View.VISIBLE);
			} else {
				holder.lineLayout.setVisibility(View.GONE);
			}
			holder.numView.setText(entity.lineNo);
			// A missing or empty count is treated as 0; non-numeric text still throws.
			String frontPeopleText = TextUtils.isEmpty(entity.frontpeople) ? "0" : entity.frontpeople;
			int frontPeople = Integer.parseInt(frontPeopleText);
			// tipView1 shows the formatted count only when someone is ahead. tipView2 carries text
			// only when the count is 0.
			holder.tipView1.setVisibility(tipVisibility(frontPeople) == 0 ? View.VISIBLE : View.GONE);
			holder.tipView1.setText(formatLineNumber(frontPeople));
			holder.tipView2.setText(frontPeopleTip(frontPeople));
			return view;
		}

		/**
		 * Concatenation turns a null value into the text "null".
		 */
		private String toDisplayText(String s) {
			return s + "";
		}

		private String frontPeopleTip(int frontPeople) {
			return frontPeople == 1 ? "" : frontPeople == 0 ? "已轮到您就诊" : "";
		}

		private int tipVisibility(int frontPeople) {
			return frontPeople == 0 ? View.GONE : View.VISIBLE;
		}

		/**
		 * Spans sit at fixed character offsets, so numString must be at least 8 characters long or
		 * setSpan throws. Characters 5 and 7 get no span.
		 */
		private SpannableStringBuilder formatLineNumber(int frontPeople) {
			ForegroundColorSpan highlightSpan = new ForegroundColorSpan(0xFFFF4949);
			ForegroundColorSpan normalSpan = new ForegroundColorSpan(0xFF666666);
			String numString = getString(R.string.line_with_num, frontPeople);
			SpannableStringBuilder sb = new SpannableStringBuilder(numString);
			sb.setSpan(normalSpan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(highlightSpan, 6, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(normalSpan, 8, numString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return sb;
		}

		private int timeVisibility(String visitTime, String canTakeTime) {
			Long l = CalendarUtil.toMillis(visitTime);
			Long l2 = CalendarUtil.toMillis(canTakeTime);
			// Returns VISIBLE when the visit starts at most one hour after the take time,
			// including when it starts earlier.
			return l - l2 <= 60 * 60 * 1000 ? View.VISIBLE : View.GONE;
		}

		/**
		 * Statuses 1, 3, 4 and 6 have their own labels; any other value falls back to the status-1
		 * label.
		 */
		private String statusText(int status) {
			if (status == 1) {
				return getString(R.string.take_no);
			} else if (status == 3) {
				return getString(R.string.is_tiem_out);
			} else if (status == 4) {
				return getString(R.string.took_num);
			} else if (status == 6) {
				return getString(R.string.treamented);
			}
			return getString(R.string.take_no);
		}

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			selectedEntity = entities.get(position);
			// selectedEntity changes on every tap, but only a status-1 row starts the take flow.
			if (selectedEntity.status == 1) {
				showConfirmDialog(0, entities.get(position), null);
			}
		}

		class ViewHolder {
			TextView nameView;
			TextView takeNoDescView;
			TextView reserveIdView;
			TextView hospitalView;
			TextView doctorNameView;
			TextView departmentView;
			TextView timeView;
			TextView feeView;
			TextView takeView;
			TextView numView;
			TextView tipView1;
			TextView tipView2;
			View lineLayout;
		}
	}

}

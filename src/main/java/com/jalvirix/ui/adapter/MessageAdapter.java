/*
 * Lists messages, drawing unread ones (state 0) in black and read ones in grey, and handles taps
 * on rows. A tap requires a network connection. It then marks the message read in the local
 * database, posts a redraw, sets the activity result and sends a status request to the server. If
 * the message references a medical record and the family member is cached, it also fetches that
 * record, replaces older matching rows in the local record and attachment tables, and opens the
 * detail screen. All UI work from network callbacks is posted through one Handler created with the
 * adapter.
 */
package com.jalvirix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.PatientApi;
import com.jalvirix.common.log.ActivityStack;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.MedicalRecordAttachDbHelper;
import com.jalvirix.db.MedicalRecordDbHelper;
import com.jalvirix.db.MessageDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.MedicalLRecord;
import com.jalvirix.entities.MedicalRecordAttach;
import com.jalvirix.entities.Message;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.activity.records.MedicalDetailActivity;
import com.jalvirix.ui.activity.user.LoginActivity;
import com.jalvirix.ui.activity.user.MessageCentreActivity;
import com.jalvirix.ui.view.ProgressLoadingDialog;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter  {

	protected static final String TAG = "MessageCentreAdaptera";

	private Activity activity;
	private Context context;
	private List<Message> messages;
	/**
	 * Reassigned on every getView call, so code that reads it later sees the holder of the most
	 * recently bound row.
	 */
	ViewHolder holder;

	protected ProgressLoadingDialog loadingDialog = null;
	/**
	 * Bound to the looper of the thread that constructs the adapter. Network callbacks post here
	 * before touching views or dialogs.
	 */
	protected Handler handler = new Handler();

	/**
	 * Overwritten by each successful record response.
	 */
	private MedicalLRecord medicalRecord;

	public MessageAdapter(Context context, List<Message> messages) {
		this.context = context;
		this.messages = messages;
		// The context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity) context;
	}

	@Override
	public int getCount() {

		return messages.size();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(final int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_user_messagecentre, null);
			holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.infoContent_ll);
			holder.msgContent = (TextView) convertView.findViewById(R.id.tv_msgcontent);
			holder.sendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Compares the state's text form with "0", so only state 0 gets black. For example, state
		// 1 turns grey.
		if("0".equals(String.valueOf(messages.get(position).state))){
			holder.msgContent.setTextColor(Color.parseColor("#000000"));
		}else{
			holder.msgContent.setTextColor(Color.parseColor("#d2d2d2"));
		}

		holder.msgContent.setText(messages.get(position).msgcontent);
		// sendtime is shown as its raw number converted to text.
		holder.sendTime.setText(messages.get(position).sendtime + "");

		// Each bind installs a new listener that captures this call's position.
		holder.contentLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);

				Message message = messages.get(position);

				// Without a network nothing changes: the message stays unread and no request is
				// sent.
				if (!NetworkUtils.isNetworkConnected(context)) {
					ToastUtils.showToastRes(context, R.string.toast_check_network, 0);
					return;
				}

				// Marked read locally before any server reply, so a failed status request still
				// leaves the row read.
				message.state = 1;
				MessageDbHelper.update(context, message);
				handler.post(new Runnable() {

					@Override
					public void run() {

						holder.msgContent.setTextColor(Color.parseColor("#d2d2d2"));
						notifyDataSetChanged();

						setResultOk();
					}
				});

				BaseApi<PatientApi> patientApi = new BaseApi<>();
				PatientApi api = patientApi
						.resolveApi(BaseApi.ApiType.FAMILY);

				// The active user's uid and the message's riid are escaped by quote before forming
				// the where clause that finds the cached family member. An active account is
				// required here.
				String cacheCondition = "userID=" + quote(StatefulEntityDao.findOneActive(activity).uid)
						+ " AND familyid=" + quote(message.riid);

				FamilyMember member = CacheEntityDao
						.findCacheEntity(activity, cacheCondition, null, false);

				// The record fetch runs only when mriid is positive and the family member is
				// cached. In every other case only the status request below is sent.
				if (message.mriid > 0 && member != null) {

					showLoading(context);

					api.getMedicalRecord(context, message.riid + "", message.mriid + "",
							new HttpHelper.HttpCallback() {

								@Override
								public void onFailure(Call call, final IOException e) {

									dismissLoading();

									LogManager.logDebug(TAG, "消息查报告请求失败＝ request : " + call.toString());
								}

								@Override
								public void onResponse(Call call,
													   final Response response) throws IOException {

									// Dismissed before the body is read, so the dialog closes on
									// both the error path and the success path.
									dismissLoading();

									final String responseBody = response.body().string();
									LogManager.logDebug(TAG, "消息查报告返回实体为＝" + responseBody);
									// A non-2xx reply or a status that is not ok shows the
									// server's msg. A redirect status also sets the account state
									// to 1 and returns to the login screen.
									if (!response.isSuccessful() || !JsonParseUtil.isStatusOk(responseBody)) {
										handler.post(new Runnable() {

											@Override
											public void run() {

												ToastUtils.showToastText(context, JsonParseUtil
														.parseJsonObject(responseBody).optString("msg"), 0);
												if(JsonParseUtil.isStatusRedirect(responseBody)) {
													updateUserState(1);
													restartToLogin(context);
												}
											}
										});
										return;
									}

									JSONObject json = JsonParseUtil
											.parseJsonObject(responseBody);

									List<MedicalLRecord> medicalLRecords = parseMedicalRecords(
											json, message.riid + "", message.mriid + "");

									LogManager.logDebug(TAG, " medicalLRecord size : "
											+ medicalLRecords.size());

									// parseMedicalRecords always returns exactly one record, so
									// this branch runs for every ok response.
									if (medicalLRecords.size() == 1) {
										medicalRecord = medicalLRecords.get(0);
										List<MedicalRecordAttach> attachs = parseAttachments(
												json, medicalRecord);

										// Without attachments the detail screen receives an empty
										// mid.
										final String mid = attachs.isEmpty() ? ""
												: attachs.get(0).mid;
										openMedicalDetail(mid, medicalRecord);

										CallbackDispatcher.getInstance().dispatchDetailItemChange(true, false);
									}
								}
							});
				}

				int msgid = message.mid;
				// Sent for every tap that passes the network check, whether or not the record
				// fetch ran. It carries the message id and an empty second argument.
				api.queryMedicalInfo(context, msgid + "", "", new HttpHelper.HttpCallback() {

					@Override
					public void onFailure(Call call, IOException e) {

						// Safe to call even when no dialog was shown, because dismissLoading
						// checks isShowing first.
						dismissLoading();
						LogManager.logDebug(TAG, "修改消息状态请求失败＝ request : " + call.toString());
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						final String responseBody = response.body().string();
						LogManager.logDebug(TAG, "修改消息状态返回实体为＝" + responseBody);
						try {
							JSONObject object = new JSONObject(responseBody);
							// Any status other than "0" is shown as a toast, with the same
							// redirect handling as above. A parse failure is only printed.
							if (!object.getString("status").equals("0")) {
								handler.post(new Runnable() {

									@Override
									public void run() {

										ToastUtils.showToastText(context, JsonParseUtil
												.parseJsonObject(responseBody).optString("msg"), 0);
										if(JsonParseUtil.isStatusRedirect(responseBody)) {
											updateUserState(1);
											restartToLogin(context);
										}
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
			}
		});

		return convertView;
	}

	/**
	 * Requires an active account. The new state is written back through StatefulEntityDao with an
	 * empty column array.
	 */
	protected void updateUserState(int state) {

		UserAccount self = StatefulEntityDao.findOneActive(context);
		self.setState(state);
		StatefulEntityDao.update(context, self, new String[0]);
	}

	/**
	 * Posted to the handler so network threads can call it. Login starts with the task cleared,
	 * then ActivityStack.finishAll and finish close the current screens. The context must be an
	 * Activity.
	 */
	protected void restartToLogin(final Context context) {

		handler.post(new Runnable() {

			@Override
			public void run() {

				Intent intent = new Intent(context, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
				ActivityStack.finishAll((Activity)context);
				((Activity) context).finish();
			}
		});
	}

	/**
	 * Called on every tap after the local update, so the calling screen learns that a message
	 * changed.
	 */
	protected void setResultOk() {
		Intent data = new Intent(context, MessageCentreActivity.class);
		((Activity) context).setResult(Activity.RESULT_OK, data);
	}

	/**
	 * The record is wrapped in a HashMap under the key "data" and sent as an extra also named
	 * "data". Both this and startActivity run on the handler's thread.
	 */
	private void openMedicalDetail(final String mid, final MedicalLRecord medicalRecord) {

		handler.post(new Runnable() {

			@Override
			public void run() {

				Intent intent = new Intent(context, MedicalDetailActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("mid", mid);

				HashMap<String, Object> map = new HashMap<>();
				map.put("data", medicalRecord);
				intent.putExtra("data", map);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Parses the data object into one record, fills an empty uploadType with "0" and an empty mid
	 * with the message's mriid, then replaces old rows. For example, an empty mid with mriid 42 is
	 * stored as mid "42".
	 */
	private List<MedicalLRecord> parseMedicalRecords(JSONObject json, String riid, String mriid) {

		List<MedicalLRecord> medicalLRecords = new ArrayList<>();
		JSONObject dataObject = json.optJSONObject("data");
		MedicalLRecord medicalLRecord = JsonParseUtil.parseMedicalRecord(dataObject, riid);
		if (TextUtils.isEmpty(medicalLRecord.uploadType)) {
			medicalLRecord.uploadType = "0";
		}
		if (TextUtils.isEmpty(medicalLRecord.mid)) {
			medicalLRecord.mid = mriid;
		}

		// Delete runs before save so the new row is not matched and removed by the same condition.
		deleteOldRecords(medicalLRecord);
		MedicalRecordDbHelper.save(context, medicalLRecord);

		medicalLRecords.add(medicalLRecord);
		return medicalLRecords;
	}

	private List<MedicalRecordAttach> parseAttachments(JSONObject json,
													   MedicalLRecord medicalLRecord) {

		List<MedicalRecordAttach> medicalRecordAttachs = new ArrayList<>();

		// Each attachment in attachlist inherits check time, hospital, department, rid, mid, type
		// and uploadType from the record.
		JSONArray array = json.optJSONObject("data").optJSONArray("attachlist");
		LogManager.logDebug(TAG, medicalLRecord.toString());

		for (int j = 0; j < array.length(); j++) {

			JSONObject object = array.optJSONObject(j);
			MedicalRecordAttach medicalRecordAttach = JsonParseUtil.parseMedicalRecordAttach(object,
					medicalLRecord.checkTime, medicalLRecord.checkhospitalname, medicalLRecord.departmentname,
					medicalLRecord.rid + "", medicalLRecord.mid, medicalLRecord.type, medicalLRecord.uploadType);

			// Deletes any stored attachment with the same mid before saving, so repeated fetches
			// replace rows instead of adding them. Two attachments in one response that share a
			// mid leave only the later one.
			String condition = "mid=" + quote(medicalRecordAttach.mid);
			MedicalRecordAttachDbHelper.deleteWhere(context, condition);

			MedicalRecordAttachDbHelper.save(context, medicalRecordAttach);
			medicalRecordAttachs.add(medicalRecordAttach);

			LogManager.logDebug(TAG, medicalRecordAttach.toString());
		}
		return medicalRecordAttachs;
	}

	/**
	 * Builds an escaped where clause from the record's identifying columns and deletes every
	 * stored match. For example, a type "1" record must match on all seven columns, including mid.
	 */
	public void deleteOldRecords(MedicalLRecord medicalRecord) {
		String condition = "checktime=" + quote(medicalRecord.checkTime) + " AND checkhospitalname=" + quote(medicalRecord.checkhospitalname)
				+ " AND departmentname=" + quote(medicalRecord.departmentname) + " AND rid=" + quote(medicalRecord.rid)
				+ " AND type=" + quote(medicalRecord.type) + " AND mid=" + quote(medicalRecord.mid) + " AND uploadType=" + quote(medicalRecord.uploadType);
		// records of type "0" are matched without their mid
		if (medicalRecord.type.equals("0")) {
			condition = "checktime=" + quote(medicalRecord.checkTime) + " AND checkhospitalname=" + quote(medicalRecord.checkhospitalname)
					+ " AND departmentname=" + quote(medicalRecord.departmentname) + " AND rid=" + quote(medicalRecord.rid)
					+ " AND type=" + quote(medicalRecord.type) + " AND uploadType=" + quote(medicalRecord.uploadType);
		}

		List<MedicalLRecord> medicalRecords = MedicalRecordDbHelper.findList(context, condition, null, false);

		LogManager.logDebug(TAG, " deleteMedicaRecord size : " + medicalRecords.size());

		MedicalRecordDbHelper.deleteList(context, medicalRecords);
	}

	/**
	 * Turns any value into text, with null becoming "null", and wraps it as an SQL string literal
	 * with single quotes doubled. For example, O'Neil becomes 'O''Neil'.
	 */
	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Runs on the handler. The dialog is created once and reused, and it is shown only while the
	 * activity is not finishing and the dialog is not already showing.
	 */
	protected void showLoading(final Context context) {

		handler.post(new Runnable() {

			@Override
			public void run() {

				if (loadingDialog == null) {
					loadingDialog = new ProgressLoadingDialog(context);
				}
				if (context != null && !((Activity) context).isFinishing()
						&& !loadingDialog.isShowing()) {
					loadingDialog.show();
				}
			}
		});
	}

	/**
	 * Runs on the handler and skips dismissal once the activity is finishing.
	 */
	protected void dismissLoading() {

		handler.post(new Runnable() {

			@Override
			public void run() {

				if (loadingDialog != null && loadingDialog.isShowing()
						&& !activity.isFinishing()) {
					loadingDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Holds one row's views, stored in the row's tag for reuse.
	 */
	static final class ViewHolder {

		public TextView sendTime;
		public TextView msgContent;
		public LinearLayout contentLayout;
	}
}

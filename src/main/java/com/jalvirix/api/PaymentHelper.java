/*
 * Drives an in-app payment. The submit methods send the pay info plus the user's uid and ticket to
 * a server check endpoint. Each response is turned into a Message for the Handler, which calls the
 * registered PayCallback on the thread that built this helper. For WeChat, sendWeChatPayRequest
 * checks the client, reports progress and passes a PayReq built from server data to the WeChat
 * SDK, while runAlipayTask runs the Alipay PayTask directly. extraParams is one shared map that
 * collects server data, order fields and result fields, and it is passed to every success and
 * failure callback.
 */
package com.jalvirix.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.jalvirix.common.AppConfig;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.view.ToastUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentHelper {

	public static final int STATUS_SUCCESS = 1;

	public static final int STATUS_FAILURE = 0;

	public static final int TYPE_ALIPAY = 1;

	public static final int TYPE_WECHAT = 2;

	public static final int SIGN_CHECK = 1;

	/**
	 * Also used as a payType value: resolveStatus maps payType PAY_WECHAT to message code
	 * PAY_WECHAT, while TYPE_WECHAT maps to SIGN_CHECK.
	 */
	public static final int PAY_WECHAT = 3;

	/**
	 * 微信支付错误码，未安装微信
	 */
	public static final int WECHAT_NOT_INSTALLED = 4;
	public static final int STEP_REQUEST = 2;
	public static final int STEP_COMPLETE = 3;

	public static final String RESULT_SUCCESS_CODE = "9000";

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this helper. That
	 * thread must therefore have a Looper, and every callback dispatched below runs on it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only the value 1 counts as true. A step of STEP_REQUEST (2) in arg2 therefore reads
			// as false.
			boolean status = msg.arg1 == 1;
			boolean result = msg.arg2 == 1;
			String url = (String) msg.obj;
			Bundle bundler = msg.getData();
			switch (msg.what) {
			case SIGN_CHECK:
				if (status) {
					onSuccess(url, extraParams);
				} else {
					String httpResponse = bundler
							.getString("response");
					onPayFailure(url, extraParams, httpResponse);
					String checkResult = bundler
							.getString("checkresult");
				}
				break;
			case PAY_WECHAT:
				if (status) {
					// The deposit order's sign request reports status 3; the pay result check, whose
					// url carries its query, reports success.
					if (url.equals(ApiUrls.stayHosOrderSignUrl)) {
						onStatus(url, 3);
					} else if (url.startsWith(ApiUrls.syncValidateMergeUrl)) {
						onSuccess(url, extraParams);
					}
				} else {
					String httpResponse = bundler
							.getString("response");
					onPayFailure(url, extraParams, httpResponse);
					String checkResult = bundler
							.getString("checkresult");
				}
				break;
			case WECHAT_NOT_INSTALLED:
				// The url itself is passed in the response slot. The toast shows only when the
				// step is 1, which is how sendWeChatPayRequest posts it.
				onPayFailure(url, extraParams, url);
				if (result) {
					ToastUtils.showToastText(null, "支付失败,检测到未安装微信客户端", Toast.LENGTH_SHORT);
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Never cleared, so keys written by earlier responses or by putOrderInfo and putResultInfo
	 * stay in the map handed to later callbacks.
	 */
	private Map<String, String> extraParams = new HashMap<String, String>();

	private Activity activity;
	private int payType;
	private IWXAPI wxApi;
	private PayCallback callback;

	public PaymentHelper(Activity activity, int payType) {
		this.activity = activity;
		this.payType = payType;
		wxApi = createWxApi(activity);
		wxApi.registerApp(AppConfig.wechatPayAppId);
	}

	/**
	 * Sends the map as URL-encoded JSON in payinfo with paytype 2. submitPayInfo instead sends its
	 * string untouched with paytype 3, and both go to the same check endpoint.
	 */
	public void submitPayInfoJson(Map<String, String> paramsMap)
			throws UnsupportedEncodingException {
		Map<String, String> userParams = buildUserParams(activity);
		JSONObject jsonObject = new JSONObject(paramsMap);
		userParams.put("payinfo",
				URLEncoder.encode(jsonObject.toString(), "utf-8"));
		userParams.put("paytype", String.valueOf(TYPE_WECHAT));
		postPayRequest(userParams);
	}

	public void submitPayInfo(String payInfo) {
		Map<String, String> userParams = buildUserParams(activity);
		userParams.put("payinfo", payInfo);
		userParams.put("paytype", String.valueOf(PAY_WECHAT));
		postPayRequest(userParams);
	}

	private void postPayRequest(Map<String, String> userParams) {
		HttpHelper.getAsync(ApiUrls.syncValidateMergeUrl, null, userParams,
				new HttpHelper.HttpCallback() {

					@Override
					public void onFailure(Call call, IOException e) {
						// Reposted to the Handler so that onError reaches the callback on the
						// Handler's thread.
						handler.post(new Runnable() {

							@Override
							public void run() {
								PaymentHelper.this.onError(ApiUrls.syncValidateMergeUrl);
							}
						});
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						String url = response.request().url().toString();
						String respResult = response.body().string();
						Log.i("salon", "-----校验加签----- respone ="
								+ respResult);
						// A reply is parsed only when it is non-empty, successful and has an ok
						// status. The check passes only when data.checkresult is exactly "0".
						// Example: data {"checkresult":"0"} posts arg1 1, which under SIGN_CHECK
						// calls onSuccess; any other value posts arg1 0 and ends in onResponse.
						if (!TextUtils.isEmpty(respResult)
								&& response.isSuccessful()
								&& JsonParseUtil.isStatusOk(respResult)) {
							JSONObject origJson = JsonParseUtil
									.parseJsonObject(respResult);
							if (origJson == null) {
								postStatus(resolveStatus(payType), url,
										STATUS_FAILURE,
										STATUS_SUCCESS, respResult);
							} else {
								String dataStr = origJson.optString("data");
								JSONObject dataObj = JsonParseUtil
										.parseJsonObject(dataStr);
								// If data is not an object, this concatenation yields the text
								// "null", which fails the "0" test like any other value.
								String checkResult = "" + (dataObj == null ? null : dataObj.optString("checkresult"));
								// Written before the Message is posted, so the Handler passes
								// these values on.
								extraParams.put("data", dataStr);
								extraParams.put(
										"checkresult",
										checkResult);
								
								if (!TextUtils.isEmpty(checkResult)
										&& checkResult.equals("0")) {
									postStatus(resolveStatus(payType),
											 url,
											STATUS_SUCCESS,
											STATUS_SUCCESS,
											respResult);
								} else {
									postStatus(resolveStatus(payType),
											url,
											STATUS_FAILURE,
											STATUS_SUCCESS,
											respResult);
								}
							}

						} else {
							// An empty body is always posted under SIGN_CHECK whatever the
							// payType, so it ends in onResponse with the empty text.
							if (TextUtils.isEmpty(respResult)) {
								postStatus(
										1,
										url,
										STATUS_FAILURE,
										STATUS_SUCCESS,
										respResult);
								return;
							}
							// Any other rejected reply goes to handleFailure, which shows the
							// server's msg and posts a failure with step 2.
							handleFailure(respResult, url);
						}
					}
				});
	}

	/**
	 * payV2 returns the outcome as a map. An empty or missing memo is replaced by the text "null",
	 * so the memo key always holds a non-empty value.
	 */
	public Map<String, String> runAlipayTask(String orderInfo)
			throws UnsupportedEncodingException {
		PayTask alipay = new PayTask(activity);
		Map<String, String> result = alipay.payV2(orderInfo, true);
		String memo = result.get("memo");
		if (TextUtils.isEmpty(memo)) {
			result.remove("memo");
			result.put("memo", "null");
		}
		return result;
	}

	/**
	 * Reports to the Handler before sending anything. With no capable client it posts
	 * WECHAT_NOT_INSTALLED with step 1, so the toast shows. Otherwise it posts PAY_WECHAT with
	 * status 1 and step 2, then fills the PayReq from dataStr, which must be a JSON object holding
	 * the fields read below.
	 */
	public void sendWeChatPayRequest(String url, String checkResult,
			String dataStr) {
		// 检测微信客户端
		if (!isWeChatPaySupported()) {
			postStatus(WECHAT_NOT_INSTALLED, url,
					STATUS_FAILURE,
					STATUS_SUCCESS, checkResult);
			return;
		}

		postStatus(PAY_WECHAT, url,
				STATUS_SUCCESS,
				STEP_REQUEST, checkResult);

		PayReq payReq = new PayReq();
		JSONObject dataJson = JsonParseUtil.parseJsonObject(dataStr);
		payReq.appId = dataJson.optString("appid");
		payReq.partnerId = dataJson.optString("partnerid");
		payReq.prepayId = dataJson.optString("prepayid");
		payReq.nonceStr = dataJson.optString("noncestr");
		payReq.timeStamp = dataJson.optString("timestamp");
		payReq.packageValue = dataJson.optString("package");
		payReq.sign = dataJson.optString("sign");
		wxApi.sendReq(payReq);
	}

	public boolean isWeChatPaySupported() {
		// Compares the client's reported API level with a fixed minimum; any lower level is
		// treated as no usable client.
		int wxSdkVersion = wxApi.getWXAppSupportAPI();
		return wxSdkVersion >= 570425345;
	}

	public IWXAPI createWxApi(Context context) {
		return WXAPIFactory.createWXAPI(context, AppConfig.wechatPayAppId,
				false);
	}

	public void releaseWxApi() {
		if (null != wxApi)
			wxApi.unregisterApp();
	}

	/**
	 * Packs what, status, step and url into a Message, with the result text under "response", the
	 * bundle key the Handler reads on failure.
	 */
	public void postStatus(int what, String url, int status, int step,
			String result) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = status;
		msg.arg2 = step;
		msg.obj = url;
		Bundle bundle = new Bundle();
		bundle.putString("response", result);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Applies the same uid and ticket rule as BaseApi.buildCommonParams: both become "-1" when no
	 * account is active.
	 */
	public Map<String, String> buildUserParams(Context context) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		UserAccount account = StatefulEntityDao.findOneActive(context);
		if (account != null) {
			String uid = account.getUid();
			String ticket = account.getToken();
			paramsMap.put("uid", uid);
			paramsMap.put("ticket", ticket);
		} else {
			paramsMap.put("uid", String.valueOf(-1));
			paramsMap.put("ticket", String.valueOf(-1));
		}
		return paramsMap;
	}

	public void putOrderInfo(String code, String signresult, String oOrderCode) {
		if (extraParams != null) {
			extraParams.put("orderNo", code);
			extraParams.put("outId", oOrderCode);
			extraParams.put("signresult", signresult);
		}
	}

	public void putResultInfo(String resultStatus, String result) {
		if (extraParams != null) {
			extraParams.put("resultCode", resultStatus);
			extraParams.put("message", result);
		}
	}

	public void setCallback(PayCallback callback) {
		this.callback = callback;
	}

	/**
	 * Each forwarder below does nothing until setCallback has supplied a callback.
	 */
	public void onSuccess(String url, Map<String, String> extraParams) {
		if (callback != null) {
			callback.onSuccess(url, extraParams);
		}
	}

	public void onPayFailure(String url, Map<String, String> extraParams,
			String httpResponse) {
		if (callback != null) {
			callback.onResponse(url, extraParams, httpResponse);
		}
	}

	public void onError(String url) {
		if (callback != null) {
			callback.onError(url);
		}
	}

	public void onStatus(String url, int status) {
		if (callback != null) {
			callback.onStatus(url, status);
		}
	}

	/**
	 * A null reply posts nothing. For any other reply, an unparsable body passes an empty message
	 * to the toast, and the failure is posted with step 2.
	 */
	public void handleFailure(String respResult, String url) {
		if (respResult != null) {
			JSONObject json = JsonParseUtil.parseJsonObject(respResult);
			String errMsg = "";
			if (json != null) {
				errMsg = json.optString("msg");
			}
			ToastUtils.showToastText(activity, errMsg, Toast.LENGTH_SHORT);
			postStatus(resolveStatus(payType), url,
					STATUS_FAILURE, 2,
					respResult);
		}
	}

	/**
	 * Chooses the Message code for a payType. 3 gives PAY_WECHAT; 2, 1 or any other value gives
	 * SIGN_CHECK.
	 */
	public int resolveStatus(int payType) {
		if (payType == TYPE_WECHAT) {
			return PaymentHelper.SIGN_CHECK;
		} else if (payType == PaymentHelper.PAY_WECHAT) {
			return PaymentHelper.PAY_WECHAT;
		}
		return PaymentHelper.SIGN_CHECK;
	}

	/**
	 * The callback is checked when the Runnable is posted, not when it runs on the Handler's
	 * thread.
	 */
	public void postResult(final String resultStatus, final String result) {
		if (callback != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					callback.onResult(resultStatus, result);
				}
			});
		}
	}

	/**
	 * onResponse receives every failure the Handler reports. It carries the server text, or the
	 * url when the WeChat client is missing.
	 */
	public interface PayCallback {

		void onSuccess(String url, Map<String, String> extraParams);

		void onResponse(String url, Map<String, String> extraParams,
				String httpResponse);

		void onError(String url);

		void onStatus(String url, int status);

		void onResult(String resultStatus, String result);
	}
}

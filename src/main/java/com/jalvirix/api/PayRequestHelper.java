/*
 * Runs a payment from order signing through the Alipay or WeChat client to server-side
 * verification, and reports outcomes to a Callback. A request method sends the sign request with
 * this object as the HTTP callback. onResponse tells responses apart by which URL constant the
 * request URL contains. Depending on the constructor's payType, it then runs the Alipay SDK
 * followed by submitAlipayInfo, or it runs launchWxPay. Verification responses return to
 * onResponse, which posts a Message to uiHandler; handleMessage then calls the Callback and shows
 * toasts. The extras map collects orderNo and data across these steps.
 */
package com.jalvirix.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.jalvirix.common.AppConfig;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;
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

/**
 * Each instance is tied to one Activity, one Callback and one payType, and acts as HttpHelper's
 * callback for every request it starts.
 */
public class PayRequestHelper implements HttpHelper.HttpCallback {

    private Callback callback;
    private Activity activity;
    private int payType;
    private String payOrderInfo;
    /**
     * Filled only by onResponse (orderNo from a sign response, data from a verify response) and
     * never cleared, so later callbacks still see values from earlier steps of the same instance.
     */
    private Map<String, String> extras = new HashMap<>();
    /**
     * The resultStatus from runAlipaySdk must equal this text for the SDK result to count as paid;
     * any other status is reported as a failure.
     */
    private static final String ALIPAY_SUCCESS_CODE = "9000";
    /**
     * These two values decide the SDK path in onResponse and match the numeric paytype strings of
     * requestOutpatientPay, where "2" picks URL_PAY_ALIPAY and "3" picks URL_PAY_ALIPAY_ALT.
     */
    public static final int PAY_TYPE_WECHAT = 3;
    public static final int PAY_TYPE_ALIPAY = 2;
    /**
     * Selectors for checkPayOrder: STARTED and DONE both verify through URL_VERIFY_WECHAT, PAYING
     * through URL_VERIFY_WECHAT_ALT and CANCELLED through URL_BIZ_THIRD_PARTY; STATE_VERIFYING
     * matches no branch there, so nothing is sent.
     */
    public static final int STATE_STARTED = 1;
    public static final int STATE_PAYING = 2;
    public static final int STATE_VERIFYING = 3;
    public static final int STATE_DONE = 4;
    public static final int STATE_CANCELLED = 5;
    private static final String LOG_TAG = "PayRequestHelper";
    /**
     * Message.what codes: handleMessage acts on SUCCESS (the Alipay path), PROCESSING (the WeChat
     * path) and CANCEL; any other code falls to default and is ignored.
     */
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_FAILURE = 2;
    private static final int MSG_PROCESSING = 3;
    private static final int MSG_CANCEL = 4;
    /**
     * arg1 carries MSG_OK or MSG_NONE for success or failure; arg2 is also tested against MSG_OK,
     * and because MSG_UNKNOWN is 1 too, a message sent with MSG_UNKNOWN enables toasts while
     * RESULT_PENDING (2) suppresses the pay-result ones.
     */
    private static final int MSG_OK = 1;
    private static final int MSG_NONE = 0;
    private static final int MSG_UNKNOWN = 1;
    private static final int RESULT_PENDING = 2;
    /**
     * Responses are routed with String.contains on the request URL, so the first constant checked
     * that matches decides the branch; URL_PAY_ALIPAY and URL_PAY_ALIPAY_ALT hold the same URL, as
     * do URL_VERIFY_WECHAT and URL_VERIFY_WECHAT_ALT.
     */
    public static final String URL_ORDER_ALIPAY = ApiUrls.alipaySignUrl;
    public static final String URL_ORDER_WECHAT = ApiUrls.wechatPaySignUrl;
    public static final String URL_VERIFY_ALIPAY = ApiUrls.validateClientUrl;
    public static final String URL_VERIFY_WECHAT = ApiUrls.wechatQueryUrl;

    public static final String URL_PAY_ALIPAY = ApiUrls.generateOutpatientPayUrl;
    public static final String URL_RECHARGE_ALIPAY = ApiUrls.syncValidateOutpatientUrl;

    public static final String URL_PAY_ALIPAY_ALT = ApiUrls.generateOutpatientPayUrl;
    public static final String URL_VERIFY_WECHAT_ALT = ApiUrls.wechatQueryUrl;

    public static final String URL_BIZ_ALIPAY = ApiUrls.rechargeSignUrl;
    public static final String URL_BIZ_WECHAT = ApiUrls.mergeOrderSignUrl;
    public static final String URL_BIZ_THIRD_PARTY = ApiUrls.syncValidateMergeUrl;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * the instance must be created on a Looper thread for handleMessage and the callbacks it makes
     * to run there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // obj is the request URL set by sendResultMessage and chooses the toast below; the
            // response body travels in the data Bundle under "response".
            String tradeId = (String) msg.obj;
            boolean success = msg.arg1 == MSG_OK;
            boolean suggestRetry = msg.arg2 == MSG_OK;
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case MSG_SUCCESS:
                    // Success forwards extras through onAlipayInfo; outpatient-pay and Alipay
                    // verify URLs get the payment toast and the recharge sign URL gets the
                    // recharge toast, each only when arg2 allowed it.
                    if (success) {
                        PayRequestHelper.this.forwardAlipayInfo(tradeId, extras);
                        if (tradeId.contains(URL_RECHARGE_ALIPAY) || tradeId.contains(URL_VERIFY_ALIPAY)) {
                            if (suggestRetry) {
                                ToastUtils.showToastRes(null, R.string.toast_pay_successfully, 0);
                            }
                        } else {
                            if (tradeId.contains(URL_BIZ_ALIPAY)) {
                                if (suggestRetry) {
                                    ToastUtils.showToastRes(null, R.string.toast_recharge_successfully, 0);
                                }
                            }
                        }
                    } else {
                        // Failure hands over the raw response; the recharge-fail toast is shown
                        // whenever the URL contains URL_BIZ_ALIPAY, whatever arg2 holds.
                        PayRequestHelper.this.forwardPayResult(tradeId, extras, bundle.getString("response"));
                        if ((tradeId.contains(URL_RECHARGE_ALIPAY) || tradeId.contains(URL_VERIFY_ALIPAY)) && suggestRetry) {
                            ToastUtils.showToastRes(null, R.string.toast_pay_fail, 0);
                        } else {
                            if (tradeId.contains(URL_BIZ_ALIPAY)) {
                                ToastUtils.showToastRes(null, R.string.toast_recharge_fail, 0);
                            }
                        }
                    }
                    break;
                case MSG_PROCESSING:
                    // Same pattern as MSG_SUCCESS but keyed on the WeChat verify URLs;
                    // launchWxPay's own PROCESSING message carries RESULT_PENDING and a sign URL,
                    // so it forwards extras without a toast.
                    if (success) {
                        PayRequestHelper.this.forwardAlipayInfo(tradeId, extras);
                        if (tradeId.contains(URL_VERIFY_WECHAT_ALT) || tradeId.contains(URL_VERIFY_WECHAT)) {
                            if (suggestRetry) {
                                ToastUtils.showToastRes(null, R.string.toast_pay_successfully, 0);
                            }
                        } else {
                            if (tradeId.contains(URL_BIZ_ALIPAY)) {
                                if (suggestRetry) {
                                    ToastUtils.showToastRes(null, R.string.toast_recharge_successfully, 0);
                                }
                            }
                        }
                    } else {
                        PayRequestHelper.this.forwardPayResult(tradeId, extras, bundle.getString("response"));
                        if ((tradeId.contains(URL_VERIFY_WECHAT) || tradeId.contains(URL_VERIFY_WECHAT_ALT)) && suggestRetry) {
                            ToastUtils.showToastRes(null, R.string.toast_pay_fail, 0);
                        } else {
                            if (tradeId.contains(URL_BIZ_ALIPAY)) {
                                ToastUtils.showToastRes(null, R.string.toast_recharge_fail, 0);
                            }
                        }
                    }
                    break;
                case MSG_CANCEL:
                    // Sent only by launchWxPay when isWxPaySupported is false; the URL is passed
                    // as both id and response, and the toast shows because that message's arg2 is
                    // MSG_UNKNOWN.
                    PayRequestHelper.this.forwardPayResult(tradeId, extras, tradeId);
                    if (suggestRetry) {
                        ToastUtils.showToastText(null, "支付失败,检测到未安装微信客户端", 0);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public PayRequestHelper(Callback callback, Activity activity, int payType) {
        // uiHandler and extras are field initialisers, so they are already created when these
        // three references are stored.
        this.callback = callback;
        this.activity = activity;
        this.payType = payType;
    }

    public IWXAPI createWxApi(Context context) {
        // Creates a new IWXAPI with the configured app id on each call; the false argument turns
        // off the WeChat SDK's signature check.
        return WXAPIFactory.createWXAPI(context, AppConfig.WECHAT_PAY_APPID, false);
    }

    //门诊缴费
    public void requestOutpatientPay(String visitno, String hospitalcode, String hosptotalfee, String medicalnum, String outpatientid,
                                     String paytype, String pkReghospital, String realname, String riid, String thridpayfee, String cid,
                                     String hospitalname) {
        // buildUserParams supplies uid and ticket; every other value is passed through as the
        // caller's string.
        Map<String, String> params = buildUserParams(activity);
        params.put("visitno", visitno);
        params.put("hospitalcode", hospitalcode);
        params.put("hospitalname", hospitalname);
        params.put("cid", cid);
        params.put("hosptotalfee", hosptotalfee);
        params.put("medicalnum", medicalnum);
        params.put("outpatientid", outpatientid);
        params.put("paytype", paytype);
        params.put("pkreghospital", pkReghospital);
        params.put("realname", realname);
        params.put("riid", riid);
        params.put("thridpayfee", thridpayfee);
        // paytype must parse as an int, or Integer.parseInt throws NumberFormatException; values
        // other than 2 and 3 send nothing, so no callback ever fires. The SDK run after signing is
        // chosen by the constructor's payType, not by this string.
        if (Integer.parseInt(paytype) == 2) { // 支付宝支付
            HttpHelper.getAsync(URL_PAY_ALIPAY, null, params, this);
        } else if (Integer.parseInt(paytype) == 3) { // 微信支付
            HttpHelper.getAsync(URL_PAY_ALIPAY_ALT, null, params, this);
        }
    }

    // 充值
    public void requestThirdPartyPay(String thridpayfee, String riid, String medicalnum, String hospitalname, String hospitalcode,
                                String cid, String pkReghospital, String realname, String biztype, String paytype) {
        // Always sends to URL_BIZ_ALIPAY whatever paytype holds; biztype and paytype are only
        // forwarded to the server.
        Map<String, String> params = buildUserParams(activity);
        params.put("thridpayfee", thridpayfee);
        params.put("riid", riid);
        params.put("hospitalname", hospitalname);
        params.put("hospitalcode", hospitalcode);
        params.put("medicalnum", medicalnum);
        params.put("cid", cid);
        params.put("pkreghospital", pkReghospital);
        params.put("realname", realname);
        params.put("biztype", biztype);
        params.put("paytype", paytype);
        HttpHelper.getAsync(URL_BIZ_ALIPAY, null, params, this);
    }

    private Map<String, String> runAlipaySdk(final String orderJson) {
        // payV2 blocks until the Alipay flow finishes, so this must not run on the main thread;
        // the true argument shows the SDK's loading indicator.
        PayTask alipay = new PayTask(activity);
        final Map<String, String> result = alipay.payV2(orderJson, true);
        // An empty or missing memo is replaced by the text "null", so the JSON built in
        // submitAlipayInfo always has a memo value.
        if (TextUtils.isEmpty(result.get("memo"))) {
            result.remove("memo");
            result.put("memo", "null");
        }
        LogManager.logTrace(LOG_TAG, result.toString());
        return result;
    }


    public void submitAlipayInfo(String id, Map<String, String> infoMap) throws UnsupportedEncodingException {
        Map<String, String> params = buildUserParams(activity);
        // Serializes the SDK result map to JSON, then URL-encodes it as UTF-8, e.g.
        // {"resultStatus":"9000"} becomes %7B%22resultStatus%22%3A%229000%22%7D, which is sent as
        // aliinfo.
        String jsonParam = new JSONObject(infoMap).toString();
        String encoded = URLEncoder.encode(jsonParam, "utf-8");
        params.put("aliinfo", encoded);
        LogManager.logDebug(LOG_TAG, encoded);
        // The verify URL is picked from the sign URL in id. URL_PAY_ALIPAY ids go to
        // URL_RECHARGE_ALIPAY, URL_ORDER_ALIPAY or URL_BIZ_ALIPAY ids go to URL_VERIFY_ALIPAY, and
        // URL_BIZ_WECHAT ids go to URL_BIZ_THIRD_PARTY. An id matching none sends nothing.
        if (id.contains(URL_PAY_ALIPAY)) {
            HttpHelper.getAsync(URL_RECHARGE_ALIPAY, null, params, this);
        } else if (id.contains(URL_ORDER_ALIPAY) || id.contains(URL_BIZ_ALIPAY)) {
            HttpHelper.getAsync(URL_VERIFY_ALIPAY, null, params, this);
        } else if (id.contains(URL_BIZ_WECHAT)) {
            // These two entries are written into params, so payinfo and paytype are part of the
            // request sent below.
            params.put("payinfo", encoded);
            params.put("paytype", String.valueOf(PAY_TYPE_ALIPAY));
            HttpHelper.getAsync(URL_BIZ_THIRD_PARTY, null, params, this);
        }
    }

    public boolean isWxPaySupported(IWXAPI wxApi) {
        // Compares the API level the installed WeChat client reports against a fixed threshold;
        // any level below it makes launchWxPay report MSG_CANCEL instead of paying.
        boolean isPaySupported = wxApi.getWXAppSupportAPI() >= 0x22000001;
        return isPaySupported;
    }

    public void launchWxPay(String id, String alipayResult, String order) {
        IWXAPI wxApi = createWxApi(activity);
        if (!isWxPaySupported(wxApi)) {
            // The unsupported case ends here with a cancel message; no payment request reaches
            // WeChat.
            sendResultMessage(MSG_CANCEL, id, MSG_NONE, MSG_UNKNOWN, alipayResult);
            return;
        }
        // Success is posted before sendReq with RESULT_PENDING, so no toast appears; this class
        // has no handler for WeChat's reply, and checkPayOrder is how the server is asked about
        // the result.
        sendResultMessage(MSG_PROCESSING, id, MSG_OK, RESULT_PENDING, alipayResult);
        PayReq request = new PayReq();
        // order is the payString from the sign response; optString yields "" for any key the JSON
        // lacks.
        JSONObject orderJson = JsonParseUtil.parseJsonObject(order);
        request.appId = orderJson.optString("appid");
        request.partnerId = orderJson.optString("partnerid");
        request.prepayId = orderJson.optString("prepayid");
        request.nonceStr = orderJson.optString("noncestr");
        request.timeStamp = orderJson.optString("timestamp");
        // The JSON key package goes to packageValue because package is a Java keyword.
        request.packageValue = orderJson.optString("package");
        request.sign = orderJson.optString("sign");
        wxApi.sendReq(request);
    }

    public void checkPayOrder(String orderInfo, int type) {
        // Sends the order number as outtradeno with an empty transactionid, using POST where the
        // signing requests use GET.
        Map<String, String> params = buildUserParams(activity);
        params.put("outtradeno", orderInfo);
        params.put("transactionid", "");
        if (type == STATE_STARTED) {
            HttpHelper.postAsync(URL_VERIFY_WECHAT, null, params, this);
        } else if (type == STATE_PAYING) {
            HttpHelper.postAsync(URL_VERIFY_WECHAT_ALT, null, params, this);
        } else if (type == STATE_DONE) {
            HttpHelper.postAsync(URL_VERIFY_WECHAT, null, params, this);
        } else if (type == STATE_CANCELLED) {
            // For STATE_CANCELLED the order number is also sent as payinfo, with paytype "3", the
            // PAY_TYPE_WECHAT value.
            params.put("payinfo", orderInfo);
            params.put("paytype", String.valueOf(3));
            HttpHelper.postAsync(URL_BIZ_THIRD_PARTY, null, params, this);
        }
    }

    private int resolvePayType(int viewPayType) {
        // Turns payType into the code handleMessage branches on: 2 gives MSG_SUCCESS (1), 3 gives
        // MSG_PROCESSING (3), and anything else falls back to MSG_SUCCESS.
        int result = 0;
        switch (viewPayType) {
            case PAY_TYPE_ALIPAY:
                result = MSG_SUCCESS;
                break;
            case PAY_TYPE_WECHAT:
                result = MSG_PROCESSING;
                break;
            default:
                result = MSG_SUCCESS;
                break;
        }
        return result;
    }

    public Map<String, String> buildUserParams(Context ctx) {
        Map<String, String> params = new HashMap<String, String>();
        // findOneActive gives the active account, whose token is sent as ticket; without one, both
        // uid and ticket are the text "-1", and requests still go out.
        UserAccount account = StatefulEntityDao.findOneActive(ctx);
        if (null != account) {
            String uid = account.getUid();
            String ticket = account.getToken();
            params.put("uid", uid);
            params.put("ticket", ticket);
        } else {
            params.put("uid", String.valueOf(-1));
            params.put("ticket", String.valueOf(-1));
        }

        return params;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // call.request().url() is used as the request URL, and that URL is reported to the callback
        // as the error message.
        LogManager.logDebug(LOG_TAG, " on Failure : " + call.request().url().toString() + " message : " + e.getMessage());
        // Not routed through uiHandler, so onError runs on the thread that delivers this callback,
        // and no toast is shown.
        forwardFailure(call.request().url().toString());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String respUrl = response.request().url().toString();
        // An OkHttp body can be read only once, so it is kept in result for every branch below.
        String result = response.body().string();
        // Success needs both a 2xx status and JsonParseUtil.isStatusOk; anything else takes the
        // final else branch.
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
            // Sign responses: data.orderNo is stored in extras and data.payString is the signed
            // order for the SDK; this branch is tested first, so successful URL_BIZ_ALIPAY
            // responses always land here.
            if (respUrl.contains(URL_ORDER_ALIPAY) || respUrl.contains(URL_PAY_ALIPAY) || respUrl.contains(URL_ORDER_WECHAT)
                    || respUrl.contains(URL_PAY_ALIPAY_ALT) || respUrl.contains(URL_BIZ_ALIPAY) || respUrl.contains(URL_BIZ_WECHAT)) {
                if (!TextUtils.isEmpty(result)) {
                    LogManager.logDebug(LOG_TAG, " " + result);
                    JSONObject orderInfoJson = JsonParseUtil.parseJsonObject(result);
                    if (orderInfoJson != null) {
                        JSONObject jsonData = JsonParseUtil.parseJsonObject(orderInfoJson.optString("data"));
                        extras.put("orderNo", jsonData.optString("orderNo"));
                        String signedInfo = jsonData.optString("payString");
                        if (payType == PAY_TYPE_ALIPAY) {
                            Map<String, String> aliResult = runAlipaySdk(signedInfo);
                            // A status other than 9000 posts a failure. On 9000 the success
                            // message is queued before notifyPaid, so on the same handler
                            // onAlipayInfo runs before onPaid; the SDK result is then sent for
                            // verification.
                            if (!TextUtils.equals(aliResult.get("resultStatus"), ALIPAY_SUCCESS_CODE)) {
                                sendResultMessage(MSG_SUCCESS, respUrl, MSG_NONE, MSG_UNKNOWN, result);
                            } else {
                                sendResultMessage(MSG_SUCCESS, respUrl, MSG_OK, MSG_UNKNOWN, result);
                                notifyPaid(respUrl);
                                submitAlipayInfo(respUrl, aliResult);
                                LogManager.logDebug(LOG_TAG, " order info : " + signedInfo);
                            }
                        } else if (payType == PAY_TYPE_WECHAT) {
                            // For WeChat, onPaid is queued before the client is launched, so it
                            // does not mean the payment finished.
                            notifyPaid(respUrl);
                            launchWxPay(respUrl, result, signedInfo);
                        }
                    }
                }
            } else if (respUrl.contains(URL_VERIFY_ALIPAY) || respUrl.contains(URL_RECHARGE_ALIPAY)
                    || respUrl.contains(URL_VERIFY_WECHAT) || respUrl.contains(URL_VERIFY_WECHAT_ALT) || respUrl.contains(URL_BIZ_ALIPAY) || respUrl.contains(URL_BIZ_THIRD_PARTY)) {
                LogManager.logDebug(LOG_TAG, " URL_ALIPAY_VALIFY : " + result);
                // An empty body is reported as a failure with MSG_SUCCESS as the code, whatever
                // payType is.
                if (TextUtils.isEmpty(result)) {
                    sendResultMessage(MSG_SUCCESS, respUrl, MSG_NONE, MSG_UNKNOWN, result);
                } else {
                    JSONObject responseJson = JsonParseUtil.parseJsonObject(result);
                    if (null != responseJson) {
                        String data = responseJson.optString("data");
                        extras.put("data", data);
                        JSONObject dataJson = JsonParseUtil.parseJsonObject(data);
                        // WeChat verification succeeds only when data parses and its result_code
                        // is exactly SUCCESS; for Alipay any parsable response counts as success.
                        // The raw data string is kept in extras either way.
                        if ((payType == PAY_TYPE_WECHAT) && (dataJson == null || !dataJson.optString("result_code").equals("SUCCESS"))) {
                            sendResultMessage(resolvePayType(payType), respUrl, MSG_NONE, MSG_UNKNOWN, result);
                        } else {
                            sendResultMessage(resolvePayType(payType), respUrl, MSG_OK, MSG_UNKNOWN, result);
                        }
                    } else {
                        sendResultMessage(resolvePayType(payType), respUrl, MSG_NONE, MSG_UNKNOWN, result);
                    }
                }
            }
        } else {
            // The server's msg is shown in a toast (empty text when the body is not JSON), and
            // RESULT_PENDING in arg2 stops handleMessage's pay-fail toast.
            JSONObject jsonObject = JsonParseUtil.parseJsonObject(result);
            String msg = "";
            if (null != jsonObject) {
                msg = jsonObject.optString("msg");
            } else {
                msg = "";
            }
            ToastUtils.showToastText(activity, msg, 0);
            sendResultMessage(resolvePayType(payType), respUrl, MSG_NONE, RESULT_PENDING, result);
        }
    }

    private void sendResultMessage(int what, String url, int arg1, int arg2, String response) {
        // Packs the code, the two flags, the request URL as obj and the body under "response";
        // sendMessage queues it, so handling happens on uiHandler's thread in send order.
        Message orderResult = new Message();
        orderResult.what = what;
        orderResult.arg1 = arg1;
        orderResult.arg2 = arg2;
        orderResult.obj = url;
        Bundle bundle = new Bundle();
        bundle.putString("response", response);
        orderResult.setData(bundle);
        uiHandler.sendMessage(orderResult);
    }

    private void notifyPaid(final String orderInfo) {
        // Posted through uiHandler rather than called directly, so onPaid runs on the handler's
        // thread after any message already queued.
        if (null != callback) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPaid(orderInfo);
                }
            });
        }
    }

    private void forwardAlipayInfo(String url, Map<String, String> map) {
        // Called from handleMessage, so onAlipayInfo runs on uiHandler's thread and receives the
        // same extras map this object keeps filling.
        if (null != callback) {
            callback.onAlipayInfo(url, map);
        }
    }

    private void forwardPayResult(String url, Map<String, String> map, String result) {
        // Reached from handleMessage with the raw response, or with the URL itself for MSG_CANCEL.
        if (null != callback) {
            callback.onPayResult(url, map, result);
        }
    }

    private void forwardFailure(String message) {
        // Only onFailure calls this, passing the request URL as the message.
        if (null != callback) {
            callback.onError(message);
        }
    }

    /**
     * The callback may be null, and each forward method then does nothing. onPaid gets the sign
     * URL, onAlipayInfo reports success with extras, onPayResult reports failure with the raw
     * response, and onError reports a network failure.
     */
    public interface Callback {
        void onPaid(String orderInfo);

        void onAlipayInfo(String id, Map<String, String> map);

        void onPayResult(String id, Map<String, String> result, String response);

        void onError(String errorMessage);
    }
}

/*
 * Builds order-signing requests for several hospital payment kinds, posts each one asynchronously,
 * and turns the server's reply into calls on a PaymentHelper. Each pay method fills a parameter
 * map started by buildUserParams, stores its pay type in the shared payType field, and posts to
 * its own endpoint. Every reply, from any endpoint, goes through handlePayResponse. That method
 * reads payType as it stands when the reply arrives and picks one of three flows: payresult for
 * types 4 and 5, Alipay for type 2, or WeChat for type 3. payResultMap keeps the last Alipay
 * outcome so that notifyPayResult can submit it.
 */
package com.jalvirix.ui.activity.user.deposit.payment;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.PaymentHelper;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.utils.JsonParseUtil;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepositPayment {
    private PaymentHelper requestHelper;
    /**
     * Stays null until the Alipay branch of handlePayResponse assigns it, so notifyPayResult does
     * nothing before then. After that, each call resubmits the latest Alipay result.
     */
    private Map<String, String> payResultMap = null;
    private Context context;
    /**
     * Every pay method overwrites this before sending, and handlePayResponse reads it when a reply
     * arrives. Overlapping requests therefore share one value: the pay type of the most recent
     * call.
     */
    private int payType;

    public DepositPayment(Activity activity, int payType) {
        // Only the application context is kept, for building parameters; the activity itself goes
        // to PaymentHelper.
        context = activity.getApplicationContext();
        this.payType = payType;
        requestHelper = new PaymentHelper(activity, payType);
    }

    public void setPayCallback(PaymentHelper.PayCallback payCallback) {
        requestHelper.setCallback(payCallback);
    }

    public void setPayTip(String tip) {
        requestHelper.submitPayInfo(tip);
    }

    public void notifyPayResult() {
        if (payResultMap != null) {
            try {
                // If encoding the map fails, the exception is only printed and no callback is
                // made.
                requestHelper.submitPayInfoJson(payResultMap);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 预存
     */
    public void requestPay(String riid,
                            String name, String cardNo, String cardType, String cid,
                            String totalfee, String thirdPayFee, int paytype, String hospitalcode,
                            String serialnum, String stayhospitalnum, String departmentname,
                            String bingqu, String bednum, String zhenduan) {

        // Must be set before posting, because handlePayResponse branches on the field, not on this
        // parameter.
        payType = paytype;
        // The common user fields come first. The put calls below add the order's fields and
        // replace any user field with the same key.
        final Map<String, String> paramsMap = requestHelper.buildUserParams(context);
        paramsMap.put("riid", riid);
        paramsMap.put("realname", name);
        paramsMap.put("cardno", cardNo);
        paramsMap.put("cardtype", cardType);
        paramsMap.put("cid", cid);
        paramsMap.put("hosptotalfee", totalfee);
        paramsMap.put("thridpayfee", thirdPayFee);
        paramsMap.put("paytype", "" + paytype);
        paramsMap.put("hospitalcode", hospitalcode);
        paramsMap.put("serialnum", serialnum);
        paramsMap.put("stayhospitalnum", stayhospitalnum);
        paramsMap.put("departmentname", departmentname);
        paramsMap.put("bingqu", bingqu);
        paramsMap.put("bednum", bednum);
        paramsMap.put("zhenduan", zhenduan);

        HttpHelper.postAsync(ApiUrls.stayHosOrderSignUrl, null, paramsMap,
                new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Call httpCall, IOException error) {
                        // Transport failures report this endpoint through onError. Any HTTP
                        // response, successful or not, goes to handlePayResponse.
                        requestHelper.onError(ApiUrls.stayHosOrderSignUrl);
                    }

                    @Override
                    public void onResponse(Call httpCall, Response response) throws IOException {
                        handlePayResponse(response);
                    }
                });
    }

    /**
     * 门诊缴费
     */
    public void payOutpatient(String riid, String name, String cardNo, String cardType, String cid,
                              String outids, String totalfee, String thirdPayFee, int paytype, String hospitalcode) {

        payType = paytype;
        final Map<String, String> paramsMap = requestHelper.buildUserParams(context);
        paramsMap.put("riid", riid);
        paramsMap.put("realname", name);
        paramsMap.put("cardno", cardNo);
        paramsMap.put("cardtype", cardType);
        paramsMap.put("cid", cid);
        paramsMap.put("outids", outids);
        paramsMap.put("hosptotalfee", totalfee);
        paramsMap.put("thridpayfee", thirdPayFee);
        paramsMap.put("paytype", "" + paytype);
        paramsMap.put("hospitalcode", hospitalcode);

        HttpHelper.postAsync(ApiUrls.mergeOrderSignUrl, null, paramsMap,
                new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Call httpCall, IOException error) {
                        requestHelper.onError(ApiUrls.mergeOrderSignUrl);
                    }

                    @Override
                    public void onResponse(Call httpCall, Response response) throws IOException {
                        handlePayResponse(response);
                    }
                });
    }

    /**
     * 按挂号记录缴费
     */
    public void payReserve(String riid, String name, String cardNo, String cardType, String cid,
                           String totalfee, String thirdPayFee, int paytype, String reghistoryid, String hospitalcode) {

        payType = paytype;
        final Map<String, String> paramsMap = requestHelper.buildUserParams(context);
        paramsMap.put("riid", riid);
        paramsMap.put("realname", name);
        paramsMap.put("cardno", cardNo);
        paramsMap.put("cardtype", cardType);
        paramsMap.put("cid", cid);
        paramsMap.put("hosptotalfee", totalfee);
        paramsMap.put("thridpayfee", thirdPayFee);
        paramsMap.put("paytype", "" + paytype);
        paramsMap.put("reghistoryid", reghistoryid);
        paramsMap.put("hospitalcode", hospitalcode);

        HttpHelper.postAsync(ApiUrls.takeNoSignUrl, null, paramsMap,
                new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Call httpCall, IOException error) {
                        requestHelper.onError(ApiUrls.takeNoSignUrl);
                    }

                    @Override
                    public void onResponse(Call httpCall, Response response) throws IOException {
                        handlePayResponse(response);
                    }
                });
    }

    /**
     * 挂号缴费
     */
    public void payAppointment(final String thirdPayFee, final String riid, final String doctorid,
                               final String worktype, final String workdate, final String regtime,
                               final String cardno, final String hospitalCode, final String pkreghospital,
                               final String realname, final int paytype, final String hosptotalfee,
                               final String departmentid, final int registrationtype, final String cardtype,
                               final String scheduleid) {

        payType = paytype;
        final Map<String, String> paramsMap = requestHelper.buildUserParams(context);
        paramsMap.put("riid", riid);
        paramsMap.put("departmentid", departmentid);
        paramsMap.put("doctorid", doctorid);
        paramsMap.put("worktype", worktype);
        paramsMap.put("workdate", workdate);
        paramsMap.put("regtime", regtime);
        paramsMap.put("cardno", cardno);
        paramsMap.put("cardtype", cardtype);
        paramsMap.put("pkreghospital", pkreghospital);
        paramsMap.put("realname", realname);
        paramsMap.put("hosptotalfee", hosptotalfee);
        paramsMap.put("thridpayfee", thirdPayFee);
        // The server receives 4 for both pay types 4 and 5, so paytype 5 is sent as "4" and
        // paytype 2 as "2". The payType field still keeps 5, so the reply is handled by the
        // pay-type-5 path.
        paramsMap.put("paytype", "" + (paytype == 4 || paytype == 5 ? 4 : paytype));
        paramsMap.put("registrationtype", "" + registrationtype);
        paramsMap.put("hospitalcode", hospitalCode);
        paramsMap.put("scheduleid", scheduleid);

        HttpHelper.postAsync(ApiUrls.registerSignUrl, null, paramsMap,
                new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Call httpCall, IOException error) {
                        requestHelper.onError(ApiUrls.registerSignUrl);
                    }

                    @Override
                    public void onResponse(Call httpCall, Response response) throws IOException {
                        handlePayResponse(response);
                    }
                });
    }

    /**
     * 按业务类型缴费
     */
    public void payHospitalCard(String thirdPayFee, String riid, String cardno, String cardtype,
                                String hospitalname, String hospitalcode, String cid,
                                String pkreghospital, String realname, String biztype, int paytype) {

        payType = paytype;
        final Map<String, String> paramsMap = requestHelper.buildUserParams(context);
        paramsMap.put("thridpayfee", thirdPayFee);
        paramsMap.put("riid", riid);
        paramsMap.put("hospitalname", hospitalname);
        paramsMap.put("hospitalcode", hospitalcode);
        paramsMap.put("cardno", cardno);
        paramsMap.put("cardtype", cardtype);
        paramsMap.put("cid", cid);
        paramsMap.put("pkreghospital", pkreghospital);
        paramsMap.put("realname", realname);
        paramsMap.put("biztype", biztype);
        paramsMap.put("paytype", "" + paytype);

        HttpHelper.postAsync(ApiUrls.unifiedOrderUrl, null, paramsMap,
                new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Call httpCall, IOException error) {
                        requestHelper.onError(ApiUrls.registerSignUrl);
                    }

                    @Override
                    public void onResponse(Call httpCall, Response response) throws IOException {
                        handlePayResponse(response);
                    }
                });
    }

    private void handlePayResponse(Response response) throws IOException {
        // Taken from the response's own request, so the shared handler reports whichever endpoint
        // was actually called.
        String requestUrl = response.request().url().toString();
        String result = response.body().string(); // 内部会关闭response

        // An empty body, a non-2xx status or a body that JsonParseUtil.isStatusOk rejects each
        // send the whole body to handleFailure.
        if (!TextUtils.isEmpty(result) && response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
            JSONObject jsonContentObject = JsonParseUtil.parseJsonObject(result);
            // The data field holds a second JSON string, which is parsed again, and all order
            // fields are read from that inner object.
            JSONObject jsonObjectData = JsonParseUtil.parseJsonObject(jsonContentObject.optString("data"));

            String payResult = "";
            String signResult = jsonObjectData.optString("signresult");
            String alipaySignResult = jsonObjectData.optString("payresult");
            String orderNum = jsonObjectData.optString("orderNo");
            // Types 4 and 5 decide success from payresult; every other type decides from
            // signresult.
            if (payType == 4 || payType == 5) {
                if (payType == 4) {
                    String content = jsonObjectData.optString("content");
                    // For type 4, the first element of the content array overrides payresult and
                    // supplies outid. A missing or empty array falls back to the top-level
                    // payresult below.
                    JSONArray jsonArray = JsonParseUtil.parseJsonArray(content);
                    if (jsonArray != null && jsonArray.length() > 0) {
                        JSONObject obj = jsonArray.optJSONObject(0);
                        alipaySignResult = obj.optString("payresult");
                        String outId = obj.optString("outid");

                        Map<String, String> map = new HashMap<>();
                        map.put("outId", outId);
                        map.put("orderNo", orderNum);
                        requestHelper.putOrderInfo(orderNum, alipaySignResult, outId);
                        // On "0", success is reported with outId and orderNo and the method
                        // returns. Any other value falls through, is recorded again below with an
                        // empty outId, and then takes the failure call.
                        if (alipaySignResult.equals("0")) {
                            requestHelper.onSuccess(result, map);
                            return;
                        }
                    }
                }
                // Reached for type 5, for type 4 without a usable content array, and for type 4
                // whose first element's payresult is not "0".
                requestHelper.putOrderInfo(orderNum, alipaySignResult, "");
                if (alipaySignResult.equals("0")) {
                    // Success here carries the order details read from the data object, not the
                    // outId map.
                    requestHelper.onSuccess(result, parseOrderDetails(jsonObjectData));
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("orderNo", orderNum);
                    requestHelper.onPayFailure(requestUrl, map, result);
                }
            } else {
                requestHelper.putOrderInfo(orderNum, signResult, "");
                payResult = signResult;

                // Only "0" means the order was signed. The payment string must then also be
                // non-empty before any client payment starts.
                if (payResult.equals("0")) {
                    String alipayContent = jsonObjectData.optString("payString");

                    // Types other than 2 and 3 that have a non-empty payString match no branch
                    // below and get no further callback.
                    if (TextUtils.isEmpty(alipayContent)) {
                        requestHelper.handleFailure(result, requestUrl);
                    } else if (payType == 2) { // 支付宝
                        // The helper's result is stored in the field so that notifyPayResult can
                        // submit it.
                        payResultMap = requestHelper.runAlipayTask(alipayContent);
                        // TextUtils.equals treats a missing resultStatus as not paid; only "9000"
                        // counts as paid.
                        if (TextUtils.equals(payResultMap.get("resultStatus"), "9000")) {
                            requestHelper.postResult(requestUrl, orderNum);
                            Map<String, String> resultMap = new HashMap<>();
                            resultMap.put("orderNum", orderNum);
                            notifyPayResult();
                        } else {
                            // 支付宝预支付成功，提示用户支付失败
                            requestHelper.postStatus(1, requestUrl, 0, 1, result);
                            // Stores the resultStatus and memo from the Alipay result alongside
                            // the failure status.
                            if (payResultMap != null) {
                                requestHelper.putResultInfo(payResultMap.get("resultStatus"), payResultMap.get("memo"));
                            }
                        }
                    } else if (payType == 3) { // 微信
                        requestHelper.postResult(requestUrl, orderNum);
                        // No payResultMap is set on the WeChat path, so a later notifyPayResult
                        // resubmits only an earlier Alipay result, if there is one.
                        requestHelper.sendWeChatPayRequest(requestUrl, result, alipayContent);
                    }
                } else {
                    // A refused signing posts status 1 for Alipay and status 3 for every other
                    // type.
                    if (payType == 2) {
                        requestHelper.postStatus(1, requestUrl, 0, 1, result);
                    } else {
                        requestHelper.postStatus(3, requestUrl, 0, 1, result);
                    }
                }
            }

        } else {
            requestHelper.handleFailure(result, requestUrl);
        }
    }

    public void release() {
        // Passes through to releaseWxApi on the shared helper.
        requestHelper.releaseWxApi();
    }

    /**
     * optString yields "" for absent keys, so every key below is always in the map, possibly with
     * an empty value.
     */
    private Map<String, String> parseOrderDetails(JSONObject jsonObjectData) {
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("orderNo", jsonObjectData.optString("orderNo"));
        resultMap.put("payresult", jsonObjectData.optString("payresult"));
        resultMap.put("queueNo", jsonObjectData.optString("queueNo"));
        resultMap.put("reserveId", jsonObjectData.optString("reserveId"));
        resultMap.put("doctorName", jsonObjectData.optString("doctorName"));
        resultMap.put("doctorRank", jsonObjectData.optString("doctorRank"));
        resultMap.put("hospitalName", jsonObjectData.optString("hospitalName"));
        resultMap.put("hospitalDeptName", jsonObjectData.optString("hospitalDeptName"));
        resultMap.put("realName", jsonObjectData.optString("realName"));
        resultMap.put("regDate", jsonObjectData.optString("regDate"));
        resultMap.put("regTime", jsonObjectData.optString("regTime"));
        resultMap.put("hospitalNotice", jsonObjectData.optString("hospitalNotice"));
        resultMap.put("doctorNotice", jsonObjectData.optString("doctorNotice"));
        resultMap.put("doctorSpecialty", jsonObjectData.optString("doctorSpecialty"));
        resultMap.put("dotcorPhoto", jsonObjectData.optString("dotcorPhoto"));
        resultMap.put("totalFee", jsonObjectData.optString("totalFee"));
        return resultMap;
    }
}

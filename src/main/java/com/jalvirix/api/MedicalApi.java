/*
 * Wraps the hospital card, outpatient, inpatient and payment-record server calls, one method per
 * endpoint. Each method except queryStayStatus starts from buildCommonParams(ctx) and adds its own
 * lowercase keys. It then passes the map, a URL constant from ApiUrls and the caller's callback to
 * HttpHelper.postAsync, and returns the Call that produces. Nothing is stored between calls apart
 * from the lazily created singleton, so results reach the caller only through the callback. The
 * order in which the methods are called is left to the caller.
 */
package com.jalvirix.api;

import android.content.Context;
import android.text.TextUtils;

import com.jalvirix.common.constants.ApiUrls;

import okhttp3.Call;

import java.util.HashMap;
import java.util.Map;

/**
 * Names itself as BaseApi's type argument; buildCommonParams is not declared here, so every method
 * that uses it relies on the inherited version.
 */
public class MedicalApi extends BaseApi<MedicalApi> {

    /**
     * Shared process-wide instance; it stays null until getInstance first runs and is never reset
     * afterwards.
     */
    private static MedicalApi instance;

    /**
     * Package-private lazy singleton: the static synchronized lock makes the null check and the
     * construction one step, so two threads calling at once still get the same object.
     */
    static synchronized MedicalApi getInstance() {
        if (null == instance) {
            instance = new MedicalApi();
        }
        return instance;
    }

    public Call bindCard(Context ctx, String cardNo, String hospitalCode, String pkRegHospital, String cardType, HttpHelper.HttpCallback callback) {
        // Sends the card number, card type, hospital code and pkreghospital to payInfoUrl; a null
        // argument is put into the map as a null value, and how that is sent is up to HttpHelper.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("cardno", cardNo);
        params.put("cardtype", cardType);
        params.put("hospitalcode", hospitalCode);
        params.put("pkreghospital", pkRegHospital);
        return HttpHelper.postAsync(ApiUrls.payInfoUrl, null, params, callback);
    }

    public Call queryMedicalRecords(Context ctx, String pkRegHospital, int page, int rows, String medicalnum, HttpHelper.HttpCallback callback) {
        // page and rows go out as decimal text, e.g. page 2 and rows 20 become "2" and "20".
        Map<String, String> params = buildCommonParams(ctx);
        params.put("page", String.valueOf(page));
        params.put("pkreghospital", pkRegHospital);
        params.put("rows", String.valueOf(rows));
        params.put("medicalnum", medicalnum);
        return HttpHelper.postAsync(ApiUrls.getPayRecordListUrl, null, params, callback);
    }

    // 绑定就诊档案
    public Call bindPatientCard(Context ctx, int riid, String ownerName, String medicalnum, String ownercid, String mobile, String pkRegHospital, String identifyCode, String cardType, HttpHelper.HttpCallback callback) {
        // riid arrives as an int and is converted with String.valueOf, e.g. 1057 becomes "1057";
        // confirmPatientInfo sends these same keys except cardtype.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("medicalnum", medicalnum);
        params.put("riid", String.valueOf(riid));
        params.put("ownername", ownerName);
        params.put("ownercid", ownercid);
        params.put("mobile", mobile);
        params.put("pkreghospital", pkRegHospital);
        params.put("identifycode", identifyCode);
        params.put("cardtype", cardType);
        return HttpHelper.postAsync(ApiUrls.bindingCardUrl, null, params, callback);
    }

    // 绑卡认证
    public Call confirmPatientInfo(Context ctx, int riid, String ownerName, String medicalnum, String ownercid, String mobile, String pkRegHospital, String identifyCode, HttpHelper.HttpCallback callback) {
        // Same fields and int-to-text conversion as bindPatientCard minus cardtype; the two differ
        // only in that key and in the target URL.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("medicalnum", medicalnum);
        params.put("riid", String.valueOf(riid));
        params.put("ownername", ownerName);
        params.put("ownercid", ownercid);
        params.put("mobile", mobile);
        params.put("pkreghospital", pkRegHospital);
        params.put("identifycode", identifyCode);
        return HttpHelper.postAsync(ApiUrls.bindingStayHospitalCardUrl, null, params, callback);
    }

    // 获取门诊患者信息
    public Call getPatientInfo(Context ctx, String riid, String pkReghospital, String cardno, HttpHelper.HttpCallback callback) {
        Map<String, String> params = buildCommonParams(ctx);
        // riid is already a String, so String.valueOf returns it unchanged, except that a null
        // riid becomes the text "null" while a null cardno stays a null map value.
        params.put("riid", String.valueOf(riid));
        params.put("pkreghospital", pkReghospital);
        params.put("cardno", cardno);
        return HttpHelper.postAsync(ApiUrls.getOutpatientListUrl, null, params, callback);
    }

    // 提交门诊缴费
    public Call submitOutpatientPayment(Context ctx, String visitno, String hospitalcode, String hosptotalfee, String medicalnum, String outpatientid, String pkreghospital, String realname, String riid, String hospitalname, String cid, HttpHelper.HttpCallback callback) {
        // All ten values are strings stored unchanged, including hosptotalfee, so the fee's format
        // is whatever the caller supplies.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("visitno", visitno);
        params.put("hospitalcode", hospitalcode);
        params.put("hosptotalfee", hosptotalfee);
        params.put("medicalnum", medicalnum);
        params.put("outpatientid", outpatientid);
        params.put("pkreghospital", pkreghospital);
        params.put("realname", realname);
        params.put("riid", riid);
        params.put("hospitalname", hospitalname);
        params.put("cid", cid);
        return HttpHelper.postAsync(ApiUrls.outpatientMedicalCardPayUrl, null, params, callback);
    }

    public Call queryInpatientBills(Context ctx, String riid, String cardno, int curpage, String pkreghospital, int pagesize, HttpHelper.HttpCallback callback) {
        // Paging here uses the curpage and pagesize keys, not the page and rows keys of
        // queryMedicalRecords; both ints become decimal text.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("curpage", String.valueOf(curpage));
        params.put("pkreghospital", pkreghospital);
        params.put("pagesize", String.valueOf(pagesize));
        params.put("riid", riid);
        params.put("cardno", cardno);
        return HttpHelper.postAsync(ApiUrls.outpatientPayListUrl, null, params, callback);
    }

    public Call queryPaymentRecord(Context ctx, String outpatientId, String bsOrderNumber, HttpHelper.HttpCallback callback) {
        Map<String, String> params = buildCommonParams(ctx);
        // TextUtils.isEmpty treats null and "" alike, so each identifier is sent only when it has
        // text; with both empty the request carries only the common parameters. The order number
        // goes under the key bsorderno.
        if (!TextUtils.isEmpty(outpatientId)) {
            params.put("outpatientid", outpatientId);
        }
        if (!TextUtils.isEmpty(bsOrderNumber)) {
            params.put("bsorderno", bsOrderNumber);
        }
        return HttpHelper.postAsync(ApiUrls.outpatientPayByIdUrl, null, params, callback);
    }

    // 查询门诊患者处方列表
    public Call queryOutpatientBills(Context ctx, String outpatientid, int curpage, int pagesize, HttpHelper.HttpCallback callback) {
        // Pages through one outpatient id's list, with curpage and pagesize sent as decimal text.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("outpatientid", outpatientid);
        params.put("curpage", String.valueOf(curpage));
        params.put("pagesize", String.valueOf(pagesize));
        return HttpHelper.postAsync(ApiUrls.outpatientBodiesListUrl, null, params, callback);
    }

    // 不带用户参数
    public Call queryStayStatus(String mobile, String isstayhospital, HttpHelper.HttpCallback callback) {
        // Starts from an empty map instead of buildCommonParams, which is why no Context is taken;
        // the request holds only mobile and isstayhospital.
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("isstayhospital", isstayhospital);
        return HttpHelper.postAsync(ApiUrls.getBindCardCodeUrl, null, params, callback);
    }

    public Call queryPatientRecords(Context ctx, int page, int rows, String pkRegHospital, String medicalnum, HttpHelper.HttpCallback callback) {
        // Sends the same four keys as queryMedicalRecords but to getRechargeListUrl; its parameter
        // order differs, with page and rows coming before pkRegHospital, so callers must not mix
        // the two up.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("page", String.valueOf(page));
        params.put("rows", String.valueOf(rows));
        params.put("pkreghospital", pkRegHospital);
        params.put("medicalnum", medicalnum);
        return HttpHelper.postAsync(ApiUrls.getRechargeListUrl, null, params, callback);
    }

    public Call queryStayBills(Context ctx, String hospitalcode, String phone, String stayhospitalnum, String starttime, String endtime, HttpHelper.HttpCallback callback) {
        // starttime and endtime are passed through as text, so their date format is set by the
        // caller.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("hospitalcode", hospitalcode);
        params.put("phone", phone);
        params.put("stayhospitalnum", stayhospitalnum);
        params.put("starttime", starttime);
        params.put("endtime", endtime);
        return HttpHelper.postAsync(ApiUrls.stayHospitalListUrl, null, params, callback);
    }

    public Call queryRechargeDetail(Context ctx, String pkRegHospital, String orderNo, HttpHelper.HttpCallback callback) {
        // Looks up one order by pkreghospital and orderno on getRechargeDetailUrl.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("pkreghospital", pkRegHospital);
        params.put("orderno", orderNo);
        return HttpHelper.postAsync(ApiUrls.getRechargeDetailUrl, null, params, callback);
    }

    public Call queryByBarcode(Context ctx, String barcode, String type, HttpHelper.HttpCallback callback) {
        // type is sent verbatim next to barcode; its values are not checked here.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("barcode", barcode);
        params.put("type", type);
        return HttpHelper.postAsync(ApiUrls.getBarcodeImageUrl, null, params, callback);
    }

    public Call queryAppointments(Context ctx, String hospitalcode, String phone, String cardno, String starttime, String endtime, HttpHelper.HttpCallback callback) {
        // Same hospitalcode, phone and date-range shape as queryStayBills, keyed by cardno instead
        // of stayhospitalnum.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("hospitalcode", hospitalcode);
        params.put("phone", phone);
        params.put("cardno", cardno);
        params.put("starttime", starttime);
        params.put("endtime", endtime);
        return HttpHelper.postAsync(ApiUrls.getOutpatientListRegUrl, null, params, callback);
    }

    public Call queryHospitalInfo(Context ctx, String hospitalcode, String cid, HttpHelper.HttpCallback callback) {
        // Only hospitalcode and cid are added to the common parameters.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("hospitalcode", hospitalcode);
        params.put("cid", cid);
        return HttpHelper.postAsync(ApiUrls.stayHospitalInfoUrl, null, params, callback);
    }

    public Call queryTransaction(Context ctx, String hospitalcode, String stayhospitalnum, String cardtype, String serialnum, HttpHelper.HttpCallback callback) {
        // Sends serialnum along with the hospital code, stay number and card type to depositUrl.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("hospitalcode", hospitalcode);
        params.put("stayhospitalnum", stayhospitalnum);
        params.put("cardtype", cardtype);
        params.put("serialnum", serialnum);
        return HttpHelper.postAsync(ApiUrls.depositUrl, null, params, callback);
    }

    public Call queryHospitalizationRecords(Context ctx, String hospitalcode, String stayhospitalnum, String cardtype, int page, String starttime, String endtime, HttpHelper.HttpCallback callback) {
        // The request carries hospitalcode, stayhospitalnum, cardtype and the start and end of the
        // date range.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("hospitalcode", hospitalcode);
        params.put("stayhospitalnum", stayhospitalnum);
        params.put("cardtype", cardtype);
        params.put("starttime", starttime);
        params.put("endtime", endtime);
        return HttpHelper.postAsync(ApiUrls.depositListUrl, null, params, callback);
    }

    public Call queryDeposits(Context ctx, String hospitalcode, String phone, String cardtype, String stayhospitalnum, String starttime, String endtime, HttpHelper.HttpCallback callback) {
        // Sends hospitalcode, stayhospitalnum, phone and the date range to
        // stayHospitalDetailListUrl.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("hospitalcode", hospitalcode);
        params.put("stayhospitalnum", stayhospitalnum);
        params.put("phone", phone);
        params.put("starttime", starttime);
        params.put("endtime", endtime);
        return HttpHelper.postAsync(ApiUrls.stayHospitalDetailListUrl, null, params, callback);
    }

    public Call queryStayInfo(Context ctx, String hospitalcode, String cid, String ishis, String riid, String stayhospitalnum, HttpHelper.HttpCallback callback) {
        // ishis and riid are strings passed through as given, alongside hospitalcode, cid and
        // stayhospitalnum.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("hospitalcode", hospitalcode);
        params.put("cid", cid);
        params.put("riid", riid);
        params.put("ishis", ishis);
        params.put("stayhospitalnum", stayhospitalnum);
        return HttpHelper.postAsync(ApiUrls.stayHospitalAllInfoUrl, null, params, callback);
    }

    public Call refundOrder(Context ctx, String orderno, String cardno, String cardtype, String hospitalcode, String serialnum, HttpHelper.HttpCallback callback) {
        // Posts the order, card and serial identifiers to stayHosPayResultUrl; like every method
        // here it only starts the request, and the outcome arrives through callback.
        Map<String, String> params = buildCommonParams(ctx);
        params.put("orderno", orderno);
        params.put("cardno", cardno);
        params.put("cardtype", cardtype);
        params.put("hospitalcode", hospitalcode);
        params.put("serialnum", serialnum);
        return HttpHelper.postAsync(ApiUrls.stayHosPayResultUrl, null, params, callback);
    }
}

/*
 * Builds patient-record requests. Each method starts from buildCommonParams(context), adds its own
 * fields under lowercase server keys, and passes the map to HttpHelper.postAsync with no extra
 * headers. It returns the Call, or null when request setup failed. Only getPatientList uses
 * getAsync, so its parameters travel in the query string. buildCommonParams must return a non-null
 * map, because postAsync throws NullPointerException for null params.
 */
package com.jalvirix.api;

import android.content.Context;
import android.text.TextUtils;

import com.jalvirix.api.HttpHelper.HttpCallback;
import com.jalvirix.common.constants.ApiUrls;
import okhttp3.Call;

import java.util.Map;

/**
 * 类功能描述:患者相关的
 */

public class PatientApi extends RegistrationApi {

    /**
     * Set once by getInstance and never reset.
     */
    private static PatientApi instance;

    /**
     * Synchronized so concurrent first calls cannot create two instances. Package-private, so only
     * classes in the api package obtain it.
     */
    static synchronized PatientApi getInstance() {
        if (instance == null) {
            instance = new PatientApi();
        }
        return instance;
    }

    /**
     * 患者的注册接口
     */
    public Call registerPatient(Context context, String realName, String relation, String cid, String hospitalCode,
                                    String isStayHospital, HttpCallback callback) {
        // Java names map to server keys, e.g. realName goes out as realname and isStayHospital as
        // isstayhospital. The order of the put calls has no effect on the request beyond the map's
        // iteration order.
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("relation", relation);
        parameter.put("realname", realName);
        parameter.put("cid", cid);
        parameter.put("hospitalcode", hospitalCode);
        parameter.put("isstayhospital", isStayHospital);
        Call call = HttpHelper.postAsync(ApiUrls.insertRelativeInfoUrl, null, parameter, callback);
        return call;
    }

    /**
     * 获取患者的详细信息
     */
    public Call getPatientDetail(Context context, String riid, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        return HttpHelper.postAsync(ApiUrls.deleteRelativeInfoUrl, null, parameter, callback);
    }

    /**
     * 更新患者的姓名
     */
    public Call updateRealName(Context context, String riid, String name, HttpCallback callback) {
        // Each update method below sends riid to identify the patient plus one changed field. A
        // null argument reaches the server as the text "null" through buildQueryString.
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        parameter.put("realname", name);
        return HttpHelper.postAsync(ApiUrls.updateRealNameUrl, null, parameter, callback);

    }

    /**
     * 更新患者的身份证
     */
    public Call updateCid(Context context, String riid, String cid, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        parameter.put("cid", cid);
        return HttpHelper.postAsync(ApiUrls.updateIdCardUrl, null, parameter, callback);
    }

    /**
     * 更新患者的性别
     */
    public Call updateGender(Context context, String riid, String gender, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        parameter.put("gender", gender);
        return HttpHelper.postAsync(ApiUrls.updateGenderUrl, null, parameter, callback);
    }

    /**
     * 更新患者的手机号码
     */
    public Call updateMobile(Context context, String riid, String mobile, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        parameter.put("mobile", mobile);
        return HttpHelper.postAsync(ApiUrls.updateMobileNumberUrl, null, parameter, callback);
    }

    /**
     * 更新患者的社会保障卡号码
     */
    public Call updateInsuranceId(Context context, String riid, String insuranceId, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        parameter.put("insuranceid", insuranceId);
        return HttpHelper.postAsync(ApiUrls.updateInsuranceIdUrl, null, parameter, callback);
    }

    /**
     * 更新患者的就诊卡号码
     */
    public Call addMedicalCard(Context context, String riid, String medicalnum, String hospitalname, String hospitalcode, HttpCallback callback) {
        // addMedicalCard sends no mcid. updateMedicalCard below sends the same three card fields
        // plus mcid.
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        parameter.put("hospitalcode", hospitalcode);
        parameter.put("hospitalname", hospitalname);
        parameter.put("medicalnum", medicalnum);
        return HttpHelper.postAsync(ApiUrls.insertMedicalCardUrl, null, parameter, callback);
    }

    /**
     * 更新患者的就诊卡号码
     */
    public Call bindMedicalCard(Context context, String riid, String mcid, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        parameter.put("mcid", mcid);
        return HttpHelper.postAsync(ApiUrls.deleteMedicalCardUrl, null, parameter, callback);
    }

    /**
     * 更新患者的就诊卡号码,直接接口
     */
    public Call updateMedicalCard(Context context, String riid, String mcid, String hospitalcode, String hospitalname, String medicalnum, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        // mcid is added along with riid, and the card's hospitalcode, hospitalname and medicalnum
        // are sent again in full.
        parameter.put("mcid", mcid);
        parameter.put("hospitalcode", hospitalcode);
        parameter.put("hospitalname", hospitalname);
        parameter.put("medicalnum", medicalnum);
        return HttpHelper.postAsync(ApiUrls.updateMedicalCardUrl, null, parameter, callback);
    }

    /**
     * 更新患者的身高
     */
    public Call updateHeight(Context context, String riid, String height, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        parameter.put("height", height);
        return HttpHelper.postAsync(ApiUrls.updateHeightUrl, null, parameter, callback);
    }

    /**
     * 更新患者的体重
     */
    public Call updateWeight(Context context, String riid, String weight, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        parameter.put("weight", weight);
        return HttpHelper.postAsync(ApiUrls.updateWeightUrl, null, parameter, callback);
    }

    /**
     * 更新患者的血型
     */
    public Call updateBloodType(Context context, String riid, String bloodType, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        parameter.put("bloodtype", bloodType);
        return HttpHelper.postAsync(ApiUrls.updateBloodTypeUrl, null, parameter, callback);
    }

    /**
     * 更新患者的关系
     */
    public Call updateRelation(Context context, String riid, String relationship, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        // The value goes under the key relationship, whereas registerPatient sends it as relation.
        parameter.put("relationship", relationship);
        return HttpHelper.postAsync(ApiUrls.updateRelationshipUrl, null, parameter, callback);
    }

    /**
     * 根据消息id获取报告
     */
    public Call getMedicalRecord(Context context, String riid, String mriid, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        parameter.put("mriid", mriid);
        return HttpHelper.postAsync(ApiUrls.findReportByMessageUrl, null, parameter, callback);
    }

    /**
     * 获取本院医疗机构的的卡信息类型
     */
    public Call queryMedicalInfo(Context context, String miid,String bscode, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("miid", miid);
        parameter.put("bscode",bscode);
        return HttpHelper.postAsync(ApiUrls.updateMessageReadUrl, null, parameter, callback);
    }


    /**
     * 查询患者尚未注册建档的名
     */
    public Call getPatientList(Context context, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        // Uses GET, so the common params become the url query string. If building the request
        // fails, getAsync returns null and does not notify the callback, unlike the postAsync
        // methods.
        return HttpHelper.getAsync(ApiUrls.getUnregRelativeListUrl, null, parameter, callback);
    }

    /**
     * 解除绑定
     */
    public Call removeCid(Context context, String riid, String cid, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        parameter.put("cid", cid);
        return HttpHelper.postAsync(ApiUrls.regRelativeCidUrl, null, parameter, callback);
    }

    /**
     * 添加就诊卡信息到本地服务器
     */
    public Call addPatientCard(Context context, String riid, String pkCard, String cardType,
                                   String cardNo, String hospitalCode, String name, String busi, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        // pkcard is added only when non-empty. Callers without a card key therefore omit it
        // entirely instead of sending an empty value or "null".
        if (!TextUtils.isEmpty(pkCard)) {
            parameter.put("pkcard", pkCard);
        }
        parameter.put("riid", riid);
        parameter.put("cardtype", cardType);
        parameter.put("cardno", cardNo);
        parameter.put("hospitalcode", hospitalCode);
        parameter.put("hospitalname", name);
        // busi is sent under the key areaid and name under hospitalname. No busi key is sent here.
        parameter.put("areaid", busi);
        return HttpHelper.postAsync(ApiUrls.saveCardUrl, null, parameter, callback);
    }

    /**
     * 删除患者的就诊卡
     */
    public Call deleteCard(Context context, String riid, String pkcard, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        parameter.put("pkcard", pkcard);
        // The card is identified by pkcard together with the patient's riid.
        return HttpHelper.postAsync(ApiUrls.deleteCardUrl, null, parameter, callback);
    }

    /**
     * 更新生日
     */
    public Call updateBirthday(Context context, String riid, String birthday, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("riid", riid);
        parameter.put("birthday", birthday);
        return HttpHelper.postAsync(ApiUrls.updateBirthdayUrl, null, parameter, callback);
    }

    /**
     * 按业务和医院获取卡类型
     */
    public Call queryBusinessByHospital(Context context, String rid, String hspitalcode, String areaId, String busi, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        // rid goes out as riid and hspitalcode as hospitalcode, alongside areaid and busi.
        parameter.put("riid", rid);
        parameter.put("hospitalcode", hspitalcode);
        parameter.put("areaid", areaId);
        parameter.put("busi", busi);
        return HttpHelper.postAsync(ApiUrls.getCardInfoUrl, null, parameter, callback);
    }

    /**
     * 获取医院卡的类型
     */
    public Call getBusinessConfig(Context context, String hospitalCode, String busi, HttpCallback callback) {
        // Sends no riid; only hospitalcode and busi are added to the common params.
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("hospitalcode", hospitalCode);
        parameter.put("busi", busi);
        return HttpHelper.postAsync(ApiUrls.cardTypeUrl, null, parameter, callback);
    }

}

/*
 * Wraps the hospital registration, doctor schedule, review and outpatient payment endpoints. Every
 * method starts from the common uid and ticket map, adds its own keys and sends the request
 * asynchronously through HttpHelper, returning the Call. loadHospitalConfig is the only GET; the
 * rest are POSTs. Some endpoints key the hospital as hospitalid and others as hospitalcode, so
 * each method's key names must be kept as written. One lazily created instance is shared by all
 * callers.
 */
package com.jalvirix.api;

import android.content.Context;

import com.jalvirix.common.constants.ApiUrls;

import okhttp3.Call;

import java.util.Map;

/**
 * 医院挂号相关接口
 */
public class RegistrationApi2 extends BaseApi {

	private static RegistrationApi2 instance;

	/**
	 * synchronized so that concurrent first calls still create a single instance.
	 */
	static synchronized RegistrationApi2 getInstance() {
		if (instance == null) {
			instance = new RegistrationApi2();
		}
		return instance;
	}

	/**
	 * Posts to whatever url the caller passes, so one method serves any endpoint that takes the
	 * hospital under hospitalid.
	 */
	public Call requestHospitalUrl(Context context, String url,
			String hospitalId, HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("hospitalid", hospitalId);
		return HttpHelper.postAsync(url, null, paramsMap, callback);
	}

	/**
	 * Sends exactly what requestHospitalUrl sends, with code also stored under hospitalid.
	 */
	public Call requestHospitalByCode(Context context, String url,
			String code, HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("hospitalid", code);
		return HttpHelper.postAsync(url, null, paramsMap, callback);
	}

	/**
	 * 获取科室关联的最近的可预约号医生
	 * 
	 * @param context
	 *            Activity
	 * @param deptCode
	 *            科室编号
	 */
	public Call loadDepartmentDoctors(Context context, String deptCode,
			HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("departmentid", deptCode);
		return HttpHelper.postAsync(ApiUrls.getLatestRegDoctorUrl, null,
				paramsMap, callback);
	}

	/**
	 * 获取科室关联的所有医生
	 * 
	 * @param deptCode
	 *            - 科室代码
	 * @param hosCode
	 *            - 医院编号
	 * @param regType
	 *            - 挂号类型
	 */
	public Call loadDoctorsByDepartment(Context context, String deptCode,
			String hosCode, String regType, HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("hospitalid", hosCode);
		paramsMap.put("departmentid", deptCode);
		// regType is passed as text here, while loadDoctorSchedule takes an int and converts it.
		paramsMap.put("regtype", regType);
		return HttpHelper.postAsync(ApiUrls.getRegDoctorListByDeptIdUrl, null,
				paramsMap, callback);
	}

	/**
	 * 按挂号日期获取医生列表
	 * 
	 * @param beginTime
	 *            挂号日期
	 * @param hosCode
	 *            - 医院编号
	 * @param deptCode
	 *            - 科室代码
	 */
	public Call loadScheduleByDate(Context context, String beginTime,
			String hosCode, String deptCode, HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		// beginTime is sent as regdate without any formatting, so the caller supplies the format
		// the server expects.
		paramsMap.put("regdate", beginTime);
		paramsMap.put("hospitalid", hosCode);
		paramsMap.put("departmentid", deptCode);
		return HttpHelper.postAsync(ApiUrls.getRegDoctorListByDateUrl, null,
				paramsMap, callback);
	}

	/**
	 * 请求当前医生排班信息
	 * 
	 * @param context
	 *            用于获取预存参数
	 * @param docCode
	 *            - 医生编号
	 * @param regType
	 *            - 挂号类型
	 * @param deptCode
	 *            - 科室代码
	 */
	public Call loadDoctorSchedule(Context context, String docCode,
			int regType, String deptCode, HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("doctorid", docCode);
		// "" + regType turns an int such as 1 into "1".
		paramsMap.put("regtype", "" + regType);
		paramsMap.put("departmentid", deptCode);
		return HttpHelper.postAsync(ApiUrls.getRegDoctorInfoUrl, null,
				paramsMap, callback);
	}

	/**
	 * 请求医生信息/ 添加到好医生
	 * 
	 * @param docCode
	 *            - 医生编号
	 * @param hosCode
	 *            医院编号
	 * @param deptCode
	 *            科室编号
	 * @param regType
	 *            - 挂号类型
	 */
	public Call loadDoctorDetail(Context context, String docCode,
			String hosCode, String deptCode, String regType,
			HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("doctorid", docCode);
		paramsMap.put("hospitalid", hosCode);
		paramsMap.put("departmentid", deptCode);
		paramsMap.put("regtype", regType);
		// Uses the same four keys as the schedule lookups but posts to regCollectionUrl.
		return HttpHelper.postAsync(ApiUrls.regCollectionUrl, null, paramsMap,
				callback);
	}

	public Call loadDoctorWorkTimes(Context context, String docCode,
			String workDate, int regType, int workType, String deptCode,
			HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("doctorid", docCode);
		paramsMap.put("workdate", workDate);
		// Both numeric types become decimal text; for example, workType 0 is sent as "0".
		paramsMap.put("regtype", String.valueOf(regType));
		paramsMap.put("worktype", String.valueOf(workType));
		paramsMap.put("departmentid", deptCode);
		return HttpHelper.postAsync(ApiUrls.getRegScheduleListUrl, null,
				paramsMap, callback);
	}

	/**
	 * hasReview is not sent; only pkreghospital is added to the common fields.
	 */
	public Call loadRegHospitals(Context context, int hasReview, String pkRegHospital,
			HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("pkreghospital", pkRegHospital);
		return HttpHelper.postAsync(ApiUrls.getTodayReviewUrl, null, paramsMap,
				callback);
	}

	/**
	 * 提交评价
	 * 
	 * @param regHistoryId
	 *            - 挂号历史id
	 * @param isAnon
	 *            - 是否匿名
	 * @param serviceScore
	 *            - 服务评分
	 * @param medicalScore
	 *            - 医疗评分
	 * @param content
	 *            - 文本内容
	 */
	public Call submitEvaluation(Context context, String regHistoryId,
			String isAnon, String serviceScore, String medicalScore,
			String content, String disease,
								 HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("reghistoryid", regHistoryId);
		paramsMap.put("disease", disease);
		// The scores and the anonymity flag arrive as strings and are sent unchanged.
		paramsMap.put("isanonymous", isAnon);
		paramsMap.put("servicevaluation", serviceScore);
		paramsMap.put("treatmentevaluation", medicalScore);
		paramsMap.put("content", content);
		return HttpHelper.postAsync(ApiUrls.regReviewUrl, null, paramsMap,
				callback);
	}

	/**
	 * 获取评价列表
	 * 
	 * @param context
	 *            Activity
	 * @param doctorCode
	 *            - 医生编号
	 * @param regHistoryId
	 *            - 挂号历史id
	 * @param pageNum
	 *            - 页码索引
	 * @param pageCount
	 *            - 页数量
	 */
	public Call loadEvaluations(Context context, String doctorCode,
			String isLogin, String regHistoryId, int pageNum, int pageCount,
			HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("doctorid", doctorCode);
		// isLogin is sent under the key isuse. Paging uses page and rows; for example, page 1 of
		// 10 goes out as "1" and "10".
		paramsMap.put("isuse", isLogin);
		paramsMap.put("reghistoryid", regHistoryId);
		paramsMap.put("page", String.valueOf(pageNum));
		paramsMap.put("rows", String.valueOf(pageCount));
		return HttpHelper.postAsync(ApiUrls.regReviewListUrl, null, paramsMap,
				callback);
	}

	/**
	 * 查询今日取号列表
	 * 
	 * @param hosCode
	 *            -- 医院编号
	 */
	public Call loadHospitalInfo(Context context, String hosCode,
			HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		// Unlike most lookups here, the hospital key is hospitalcode.
		paramsMap.put("hospitalcode", hosCode);
		return HttpHelper.postAsync(ApiUrls.getTodayTakeNoListUrl, null,
				paramsMap, callback);
	}

	/**
	 * 预约详情
	 * 
	 * @param context
	 *            Activity
	 * @param regHistoryId
	 *            - 挂号记录id
	 */
	public Call loadRegHistoryDetail(Context context, String regHistoryId,
			HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("reghistoryid", regHistoryId);
		return HttpHelper.postAsync(ApiUrls.isPayOrderUrl, null, paramsMap,
				callback);
	}

	public Call confirmRegistration(Context context, String regHistoryId,
			String rtId, String password, String cardNo, int cardType,
			String hosCode, HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("reghistoryid", regHistoryId);
		paramsMap.put("reserveid", rtId);
		// The password travels in the same parameter map as the card and reservation fields.
		paramsMap.put("password", password);
		paramsMap.put("cardno", cardNo);
		// cardType is converted to text; for example, type 1 is sent as "1". hosCode is sent under
		// hospitalid.
		paramsMap.put("cardtype", String.valueOf(cardType));
		paramsMap.put("hospitalid", hosCode);
		return HttpHelper.postAsync(ApiUrls.getTakeNoUrl, null, paramsMap,
				callback);
	}

	/**
	 * 获取医院配置信息
	 * 
	 * @param context
	 *            Activity
	 * @param hosCode
	 *            -- 医院编号
	 */
	public Call loadHospitalConfig(Context context, int isRequestUrl,
			String hosCode, HttpHelper.HttpCallback callback) {
		// isRequestUrl is not sent, and this request is a GET, unlike the POSTs around it.
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("hospitalcode", hosCode);
		return HttpHelper.getAsync(ApiUrls.outpatientHintUrl, null, paramsMap,
				callback);
	}

	/**
	 * 查询待缴费列表
	 */
	public Call queryRegInfo(Context context, int riid, String cardNo,
			int cardType, String hosCode, HttpHelper.HttpCallback callback) {
		// queryRegPayment below sends these same four keys, but to alreadyPayListUrl instead of
		// pendingPayListUrl.
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("riid", String.valueOf(riid));
		paramsMap.put("cardtype", String.valueOf(cardType));
		paramsMap.put("cardno", cardNo);
		paramsMap.put("hospitalcode", hosCode);
		return HttpHelper.postAsync(ApiUrls.pendingPayListUrl, null, paramsMap,
				callback);
	}

	public Call queryRegPayment(Context context, int riid, String cardNo,
			int cardType, String hosCode, HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("riid", String.valueOf(riid));
		paramsMap.put("cardtype", String.valueOf(cardType));
		paramsMap.put("cardno", cardNo);
		paramsMap.put("hospitalcode", hosCode);
		return HttpHelper.postAsync(ApiUrls.alreadyPayListUrl, null, paramsMap,
				callback);
	}

	public Call refundOutpatient(Context context, int riid,
			String outIds, String outType, String hosCode,
			HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("riid", String.valueOf(riid));
		// Posts to pendingPayDetailUrl; outIds and outType are passed through exactly as the
		// caller formats them.
		paramsMap.put("outids", outIds);
		paramsMap.put("outtype", outType);
		paramsMap.put("hospitalcode", hosCode);
		return HttpHelper.postAsync(ApiUrls.pendingPayDetailUrl, null,
				paramsMap, callback);
	}

	public Call queryOutpatientOrder(Context context, int riid,
			String outId, HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		// riid becomes decimal text, for example 12 as "12", next to a single outid.
		paramsMap.put("riid", String.valueOf(riid));
		paramsMap.put("outid", outId);
		return HttpHelper.postAsync(ApiUrls.alreadyPayResultUrl, null,
				paramsMap, callback);
	}

	public Call queryOrderPayStatus(Context context, String orderNo,
			int payType, int cardType, String cardNo, String hospitalCode,
			HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("orderno", orderNo);
		// payType and cardType are sent as decimal text; for example, 2 becomes "2".
		paramsMap.put("paytype", String.valueOf(payType));
		paramsMap.put("cardno", cardNo);
		paramsMap.put("cardtype", String.valueOf(cardType));
		paramsMap.put("hospitalcode", hospitalCode);
		return HttpHelper.postAsync(ApiUrls.mergePayOrderResultUrl, null,
				paramsMap, callback);
	}

	public Call cancelOrder(Context context, String orderNo, String cardNo,
			HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		// Only orderno and cardno are added, and the request goes to rechargePayResultUrl.
		paramsMap.put("orderno", orderNo);
		paramsMap.put("cardno", cardNo);
		return HttpHelper.postAsync(ApiUrls.rechargePayResultUrl, null,
				paramsMap, callback);
	}

}

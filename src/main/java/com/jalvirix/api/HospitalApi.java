package com.jalvirix.api;

import android.content.Context;
import android.util.Log;

import com.jalvirix.api.HttpHelper.HttpCallback;
import okhttp3.Call;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.LogManager;

import java.util.Map;

/**
 * Unlike the other APIs here, it has no getInstance, so callers create their own instances.
 */
public class HospitalApi extends BaseApi {
	/**
	 * Submits the user's comments as a new feedback.
	 * 
	 * @param ctx
	 * @param feedbackContent
	 * @param callback
	 * @return
	 */
	public Call submitFeedback(Context ctx, String feedbackContent,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("feedback", feedbackContent);

		return HttpHelper.postAsync(ApiUrls.FEEDBACK, null, params, callback);
	}


	/**
	 * Get department's information.
	 * 
	 * @param context
	 * @param bsCode
	 * @param callback
	 * @return
	 */

	public Call getDepartmentInfo(Context context, String bsCode,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(context);
		params.put("bscode", bsCode);
		// Logs the full map at verbose level, including whatever the common parameters carry.
		LogManager.logVerbose("--------****otherRequest2--->>", params.toString());

		return HttpHelper.getAsync(ApiUrls.DEPARTMENT_INFO, null, params, callback);
	}

	/**
	 * Get list of advertisements.
	 *  
	 * @param ctx
	 * @param bsCode
	 * @param callback
	 * @return
	 */
	public Call getAdvList(Context ctx, String bsCode,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("bscode", bsCode);

		return HttpHelper.getAsync(ApiUrls.DEPARTMENT_INFO, null, params, callback);
	}
	
	
	/**
	 * 资讯分类对应的文章详情
	 * @param ctx
	 * @param AreaId
	 * @param callback
	 * @return
	 */
	public Call getAreaDetail(Context ctx, String AreaId,
			 HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		// Note the capital A in the key "Areaid".
		params.put("Areaid", AreaId);

		return HttpHelper.postAsync(ApiUrls.AREA_DETAIL, null, params, callback);
	}

	/**
	 * 获取区域列表
	 *  
	 * @param ctx
	 * @param Parentid
	 * @param callback
	 * @return
	 */
	public Call getAreaList(Context ctx, int Parentid,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("Areaid", Parentid+"");

		return HttpHelper.postAsync(ApiUrls.AREA_LIST, null, params, callback);
	}
	/**
	 * 获取分类频道
	 *  
	 * @param ctx
	 * @param Cityid
	 * @param channel
	 * @param callback
	 * @return
	 */
	public Call getCityChannels(Context ctx, int Cityid,int channel,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("Cityid", Cityid+"");
		params.put("Ch", channel+"");

		return HttpHelper.postAsync(ApiUrls.CITY_CHANNELS, null, params, callback);
	}
	
	
	
	/**
	 * 宣传页阅读记录
	 * 
	 * @param ctx
	 * @param pid
	 * @param callback
	 * @return
	 */
	public Call agreePublicity(Context ctx, String pid, HttpCallback callback) {
		Map<String, String> params = buildCommonParams(ctx);		
		params.put("pid", pid);	

		return HttpHelper.postAsync(ApiUrls.AGREE_PUBLICITY, null, params, callback);
	}
	
	/**
	 * 医院资讯,我的医院浏览资讯详情
	 * @param ctx
	 * @param articleid
	 * @param callback
	 * @return
	 */
	public Call getArticleDetail(Context ctx, String articleid,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("articleid", articleid);

		return HttpHelper.postAsync(ApiUrls.ARTICLE_DETAIL, null, params, callback);
	}

	/**
	 * 文章子节点分类列表
	 * @param ctx
	 * @param pid
	 * @param callback
	 * @return
	 */
	public Call getSubCategories(Context ctx, String pid,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("pid", pid);

		return HttpHelper.postAsync(ApiUrls.SUB_CATEGORIES, null, params, callback);
	}
	

	/**
	 * 文章分享数+1
	 * @param ctx
	 * @param articleid
	 * @param sharetype 分享类型
	 * @param callback
	 * @return
	 */
	public Call shareArticle(Context ctx, String articleid, String sharetype, 
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("articleid", articleid);
		params.put("sharetype", sharetype);

		return HttpHelper.postAsync(ApiUrls.SHARE_ARTICLE, null, params, callback);
	}

	/**
	 * 历史检查项目分页
	 * @param ctx
	 * @param riid
	 * @param page
	 * @param rows
	 * @param callback
	 * @return
	 */
	public Call getRecordPage(Context ctx, String riid, int page, String rows,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);

		params.put("riid", riid);
		params.put("page", page+"");
		params.put("rows", rows);

		return HttpHelper.getAsync(ApiUrls.RECORD_PAGE, null, params, callback);
	}
	
	/**
	 * 资讯列表
	 * @param ctx
	 * @param callback
	 * @return
	 */
	public Call getNewsPage(Context ctx, int page, String rows, HttpCallback callback) {
		Map<String, String> params = buildCommonParams(ctx);
		params.put("page", page+"");
		params.put("rows", rows);

		return HttpHelper.getAsync(ApiUrls.NEWS_PAGE, null, params, callback);
	}
	
	/**
	 * 活动列表
	 * @param ctx
	 * @param typeid
	 * @param callback
	 * @return
	 */
	public Call getRegTypeList(Context ctx, int page, String rows, int typeid, HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("page", page+"");
		params.put("rows", rows);
		params.put("regtype", typeid+"");

		return HttpHelper.getAsync(ApiUrls.REG_TYPE_LIST, null, params, callback);
	}

	/**
	 * 就医记录: the same registration list as getRegTypeList, one page of every registration type
	 */
	public Call fetchRecords(Context ctx, int page, String rows, HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("page", page+"");
		params.put("rows", rows);

		return HttpHelper.getAsync(ApiUrls.REG_TYPE_LIST, null, params, callback);
	}

	/**
	 * 病种专题列表
	 * @param ctx
	 * @param callback
	 * @return
	 */
	public Call getHotCatalogs(Context ctx,String ishot, String catalogid, int page, String rows, String areaid, HttpCallback callback) {
		Map<String, String> params = buildCommonParams(ctx);
		params.put("ishot", ishot);
		params.put("catalogid", catalogid);
		params.put("page", page+"");
		params.put("rows", rows);
		params.put("areaid", areaid);
		return HttpHelper.getAsync(ApiUrls.HOT_CATALOGS, null, params, callback);
	}
	
	/**
	 * 公共字典表
	 * @param ctx
	 * @param callback
	 * @return
	 */
	public Call getCommonDict(Context ctx, HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);

		return HttpHelper.getAsync(ApiUrls.COMMON_DICT, null, params, callback);
	}

	/**
	 * 身边健康-健康资讯
	 * @param ctx
	 * @param page
	 * @param rows
	 * @param callback
	 * @return
	 */
	public Call getHealthNews(Context ctx, int page, String rows,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);

		params.put("page", page+"");
		params.put("rows", rows);

		return HttpHelper.getAsync(ApiUrls.HEALTH_NEWS, null, params, callback);
	}

	/**
	 * 历史检查检测数据列表
	 * @param ctx
	 * @param riid
	 * @param page
	 * @param rows
	 * @param callback
	 * @return
	 */
	public Call getRecordDetailPage(Context ctx, String riid, int page, String rows,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);

		params.put("riid", riid);
		params.put("page", page+"");
		params.put("rows", rows);

		return HttpHelper.getAsync(ApiUrls.RECORD_DETAIL_PAGE, null, params, callback);
	}

	/**
	 * 身边健康-健康视频
	 * @param ctx
	 * @param page
	 * @param rows
	 * @param callback
	 * @return
	 */
	public Call getHealthVideos(Context ctx, int page, String rows,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);

		params.put("page", page+"");
		params.put("rows", rows);

		return HttpHelper.getAsync(ApiUrls.HEALTH_VIDEOS, null, params, callback);
	}
	
	/**
	 * 身边健康-专题讲堂
	 * @param ctx
	 * @param page
	 * @param rows
	 * @param callback
	 * @return
	 */
	public Call getHealthTopics(Context ctx,int page, String rows,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);

		params.put("page", page+"");
		params.put("rows", rows);

		return HttpHelper.getAsync(ApiUrls.HEALTH_TOPICS, null, params, callback);
	}
	
	/**
	 * 根据区域编号获取区域下医院列表
	 * @param ctx
	 * @param area
	 * @param callback
	 * @return
	 */
	public Call getAreaHospitals(Context ctx,String area,HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);

		params.put("area", area);

		return HttpHelper.postAsync(ApiUrls.AREA_HOSPITALS, null, params, callback);
	}

	/**
	 * 文章评论列表
	 * @param ctx
	 * @param articleid
	 * @param callback
	 * @return
	 */
	public Call getArticleComments(Context ctx, String articleid, HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("articleid", articleid);

		return HttpHelper.postAsync(ApiUrls.ARTICLE_COMMENT_LIST, null, params, callback);
	}

	
	/**
	 * 赞-踩
	 * @param ctx
	 * @param articleid
	 * @param praiseflag
	 * @param callback
	 * @return
	 */
	public Call rateArticle(Context ctx, String articleid, String praiseflag, HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("articleid", articleid);
		params.put("sharetype", praiseflag);

		return HttpHelper.postAsync(ApiUrls.RATE_ARTICLE, null, params, callback);
	}

	/**
	 * 获取预约排班信息
	 * @param ctx
	 * @param hospitalid
	 * @param reserveid
	 * @param callback
	 * @return
	 */
	public Call getReserveSchedule(Context ctx, String hospitalid, String reserveid, HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("hospitalid", hospitalid);
		params.put("reserveid", reserveid);

		return HttpHelper.postAsync(ApiUrls.RESERVE_SCHEDULE, null, params, callback);
	}

	/**
	 * 提交预约
	 * @param ctx
	 * @param riid
	 * @param doctorid
	 * @param worktype
	 * @param workdate
	 * @param regtime
	 * @param regtype
	 * @param scheduleid
	 * @param cardNo
	 * @param cardType
	 * @param callback
	 * @return
	 */
	public Call submitAppointment(Context ctx, String riid, String doctorid, 
		String worktype, String workdate, String regtime, int regtype, String scheduleid, String cardNo, String cardType, HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		// Logged before the fields below are added, so only the common parameters show.
		Log.i("salon", "-----param = " + params);
		params.put("riid", riid);
		params.put("doctorid", doctorid);
		params.put("worktype", worktype);
		params.put("workdate", workdate);
		params.put("regtime", regtime);
		params.put("regtype", regtype+"");
		params.put("scheduleid", scheduleid);
		params.put("cardno", cardNo);
		params.put("cardtype", cardType);

		return HttpHelper.postAsync(ApiUrls.SUBMIT_APPOINTMENT, null, params, callback);
	}

	/**
	 * 获取文章点赞，评论数
	 * @param ctx
	 * @param articleid
	 * @param callback
	 * @return
	 */
	public Call getArticleStats(Context ctx, String articleid, HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("articleid", articleid);

		return HttpHelper.postAsync(ApiUrls.ARTICLE_STATS, null, params, callback);
	}

	/**
	 * 查询检查记录状态
	 * @param ctx
	 * @param riid
	 * @param callback
	 * @return
	 */
	public Call getRecordStatus(Context ctx, String riid,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("riid", riid);

		return HttpHelper.getAsync(ApiUrls.RECORD_STATUS, null, params, callback);
	}
	
	/**
	 * 根据检查项目主键获取检验项目明细
	 * @param ctx
	 * @param itemid
	 * @param callback
	 * @return
	 */
	public Call getRecordItem(Context ctx, String itemid, 
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("itemid", itemid);

		return HttpHelper.getAsync(ApiUrls.RECORD_ITEM, null, params, callback);
	}
	

	/**
	 * 化验单,影像单上报
	 * @param ctx
	 * @param mraids
	 * @param riid
	 * @param hospitalcode
	 * @param hospitalname
	 * @param departname
	 * @param checkTime
	 * @param reporttype
	 * @param callback
	 * @return
	 */
	public Call submitReport(Context ctx, String[] mraids, int riid,
			String hospitalcode,String hospitalname, String departname, String checkTime, String reporttype, HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<mraids.length;i++){
			buffer.append(mraids[i]);
			if(i != (mraids.length - 1)){
				buffer.append("&");
				buffer.append("mraid=");
			}
		}
		params.put("mraid", buffer.toString());
		// riid is an int sent as decimal text.
		params.put("riid", riid+"");
		params.put("hospitalcode", hospitalcode);
		params.put("hospitalname", hospitalname);
		// The departname argument is sent under the key departmentname.
		params.put("departmentname", departname);
		params.put("checktime", checkTime);
		params.put("reporttype", reporttype);


		return HttpHelper.postAsync(ApiUrls.SUBMIT_REPORT, null, params, callback);
	}
	
	
	/**
	 * 查询上报状态
	 * @param ctx
	 * @param mraid
	 * @param callback
	 * @return
	 */
	public Call getReportStatus(Context ctx, String mraid,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("mraid", mraid);

		return HttpHelper.getAsync(ApiUrls.REPORT_STATUS, null, params, callback);
	}

	/**
	 * 获取医院详细基本信息
	 * @param ctx
	 * @param hospitalcode
	 * @param callback
	 * @return
	 */
	public Call getHospitalInfo(Context ctx, String hospitalcode, HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("hospitalcode", hospitalcode);

		return HttpHelper.postAsync(ApiUrls.HOSPITAL_INFO, null, params, callback);
	}

	/**
	 * 绑定医院就诊卡（类型为就诊卡）-->调用医院绑卡接口；（类型为其他）-->调用绑卡接口
	 * @param ctx
	 * @param hospitalcode
	 * @param medicalnum
	 * @param pkreghospital
	 * @param callback
	 * @return
	 */
	public Call bindMedicalCard(Context ctx, String hospitalcode,
			String medicalnum, String pkreghospital,
			HttpCallback callback) {
		Map<String, String> params = buildCommonParams(ctx);
	
		params.put("hospitalcode", hospitalcode);
		params.put("medicalnum", medicalnum);
		params.put("pkreghospital", pkreghospital);
		return HttpHelper.postAsync(ApiUrls.BIND_MEDICAL_CARD, null, params, callback);
	}

	/**
	 * 提交预约（类型为就诊卡）-->调用提交预约接口；（类型为其他）-->调用提交预约+绑卡接口
	 * @param ctx
	 * @param riid
	 * @param doctorid
	 * @param worktype
	 * @param workdate
	 * @param regtime
	 * @param totalfee
	 * @param hospitalname
	 * @param hospitalcode
	 * @param medicalnum
	 * @param pkreghospital
	 * @param realname
	 * @param cid
	 * @param biztype
	 * @param paytype
	 * @param departmentid
	 * @param callback
	 * @return
	 */
	public Call payByMedicalCard(Context ctx, String riid, String doctorid,
			String worktype, String workdate, String regtime,
			String totalfee, String hospitalname, String hospitalcode, String medicalnum,
			String pkreghospital,String realname, String cid, String biztype, String paytype, String departmentid, HttpCallback callback) {
		Map<String, String> params = buildCommonParams(ctx);

		params.put("riid", riid);
		params.put("doctorid", doctorid);
		params.put("worktype", worktype);
		params.put("workdate", workdate);
		params.put("regtime", regtime);
		params.put("totalfee", totalfee);
		params.put("hospitalname", hospitalname);
		params.put("hospitalcode", hospitalcode);
		params.put("medicalnum", medicalnum);
		params.put("pkreghospital", pkreghospital);
		params.put("realname", realname);
		params.put("cid", cid);
		params.put("biztype", biztype);
		params.put("paytype", paytype);
		params.put("departmentid", departmentid);

		return HttpHelper.postAsync(ApiUrls.PAY_BY_MEDICAL_CARD, null, params, callback);
	}

	/**
	 * 查询预约状态
	 * @param ctx
	 * @param orderno
	 * @param callback
	 * @return
	 */
	public Call getOrderStatus(Context ctx, String orderno, HttpCallback callback) {
		Map<String, String> params = buildCommonParams(ctx);
		params.put("orderno", orderno);

		return HttpHelper.postAsync(ApiUrls.ORDER_STATUS, null, params, callback);
	}
	
	/**
	 * 取消预约
	 * @param ctx
	 * @param orderno
	 * @param callback
	 * @return
	 */
	public Call cancelOrder(Context ctx, String orderno, HttpCallback callback) {
		Map<String, String> params = buildCommonParams(ctx);
		params.put("orderno", orderno);

		return HttpHelper.postAsync(ApiUrls.CANCEL_ORDER, null, params, callback);
	}
	
	
	/**
	 * 根据区域和位置获取附近医院列表
	 * @param ctx
	 * @param area
	 * @param x
	 * @param y
	 * @param callback
	 * @return
	 */
	public Call getAreaHospitalsByLocation(Context ctx, String area, double x, double y, HttpCallback callback) {
		Map<String, String> params = buildCommonParams(ctx);
		params.put("area", area);
		params.put("x1", x+"");
		params.put("y1", y+"");

		return HttpHelper.postAsync(ApiUrls.NEARBY_HOSPITALS, null, params, callback);
	}

	/**
	 * 查询医院所有科室
	 * @param ctx
	 * @param hospitalcode
	 * @param callback
	 * @return
	 */
	public Call getHospitalDepartments(Context ctx, String hospitalcode,
			HttpCallback callback) {
		Map<String, String> params = buildCommonParams(ctx);
		params.put("pkreghospital", hospitalcode);
		
		return HttpHelper.postAsync(ApiUrls.HOSPITAL_DEPARTMENTS, null, params, callback);
	}

	/**
	 * 查询获取科室下排班医生列表
	 * @param ctx
	 * @param hospitalcode
	 * @param reserveid
	 * @param page
	 * @param rows
	 * @param callback
	 * @return
	 */
	public Call getDepartmentDoctors(Context ctx, String hospitalcode, String reserveid, int page, int rows,
			HttpCallback callback) {
		Map<String, String> params = buildCommonParams(ctx);
		params.put("pkreghospital", hospitalcode);
		params.put("bsdepartid", reserveid);
		params.put("page", page+"");
		params.put("rows", rows+"");

		return HttpHelper.postAsync(ApiUrls.DEPARTMENT_DOCTORS, null, params, callback);
	}
	
	/**
	 * 医生查询
	 * @param ctx
	 * @param pkdoctorid
	 * @param callback
	 * @return
	 */
	public Call getDoctorDetail(Context ctx, String pkdoctorid,
			HttpCallback callback) {
		Map<String, String> params = buildCommonParams(ctx);
		params.put("pkdoctorid", pkdoctorid);
		
		return HttpHelper.postAsync(ApiUrls.DOCTOR_DETAIL, null, params, callback);
	}
	
	/**
	 * 查询医院排班信息
	 * @param ctx
	 * @param pkreghospital
	 * @param callback
	 * @return
	 */
	public Call getHospitalSchedule(Context ctx, String pkreghospital, HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("pkreghospital", pkreghospital);

		return HttpHelper.postAsync(ApiUrls.HOSPITAL_SCHEDULE, null, params, callback);
	}

	
	/**
	 * 查询科室信息
	 * @param ctx
	 * @param pkdeptid
	 * @param callback
	 * @return
	 */
	public Call getDeptDetail(Context ctx, String pkdeptid, HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("pkdeptid", pkdeptid);

		return HttpHelper.postAsync(ApiUrls.DEPT_DETAIL, null, params, callback);
	}

}

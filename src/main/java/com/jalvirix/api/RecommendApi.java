/*
 * Wraps the recommendation endpoints. Each call starts from the common uid and ticket map, adds
 * its own fields, posts asynchronously through HttpHelper and returns the Call. One lazily created
 * instance serves every caller.
 */
package com.jalvirix.api;

import android.content.Context;

import com.jalvirix.common.constants.ApiUrls;

import okhttp3.Call;

import java.io.IOException;
import java.util.Map;

/**
 * 推荐相关接口
 */
public class RecommendApi extends BaseApi {

	private static RecommendApi instance;

	/**
	 * 获取单例
	 */
	static synchronized RecommendApi getInstance() {
		if (instance == null) {
			instance = new RecommendApi();
		}
		return instance;
	}

	public Call loadRecommendList(Context context,
			HttpHelper.HttpCallback callback) {
		// Sent as a GET with no parameters at all, not even uid and ticket; context is not used.
		return HttpHelper.getAsync(ApiUrls.getStartYearMonthUrl, null, null,
				callback);
	}

	/**
	 * 按月份获取我的推荐
	 * 
	 * @param yearMonth
	 *            - 年月份
	 */
	public Call loadMonthlyRecommend(Context context, String yearMonth,
			HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("yearmonth", yearMonth);
		return HttpHelper.postAsync(ApiUrls.getMyRecommendedUrl, null,
				paramsMap, callback);
	}

	/**
	 * 分页获取排行榜
	 * 
	 * @param yearMonth
	 *            - 年月份
	 */
	public Call loadPagedRecommend(Context context, String yearMonth,
			int pageNum, int pageSize, HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("yearmonth", yearMonth);
		// Page numbers are sent as decimal text; for example, page 2 of size 20 goes out as "2"
		// and "20".
		paramsMap.put("pageindex", "" + pageNum);
		paramsMap.put("pagesize", "" + pageSize);
		return HttpHelper.postAsync(ApiUrls.getRankingListUrl, null, paramsMap,
				callback);
	}

	/**
	 * 根据时间段分页查询信息
	 * 
	 * @param start
	 *            开始时间
	 * @param end
	 *            结束时间
	 * @param pageIndex
	 *            页码
	 * @param pageSize
	 *            每页数量
	 */
	public Call loadRecommendByTime(Context context, String start,
			String end, int pageIndex, String pageSize,
			HttpHelper.HttpCallback callback) throws IOException {
		Map<String, String> paramsMap = buildCommonParams(context);
		paramsMap.put("starttime", start);
		paramsMap.put("endtime", end);
		paramsMap.put("pageindex", "" + pageIndex);
		// pageSize is already a String and is sent exactly as given.
		paramsMap.put("pagesize", pageSize);
		return HttpHelper.postAsync(ApiUrls.searchRecommendedUrl, null,
				paramsMap, callback);
	}
}

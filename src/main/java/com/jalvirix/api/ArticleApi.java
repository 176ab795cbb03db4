package com.jalvirix.api;

import android.content.Context;

import com.jalvirix.api.HttpHelper.HttpCallback;
import okhttp3.Call;
import com.jalvirix.common.constants.ApiUrls;

import java.util.Map;

/**
 * Content calls built on the common parameters from BaseApi, each posted asynchronously.
 */
public class ArticleApi extends BaseApi{
	
	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static ArticleApi instance;

	/**
	 * @return a thread-safe global {@code ArticleApi} object
	 */
	static synchronized ArticleApi getInstance() {
		if (instance == null) {
			instance = new ArticleApi();
		}
		return instance;
	}
	/**
	 * 获取首页列表
	 * @param ctx
	 * @param callback
	 * @return
	 */
	public Call getHomeList(Context ctx, HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);

		return HttpHelper.postAsync(ApiUrls.HOME_LIST, null, params, callback);
	}

	/**
	 * 医院资讯列表项文章详情,通过miid获取
	 * @param ctx
	 * @param miid
	 * @param callback
	 * @return
	 */
	public Call getItemDetail(Context ctx, String miid, HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("miid", miid);

		return HttpHelper.postAsync(ApiUrls.ITEM_DETAIL, null, params, callback);
	}
	

	/**
	 * 获取文章分页数据
	 * @param ctx
	 * @param bscode
	 * @param page
	 * @param rows
	 * @param callback
	 * @return
	 */
	public Call getArticlePage(Context ctx, String bscode, String page, String rows,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);

		params.put("bscode", bscode);
		params.put("page", page);
		params.put("rows", rows);

		return HttpHelper.postAsync(ApiUrls.ARTICLE_PAGE, null, params, callback);
	}
	

	/**
	 * 文章导航分类列表
	 * @param ctx
	 * @param callback
	 * @return
	 */
	public Call getCategoryList(Context ctx,HttpCallback callback) {
		Map<String, String> params = buildCommonParams(ctx);

		return HttpHelper.postAsync(ApiUrls.CATEGORY_LIST, null, params, callback);
	}
	
	/**
	 * 某文章评论列表
	 * @param ctx
	 * @param articleid
	 * @param bscode
	 * @param callback
	 * @return
	 */
	public Call getArticleComments(Context ctx, String articleid,
			String bscode, HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);

		params.put("articleid", articleid);
		params.put("bscode", bscode);

		return HttpHelper.postAsync(ApiUrls.ARTICLE_COMMENTS, null, params, callback);
	}
	

}

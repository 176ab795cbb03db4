package com.jalvirix.api;

import android.content.Context;

import com.jalvirix.api.HttpHelper.HttpCallback;
import com.jalvirix.common.constants.ApiUrls;
import okhttp3.Call;

import java.util.Map;

/**
 * 消息相关接口: the article calls of ArticleApi plus the message detail that MessageBaseActivity
 * reads. BaseApi.resolveApi hands out this class for ApiType.MESSAGE, so callers that ask for an
 * ArticleApi get it too.
 */
public class MessageApi extends ArticleApi {

    private static MessageApi instance;

    /**
     * Lazily created and synchronized so that concurrent first calls share one instance instead of
     * each building its own.
     */
    static synchronized MessageApi getInstance() {
        if (instance == null) {
            instance = new MessageApi();
        }
        return instance;
    }

    /**
     * 获取消息详情, which also marks the message read on the server; sends the message id and the
     * code of its category.
     */
    public Call getItemDetail(Context ctx, String miid, String bscode, HttpCallback callback) {
        Map<String, String> params = buildCommonParams(ctx);
        // buildCommonParams runs first, so miid and bscode replace any common entries with the
        // same keys.
        params.put("miid", miid);
        params.put("bscode", bscode);
        return HttpHelper.postAsync(ApiUrls.readHospitalMessageUrl, null, params, callback);
    }
}

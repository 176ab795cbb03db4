/*
 * Sends the city name-to-code lookup, adding the area name to the shared request parameters and
 * posting it asynchronously. The single instance is created lazily by getInstance.
 */
package com.jalvirix.api;

import android.content.Context;

import com.jalvirix.api.HttpHelper.HttpCallback;
import com.jalvirix.common.constants.ApiUrls;
import okhttp3.Call;

import java.util.Map;

/**
 * 类功能描述:城市相关的
 */

public class AreaApi extends BaseApi {

    private static AreaApi instance;

    /**
     * Synchronized so that two threads cannot both see a null instance and create separate
     * objects.
     */
    static synchronized AreaApi getInstance() {
        if (instance == null) {
            instance = new AreaApi();
        }
        return instance;
    }

    /**
     * 城市编号和城市名称的接口
     */
    public Call queryAreaByName(Context context, String name, HttpCallback callback) {
        Map<String, String> parameter = buildCommonParams(context);
        parameter.put("areaname", name);
        // The result goes to the callback on an OkHttp thread; the returned Call can be used to
        // cancel it.
        return HttpHelper.postAsync(ApiUrls.getAreasByNameUrl, null, parameter, callback);
    }
}

/*
 * Gives the API classes their shared plumbing. resolveApi picks an API object for an ApiType.
 * buildCommonParams builds a new parameter map that holds the active account's uid and ticket,
 * which subclasses extend with their own keys before sending it through HttpHelper.
 */
package com.jalvirix.api;

import android.content.Context;

import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;

import okhttp3.Call;

import java.util.HashMap;
import java.util.Map;

/**
 * 接口基类，添加通用的接口调用方法
 */
public class BaseApi<T> {

	/**
	 * Api分类
	 */
	public enum ApiType {
		MEDICAL, FAMILY, USER, AREA, RECOMMEND, REGISTRATION, MESSAGE, PATIENTCARD, NONE
	}

	/**
	 * MEDICAL and REGISTRATION resolve to two different classes, and PATIENTCARD resolves to
	 * MedicalApi. NONE, null or any other value falls through to a new HospitalApi on every call.
	 * The cast is unchecked, so a mismatched T fails with ClassCastException only where the caller
	 * uses the result.
	 */
	@SuppressWarnings("unchecked")
	public T resolveApi(ApiType type) {
		if (type == ApiType.MEDICAL) {
			return (T) RegistrationApi.getInstance();
		} else if (type == ApiType.FAMILY) {
			return (T) PatientApi.getInstance();
		} else if (type == ApiType.USER) {
			return (T) UserApi.getInstance();
		} else if (type == ApiType.AREA) {
			return (T) AreaApi.getInstance();
		} else if (type == ApiType.RECOMMEND) {
			return (T) RecommendApi.getInstance();
		} else if (type == ApiType.REGISTRATION) {
			return (T) RegistrationApi2.getInstance();
		} else if (type == ApiType.MESSAGE) {
			return (T) MessageApi.getInstance();
		} else if (type == ApiType.PATIENTCARD) {
			return (T) MedicalApi.getInstance();
		}
		return (T) new HospitalApi();
	}

	/**
	 * Posts only the common uid and ticket fields to the given url.
	 */
	public Call postRequest(Context context, String url,
			HttpHelper.HttpCallback callback) {
		Map<String, String> paramsMap = buildCommonParams(context);
		return HttpHelper.postAsync(url, null, paramsMap, callback);
	}

	/**
	 * 建立通用的参数列表
	 * 
	 * @param context
	 *            Activity
	 * @return 通用键值对参数列表
	 */
	public Map<String, String> buildCommonParams(Context context) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		// 获取激活用户
		UserAccount account = StatefulEntityDao.findOneActive(context);
		if (account != null) {
			String uid = account.getUid();
			String ticket = account.getToken();
			paramsMap.put("uid", uid);
			paramsMap.put("ticket", ticket);
		} else {
			paramsMap.put("uid", String.valueOf(-1));
			paramsMap.put("ticket", String.valueOf(-1));
		}
		return paramsMap;
	}

}

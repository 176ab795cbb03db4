/*
 * Shows a server error on the main thread. It uses the msg field of the JSON response if present,
 * and otherwise the fallback string resource.
 */
package com.jalvirix.api;

import android.text.TextUtils;
import android.widget.Toast;

import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.ui.MyApplication;
import com.jalvirix.ui.view.ToastUtils;

import org.json.JSONObject;

/**
 * 吐司工具类
 */
public class ToastUtil {

	/**
	 * 显示服务器返回的错误信息，没有则显示resId提供的错误信息
	 * 
	 * @param response
	 *            服务器返回的响应结果
	 * @param resId
	 *            错误信息的字符串资源id
	 */
	public static void showServerMessage(final String response,
			final int resId) {
		// Posting to the main handler lets callers invoke this from network callback threads.
		MyApplication.getMainHandler().post(new Runnable() {

			@Override
			public void run() {
				JSONObject dataJson = JsonParseUtil.parseJsonObject(response);
				String errMsg = "";
				if (dataJson != null) {
					errMsg = dataJson.optString("msg");
				}
				// An unparsable response or an empty msg falls back to resId.
				if (TextUtils.isEmpty(errMsg)) {
					ToastUtils.showToastRes(MyApplication.getAppContext(),
							resId, Toast.LENGTH_SHORT);
				} else {
					ToastUtils.showToastText(MyApplication.getAppContext(),
							errMsg, Toast.LENGTH_SHORT);
				}
			}
		});
	}

}

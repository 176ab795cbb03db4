/*
 * Keeps the one logged-in user's account fields in a private SharedPreferences file and rebuilds a
 * UserAccount from it. saveUser writes every field, saveUserAfterLogout sets the id to "-1" and
 * keeps only mobile and nickname, clearUser empties the file, and loadUser reads it back. Each
 * write uses commit, so the returned boolean tells whether it was stored.
 */
package com.jalvirix.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.jalvirix.common.log.LogManager;
import com.jalvirix.entities.UserAccount;

public class UserSessionStore {
	private Context context;
	private static final String LOG_TAG = "Medical";
	public UserSessionStore(Context context) {
		this.context = context;
	}

	/**
	 * Writes nothing and returns false when the account, its uid or the passed context is null;
	 * the context argument is used here, not the one given to the constructor.
	 */
	public boolean saveUser(Context context, UserAccount account) {
		if(account != null && account.getUid() != null && context != null) {
			SharedPreferences sf = context.getSharedPreferences("medical_current_loginuser", Context.MODE_PRIVATE);
			Editor editor = sf.edit();
			editor.putString("id", account.getUid());
			editor.putString("password", account.getPassword());
			editor.putString("token", account.getToken());
			editor.putString("devicenum", account.getDeviceNum());
			editor.putString("mobile", account.getMobile());
			editor.putString("nickname", account.getNickname());
			editor.putString("headshoturl", account.getHeadShotUrl());
			LogManager.logTrace(LOG_TAG, "保存用户信息"+account.getUid());
			return editor.commit();
		}
		return false;
	}

	public static UserAccount loadUser(Context context) {
		UserAccount account = null;
		SharedPreferences sf = context.getSharedPreferences("medical_current_loginuser", Context.MODE_PRIVATE);
		// Returns null when id is missing or empty. After saveUserAfterLogout the id is "-1",
		// which is not empty, so an account with uid "-1" and the kept mobile and nickname comes
		// back.
		if(sf != null && !TextUtils.isEmpty(sf.getString("id", null))) {
			account = new UserAccount();
			account.setUid(sf.getString("id", "-1"));
			account.password = sf.getString("password", null);
			account.setToken(sf.getString("token", null));
			account.setDeviceNum(sf.getString("devicenum", null));
			account.setMobile(sf.getString("mobile", null));
			account.setNickname(sf.getString("nickname", null));
			account.setHeadShotUrl(sf.getString("headshoturl", null));
		}
		return account;
	}

	public static boolean clearUser(Context context) {
		SharedPreferences sf = context.getSharedPreferences("medical_current_loginuser", Context.MODE_PRIVATE);
		// Removes every key, so a following loadUser returns null.
		return sf.edit().clear().commit();
	}
	
	/**
	 * 注销用户时使用：清除登录凭据，只保留手机号和昵称。
	 */
	public static boolean saveUserAfterLogout(Context context, UserAccount account) {
		if(account != null && account.getUid() != null && context != null) {
			SharedPreferences sf = context.getSharedPreferences("medical_current_loginuser", Context.MODE_PRIVATE);
			Editor editor = sf.edit();
			editor.putString("id", "-1");
			// A null value in putString removes the key, so loadUser reads these fields back as
			// null.
			editor.putString("password", null);
			editor.putString("token", null);
			editor.putString("devicenum", null);
			editor.putString("mobile", account.getMobile());
			editor.putString("nickname", account.getNickname());
			editor.putString("headshoturl", null);
			LogManager.logTrace(LOG_TAG, "退出账号后保存用户信息＝"+account.getUid());
			return editor.commit();
		}
		return false;
	}
}

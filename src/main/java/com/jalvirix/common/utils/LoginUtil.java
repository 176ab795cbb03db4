/*
 * Stores login results in the local UserAccount table and keeps exactly one account marked active
 * by mobile number. handleLoginResult parses the server reply; on status "0" with real data it
 * builds the user with state 0, calls markActiveAccount to set every other stored account to state
 * 1 and find an existing row for the same mobile, then updates that row or saves a new one.
 * syncGuardianInfo copies the active user's avatar URL onto the cached self-registered
 * FamilyMember and notifies listeners.
 */
package com.jalvirix.common.utils;

import android.content.Context;

import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.UserAccount;

import java.util.List;

import org.json.JSONObject;

public class LoginUtil {

    /**
     * 把与给定号码不符的账号设为未激活，返回匹配账号的行号
     */
    public static int markActiveAccount(Context context, String mobile) {
        // -1 means no stored account has this mobile, which makes handleLoginResult save rather
        // than update; if several match, the last one's row is returned.
        int rowId = -1;
        List<UserAccount> accounts = StatefulEntityDao.findAll(context);
        for(UserAccount account: accounts){
            if(!account.getMobile().equals(mobile)) {  // 把其他用户状态设置为未激活
                account.setState(1);
            } else {
                rowId = account.getRowId();
            }

        }
        // Every account is written back with only the state column named; the matching account
        // keeps whatever state it had until the caller updates it.
        StatefulEntityDao.updateAll(context, accounts, "state");
        return rowId;
    }

    // 处理登录的返回结果
    public static void handleLoginResult(Context context, String result, String pwd) {
        JSONObject json = JsonParseUtil.parseJsonObject(result);
        LogManager.logDebug("LoginUtil", "data为＝"+json.optString("data"));
        String loginData = json.optString("data");
        // A data field holding JSON null reads back from optString as the text "null", so this
        // check skips replies without login data.
        if (json.optString("status").equals("0") &&!loginData.equals("null")) {
            JSONObject object = JsonParseUtil.parseJsonObject(loginData);
            UserAccount user = JsonParseUtil.parseUser(object);
            LogManager.logInfo("==============>" + user.deviceNum);
            String mobile = user.mobile;
            LogManager.logDebug("LoginUtil", " pwd set : " + (pwd != null && !pwd.isEmpty()));
            // The given pwd replaces whatever parseUser set; ThirdPartyLogin passes "" here.
            user.password = pwd;
            user.state = 0;
            // Demoting the other accounts happens before the write, so after this method only this
            // user's row has state 0.
            int rowId = markActiveAccount(context, mobile);
            if(rowId != -1 ) {
                user.setRowId(rowId);
                StatefulEntityDao.update(context, user);
            } else {
                StatefulEntityDao.save(context, user);
            }
        }
    }

    public static void syncGuardianInfo(Context context) {

        // Reads the account that has state 0, as set by handleLoginResult.
        UserAccount user = StatefulEntityDao.findOneActive(context);
        FamilyMember guardian = CacheEntityDao.findCacheEntity(context,
                "userID='" + user.uid + "' AND isregbyself='1'", null, false);
        if (guardian != null) {
            guardian.headShotUrl = user.headShotUrl;
            CacheEntityDao.updateCacheEntity(context, guardian);
            // Listeners get the updated entity under the key "xguardian", and only when a matching
            // cache entry was found.
            CallbackDispatcher.getInstance().dispatchDataChange(true, guardian, "xguardian");
        }
    }
}

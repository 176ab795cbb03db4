/*
 * Wraps the account endpoints: login, registration, SMS codes, password and mobile changes,
 * third-party login and version checks. Calls made before a user is known build a new map without
 * uid or ticket. Calls that change an existing account start from the inherited buildCommonParams
 * map. Every call posts asynchronously through HttpHelper and returns the Call. One lazily created
 * instance serves all callers.
 */
package com.jalvirix.api;

import android.content.Context;

import com.jalvirix.common.constants.ApiUrls;

import okhttp3.Call;

import java.util.HashMap;
import java.util.Map;

public class UserApi extends PatientApi {
    
    private static UserApi instance;
    
    /**
     * synchronized so that concurrent first calls still create a single UserApi.
     */
    static synchronized UserApi getInstance() {
        if (instance == null) {
            instance = new UserApi();
        }
        return instance;
    }
    
    /**
     * 检查账号是否在其它设备上登录
     * 
     * @param account
     *            用户手机号码
     * @param device
     *            设备唯一标识
     */
    public Call checkLoginDevice(String account, String device, HttpHelper.HttpCallback callback) {
        
        // A fresh map is used, so neither uid nor ticket is sent; only the mobile number and
        // device id identify the request.
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", account);
        params.put("lastdevicenum", device);
        return HttpHelper.postAsync(ApiUrls.getLoginStatusUrl, null, params, callback);
    }

    /**
     * 根据手机号密码登录
     *
     * @param account
     *            用户账号
     * @param password
     *            密码
     */
    public Call loginWithPassword(String account,
            String password, HttpHelper.HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", account);
        // The password is sent as given under pwd, with no user fields.
        params.put("pwd", password);
        return HttpHelper.postAsync(ApiUrls.loginUrl, null, params, callback);
    }

    /**
     * 获取用户信息
     * 
     * @param context
     *            Activity
     */
    public Call getUserInfo(Context context, HttpHelper.HttpCallback callback) {
        // Sends only the common uid and ticket fields, and posts them to logoutUrl.
        Map<String, String> paramsMap = buildCommonParams(context);
        return HttpHelper.postAsync(ApiUrls.logoutUrl, null, paramsMap, callback);
    }

    /**
     * 请求短信验证码
     *
     * @param account
     *            用户手机号
     */
    public Call requestSmsCode(String account, HttpHelper.HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", account);
        // The registration, password reset and binding code requests each go to their own endpoint
        // with only the mobile number.
        return HttpHelper.postAsync(ApiUrls.getRegisterCodeUrl, null, params, callback);
    }

    /**
     * 注冊用户
     * 
     * @param mobileNo
     *            用户手机号
     * @param identifyCode
     *            验证码
     * @param password
     *            密码
     * @param recommendedNo
     *            推荐号码
     */
    public Call registerAccount(String mobileNo, String identifyCode,
            String password, String recommendedNo,
            HttpHelper.HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobileNo);
        params.put("identifycode", identifyCode);
        params.put("pwd", password);
        // recommendedNo is added even when null or empty; HashMap accepts both.
        params.put("recommendednumber", recommendedNo);
        return HttpHelper.postAsync(ApiUrls.registerUrl, null, params, callback);
    }


    /**
     * 请求重置密码验证码
     * 
     * @param account
     *            用户手机号
     */
    public Call requestResetCode(String account, HttpHelper.HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", account);
        // verifyResetCode, submitRealName and resetPassword below each resend the mobile and
        // identifycode pair, so the caller must keep the code between these calls.
        return HttpHelper.postAsync(ApiUrls.getFindPwdCodeUrl, null, params, callback);
    }

    /**
     * 验证验证码
     * 
     * @param account
     *            用户手机号
     * @param identifyCode
     *            验证码
     */
    public Call verifyResetCode(String account, String identifyCode,
            HttpHelper.HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", account);
        params.put("identifycode", identifyCode);
        // Only the mobile number and the received code are sent to the validation endpoint; no
        // password is included.
        return HttpHelper.postAsync(ApiUrls.validateMobileInfoUrl, null, params,
                callback);
    }

    /**
     * 验证真实姓名
     * 
     * @param account
     *            用户手机号
     * @param identifyCode
     *            验证码
     * @param realName
     *            真实姓名
     */
    public Call submitRealName(String account, String identifyCode,
            String realName, HttpHelper.HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", account);
        params.put("identifycode", identifyCode);
        // Key casing differs by endpoint: realName here and newPwd in resetPassword, but lowercase
        // newpwd in changePassword. Each key must stay as written.
        params.put("realName", realName);
        return HttpHelper.postAsync(ApiUrls.validateRelativeInfoUrl, null,
                params, callback);
    }

    /**
     * 重置密码
     * 
     * @param account
     *            用户手机号
     * @param identifyCode
     *            验证码
     * @param newPassword
     *            新密码
     */
    public Call resetPassword(String account, String identifyCode,
            String newPassword, HttpHelper.HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", account);
        params.put("identifycode", identifyCode);
        params.put("newPwd", newPassword);
        return HttpHelper.postAsync(ApiUrls.resetPwdUrl, null, params, callback);
    }

    /**
     * 修改用户昵称
     * 
     * @param context
     *            Activity
     * @param nickname
     *            用户昵称
     */
    public Call updateNickname(Context context, String nickname,
            HttpHelper.HttpCallback callback) {
        // Account edits start from buildCommonParams, so the active user's uid and ticket travel
        // with the new nickname.
        Map<String, String> params = buildCommonParams(context);
        params.put("nickname", nickname);
        return HttpHelper.postAsync(ApiUrls.updateUserUrl, null, params, callback);
    }

    /**
     * 修改登录密码
     * 
     * @param context
     *            Activity
     * @param oldPassword
     *            旧密码
     * @param newPassword
     *            新密码
     */
    public Call changePassword(Context context, String oldPassword,
            String newPassword, HttpHelper.HttpCallback callback) {
        Map<String, String> params = buildCommonParams(context);
        // The old password goes under pwd and the new one under lowercase newpwd.
        params.put("pwd", oldPassword);
        params.put("newpwd", newPassword);
        return HttpHelper.postAsync(ApiUrls.updateUserInfoUrl, null, params,
                callback);
    }

    /**
     * 获取手机修改验证码
     * 
     * @param newMobile
     *            新用户手机号
     */
    public Call requestMobileChange(Context context, String newMobile, HttpHelper.HttpCallback callback) {
        Map<String, String> params = buildCommonParams(context);
        // Sends only the new number; changeMobile sends it again along with a code and the
        // password.
        params.put("newmobile", newMobile);
        return HttpHelper.postAsync(ApiUrls.getUpdateMobileCodeUrl, null, params,
                callback);
    }

    /**
     * 修改手机号
     * 
     * @param context
     *            Activity
     * @param newAccount
     *            新手机号
     * @param identifyCode
     *            短信验证码
     * @param password
     *            密码
     */
    public Call changeMobile(Context context, String newAccount,
            String identifyCode, String password,
            HttpHelper.HttpCallback callback) {
        Map<String, String> params = buildCommonParams(context);
        params.put("newmobile", newAccount);
        params.put("identifycode", identifyCode);
        // The current password is sent under pwd alongside the new number and the code.
        params.put("pwd", password);
        return HttpHelper.postAsync(ApiUrls.updateUserMobileUrl, null, params,
                callback);
    }

    /**
     * 第三方登录
     * 
     * @param accessToken
     *            第三方访问令牌
     * @param openId
     *            第三方用户id
     * @param platformType
     *            登录平台
     */
    public Call loginWithThirdParty(String accessToken, String openId,
            String platformType, HttpHelper.HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("accesstoken", accessToken);
        params.put("openid", openId);
        // platformType is sent under type exactly as the caller names it.
        params.put("type", platformType);
        return HttpHelper.postAsync(ApiUrls.thirdPartyLoginUrl, null, params,
                callback);
    }

    /**
     * 请求（第三方登录）绑定手机验证码
     * 
     * @param account
     *            手机号码
     */
    public Call requestBindCode(String account, HttpHelper.HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", account);
        return HttpHelper.postAsync(ApiUrls.getBindThirdPartyCodeUrl, null, params,
                callback);
    }

    /**
     * 验证（第三方登录）绑定手机登录的验证码
     * 
     * @param account
     *            手机号码
     * @param identifyCode
     *            验证码
     */
    public Call verifyBindCode(String account, String identifyCode,
            HttpHelper.HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", account);
        params.put("identifycode", identifyCode);
        // Uses the same key pair as verifyResetCode, posted to the binding check endpoint.
        return HttpHelper.postAsync(ApiUrls.bindThirdPartyCheckMobileUrl, null,
                params, callback);
    }

    /**
     * 注册（第三方登录）账号信息
     * 
     * @param openId
     *            第三方登录用户id
     * @param account
     *            手机号码
     * @param password
     *            密码
     * @param recommendedNo
     *            推荐号码
     */
    public Call registerThirdParty(String openId, String account,
            String password, String recommendedNo,
            HttpHelper.HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        // Carries openid in place of registerAccount's identifycode; mobile, pwd and
        // recommendednumber use the same keys.
        params.put("openid", openId);
        params.put("mobile", account);
        params.put("pwd", password);
        params.put("recommendednumber", recommendedNo);
        return HttpHelper.postAsync(ApiUrls.thirdPartyBindRegisterUrl, null,
                params, callback);
    }

    /**
     * 检查app版本更新
     *
     * @param versionCode
     *            app版本号
     */
    public Call checkAppVersion(String versionCode, HttpHelper.HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        // Only the version text is sent, with no user fields.
        params.put("currversion", versionCode);
        return HttpHelper.postAsync(ApiUrls.getVersionInfoUrl, null, params,
                callback);
    }

}

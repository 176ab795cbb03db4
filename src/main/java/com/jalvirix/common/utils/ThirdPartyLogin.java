/*
 * Runs sign-in through the social SDK and then logs in to the app server. The constructor resolves
 * the UserApi and registers the two SSO handlers; login records loginType and starts authorization
 * with authListener; on success authListener calls fetchUserInfo, which takes a token and id from
 * the auth bundle or user info according to loginType and passes them to loginToServer. The server
 * reply goes to LoginCallback and, on status "0", is stored through LoginUtil.handleLoginResult.
 * The one pending server call is held in requestCall, so a new server login or release cancels it.
 */
package com.jalvirix.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.UserApi;
import com.jalvirix.common.AppConfig;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.MyApplication;
import com.jalvirix.ui.activity.user.LoginActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyLogin {

    private UMSocialService socialService;
    /**
     * Static, so it is shared by every instance; it is overwritten with the id sent to the server
     * each time fetchUserInfo gets state 200 for a known loginType.
     */
    public static Object openId;
    public static final int INVALID_ID = -1;
    /**
     * The latest server login call, kept only so cancelRequest can stop it.
     */
    private Call requestCall;
    private Activity activity;
    protected static final String LOG_TAG = "InitSocialSDK";
    /**
     * Set by login and read later when authListener forwards to fetchUserInfo; only "0", "1" and
     * "2" lead to a server request.
     */
    private String loginType;
    private UserApi userClient;
    private LoginCallback callback;


    public ThirdPartyLogin(Activity activity){
        userClient = new BaseApi<UserApi>().resolveApi(BaseApi.ApiType.USER);
        // initSocialSdks catches any exception and only prints it, so construction finishes even
        // if SSO setup fails.
        initSocialSdks(activity);
        this.activity = activity;
    }


    public UMSocialService getSocialService(){
        // socialService is assigned only here; login calls this getter, but fetchUserInfo fails on
        // null until this getter has been called at least once.
        socialService = UMServiceFactory.a("com.umeng.login");
        return socialService;
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    /**
     * 初始化weixin QQ API
     */
    private void initSocialSdks(Activity activity) {
        try {
            // 添加QQ支持
            UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity, AppConfig.qqAppId,
                    AppConfig.qqAppSecret);
            qqSsoHandler.i();
            // 添加微信支持
            UMWXHandler wxHandler = new UMWXHandler(activity, AppConfig.wechatPayAppId,
                    AppConfig.wechatAppSecret);
            wxHandler.i();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void login(Context context,String type, SHARE_MEDIA mediaType, WeiboUser user, Handler handler){
        loginType = type;
        // getSocialService assigns the socialService field that fetchUserInfo reads, so a login
        // call must come before any fetchUserInfo call.
        getSocialService().a(context,mediaType, authListener);

    }



    /**
     * The Bundle overload reports onAuthSuccess and then fetches user info with that bundle; the
     * error-code overload and b both report onLoginFailed and show a toast.
     */
    private SocializeListeners.UMAuthListener authListener = new SocializeListeners.UMAuthListener() {
        @Override
        public void a(SHARE_MEDIA platform) {

        }

        @Override
        public void a(com.umeng.socialize.a.a_2 eCode, SHARE_MEDIA platform) {
            if(callback != null) {
                callback.onLoginFailed();
            }
            ToastUtils.showToastText(MyApplication.getAppContext(), "授权失败", Toast.LENGTH_SHORT);
        }

        @Override
        public void a(Bundle value, SHARE_MEDIA platform) {
            if (callback != null) {
                callback.onAuthSuccess();
            }
                for(String key : value.keySet()) {
                    Object  v = value.get(key);
                    LogManager.logDebug(LOG_TAG, "key=" + key);
                    if (key.equals("uid")) {
                        if (v != null) {
                        }
                    }
                }
                //授权完成以后拉取用户信息
            fetchUserInfo(activity,platform,loginType,value);

        }


        @Override
        public void b(SHARE_MEDIA platform) {
            if(callback != null) {
                callback.onLoginFailed();
            }
            ToastUtils.showToastText(null, "授权取消", Toast.LENGTH_SHORT);
        }
    };



    public void fetchUserInfo(Context context, SHARE_MEDIA media, final String loginType, final Bundle bundle){
        socialService.a(context, media, new SocializeListeners.UMDataListener() {
            @Override
            public void a(int state, Map<String, Object> info) {
                LogManager.logDebug(LOG_TAG,"info="+info);
                // Any other state, or null info, reports failure, shows the state in a toast and
                // starts LoginActivity with FLAG_ACTIVITY_SINGLE_TOP, which reuses that activity
                // if it is already on top.
                if(state == 200 && info != null){
                    // loginType "0" sends server type "2" and "1" sends "3", both taking
                    // access_token and openid from the auth bundle; "2" sends "1", taking
                    // access_token from info and uid from the bundle.
                    if(loginType.equals("0")){
                        Object access_token = bundle.get("access_token");
                        Object openid = bundle.get("openid");
                        openId = openid;
                        loginToServer(access_token.toString(),openid.toString(),"2");

                    }  else if(loginType.equals("1")){
                        Object access_token = bundle.get("access_token");
                        Object openid = bundle.get("openid");
                        openId = openid;
                        loginToServer(access_token.toString(),openid.toString(),"3");
                    } else if(loginType.equals("2")){
                        LogManager.logDebug(LOG_TAG,"info_at present=" + (info.get("access_token") != null));
                        Object access_token = info.get("access_token");
                        Object openid = bundle.get("uid");
                        openId = openid;
                        LogManager.logDebug(LOG_TAG,"access_token present=" + (access_token != null));
                        LogManager.logDebug(LOG_TAG,"openid=" +openId);
                        loginToServer(access_token.toString(),openid.toString(),"1");
                    }
                }else{
                    if(callback != null) {
                        callback.onLoginFailed();
                    }
                    ToastUtils.showToastText(null,"发生错误："+state,Toast.LENGTH_SHORT);
                    Intent intent = new Intent(activity,LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);

                }

            }

            @Override
            public void a() {

            }
        });
    }


    private void loginToServer(String token,String openid,String type){
        // Cancelling first leaves only one server login pending, so two replies cannot both reach
        // the callback.
        cancelRequest();
        requestCall = userClient.loginWithThirdParty(token,openid, type, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call request, IOException e) {
                if(callback != null) {
                    callback.onLoginFailed();
                }
                LogManager.logDebug(LOG_TAG, "请求失败＝ request : " + request.toString());
            }

            @Override
            public void onResponse(Call request, Response response) throws IOException {
                // The body can be read only once, so this one string is both logged and parsed.
                String result = response.body().string();
                LogManager.logDebug(LOG_TAG, "返回实体为＝" + result);
                try {
                    JSONObject json = new JSONObject(result);
                    if(json.getString("status").equals("10006")) {
                        if(callback != null) {
                            callback.onNeedBind();
                        }
                    } else if(json.getString("status").equals("0")) {  //登录成功
                        // Parses the same reply again and stores the account with an empty
                        // password; this runs before onLoginSuccess, so the account is already
                        // saved when the callback fires.
                        LoginUtil.handleLoginResult(activity, result, "");
                        if(callback != null) {
                            callback.onLoginSuccess();
                        }
                    } else {
                        // Any other status shows the server's msg and fires no callback.
                        ToastUtils.showToastText(activity, json.getString("msg"), Toast.LENGTH_SHORT);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * 把与给定号码不符的账号设为未激活，返回匹配账号的行号
     */
    private int updateLoginState(String openid) {
        // Same steps as LoginUtil.markActiveAccount, but each stored mobile is compared with the
        // given openid and the application context is used.
        int rowId = INVALID_ID;
        List<UserAccount> accounts = StatefulEntityDao.findAll(MyApplication.getAppContext());
        for(UserAccount account: accounts){
            if(!account.getMobile().equals(openid)) {  // 把其他用户状态设置为未激活
                account.setState(1);
            } else {
                rowId = account.getRowId();
            }
        }
        StatefulEntityDao.updateAll(MyApplication.getAppContext(), accounts, "state");
        return rowId;
    }

    private void cancelRequest(){
        // Skips calls that are already cancelled; a finished call is still passed to cancel.
        if(requestCall != null && !requestCall.isCanceled()) {
            requestCall.cancel();
        }
    }

    /**
     * Stops only the pending server login; the SDK authorization is not touched.
     */
    public void release() {
        cancelRequest();
    }

    /**
     * onAuthSuccess comes before the server request; afterwards onLoginSuccess, onNeedBind or
     * onLoginFailed may follow, while a reply with another status or unparsable JSON calls none of
     * them.
     */
    public interface LoginCallback {
        void onLoginSuccess();

        void onLoginFailed();

        void onAuthSuccess();


        void onNeedBind();

    }

}

/*
 * Thin static wrappers over the Tencent XG push SDK. They cover registration with or without an
 * account, unregistration, tags, token lookup, debug mode and access credentials. Each method
 * passes the context's application context to the SDK rather than the context it was given. A null
 * context throws NullPointerException before the SDK is reached.
 */
package com.jalvirix.common.log;

import android.content.Context;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

public class PushHelper {

    public static void registerPush(Context context, XGIOperateCallback xgIOperateCallback) {
        XGPushManager.registerPush(context.getApplicationContext(), xgIOperateCallback);
    }

    public static void registerPushWithAccount(Context context, String account, XGIOperateCallback xgIOperateCallback) {
        XGPushManager.registerPush(context.getApplicationContext(), account, xgIOperateCallback);
    }

    public static void registerPushForAll(Context context, XGIOperateCallback xgIOperateCallback) {
        // Same as registerPushWithAccount, with the literal "*" passed as the account string.
        XGPushManager.registerPush(context.getApplicationContext(), "*", xgIOperateCallback);
    }

    public static void unregisterPush(Context context) {
        XGPushManager.unregisterPush(context.getApplicationContext());
    }

    public static void enableDebug(Context context, boolean debug) {
        XGPushConfig.enableDebug(context.getApplicationContext(), debug);
    }

    public static void setTag(Context context, String tag) {
        XGPushManager.setTag(context.getApplicationContext(), tag);
    }

    public static void setKeyValueTag(Context context, String key, String value) {
        XGPushManager.setKeyValueTag(context.getApplicationContext(), key, value);
    }

    /**
     * Returns whatever token the SDK's config holds for this app; nothing is cached here.
     */
    public static String getToken(Context context) {
        return XGPushConfig.getToken(context.getApplicationContext());
    }

    /**
     * The access id and key only set SDK configuration. Nothing here checks that they are set
     * before registerPush is called.
     */
    public static void setAccessId(Context context, long accessId) {
        XGPushConfig.setAccessId(context.getApplicationContext(), accessId);
    }

    public static void setAccessKey(Context context, String accessKey) {
        XGPushConfig.setAccessKey(context.getApplicationContext(), accessKey);
    }
}

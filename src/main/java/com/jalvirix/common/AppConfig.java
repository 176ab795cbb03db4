package com.jalvirix.common;

/**
 * 应用运行时的全局开关和第三方平台的应用标识
 */
public class AppConfig {

    /** QQ / QQ空间分享的应用标识 */
    public static final String qqAppId = "REPLACE_WITH_KEY";
    public static final String qqAppSecret = "REPLACE_WITH_KEY";

    /** 微信开放平台的应用标识，分享和支付用同一个 */
    public static final String wechatAppId = "REPLACE_WITH_KEY";
    public static final String wechatAppSecret = "REPLACE_WITH_KEY";
    /**
     * Both pay names hold wechatAppId, so changing the WeChat id changes sharing and payment
     * together.
     */
    public static final String wechatPayAppId = wechatAppId;
    public static final String WECHAT_PAY_APPID = wechatAppId;

    /**
     * 需要验证手势密码：启动时置为true，后台停留超过5分钟后再次置为true，手势验证成功后置为false
     */
    public static boolean updateChecked = false;

    /** 应用退到后台的时间，0 表示没有退到后台 */
    public static long lastSyncTime = 0;

    /** 已设置手势密码时置为true */
    public static boolean pushEnabled = false;

    /** 本地缓存的应用权限(app_limit)是否开启 */
    public static boolean locationEnabled = false;

    /** 是否自动下载PDF报告(设置开启且连接WiFi) */
    public static boolean featureEnabled = false;

    public static void setFeatureEnabled(boolean enabled) {
        featureEnabled = enabled;
    }
}

package com.jalvirix.common.constants;

/**
 * 全局状态标记
 */
public class FeatureFlags {

    /**
     * 添加亲友时关系的选择方式：家人中已有本人注册(isregbyself为1)时为1，否则为2
     */
    public static int logLevel = 0;

    /** 新版本APK是否正在下载 */
    public static boolean enableCrashReport = false;

    /** 主界面更新对话框中是否已选择下载新版本 */
    public static boolean isDownloading = false;

    /** 是否已退出应用(主界面连按两次返回键) */
    public static boolean enableAnalytics = false;
}

package com.jalvirix.common.constants;

import android.os.Environment;

/**
 * SD卡上的存储路径
 */
public class StorageConstants {

    /** 应用在SD卡上的根目录，日志也写在这里 */
    private static final String rootDir = Environment.getExternalStorageDirectory().getPath() + "/YiBanEr";

    /** 保存的图片(头像、报告图片) */
    public static final String imageCacheDir = rootDir + "/image";

    /** 下载的PDF报告 */
    public static final String pdfCacheDir = rootDir + "/pdf";

    /** 升级包APK */
    public static final String apkFilePath = rootDir + "/apk/app_release.apk";

    /** 调试日志 */
    public static final String debugLogPath = rootDir + "/yiban_debug_info_trace.log";

    /** 严重错误日志 */
    public static final String seriousErrorLogPath = rootDir + "/yiban_serious_err_info_trace.log";
}

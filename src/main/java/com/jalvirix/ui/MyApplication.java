/*
 * Application subclass that prepares shared process-wide state and services when the app starts,
 * and routes push notifications. onCreate stores the application context and a main-thread Handler
 * in static fields, turns off low-level logging, sets up the image loader's disk cache, starts
 * push, analytics and app-type checks, and, in the main process only, installs a push callback.
 * That callback drops pushes while no active entity is stored. A push with no numeric msgtype only
 * triggers dispatchComplete. Otherwise the message screen is reopened if it is in front, or the
 * push is posted as notifications that follow the user's sound and vibration settings.
 */
package com.jalvirix.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;
import com.jalvirix.MainActivity;
import com.jalvirix.common.image.cache.disk.DiskImageCache;
import com.jalvirix.common.log.ActivityStack;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.CrashHandler;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.dialog.AppTypeHelper;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.ui.activity.message.MessageBaseActivity;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushNotifactionCallback;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyApplication extends Application {
	private static final String TAG = "MyApplication";

	public static  Map<String, Long> timestamps;

	/**
	 * Null until onCreate runs, so the static getters and cancelAllNotifications only work after
	 * application start.
	 */
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	public static void setAppContext(Context appContext) {
		MyApplication.appContext = appContext;
	}

	private static Handler mainHandler;

	public static Handler getMainHandler() {
		return mainHandler;
	}

	public static void setMainHandler(Handler mainHandler) {
		MyApplication.mainHandler = mainHandler;
	}

    private static DiskCache diskCache;

    public static DiskCache getDiskCache() {
        return diskCache;
    }

    public static void setDiskCache(DiskCache diskCache) {
        MyApplication.diskCache = diskCache;
    }

    /**
     * Returned by reference from getNotifyIds, so callers share and can change this one map;
     * inside this class it is only written to debug logs.
     */
    private static Map<String , Integer> notifyIds = new HashMap<String, Integer>();

    public static Map<String, Integer> getNotifyIds() {
        return notifyIds;
    }

    public static void cancelAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();
    }



    public void initImageLoader(Context context) {
        // Construction is retried once with the same arguments. If both attempts throw,
        // diskCache stays as before (null on first start) and is still passed to the config.
        try {
            DiskImageCache tmp = new DiskImageCache(getImageCacheDir(context), new Md5FileNameGenerator(), 0L);
            setDiskCache(tmp);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                DiskImageCache tmp = new DiskImageCache(getImageCacheDir(context), new Md5FileNameGenerator(), 0L);
                setDiskCache(tmp);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // Denying multiple sizes keeps at most one decoded size per image in memory. LIFO loads
        // the most recently requested image first.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(5);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCache(diskCache);
        config.tasksProcessingOrder(QueueProcessingType.LIFO);

        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Uses the app's cache directory with external storage not preferred, and keeps images in an
     * "Image" subdirectory there when it exists or can be created.
     */
    private File getImageCacheDir(Context context) {
        //获取父路径
        final File parent = StorageUtils.getCacheDirectory(context, false);

        File directory = new File(parent, "Image");
        //已存在则直接使用
        if (directory.exists()) {
            return directory;
        }
        //创建失败的话,使用父路径
        if (!directory.mkdir()) {
            return parent;
        }
        return directory;
    }



	/**
	 * MultiDex.install has to run here, before onCreate, so classes in secondary dex files can be
	 * loaded by all later startup code.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		// The context and a Handler are set first because later steps and static callers depend on
		// them. Application.onCreate runs on the main thread, so this Handler is bound to the main
		// looper.
		super.onCreate();
		setAppContext(getApplicationContext());

		disableLogs();
		setMainHandler(new Handler());

        initCommonModules();
        initImageLoader(getApplicationContext());
		// Push is started before debug mode and the notification callback are configured.
		initPush();

		setPushDebug(true);
		setupPushCallback();

        initGrowingIO();
	}

    /**
     * Starts tracking with IDs and all fragments, debug mode on and a fixed channel name.
     */
    private void initGrowingIO() {
        GrowingIO.startWithConfiguration(this, new Configuration()
                .useID()
                .trackAllFragments()
                .setChannel("示例诊所")
                .setDebugMode(true)
        );
    }

    private void initAppService() {
        CrashHandler.getInstance().init(getApplicationContext());
    }

    private void initUmeng() {
        MobclickAgent.e(true);
        MobclickAgent.d(false);
        MobclickAgent.d(this);
    }

    /**
     * Turns off debug, verbose and info output from LogUtils; warning and error flags are left
     * unchanged.
     */
    private void disableLogs() {
        LogUtils.allowD = false;
        LogUtils.allowV = false;
        LogUtils.allowI = false;
    }


    private void initCommonModules() {
        AppTypeHelper.checkAppType();
    }

    /**
     * The default main process is named after the package, so this is true only when the entry for
     * our own pid has that name. It is false in any other process of the app or when no entry
     * matches.
     */
    public boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 信鸽推送
     */
    public void initPush() {
        XGPushManager.enableService(this, true);
        XGPushManager.startPushService(this);
    }

    /**
     * 设置开启debug
     */
    public void setPushDebug(boolean isDebug) {
        XGPushConfig.enableDebug(this, isDebug);
    }

    public void setupPushCallback() {
        // The callback is registered only in the main process.
        if(!isMainProcess()){
            //非主进程
            return;
        }
        LogManager.logTrace(TAG,"处理信鸽通知：");
        XGPushManager.setNotifactionCallback(new XGPushNotifactionCallback() {

            @Override
            public void handleNotify(XGNotifaction notifaction) {
                // While no active entity is stored, the push is dropped and this callback posts
                // nothing.
                if (StatefulEntityDao.findOneActive(MyApplication.this) == null) {
                    return;
                }
                LogManager.logTrace(TAG, "处理信鸽通知：" + notifaction);
                // 获取标签、内容、自定义内容
                String title = notifaction.getTitle();
                String content = notifaction.getContent();
                String customContent = notifaction.getCustomContent();

                JSONObject customContentObject = JsonParseUtil.parseJsonObject(customContent);
                int msgType = customContentObject.optInt("msgtype");
                // optString returns an empty string, not null, when msgcode is missing, so the
                // equals calls on userId later cannot throw on null.
                String userId= customContentObject.optString("msgcode");


                // optInt yields 0 when "msgtype" is absent or not numeric. Such pushes only
                // trigger dispatchComplete and never produce a notification.
                if(msgType == 0){
                    CallbackDispatcher.getInstance().dispatchComplete();
                } else {
                    // When the message screen is in front, it is started again with SINGLE_TOP, so
                    // the running instance gets the new categoryCode and no notification is shown.
                    if (isMessageActivityShowing(null)) {
                        Activity activity = ActivityStack.getTopActivity();
                        Intent intent = new Intent(activity, MessageBaseActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("categoryCode", userId);
                        assert activity != null;
                        activity.startActivity(intent);
                    }else {
                        // The content intent must be attached before showLocalNotification calls
                        // doNotify, or tapping the posted notification would not open the message
                        // screen.
                        buildContentIntent(notifaction, userId);
                        cancelNotification(notifaction, userId);
                        LogManager.logDebug(TAG," notify id : " + notifyIds);

                        showLocalNotification(notifaction, title, content, msgType, userId);
                    }
                }
            }
        });
    }

    /**
     * True only when the top activity is a MessageBaseActivity whose simple class name is exactly
     * that, so subclasses do not count, and which is not stopped. Any exception gives false.
     */
    private boolean isMessageActivityShowing(Class<Activity> ignoreClass) {
        try {
            Activity topActivity = ActivityStack.getTopActivity();
            if (topActivity instanceof MessageBaseActivity && !((MessageBaseActivity) topActivity).isStopped()) {
                if (topActivity.getClass().getSimpleName().equals("MessageBaseActivity")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private XGNotifaction buildContentIntent(XGNotifaction notifaction, String userId) {
        Context context = MyApplication.this;
        // A MainActivity instance on the stack is used as the PendingIntent context if one exists;
        // otherwise the application context is used.
        Context contentActivityContext = ActivityStack.findActivity(MainActivity.class.getSimpleName());
        if (contentActivityContext != null) {
            context = contentActivityContext;
        }
        Intent intent = new Intent(context, MessageBaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("categoryCode", userId);
        // Request code 0 with FLAG_UPDATE_CURRENT matches an existing PendingIntent for the same
        // target, because extras do not count in the match. Each push therefore replaces the
        // categoryCode extra seen by earlier notifications.
        notifaction.getNotifaction().contentIntent = PendingIntent.getActivity(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return notifaction;
    }

    private void cancelNotification(XGNotifaction notifaction, String userId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final int notificationId = -1;

        if (userId.equals("REMIND")) {
        }

        LogManager.logDebug(TAG, " notify id : " + notificationId);

        notificationManager.cancel(notificationId);

        // "REMIND" pushes additionally trigger dispatchRefresh after the cancel.
        if(userId.equals("REMIND")){
            CallbackDispatcher.getInstance().dispatchRefresh();
        }
    }

    /**
     * Posts two notifications: a local push message built from the parsed fields, and the original
     * push notification.
     */
    private void showLocalNotification(XGNotifaction notifaction, String title, String content, int msgType, String userId) {
        // The 消息通知 settings (MyInfoMessageActivity): new messages off posts nothing; voice and
        // vibration decide the sound and vibration of both notifications.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (!settings.getBoolean("auto_newmessage", true)) {
            return;
        }
        // Each setting becomes 1 or 0 so it can be multiplied into the notification flag bits
        // below.
        int ring = settings.getBoolean("auto_voice", true) ? 1 : 0;
        int vibrate = settings.getBoolean("auto_shock", true) ? 1 : 0;
        XGLocalMessage xgLocalMessage = new XGLocalMessage();
        xgLocalMessage.setRing(ring);
        xgLocalMessage.setVibrate(vibrate);
        xgLocalMessage.setTitle(title);                    //title
        xgLocalMessage.setContent(content);    //content
        xgLocalMessage.setType(msgType);
        HashMap customContentMap = new HashMap();
        customContentMap.put("category", userId);
        xgLocalMessage.setCustomContent(customContentMap);
        // The local message's custom content holds the code under "category", not "categoryCode".
        XGPushManager.addLocalNotification(getApplicationContext(), xgLocalMessage);
        Notification notification = notifaction.getNotifaction();
        // Clears the sound and vibrate default bits, then sets each one only when its setting is
        // 1. Example: ring=1, vibrate=0 gives DEFAULT_SOUND set and DEFAULT_VIBRATE cleared, and
        // all other default bits stay as they were.
        notification.defaults = notification.defaults & ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                | ring * Notification.DEFAULT_SOUND | vibrate * Notification.DEFAULT_VIBRATE;
        notifaction.doNotify();
    }
}

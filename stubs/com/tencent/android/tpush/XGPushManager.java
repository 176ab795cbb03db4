// Stand-in for the Tencent XG push SDK's XGPushManager, which no registry serves. Registering
// succeeds at once with a token made from the account; local messages are posted through
// Android's NotificationManager. No push server is reached, so no push ever arrives.
package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tencent.android.tpush.service.XGPushService;

import java.util.Map;
import java.util.UUID;

public class XGPushManager {
    private static final String CHANNEL_ID = "xg_local";
    static XGPushNotifactionCallback notifactionCallback;
    private static int nextNotificationId = 1;

    public static void enableService(Context context, boolean enabled) {
    }

    public static void startPushService(Context context) {
        context.startService(new Intent(context, XGPushService.class));
    }

    public static void registerPush(Context context, XGIOperateCallback callback) {
        registerPush(context, "", callback);
    }

    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        String token = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + account).getBytes())
                .toString().replace("-", "");
        XGPushConfig.token = token;
        callback.onSuccess(token, 0);
    }

    public static void unregisterPush(Context context) {
        XGPushConfig.token = null;
    }

    public static void setTag(Context context, String tag) {
    }

    public static void setKeyValueTag(Context context, String key, String value) {
    }

    public static void setNotifactionCallback(XGPushNotifactionCallback callback) {
        notifactionCallback = callback;
    }

    /** Posts the message now; tapping it opens the app's launch screen with the custom content as extras. */
    public static long addLocalNotification(Context context, XGLocalMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "XG",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(message.title)
                .setContentText(message.content)
                .setAutoCancel(true);
        builder.setDefaults(message.ring * Notification.DEFAULT_SOUND | message.vibrate * Notification.DEFAULT_VIBRATE);
        int id = nextNotificationId++;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            for (Map.Entry<String, String> entry : message.customContent.entrySet()) {
                launch.putExtra(entry.getKey(), entry.getValue());
            }
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(id, builder.build());
        return id;
    }
}

// Stand-in for the Tencent XG push SDK's received-notification wrapper (the SDK's own spelling),
// which no registry serves. doNotify() posts the wrapped notification through NotificationManager.
package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class XGNotifaction {
    private final Context context;
    private final int id;
    private final Notification notification;
    private final String title;
    private final String content;
    private final String customContent;

    public XGNotifaction(Context context, int id, Notification notification, String title, String content,
            String customContent) {
        this.context = context;
        this.id = id;
        this.notification = notification;
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCustomContent() {
        return customContent;
    }

    public Notification getNotifaction() {
        return notification;
    }

    public void doNotify() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}

// Stand-in for the Umeng social SDK's UMSocialService, which no registry serves. A share is handed
// to Android's share sheet and reported to the listener (200 when it could be handed over). A
// third-party sign-in cannot happen without the platforms' apps: it reports that it was cancelled.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.n;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMediaObject;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {
    /** Status of a share that could not be handed over. */
    public static final int STATUS_ERROR = 40000;
    /** Status of a profile fetch without a signed-in user. */
    public static final int STATUS_NO_OAUTH = -101;

    private final String descriptor;
    private final Map<SHARE_MEDIA, BaseShareContent> contents = new HashMap<SHARE_MEDIA, BaseShareContent>();
    private String shareText;

    UMSocialService(String descriptor) {
        this.descriptor = descriptor;
    }

    public SocializeConfig c() {
        return SocializeConfig.getSocializeConfig();
    }

    /** Text shared where a platform has no content of its own. */
    public void a(String text) {
        shareText = text;
    }

    /** Content for the platform it is made for. */
    public void a(UMediaObject media) {
        if (media instanceof BaseShareContent) {
            BaseShareContent content = (BaseShareContent) media;
            synchronized (contents) {
                contents.put(content.platform(), content);
            }
        }
    }

    public void a(Activity activity, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        listener.a();
        BaseShareContent content;
        synchronized (contents) {
            content = contents.get(platform);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (content == null) {
            send.putExtra(Intent.EXTRA_TEXT, shareText);
        } else {
            send.putExtra(Intent.EXTRA_SUBJECT, content.title);
            send.putExtra(Intent.EXTRA_TEXT, content.targetUrl == null ? content.text
                    : content.text == null ? content.targetUrl : content.text + " " + content.targetUrl);
        }
        int status = 200;
        try {
            activity.startActivity(Intent.createChooser(send, null));
        } catch (ActivityNotFoundException e) {
            status = STATUS_ERROR;
        }
        listener.a(platform, status, new n(descriptor));
    }

    /** Third-party sign-in: always cancelled. */
    public void a(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.a(platform);
        listener.b(platform);
    }

    /** Profile of the signed-in user: there is none. */
    public void a(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        listener.a();
        listener.a(STATUS_NO_OAUTH, null);
    }
}

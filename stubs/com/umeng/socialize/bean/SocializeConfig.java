// Stand-in for the Umeng social SDK's SocializeConfig, which no registry serves: the platforms and
// handlers added to the SDK, shared by every service.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SocializeConfig {
    private static final SocializeConfig CONFIG = new SocializeConfig();

    private final Map<SHARE_MEDIA, UMSsoHandler> handlers = new LinkedHashMap<SHARE_MEDIA, UMSsoHandler>();
    private final List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>();
    private boolean toastClosed;

    public static SocializeConfig getSocializeConfig() {
        return CONFIG;
    }

    /** Adds a platform's handler. */
    public synchronized void a(UMSsoHandler handler) {
        handlers.put(handler.getPlatform(), handler);
        if (!platforms.contains(handler.getPlatform())) {
            platforms.add(handler.getPlatform());
        }
    }

    /** The handler that owns this request code, or null. */
    public synchronized UMSsoHandler a(int requestCode) {
        for (UMSsoHandler handler : handlers.values()) {
            if (handler.getRequestCode() == requestCode) {
                return handler;
            }
        }
        return null;
    }

    /** Sets the platforms offered, in this order. */
    public synchronized void a(SHARE_MEDIA... list) {
        platforms.clear();
        platforms.addAll(Arrays.asList(list));
    }

    /** Removes platforms and their handlers. */
    public synchronized void b(SHARE_MEDIA... list) {
        for (SHARE_MEDIA platform : list) {
            platforms.remove(platform);
            handlers.remove(platform);
        }
    }

    /** Releases listeners; the stand-in keeps none. */
    public void a() {
    }

    /** Stops the SDK's own toasts. */
    public void p() {
        toastClosed = true;
    }
}

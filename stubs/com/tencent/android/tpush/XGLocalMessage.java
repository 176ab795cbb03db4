// Stand-in for the Tencent XG push SDK's local message, which no registry serves.
package com.tencent.android.tpush;

import java.util.HashMap;

public class XGLocalMessage {
    String title;
    String content;
    int type;
    int ring = 1;
    int vibrate = 1;
    HashMap<String, String> customContent = new HashMap<String, String>();

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** 1 rings when posted (the default), 0 does not. */
    public void setRing(int ring) {
        this.ring = ring;
    }

    /** 1 vibrates when posted (the default), 0 does not. */
    public void setVibrate(int vibrate) {
        this.vibrate = vibrate;
    }

    public void setCustomContent(HashMap<String, String> customContent) {
        this.customContent = customContent;
    }
}

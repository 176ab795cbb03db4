// Stand-in for the Tencent XG push SDK's local message, which no registry serves.
package com.tencent.android.tpush;

import java.util.HashMap;

public class XGLocalMessage {
    String title;
    String content;
    int type;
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

    public void setCustomContent(HashMap<String, String> customContent) {
        this.customContent = customContent;
    }
}

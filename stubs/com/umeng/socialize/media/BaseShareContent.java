// Stand-in for the Umeng social SDK's BaseShareContent, which no registry serves: what one
// platform shares (title, link, text, image).
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent implements UMediaObject {
    public String title;
    public String targetUrl;
    public String text;
    public UMediaObject media;

    /** The platform this content is for. */
    public abstract SHARE_MEDIA platform();

    /** Title. */
    public void a(String title) {
        this.title = title;
    }

    /** Link the share opens. */
    public void b(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    /** Text. */
    public void d(String text) {
        this.text = text;
    }

    /** Image. */
    public void a(UMediaObject media) {
        this.media = media;
    }
}

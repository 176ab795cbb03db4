// Stand-in for the Umeng social SDK's SHARE_MEDIA, which no registry serves. The platforms are the
// ones of bean.h, the same enum under its obfuscated name.
package com.umeng.socialize.bean;

public final class SHARE_MEDIA {
    public static final h WEIXIN = h.WEIXIN;
    public static final h WEIXIN_CIRCLE = h.WEIXIN_CIRCLE;
    public static final h QQ = h.QQ;
    public static final h SINA = h.SINA;

    private SHARE_MEDIA() {
    }
}

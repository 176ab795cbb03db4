// Stand-in for the Umeng social SDK's share platforms (SHARE_MEDIA, obfuscated as bean.h), which no
// registry serves.
package com.umeng.socialize.bean;

public enum h {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA
}

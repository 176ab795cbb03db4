// Stand-in for the Umeng social SDK's share platforms, SHARE_MEDIA, which no registry serves.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA
}

// Stand-in for the Umeng social SDK's SinaShareContent, which no registry serves.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaShareContent extends BaseShareContent {

    public SinaShareContent(UMImage image) {
        a(image);
    }

    @Override
    public SHARE_MEDIA platform() {
        return SHARE_MEDIA.SINA;
    }
}

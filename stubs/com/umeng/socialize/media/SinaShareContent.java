// Stand-in for the Umeng social SDK's SinaShareContent, which no registry serves.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.h;

public class SinaShareContent extends BaseShareContent {

    public SinaShareContent(UMImage image) {
        a(image);
    }

    @Override
    public h platform() {
        return h.SINA;
    }
}

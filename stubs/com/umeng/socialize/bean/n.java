// Stand-in for the Umeng social SDK's share entity (SocializeEntity, obfuscated as bean.n), which no
// registry serves: the service a share was posted through.
package com.umeng.socialize.bean;

public class n {
    public final String descriptor;

    public n(String descriptor) {
        this.descriptor = descriptor;
    }
}

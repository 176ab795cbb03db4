// Stand-in for the Umeng social SDK's SocializeException (obfuscated as a.a), which no registry
// serves.
package com.umeng.socialize.a;

public class a_2 extends RuntimeException {

    public a_2(String message) {
        super(message);
    }
}

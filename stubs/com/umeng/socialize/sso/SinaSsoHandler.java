// Stand-in for the Umeng social SDK's SinaSsoHandler, which no registry serves; the same handler as
// sso.c_2.
package com.umeng.socialize.sso;

public class SinaSsoHandler extends c_2 {
}

// Stand-in for the Umeng social SDK's UMWXHandler, which no registry serves; the same handler as
// weixin.a.a_2.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.weixin.a.a_2;

public class UMWXHandler extends a_2 {

    public UMWXHandler(Context context, String appId, String appSecret) {
        super(context, appId, appSecret);
    }
}

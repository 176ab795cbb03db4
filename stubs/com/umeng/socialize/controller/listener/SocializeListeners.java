// Stand-in for the Umeng social SDK's listener interfaces (obfuscated method names), which no
// registry serves.
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.n;

import java.util.Map;

public class SocializeListeners {

    /** Outcome of a share. */
    public interface SnsPostListener {
        /** Share started. */
        void a();

        /** Share finished; status 200 means shared. */
        void a(SHARE_MEDIA platform, int status, n entity);
    }

    /** Outcome of a third-party sign-in. */
    public interface UMAuthListener {
        /** Sign-in started. */
        void a(SHARE_MEDIA platform);

        /** Sign-in failed. */
        void a(com.umeng.socialize.a.a_2 error, SHARE_MEDIA platform);

        /** Sign-in completed with the platform's values (uid, access_token, ...). */
        void a(Bundle values, SHARE_MEDIA platform);

        /** Sign-in cancelled. */
        void b(SHARE_MEDIA platform);
    }

    /** Outcome of a profile fetch. */
    public interface UMDataListener {
        /** Fetch started. */
        void a();

        /** Fetch finished; status 200 with a map means fetched. */
        void a(int status, Map<String, Object> info);
    }
}

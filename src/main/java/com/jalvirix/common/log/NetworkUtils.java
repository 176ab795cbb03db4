/*
 * Answers connectivity questions from the active network reported by ConnectivityManager: any
 * connection, Wi-Fi only or Ethernet only. All three return false when the context is null, the
 * service is unavailable, or there is no active network.
 */
package com.jalvirix.common.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * 当前是否连接的wifi网络
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        // A network that is still connecting, or an active mobile connection, gives false; only a
        // connected active Wi-Fi network gives true.
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnected()
                && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 当前是否连接的以太网网络
     */
    public static boolean isEthernetConnected(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnected()
                && activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    /**
     * 是否连接网络
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * 当前有激活的网络连接信息
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        // Returns null instead of throwing for a null context or a missing service, and every
        // caller reads null as not connected.
        NetworkInfo activeNetworkInfo = null;
        if (context == null) {
            activeNetworkInfo = null;
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            }
        }
        return activeNetworkInfo;
    }

}

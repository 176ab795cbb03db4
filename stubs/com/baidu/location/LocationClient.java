// Stand-in for the Baidu location SDK's LocationClient, which no registry serves. start() delivers
// one network fix, on the main thread and unless stopped first, to the registered listeners. The
// fix comes from the static fields below, which tests may set: city defaults to the app's string
// main_city, the coordinates to 0/0.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    /** City of the fix; null means the app's string resource main_city. */
    public static String city;
    public static double latitude;
    public static double longitude;

    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * The option is kept but never read in this stub; Baidu's client applies it, such as its scan
     * span.
     */
    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        final BDLocation location = new BDLocation();
        location.locType = BDLocation.TypeNetWorkLocation;
        location.city = city != null ? city : defaultCity();
        location.latitude = latitude;
        location.longitude = longitude;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    private String defaultCity() {
        int id = context.getResources().getIdentifier("main_city", "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}

// Stand-in for the AMap (Gaode) location client (a host service). There is no position fix here:
// startLocation reports failure (AMap code 13) unless a test has set a location with setLocation.
package com.amap.api.location;

import android.content.Context;

public class AMapLocationClient {
    private static AMapLocation testLocation;
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
    }

    public static void setLocation(AMapLocation location) {
        testLocation = location;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public void startLocation() {
        AMapLocation location = testLocation != null ? testLocation : new AMapLocation(13, "", "no location fix");
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    public void stopLocation() {
    }

    public void onDestroy() {
        listener = null;
    }
}

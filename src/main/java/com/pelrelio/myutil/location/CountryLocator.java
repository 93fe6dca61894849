/*
 * Resolves the device's country to a code from the serverMap.xml asset by running two lookups at
 * once: the AMap client (service type 1), which matches the reported country name, and the
 * platform LocationManager plus Geocoder (service type 2), which matches the ISO country code.
 * locateCountry registers the caller as a weakly held listener and gives both lookups one shared
 * callback that records each outcome. An AMap success is delivered at once, while the system
 * result or an error is delivered only after both have finished and AMap has failed. Delivery goes
 * through notifyListenersCountry or notifyListenersError, which empty the listener list
 * afterwards.
 */
package com.pelrelio.myutil.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.pelrelio.myutil.log.AppLog;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.xml.XmlReader;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class CountryLocator {
    /**
     * Weak references let a registered listener be garbage collected while a lookup runs; entries
     * whose referent is gone are skipped when notifying.
     */
    private static ArrayList<WeakReference<CountryListener>> listeners = new ArrayList();
    private static GaodeLocationListener gaodeListener;
    /**
     * Replaced on every AMap start; the Gaode listener stops and destroys whatever client this
     * field holds when its result arrives.
     */
    private static AMapLocationClient locationClient;
    /**
     * Set by startGoogleLocation and cleared by handleLocation; worker threads read it to tell
     * whether a location has already been taken.
     */
    private static GoogleLocationListener googleListener;
    /**
     * Runs LocationManager calls on the main thread, whose looper delivers the update callbacks.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds the client and listener on a new thread and returns at once; the result reaches
     * callback through GaodeLocationListener.onLocationChanged as service type 1.
     */
    private static void startGaodeLocation(final Context context,final LocationCallback callback) {
        new Thread() {
            public void run() {
                gaodeListener = new GaodeLocationListener(context,callback);
                locationClient = new AMapLocationClient(context);
                locationClient.setLocationListener(gaodeListener);
                locationClient.startLocation();

            }
        }.start();
        return;
    }

    /**
     * Used when no cached fix exists: asks for updates on the main thread and meanwhile polls the
     * cached fix from a worker thread, and whichever comes first hands the location to the
     * listener.
     */
    private static void requestSystemLocation(final LocationManager locationManager,final String provider) {
        new Thread() {
            @Override
            public void run() {
                // If a location was already handled, handleLocation has cleared the field and
                // there is nothing to do.
                final GoogleLocationListener listener = googleListener;
                if(null==listener){
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // requestLocationUpdates without a looper argument needs a thread that
                            // has one, hence the post; 0 ms minimum interval and 100 m minimum
                            // distance.
                            locationManager.requestLocationUpdates(provider, 0, 100,listener);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Poll the last known location for up to 20 seconds
                int retry = 20;
                Location location = null;
                // The loop ends early when an update has reached the listener (located) or a
                // cached fix appears. Example: a fix cached on the third pass breaks with retry at
                // 18.
                for (; retry > 0 && !listener.located; retry--) {
                    try {
                        location = locationManager.getLastKnownLocation(provider);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        location = null;
                    }
                    if (location != null) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // This is not the main looper, so handleLocation runs on this thread, and its
                // located guard drops the fix if an update already won.
                if (null != location) {
                    if(null!=listener){
                        listener.onLocationChanged(location);
                    }
                } else {
                    // retry reaches zero only after all 20 passes failed; if the loop stopped
                    // because located became true, the update path has already reported and
                    // nothing is sent here.
                    if (retry <= 0) {
                        if(null!=listener)
                            listener.callback.onFailure(2, 1004);
                    }
                }

                final LocationManager manager = locationManager;
                final GoogleLocationListener listener1 = listener;
                // Removal is posted to the main thread, where the request was made, and is also
                // called directly from this thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        manager.removeUpdates(listener1);
                    }
                });
                locationManager.removeUpdates(listener);
            }
        }.start();
    }

    /**
     * Takes the first Geocoder address's ISO country code and returns the first serverMap.xml
     * entry whose upper-cased, trimmed code contains it, returned as written in the asset. Returns
     * null when there is no address, the asset cannot be parsed, nothing matches, or any exception
     * is thrown.
     */
    private static String reverseGeocodeCountry(Context context,double latitude,double longitude) {

        Geocoder gc = new Geocoder(context);
        try {
            List<Address> addressesList = gc.getFromLocation(latitude, longitude, 2);
            if(null != addressesList && !addressesList.isEmpty()) {
                Address address = addressesList.get(0);
                String countryCode = address.getCountryCode();
                List mCountrys = null;
                try {
                    mCountrys = XmlReader.parseAsset(context, "serverMap.xml", CountryCode.class, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (null == mCountrys) {
                    return null;
                }
                for (Object mCountry : mCountrys) {
                    CountryCode country = (CountryCode) mCountry;
                    if (country.getCode().toUpperCase().trim().contains(countryCode)) {
                        return country.getCode();
                    }
                }
            }
        }catch (Exception e){

        }
        return null;

    }

    /**
     * Synchronized on the class, like locateCountry, so adding and notifying do not interleave;
     * the list is cleared afterwards, so a registration hears about one round at most and the
     * caller must call locateCountry again for another.
     */
    private static synchronized void notifyListenersCountry(String country) {
        for(WeakReference<CountryListener> listener : listeners){
            if(listener.get()!=null) {
                listener.get().onCountry(country);
            }
        }
        listeners.clear();
    }

    /**
     * Same delivery and clearing as notifyListenersCountry, but with an error code.
     */
    private static synchronized void notifyListenersError(int errorCode) {
        for(WeakReference<CountryListener> listener : listeners){
            if(listener.get()!=null) {
                listener.get().onError(errorCode);
            }
        }
        listeners.clear();
    }

    /**
     * Empty base implementation of the AMap listener interface; GaodeLocationListener overrides
     * its only callback.
     */
    private static class AMapLocationAdapter implements AMapLocationListener{
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {

        }
    }

    /**
     * Receives the AMap result, resolves it to a serverMap.xml code by country name, reports it as
     * service type 1, and then tears down the client.
     */
    private static class GaodeLocationListener extends AMapLocationAdapter{
        private Context context;
        private LocationCallback callback;
        GaodeLocationListener(Context context,LocationCallback callback){
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(AMapLocation location) {
            // Error code 0 is AMap's success case; anything else, or a null location, goes to the
            // failure branch below.
            if(null != location && location.getErrorCode() == 0){
                String country = location.getCountry();
                try {
                    // If decoding throws, country keeps its undecoded value; a null or empty
                    // country then reports failure 10002.
                    country = URLDecoder.decode(country,"UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppLog.log("#####Gd location country:" + country + " " + callback);

                if (TextUtils.isEmpty(country)) {
                    if (callback != null) {
                        callback.onFailure(1, 10002);
                    }
                } else {
                    // With a null callback the result is dropped, but the client is still torn
                    // down below.
                    if (callback != null) {
                        List mCountrys = null;
                        try {
                            mCountrys = XmlReader.parseAsset(context, "serverMap.xml", CountryCode.class, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (null == mCountrys) {
                            AppLog.log("#####PwPullParse over mCountrys==null");
                            callback.onFailure(1, 10001);
                        } else {
                            String locatedCountry = "";
                            for (Object mCountry : mCountrys) {
                                CountryCode country1 = (CountryCode) mCountry;
                                // Names match when either contains the other, so the first entry
                                // in asset order wins; an entry named Korea would match a reported
                                // South Korea.
                                if (country1.getCountryName().contains(country) || country.contains(country1.getCountryName())) {
                                    locatedCountry = country1.getCode();
                                    break;

                                }
                            }
                            if (TextUtils.isEmpty(locatedCountry)) {
                                callback.onFailure(1, 10002);
                            } else {
                                AppLog.log("#####Gd location suc:{}", locatedCountry);
                                callback.onSuccess(1, locatedCountry);
                            }
                        }
                    }
                }

            }else{
                // A null location reports 10001; otherwise AMap's own error code is passed
                // through.
                int errorCode = null == location ? 10001 : location.getErrorCode();
                if (null != location) {
                    AppLog.log("#####Gd Location ERR:{},errmsg:{}",location.getErrorCode(),location.getErrorInfo());
                }
                if(callback!=null){
                    callback.onFailure(1, errorCode);
                }
            }
            // The client is stopped and destroyed on both paths.
            locationClient.stopLocation();
            locationClient.unRegisterLocationListener(this);
            locationClient.onDestroy();
            // Cleared after teardown so the static field no longer points at a finished listener.
            gaodeListener = null;
        }
    }

    /**
     * Handles system LocationManager fixes: only the first location delivered is reverse-geocoded
     * and reported as service type 2.
     */
    private static class GoogleLocationListener implements LocationListener{
        /**
         * Set by the first handleLocation; the polling loop in requestSystemLocation reads it to
         * stop early.
         */
        private boolean located = false;
        private Context context;
        private LocationCallback callback;


        GoogleLocationListener(final Context context, LocationCallback callback){
            this.context = context;
            this.callback = callback;
            located = false;
        }

        @Override
        public void onLocationChanged(final Location location) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Reverse geocoding blocks, so updates from the main looper are handled off it.
                new Thread() {
                    public void run() {
                        handleLocation(location);
                    }
                }.start();
                return;
            }
            handleLocation(location);
        }

        /**
         * Synchronized on this listener so concurrent deliveries (update callback, polling thread,
         * cached-fix thread) cannot both pass the located check; clearing googleListener first
         * makes the other paths see null and skip.
         */
        private synchronized void handleLocation(final Location location) {
            googleListener = null;
            if(located)
                return;
            located = true;

            // An empty result from geocoding or matching becomes failure 10001.
            String locatedCountry = reverseGeocodeCountry(context,location.getLatitude(),location.getLongitude());
            if(!TextUtils.isEmpty(locatedCountry)) {
                AppLog.log("#####Google location suc:{}", locatedCountry);
                callback.onSuccess(2, locatedCountry);
            }else{
                callback.onFailure(2, 10001);
            }
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onProviderDisabled(String provider) {
        }

    }

    /**
     * Checks providers, then either hands a cached fix to the listener on a new thread or falls
     * back to requesting updates and polling. Both disabled providers and a SecurityException
     * report service type 2 failure 1003.
     */
    private static synchronized void startGoogleLocation(final Context context,final LocationCallback callback) {
        try {
            googleListener = new GoogleLocationListener(context, callback);
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                callback.onFailure(2, 1003);
                return;
            }
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(false);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // Network is used unless only GPS is enabled: with both on, network is chosen; with
            // only GPS on, GPS.
            String provider =LocationManager.NETWORK_PROVIDER;
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                provider = LocationManager.GPS_PROVIDER;
            Location location = locationManager.getLastKnownLocation(provider);
            if (null != location) {
                final Location finalLocation = location;
                new Thread() {
                    public void run() {
                        // The null check skips delivery if another path has already handled a
                        // location and cleared the field.
                        if(googleListener!=null)
                            googleListener.onLocationChanged(finalLocation);
                    }
                }.start();
            }else{
                requestSystemLocation(locationManager,provider);
            }
        }catch (SecurityException e){
            e.printStackTrace();
            callback.onFailure(2, 1003);
        }
    }

    /**
     * Registers listener once, compared by identity, and starts both lookups with a fresh shared
     * callback. Calling it again while a lookup runs starts another pair, and whichever round
     * notifies first reaches every listener registered so far and clears the list.
     */
    public static synchronized void locateCountry( Context context,CountryListener listener) {
        LogUtil.debug("AAAAAAAAAA","===getCountryFromLocation===1");
        boolean exsit = false;
        for(WeakReference<CountryListener> listener1 : listeners){
            if(listener1.get()!=null && listener1.get() == listener){
                exsit = true;
                break;
            }
        }
        LogUtil.debug("AAAAAAAAAA","===getCountryFromLocation===2");
        if(!exsit) {
            LogUtil.error("Location", "mListenerList.add " + listener);
            listeners.add(new WeakReference(listener));
        }
        LogUtil.debug("AAAAAAAAAA","===getCountryFromLocation===3");
        final Context finalContext = context;
        // Tracks each service's outcome under the callback's own lock; nothing but an AMap success
        // is delivered before both services are done.
        CountryCallback callback = new CountryCallback() {
            boolean gaodeDone = false;
            boolean gaodeSucceeded = false;
            int gaodeErrorCode = 0;
            String gaodeCountry = "";

            boolean googleDone = false;
            boolean googleSucceeded = false;
            int googleErrorCode = 0;
            String googleCountry = "";

            // If AMap failed, report the system country when that succeeded, else AMap's error
            // code; if AMap succeeded, listeners were already notified in onSuccess. Example: AMap
            // fails with 10002 and the system lookup fails too, so 10002 is delivered whatever the
            // system code was.
            public void checkDone(){
                if (gaodeDone && googleDone) {
                    if (!gaodeSucceeded) {
                        if (googleSucceeded) {
                            LogUtil.debug("AAAAAEEEEE", "GgLocatedCountry:" + googleCountry);
                            notifyListenersCountry(googleCountry);
                        } else
                            notifyListenersError(gaodeErrorCode);
                    }
                }
            }

            @Override
            synchronized public void onFailure(int type, int errCode) {
                if(type == 1){
                    gaodeDone = true;
                    gaodeSucceeded = false;
                    gaodeErrorCode = errCode;
                }else if(type == 2){
                    googleDone = true;
                    googleSucceeded = false;
                    googleErrorCode = errCode;
                }

                if(gaodeDone && googleDone) {
                    LogUtil.debug("AAAAAEEEEE", "onOver() onErr");
                    checkDone();
                }
            }

            @Override
            synchronized public void onSuccess(int type, String country) {
                if(type == 1){
                    // A repeated AMap success is ignored.
                    if (gaodeDone) {
                        return;
                    }
                    gaodeDone = true;
                    gaodeSucceeded = true;
                    gaodeCountry = country;
                    LogUtil.debug("AAAAAEEEEE", "GdLocatedCountry:" + gaodeCountry);
                    notifyListenersCountry(country);
                }else if(type == 2){
                    if(googleDone)
                        return;
                    googleDone = true;
                    googleSucceeded = true;
                    googleCountry = country;
                }
                if(gaodeDone && googleDone) {
                    LogUtil.debug("AAAAAEEEEE", "onOver() onSuc");
                    checkDone();
                }
            }
        };
        LogUtil.debug("AAAAAAAAAA","===getCountryFromLocation===4");

        // startGaodeLocation returns immediately; startGoogleLocation then runs its provider
        // checks and cached-fix lookup on the calling thread before handing off to worker threads.
        startGaodeLocation(finalContext,callback);


        startGoogleLocation(finalContext,callback);
        LogUtil.debug("AAAAAAAAAA","===getCountryFromLocation===5");
        return;
    }

    /**
     * Receives either a serverMap.xml country code or an error code, once per registration.
     */
    public interface CountryListener {
        public void onCountry(String country);
        public void onError(int errorCode);
    }

    // serviceType: 1 = AMap location, 2 = system LocationManager
    public  interface LocationCallback {
        public void onFailure(int serviceType, int errorCode );
        public void onSuccess(int serviceType,String country);
    }

    /**
     * Adds no methods; it is the type locateCountry uses for its shared callback.
     */
    public interface CountryCallback extends LocationCallback {
    }

}

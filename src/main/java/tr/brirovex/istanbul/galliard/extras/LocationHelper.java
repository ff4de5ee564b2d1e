/*
 * connectGoogleApi stores the chosen provider in a field that startLocationUpdates reads, so it
 * must run first or startLocationUpdates returns without doing anything. Every result goes through
 * the single Callback set by setCallback, and with no callback set, results are dropped. For a
 * one-shot request, the helper registers itself as the LocationListener, and either
 * onLocationChanged or disconnectGoogleApi removes it.
 */
package tr.brirovex.istanbul.galliard.extras;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Location through the platform location service, with the Google API client's method names.
 * connectGoogleApi reports onGoogleApiConnected when a provider is on (onError otherwise);
 * startLocationUpdates reports one position: the last known one, or else the next fix.
 */
public class LocationHelper implements LocationListener {

    public interface Callback {
        void onGoogleApiConnected();

        void onLocationReceived(double latitude, double longitude);

        void onError();
    }

    private final LocationManager locationManager;
    private Callback callback;
    /**
     * Null until connectGoogleApi runs, and null again when neither GPS nor network is on.
     */
    private String provider;

    public LocationHelper(Activity activity) {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void connectGoogleApi() {
        // GPS wins when both providers are on; network is chosen only when GPS is off.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            provider = LocationManager.GPS_PROVIDER;
        else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            provider = LocationManager.NETWORK_PROVIDER;
        else
            provider = null;
        // The provider is stored before this check, so startLocationUpdates works even if no
        // callback was set.
        if (callback == null) return;
        if (provider != null)
            callback.onGoogleApiConnected();
        else
            callback.onError();
    }

    public void startLocationUpdates() {
        if (provider == null) return;
        try {
            Location location = locationManager.getLastKnownLocation(provider);
            // If the GPS cache is empty and the network provider is on, its last fix is used
            // instead; when the provider is already network, the same lookup is not repeated.
            if (location == null && !provider.equals(LocationManager.NETWORK_PROVIDER)
                    && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                if (callback != null) callback.onLocationReceived(location.getLatitude(), location.getLongitude());
            } else {
                // Zero minimum time and distance ask for the next fix at once; updates arrive on
                // the main looper and onLocationChanged stops them after the first one.
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // A missing location permission surfaces here as SecurityException and is reported
            // through onError.
            e.printStackTrace();
            if (callback != null) callback.onError();
        }
    }

    public void disconnectGoogleApi() {
        // Drops any pending one-shot request, so no position is reported after the caller is done.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Unregistering before the callback runs means each request delivers one position only.
        locationManager.removeUpdates(this);
        if (callback != null) callback.onLocationReceived(location.getLatitude(), location.getLongitude());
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

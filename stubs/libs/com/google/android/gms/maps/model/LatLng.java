// Plain stand-in for Google Maps (com.google.android.gms.maps), whose map runs in the Google Play services app and cannot run here: a map position.
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}

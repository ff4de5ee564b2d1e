// Plain stand-in for Google Maps (com.google.android.gms.maps), whose map runs in the Google Play services app and cannot run here: builds camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}

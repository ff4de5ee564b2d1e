// Plain stand-in for Google Maps (com.google.android.gms.maps), whose map runs in the Google Play services app and cannot run here: told when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

// Plain stand-in for Google Maps (com.google.android.gms.maps), whose map runs in the Google Play services app and cannot run here: the map's control and gesture switches (kept; the plain view has no gestures).
package com.google.android.gms.maps;

public class UiSettings {

    boolean zoomControls = true, scrollGestures = true, allGestures = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGestures = enabled;
        scrollGestures = enabled;
    }
}

// Plain stand-in for Google Maps (com.google.android.gms.maps), whose map runs in the Google Play services app and cannot run here: the map, shown as a plain view naming the camera position.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private InfoWindowAdapter infoWindowAdapter;
    private CameraUpdate camera;
    TextView view;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Kept; this stand-in shows no markers, so no info window is built. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
        showCamera();
    }

    /** Removes what was drawn on the map; this stand-in draws nothing besides the camera label. */
    public void clear() {
    }

    void showCamera() {
        if (view != null && camera != null) {
            view.setText(String.format(java.util.Locale.US, "%.5f, %.5f  (zoom %.0f)",
                    camera.target.latitude, camera.target.longitude, camera.zoom));
        }
    }
}

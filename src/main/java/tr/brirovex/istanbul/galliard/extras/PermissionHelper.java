/*
 * Both methods go through the AndroidX compat classes and cover ACCESS_FINE_LOCATION only. The
 * check is true only for PERMISSION_GRANTED, so coarse location alone counts as not granted, and
 * the request returns at once while the user answers.
 */
package tr.brirovex.istanbul.galliard.extras;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and asks for the location permission. The answer comes to the activity's
 * onRequestPermissionsResult with REQUEST_LOCATION.
 */
public class PermissionHelper {

    /**
     * The code the activity must match in onRequestPermissionsResult to recognise this answer.
     */
    public static final int REQUEST_LOCATION = 1001;

    public static boolean isLocationPermissionsGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }
}

// Stand-in for the EZPhotoPicker library (siclo.com.ezphotopicker): starts a camera or gallery pick.
package siclo.com.ezphotopicker.api;

import android.app.Activity;
import android.content.Intent;

import siclo.com.ezphotopicker.api.models.EZPhotoPickConfig;
import siclo.com.ezphotopicker.api.models.PhotoSource;

public class EZPhotoPick {

    /**
     * The caller's onActivityResult gets request code 9068 (camera) or 9067 (gallery), and
     * RESULT_OK with the extra "PICKED_PHOTO_NAME" once the photo is stored.
     */
    public static void startPhotoPickActivity(Activity activity, EZPhotoPickConfig config) {
        Intent intent = new Intent(activity, EZPhotoPickActivity.class);
        intent.putExtra(EZPhotoPickActivity.EXTRA_CONFIG, config);
        activity.startActivityForResult(intent, config.photoSource == PhotoSource.CAMERA ? 9068 : 9067);
    }
}

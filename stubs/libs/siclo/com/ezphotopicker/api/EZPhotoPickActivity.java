// Stand-in for the EZPhotoPicker library (siclo.com.ezphotopicker): runs the camera or gallery and stores the picture it gets.
package siclo.com.ezphotopicker.api;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;

import siclo.com.ezphotopicker.api.models.EZPhotoPickConfig;
import siclo.com.ezphotopicker.api.models.PhotoSource;

public class EZPhotoPickActivity extends Activity {

    static final String EXTRA_CONFIG = "ez_photo_pick_config";
    private EZPhotoPickConfig config;
    // Where the camera writes the full-size photo; null when the media store gave no entry.
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (EZPhotoPickConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("cameraUri");
            return;
        }
        if (config.photoSource == PhotoSource.CAMERA
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
        } else {
            pick();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pick();
        } else {
            finish();
        }
    }

    private void pick() {
        Intent intent;
        if (config.photoSource == PhotoSource.CAMERA) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            } catch (RuntimeException e) {
                cameraUri = null;
            }
            if (cameraUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            }
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraUri", cameraUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        if (resultCode == RESULT_OK) {
            Uri uri = cameraUri != null ? cameraUri : data != null ? data.getData() : null;
            if (uri != null) {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    bitmap = null;
                }
            } else if (data != null) {
                // A camera without an output place hands back a small picture.
                bitmap = data.getParcelableExtra("data");
            }
        }
        if (cameraUri != null && (bitmap == null || !config.needToAddToGallery)) {
            getContentResolver().delete(cameraUri, null, null);
        }
        if (bitmap != null) {
            try {
                String name = new EZPhotoPickStorage(this).store(bitmap, config);
                setResult(RESULT_OK, new Intent().putExtra("PICKED_PHOTO_NAME", name));
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }
}

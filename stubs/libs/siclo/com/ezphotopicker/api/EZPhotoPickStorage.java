// Stand-in for the EZPhotoPicker library (siclo.com.ezphotopicker): where picked photos are stored and read back.
package siclo.com.ezphotopicker.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import siclo.com.ezphotopicker.api.models.EZPhotoPickConfig;

public class EZPhotoPickStorage {

    private final Context context;
    private final SharedPreferences prefs;

    public EZPhotoPickStorage(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("ez_photo_pick", Context.MODE_PRIVATE);
    }

    /** Photos live in the app's files dir, under the config's storageDir. */
    public String getAbsolutePathOfStoredPhoto(String storageDir, String photoName) {
        return new File(new File(context.getFilesDir(), storageDir), photoName).getAbsolutePath();
    }

    public Bitmap loadLatestStoredPhotoBitmap() throws IOException {
        String path = prefs.getString("latest", null);
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("no stored photo");
        }
        return bitmap;
    }

    /** Stores the picture as JPEG under a new name, which it returns. */
    String store(Bitmap bitmap, EZPhotoPickConfig config) throws IOException {
        String name = "photo_" + System.currentTimeMillis() + ".jpg";
        String path = getAbsolutePathOfStoredPhoto(config.storageDir, name);
        new File(path).getParentFile().mkdirs();
        write(scale(bitmap, config.exportingSize), path);
        if (config.needToExportThumbnail) {
            write(scale(bitmap, config.exportingThumbSize), path.replace(".jpg", "_thumb.jpg"));
        }
        prefs.edit().putString("latest", path).apply();
        return name;
    }

    private static Bitmap scale(Bitmap bitmap, int longest) {
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= 0 || side <= longest) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * longest / side, bitmap.getHeight() * longest / side, true);
    }

    private static void write(Bitmap bitmap, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}

package tr.brirovex.istanbul.galliard.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.extras.MyTextView;

/**
 * Shows the picked photo as the centre square that will be kept. OK writes that square as a JPEG
 * in the cache dir, sets output_uri and output_path and dismisses; cancel dismisses with both
 * still null. The caller reads them in its OnDismissListener.
 */
public class MyCropImageDialog extends Dialog {

    public Uri output_uri = null;
    public String output_path = null;

    Activity m_activity;
    Bitmap bitmap;

    public MyCropImageDialog(Activity activity, Uri uri) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.m_activity = activity;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_my_crop_image);
        setCancelable(true);

        bitmap = load(uri);
        ImageView img = findViewById(R.id.img);
        img.setImageBitmap(bitmap);

        MyTextView positive = findViewById(R.id.positive);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crop();
                dismiss();
            }
        });
        MyTextView negative = findViewById(R.id.negative);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Decodes the photo scaled down by halves to under 2048 px; null when it cannot be read.
     */
    private Bitmap load(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = m_activity.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= 1024)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            in = m_activity.getContentResolver().openInputStream(uri);
            Bitmap result = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void crop() {
        if (bitmap == null) return;
        try {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            // A new name each time, so an image cache never shows an earlier crop.
            File file = new File(m_activity.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            output_path = file.getAbsolutePath();
            output_uri = Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package tr.brirovex.istanbul.galliard.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.extras.MyTextView;

/**
 * Shows one image as large as the screen allows, with its title; a tap anywhere closes it.
 */
public class MyZoomImageDialog extends Dialog {

    public MyZoomImageDialog(Activity activity, String title, String imageUrl, Uri localUri, boolean cancelable) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout.dialog_my_zoom_image);
        setCancelable(cancelable);

        ((MyTextView) findViewById(R.id.title)).setText(title);
        SimpleDraweeView img = findViewById(R.id.img);
        img.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        img.setImageURI(imageUrl);

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };
        findViewById(R.id.lay_root).setOnClickListener(close);
        img.setOnClickListener(close);
    }
}

/*
 * Builds a full-screen dark alert dialog with a transparent window, filling an icon, a title, body
 * text and two button labels from the constructor arguments. Callers then attach click handlers to
 * the two buttons through the setters.
 */
package tr.brirovex.istanbul.galliard.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.extras.MyTextView;

public class MyAlertDialogDark extends Dialog {

    SimpleDraweeView imgIcon;
    MyTextView      title,
                    content,
                    negative,
                    positive;

    public MyAlertDialogDark(Context activity, String img, String title, String content, String positive, String negative, boolean cancelable) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The transparent background lets the layout's own shapes show instead of the theme's
        // plain window fill.
        getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.colorTransparent)));
        setContentView(R.layout.dialog_my_alert_dark);
        // One flag controls both back-button cancelling and closing by a tap outside the content.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);

        this.title = findViewById(R.id.title);
        this.title.setText(title);
        this.content = findViewById(R.id.content);
        this.content.setText(content);
        this.negative = findViewById(R.id.negative);
        this.negative.setText(negative);
        this.positive = findViewById(R.id.positive);
        this.positive.setText(positive);
        this.imgIcon = findViewById(R.id.imgIcon);
        this.imgIcon.setImageURI(img);
    }

    /**
     * Only sets the click listener of the negative label, and nothing here dismisses the dialog,
     * so the handler decides that.
     */
    public void setNegativeClick(View.OnClickListener onClickListener) {

        negative.setOnClickListener(onClickListener);
    }

    public void setPositiveClick(View.OnClickListener onClickListener) {
        positive.setOnClickListener(onClickListener);
    }
}

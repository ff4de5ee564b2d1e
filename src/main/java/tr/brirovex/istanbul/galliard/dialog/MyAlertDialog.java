package tr.brirovex.istanbul.galliard.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.extras.MyTextView;

/**
 * Light alert with an icon resource, title, text and two buttons, over a dimmed full screen.
 */
public class MyAlertDialog extends Dialog {

    ImageView   imgIcon;
    MyTextView  title,
                content,
                negative,
                positive;

    public MyAlertDialog(Activity activity, int icon, String title, String content, String positive, String negative, boolean cancelable) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_my_alert);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);

        this.imgIcon = findViewById(R.id.imgIcon);
        this.imgIcon.setImageResource(icon);
        this.title = findViewById(R.id.title);
        this.title.setText(title);
        this.content = findViewById(R.id.content);
        this.content.setText(content);
        this.negative = findViewById(R.id.negative);
        this.negative.setText(negative);
        this.positive = findViewById(R.id.positive);
        this.positive.setText(positive);
    }

    /**
     * Neither button has a listener until these are called, so a tap does nothing on its own.
     */
    public void setNegativeClick(View.OnClickListener onClickListener) {
        negative.setOnClickListener(onClickListener);
    }

    public void setPositiveClick(View.OnClickListener onClickListener) {
        positive.setOnClickListener(onClickListener);
    }
}

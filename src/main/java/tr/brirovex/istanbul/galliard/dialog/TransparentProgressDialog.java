/*
 * Builds a borderless dialog whose only content is an indeterminate ProgressBar centred in a
 * vertical LinearLayout; the message argument is not displayed by this layout.
 */
package tr.brirovex.istanbul.galliard.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A spinner on a transparent window, shown while a request runs; the caller dismisses it.
 */
public class TransparentProgressDialog extends Dialog {

    public TransparentProgressDialog(Context context, String message, boolean cancelable) {
        super(context);
        // requestWindowFeature has to run before setContentView below, because the platform
        // refuses window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent drawable replaces the default dialog frame, so only the spinner shows
        // over the screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(cancelable);
        // Touches outside never close it, so it can be dismissed by the back key only when
        // cancelable is true, or else by the caller.
        setCanceledOnTouchOutside(false);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(context));
        setContentView(layout);
    }
}

package tr.brirovex.istanbul.galliard.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;

import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.extras.MyTextView;

/**
 * Shows a contract (plain text or HTML) with its title in a scrolling box and shows itself at
 * once; "Kapat" closes it. A null text shows an empty box.
 */
public class MyContractDialog extends Dialog {

    public MyContractDialog(Activity activity, String text, String title) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_my_contract);
        setCancelable(true);

        MyTextView tvTitle = findViewById(R.id.title);
        tvTitle.setText(title);
        if (text == null) text = "";
        MyTextView content = findViewById(R.id.content);
        // Text with tags is read as HTML; plain text keeps its line breaks.
        if (text.contains("<"))
            content.setText(Html.fromHtml(text));
        else
            content.setText(text);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        show();
    }
}

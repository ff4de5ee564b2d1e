// Stand-in for the ActionSheet library (com.baoyz): a bottom sheet with one button per item and a cancel button.
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

/**
 * This stub's ActionSheet is a Dialog, unlike the library's ActionSheet, which is a Fragment added
 * through the FragmentManager passed to createBuilder. Code that looks the sheet up in that
 * FragmentManager finds nothing here.
 */
public class ActionSheet extends Dialog {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    private boolean cancelled = true;

    private ActionSheet(Context context) {
        super(context);
    }

    /** The fragment manager is accepted for the callers' sake; the sheet is a plain dialog. */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private String cancelTitle;
        private String[] titles = new String[0];
        private boolean cancelableOutside = true;
        private ActionSheetListener listener;

        Builder(Context context) {
            this.context = context;
            cancelTitle = context.getString(android.R.string.cancel);
        }

        public Builder setCancelButtonTitle(String title) {
            cancelTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            this.titles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            cancelableOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionSheet show() {
            final ActionSheet sheet = new ActionSheet(context);
            sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < titles.length; i++) {
                final int index = i;
                addButton(box, titles[i]).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sheet.cancelled = false;
                        sheet.dismiss();
                        if (listener != null) {
                            listener.onOtherButtonClick(sheet, index);
                        }
                    }
                });
            }
            addButton(box, cancelTitle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sheet.dismiss();
                }
            });
            sheet.setContentView(box);
            sheet.setCanceledOnTouchOutside(cancelableOutside);
            sheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onDismiss(sheet, sheet.cancelled);
                    }
                }
            });
            Window window = sheet.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sheet.show();
            return sheet;
        }

        private Button addButton(LinearLayout box, String title) {
            Button button = new Button(context);
            button.setText(title);
            box.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return button;
        }
    }
}

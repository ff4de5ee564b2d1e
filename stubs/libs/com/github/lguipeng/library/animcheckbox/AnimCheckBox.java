// Stand-in for the AnimCheckBox library (com.github.lguipeng): a check box that reports its changes.
package com.github.lguipeng.library.animcheckbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * This stub extends the platform CheckBox, so checking shows the system box with no animation,
 * while the library draws its own animated tick.
 */
public class AnimCheckBox extends CheckBox {

    public interface OnCheckedChangeListener {
        void onChange(AnimCheckBox checkBox, boolean checked);
    }

    private OnCheckedChangeListener listener;

    public AnimCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (listener != null) {
                    listener.onChange(AnimCheckBox.this, checked);
                }
            }
        });
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }
}

// Stand-in for the RevealSwitch library (com.akash): a switch that reports its changes.
package com.akash;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.akash.revealswitch.OnToggleListener;

public class RevealSwitch extends Switch {

    private OnToggleListener listener;
    private boolean silent;

    public RevealSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                if (!silent && listener != null) {
                    listener.onToggle(on);
                }
            }
        });
    }

    public void setToggleListener(OnToggleListener listener) {
        this.listener = listener;
    }

    /** Sets the state without telling the listener; only the user's changes are reported. */
    public void setEnable(boolean on) {
        silent = true;
        setChecked(on);
        silent = false;
    }
}

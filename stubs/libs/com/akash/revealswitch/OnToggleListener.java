// Stand-in for the RevealSwitch library (com.akash): told when the user turns the switch.
package com.akash.revealswitch;

public interface OnToggleListener {

    void onToggle(boolean on);
}

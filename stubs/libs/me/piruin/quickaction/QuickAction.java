// Stand-in for the QuickAction library (me.piruin): a popup list of action items under an anchor view.
package me.piruin.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {

    public static final int VERTICAL = 1;

    public enum Animation { REFLECT }

    public interface OnActionItemClickListener {
        void onItemClick(ActionItem item);
    }

    private static int defaultColor = Color.WHITE;
    private static int defaultTextColor = Color.BLACK;

    private final Context context;
    private final LinearLayout list;
    private final PopupWindow popup;
    private final List<ActionItem> items = new ArrayList<>();
    private int dividerColor = Color.LTGRAY;
    private boolean divider;
    private OnActionItemClickListener listener;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        list = new LinearLayout(context);
        list.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        popup = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(defaultColor));
        popup.setOutsideTouchable(true);
    }

    public static void setDefaultColor(int color) {
        defaultColor = color;
    }

    public static void setDefaultTextColor(int color) {
        defaultTextColor = color;
    }

    public void setDividerColor(int color) {
        dividerColor = color;
    }

    public void setEnabledDivider(boolean enabled) {
        divider = enabled;
    }

    /**
     * The chosen animation is ignored, and the popup always uses the platform dialog animation
     * rather than the library's own animations.
     */
    public void setAnimStyle(Animation animation) {
        popup.setAnimationStyle(android.R.style.Animation_Dialog);
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        list.removeAllViews();
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (final ActionItem item : items) {
            if (divider && list.getChildCount() > 0) {
                View line = new View(context);
                line.setBackgroundColor(dividerColor);
                list.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            TextView row = new TextView(context);
            row.setText(item.getTitle());
            row.setTextColor(defaultTextColor);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.setCompoundDrawablePadding(pad);
            row.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.sticky) {
                        popup.dismiss();
                    }
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                }
            });
            list.addView(row);
        }
        // This stub shows a plain drop-down under the anchor, without the arrow pointing at it
        // that the library draws.
        popup.showAsDropDown(anchor);
    }
}

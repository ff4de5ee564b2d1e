// Stand-in for the QuickAction library (me.piruin): one entry of a popup action list.
package me.piruin.quickaction;

public class ActionItem {

    private final int actionId;
    private final String title;
    final int icon;
    boolean sticky;

    public ActionItem(int actionId, String title, int icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    /** A sticky item leaves the popup open after its click. */
    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }
}

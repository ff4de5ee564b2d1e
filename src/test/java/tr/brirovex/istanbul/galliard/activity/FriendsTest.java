/*
 * Robolectric tests of the friends screens, each signing in and starting a screen against the
 * local backend, then checking rows, toasts, dialogs and the next started activity. post calls
 * change server state before a screen opens, and server.stop turns later calls into the generic
 * connection error. Small helpers find the list, its laid-out rows and their switches, and the
 * newest showing dialog of a type. Others drive the filter popups and the pull-to-refresh gesture.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.Host;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.friends.BlockedFriends;
import tr.brirovex.istanbul.galliard.activity.friends.FriendMenu;
import tr.brirovex.istanbul.galliard.activity.friends.FriendRequests;
import tr.brirovex.istanbul.galliard.activity.friends.FriendsFind;
import tr.brirovex.istanbul.galliard.activity.friends.FriendsFindList;
import tr.brirovex.istanbul.galliard.activity.friends.MainFriendsActivity;
import tr.brirovex.istanbul.galliard.activity.friends.Messaging;
import tr.brirovex.istanbul.galliard.dialog.MyAlertDialog;
import tr.brirovex.istanbul.galliard.dialog.MyAlertDialogDark;
import tr.brirovex.istanbul.galliard.dialog.MyFriendAddDialog;
import tr.brirovex.istanbul.galliard.dialog.MyFriendSettingDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends list, friend settings, requests, blocked list, find, people to pick, add-friend dialog. */
public class FriendsTest extends Host {

    /** Sets server state the way another user's phone would: a friendship call with base64 params. */
    private static String say() {
        // Returns the latest message, then clears the toasts Robolectric has recorded so the
        // following check starts from none.
        String m = message();
        ShadowToast.reset();
        return m;
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.rvData);
    }

    /**
     * Index among the laid-out children, not an adapter position: only rows bound on screen can be
     * reached.
     */
    private static View row(Activity a, int i) {
        return list(a).getChildAt(i);
    }

    private static Switch toggle(Activity a, int i) {
        return row(a, i).findViewById(R.id.toggle);
    }

    private static void waitFor(Activity a, String text) {
        waitUntil(() -> texts(list(a)).contains(text));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T dialog(Class<T> type) {
        // Searched from the newest shown dialog back, so when a type was shown more than once, the
        // most recent one still showing is returned.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (type.isInstance(shown.get(i)) && shown.get(i).isShowing()) {
                return (T) shown.get(i);
            }
        }
        // Fails the test at once instead of handing null to a findViewById chain.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void opened(Activity from, Class<?> type) {
        // Each call pops one started activity, so consecutive opened calls check starts in the
        // order they happened.
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the filter popup and picks the items, one popup after the other. */
    private static void filter(Activity a, String... items) {
        click(a, R.id.layFilter);
        for (String item : items) {
            // Each item is looked up in the newest popup, so after the first pick the next item
            // comes from the popup that pick opened, as with Şehir then İzmir below.
            ViewGroup popup = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
            for (int i = 0; i < popup.getChildCount(); i++) {
                // Every TextView child with that exact text is clicked, not only the first.
                if (popup.getChildAt(i) instanceof TextView && item.equals(((TextView) popup.getChildAt(i)).getText().toString())) {
                    popup.getChildAt(i).performClick();
                }
            }
            waitUntil(() -> true);
        }
    }

    /** A finger pulls the content down from the top and lets go. */
    private static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The finger starts 10 px from the top and ends 390 px lower, events 50 ms apart, with the
        // last move and the up at the same point.
        float[] ys = {10, 100, 400, 400};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0);
            v.dispatchTouchEvent(e);
            // Each event is recycled once dispatched, since obtain took it from the pool.
            e.recycle();
        }
    }

    @Test
    public void friendsListTabsFilterBadgesAndOpeners() {
        signIn();
        MainFriendsActivity a = start(MainFriendsActivity.class, new Intent().putExtra("title", "Arkadaşlar"));
        waitFor(a, "Mehmet Demir");
        assertEquals("Mehmet Demir\nİstanbul\n1\n", texts(list(a)));
        assertEquals("Ayarlar\n1\n", texts(a.findViewById(R.id.top_right)));

        click(a, R.id.lay_search);
        assertTrue(a.findViewById(R.id.cancel).isShown());
        ((EditText) a.findViewById(R.id.et_search)).setText("zey");
        // zey matches nobody here, while MEH in capitals still finds Mehmet Demir, so the search
        // ignores case.
        waitUntil(() -> texts(list(a)).isEmpty());
        ((EditText) a.findViewById(R.id.et_search)).setText("MEH");
        waitFor(a, "Mehmet Demir");

        click(a, R.id.radio3);
        waitFor(a, "5 check-in");
        row(a, 0).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(Messaging.class.getName(), chat.getComponent().getClassName());
        // The chat is opened for user 2 under the friend's name.
        assertEquals("2", chat.getStringExtra("receiver_id"));
        assertEquals("Mehmet Demir", chat.getStringExtra("title"));

        click(a, R.id.laySetting);
        opened(a, FriendMenu.class);
        click(a, R.id.lay_find);
        opened(a, FriendsFind.class);
        click(a, R.id.lay_select);
        opened(a, FriendsFindList.class);
    }

    @Test
    public void closedChatAlertGoesToSettings() {
        signIn();
        // Turns on close_chat on the server before the screen opens; tapping the friend then shows
        // the alert instead of opening a chat.
        post("friendship_services/send_close_setting_request", "1", "close_chat", "1");
        MainFriendsActivity a = start(MainFriendsActivity.class);
        waitFor(a, "Mehmet Demir");
        row(a, 0).performClick();
        MyAlertDialog alert = dialog(MyAlertDialog.class);
        assertTrue(texts(alert.getWindow().getDecorView()).contains(a.getString(R.string.s_please_deactivate_close_chat_setting_option_for_this_operation)));
        alert.findViewById(R.id.positive).performClick();
        opened(a, FriendMenu.class);
    }

    @Test
    public void friendDialogRemovesAndItsDismissalReloads() {
        signIn();
        MainFriendsActivity a = start(MainFriendsActivity.class);
        waitFor(a, "Mehmet Demir");
        row(a, 0).findViewById(R.id.img_action).performClick();
        MyFriendSettingDialog d = dialog(MyFriendSettingDialog.class);
        assertTrue(texts(d.getWindow().getDecorView()).startsWith("Mehmet Demir\n"));
        d.findViewById(R.id.lay_remove).performClick();
        // The removal toast comes first; the reload that follows leaves the list empty.
        assertEquals("Arkadaşlıktan çıkarıldı.", say());
        waitUntil(() -> a.findViewById(R.id.layFalse).isShown());
        // The dialog is closed once the removal goes through.
        assertFalse(d.isShowing());
    }

    @Test
    public void findAndPickOpenBeforeTheListAnswers() {
        signIn();
        // With the server down from the start, the list call fails; say takes its error so the
        // opener checks run on a screen whose list never answered.
        server.stop();
        MainFriendsActivity a = start(MainFriendsActivity.class);
        say();
        click(a, R.id.lay_select);
        opened(a, FriendsFindList.class);
        click(a, R.id.lay_find);
        opened(a, FriendsFind.class);
    }

    @Test
    public void switchChangedAfterSignOutIsAnswered() {
        signIn();
        FriendMenu m = start(FriendMenu.class);
        waitFor(m, "Sohbeti Kapat");
        later(500);
        // Signed out after the menu loaded: the change sent by the switch is still answered, and
        // the screen falls back to its empty state.
        APP.main_user = null;
        toggle(m, 1).performClick();
        settle();
        waitUntil(() -> m.findViewById(R.id.layFalse).isShown());
    }

    @Test
    public void friendMenuSavesSwitchOpensRowsAndPullRefreshes() {
        signIn();
        FriendMenu m = start(FriendMenu.class);
        waitFor(m, "Engellenen Kişiler");
        assertEquals("Profilimi Gizle\nSohbeti Kapat\nArkadaşlık İstekleri\n1\nEngellenen Kişiler\n", texts(list(m)));
        later(500);
        // Row 1 is Sohbeti Kapat; its new state must be stored, as the fresh instance below reads
        // it back.
        toggle(m, 1).performClick();
        settle();
        FriendMenu again = start(FriendMenu.class);
        waitFor(again, "Sohbeti Kapat");
        assertTrue(toggle(again, 1).isChecked());
        assertFalse(toggle(again, 0).isChecked());

        row(m, 2).performClick();
        opened(m, FriendRequests.class);
        row(m, 3).performClick();
        opened(m, BlockedFriends.class);

        APP.main_user = null; // signed out meanwhile: the server answers no rows
        pull(m.findViewById(R.id.refreshLayout));
        waitUntil(() -> m.findViewById(R.id.layFalse).isShown());
        assertEquals(0, list(m).getChildCount());
    }

    @Test
    public void requestsAcceptRejectAndCancel() {
        signIn();
        // Requests are created on the server beforehand, so the screen opens with rows to answer.
        post("friendship_services/send_friend_request", "5", "1", "A", "tr");
        post("friendship_services/send_friend_request", "1", "4", "A", "tr");
        FriendRequests r = start(FriendRequests.class);
        waitFor(r, "Elif Çelik");
        row(r, 0).findViewById(R.id.lay_accept).performClick();
        assertEquals("Zeynep Kaya ile artık arkadaşsınız.", say());
        // Accepting drops that row, so the next row 0 is the other request.
        waitUntil(() -> !texts(list(r)).contains("Zeynep"));
        row(r, 0).findViewById(R.id.lay_reject).performClick();
        assertEquals("Elif Çelik kişisinin isteği reddedildi.", say());
        waitUntil(() -> r.findViewById(R.id.layFalse).isShown());

        // radio2 switches to a tab whose row carries a cancel button.
        click(r, R.id.radio2);
        waitFor(r, "Emre Şahin");
        row(r, 0).findViewById(R.id.lay_cancel).performClick();
        assertEquals("Arkadaşlık isteğiniz geri çekildi.", say());
        waitUntil(() -> r.findViewById(R.id.layFalse).isShown());

        MainFriendsActivity friends = start(MainFriendsActivity.class);
        // The accepted request made Zeynep Kaya a friend beside Mehmet Demir.
        waitFor(friends, "Zeynep Kaya");
        assertTrue(texts(list(friends)).contains("Mehmet Demir"));
    }

    @Test
    public void blockFromFriendDialogThenUnblockInBlockedList() {
        signIn();
        MainFriendsActivity a = start(MainFriendsActivity.class);
        waitFor(a, "Mehmet Demir");
        row(a, 0).findViewById(R.id.img_action).performClick();
        dialog(MyFriendSettingDialog.class).findViewById(R.id.lay_block).performClick();
        assertEquals("Mehmet Demir engellendi.", say());

        BlockedFriends b = start(BlockedFriends.class);
        waitFor(b, "Mehmet Demir");
        // A blocked person shows with the switch on; turning it off unblocks, as a fresh instance
        // shows.
        assertTrue(toggle(b, 0).isChecked());
        later(500);
        toggle(b, 0).performClick();
        settle();
        BlockedFriends again = start(BlockedFriends.class);
        waitFor(again, "Mehmet Demir");
        assertFalse(toggle(again, 0).isChecked());
    }

    @Test
    public void findSearchesAsYouTypeFiltersAndSends() {
        signIn();
        FriendsFind f = start(FriendsFind.class);
        click(f, R.id.lay_search);
        assertTrue(f.findViewById(R.id.cancel).isShown());
        ((EditText) f.findViewById(R.id.et_search)).setText("e");
        // waitFor matches part of the list text, so this checks these three rows in this order.
        waitFor(f, "Zeynep Kaya\nAnkara\nEmre Şahin\nİzmir\nElif Çelik\nİstanbul\n");
        filter(f, "Erkek");
        waitUntil(() -> texts(list(f)).equals("Emre Şahin\nİzmir\nDeniz Koç\nİstanbul\n"));
        filter(f, "Şehir", "İzmir");
        waitUntil(() -> texts(list(f)).equals("Emre Şahin\nİzmir\nSelin Aydın\nİzmir\n"));

        // Row 1 is Selin Aydın; the dark alert asks before the request goes out.
        row(f, 1).findViewById(R.id.img_action).performClick();
        dialog(MyAlertDialogDark.class).findViewById(R.id.positive).performClick();
        assertEquals("Selin Aydın kişisine arkadaşlık isteğiniz gönderildi.", say());
        // cancel closes the search field and brings back the search button.
        click(f, R.id.cancel);
        assertTrue(f.findViewById(R.id.lay_search).isShown());
        assertFalse(f.findViewById(R.id.cancel).isShown());
    }

    @Test
    public void peopleThreeToARowFilteredAndAsked() {
        signIn();
        FriendsFindList p = start(FriendsFindList.class);
        // Two laid-out rows hold the six people: three to a row.
        waitUntil(() -> list(p).getChildCount() == 2);
        assertEquals("Zeynep Kaya\nEmre Şahin\nElif Çelik\nBurak Öztürk\nSelin Aydın\nCan Arslan\n", texts(list(p)));
        filter(p, "Kadın");
        waitUntil(() -> texts(list(p)).equals("Zeynep Kaya\nElif Çelik\nSelin Aydın\n"));
        // lay2 is the middle cell of the first row; after the Kadın filter that is Elif Çelik.
        row(p, 0).findViewById(R.id.lay2).performClick();
        dialog(MyAlertDialogDark.class).findViewById(R.id.positive).performClick();
        assertEquals("Elif Çelik kişisine arkadaşlık isteğiniz gönderildi.", say());
    }

    @Test
    public void addFriendDialogShowsPersonAndSends() {
        signIn();
        FriendsFind f = start(FriendsFind.class);
        click(f, R.id.lay_search);
        ((EditText) f.findViewById(R.id.et_search)).setText("Emre");
        waitFor(f, "Emre Şahin\nİzmir\n");
        row(f, 0).performClick();
        MyFriendAddDialog d = dialog(MyFriendAddDialog.class);
        assertTrue(texts(d.getWindow().getDecorView()).startsWith("Emre Şahin\nİzmir\n"));
        d.findViewById(R.id.lay_send).performClick();
        // A successful send closes the dialog; shown again for the same person, the second request
        // is refused and the dialog stays open.
        waitUntil(() -> !d.isShowing());
        d.show();
        d.findViewById(R.id.lay_send).performClick();
        assertEquals("Emre Şahin kişisine zaten istek gönderdiniz.", say());
        assertTrue(d.isShowing());
    }

    @Test
    public void failedSearchLeavesTheShownPeopleWorking() {
        signIn();
        FriendsFind f = start(FriendsFind.class);
        click(f, R.id.lay_search);
        ((EditText) f.findViewById(R.id.et_search)).setText("Emre");
        waitFor(f, "Emre Şahin\nİzmir\n");
        // Stopped after the first result is shown, so only the next search fails.
        server.stop();
        ((EditText) f.findViewById(R.id.et_search)).setText("Emr");
        assertEquals(f.getString(R.string.s_unexpected_connection_error_has_occured), say());
        // The row bound from the earlier answer still opens the add dialog for Emre.
        row(f, 0).performClick();
        assertTrue(texts(dialog(MyFriendAddDialog.class).getWindow().getDecorView()).startsWith("Emre Şahin\n"));
    }

    @Test
    public void failedReloadsKeepTheShownRowsWorking() {
        signIn();
        // Sets up a block on the server so the blocked list opens with a row and a switch.
        post("friendship_services/send_blocked_user_request", "1", "2", "1");
        BlockedFriends b = start(BlockedFriends.class);
        FriendsFindList p = start(FriendsFindList.class);
        waitFor(b, "Mehmet Demir");
        waitUntil(() -> list(p).getChildCount() == 2);
        server.stop();
        String generic = b.getString(R.string.s_unexpected_connection_error_has_occured);
        pull(b.findViewById(R.id.refreshLayout));
        assertEquals(generic, say());
        pull(p.findViewById(R.id.refreshLayout));
        assertEquals(generic, say());
        // A new layout pass must still bind the six people from the last good answer.
        list(p).requestLayout();
        waitUntil(() -> true);
        assertEquals("Zeynep Kaya\nEmre Şahin\nElif Çelik\nBurak Öztürk\nSelin Aydın\nCan Arslan\n", texts(list(p)));
        later(500);
        // The switch on the row kept from before the failure still sends, and its failure shows
        // the same message.
        toggle(b, 0).performClick();
        assertEquals(generic, say());
    }

    @Test
    public void transportErrorShowsGenericMessage() {
        signIn();
        server.stop();
        String generic = RuntimeEnvironment.getApplication().getString(R.string.s_unexpected_connection_error_has_occured);
        // Carries the extras the friends list puts on its chat intent, plus a user_id; every
        // screen in the loop is started with it.
        Intent chat = new Intent().putExtra("title", "Mehmet Demir").putExtra("receiver_id", "2").putExtra("user_id", "1");
        for (Class<? extends Activity> type : List.of(MainFriendsActivity.class, FriendMenu.class, FriendRequests.class, BlockedFriends.class, FriendsFindList.class, Messaging.class)) {
            start(type, chat);
            // The screen's name is the assertion message, so a failure tells which screen missed
            // the error.
            assertEquals(type.getSimpleName(), generic, say());
        }
    }
}

/*
 * Tests the one-to-one chat screen in several cases: the seeded conversation with day headers,
 * sending a message, receiving a reply on a later refresh, a double tap on send, and a refused
 * send to someone who blocked the user. Each test compares the conversation as text built from the
 * ListView adapter's views, with each row tagged by its side. Background work is steered by
 * swapping the AsyncTask executor and by advancing time with later, which the tests use to trigger
 * the screen's refresh after 3000 ms.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;


import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.Host;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.friends.Messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The chat with a friend. */
public class ChatTest extends Host {

    /**
     * Each message line ends with its HH:MM time; header lines have none, because rows() adds
     * nothing when a row lacks a date view.
     */
    private static final String SEEDED = "= 10 May 2024\n"
            + "> Merhaba Mehmet, bu akşam kahveye gelir misin? 14:02\n"
            + "< Olur, 19:00 gibi Beyoğlu'nda buluşalım. 14:05\n"
            + "= Dün\n"
            + "< Günaydın! Dün çok keyifliydi. 09:15\n";

    /** Sets server state the way another user's phone would: a friendship call with base64 params. */
    /** Opens the chat with Mehmet the way the friends list does. */
    private static Messaging open() {
        signIn();
        // receiver_id "2" is the friend and user_id "1" is the signed-in side; the image points at
        // a path on the test server.
        return start(Messaging.class, new Intent().putExtra("title", "Mehmet Demir").putExtra("receiver_id", "2")
                .putExtra("user_id", "1").putExtra("image", APP.path + "/img/mehmet.png"));
    }

    /** The rows as shown: "=" day header, ">" own bubble (right), "<" friend's bubble (left). */
    private static String rows(Messaging m) {
        ListView list = m.findViewById(R.id.list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is requested straight from the adapter rather than read from
            // on-screen children, so rows scrolled out of view are counted too. A right-aligned
            // row with text "Selam" and time 14:02 renders as "> Selam 14:02".
            View v = list.getAdapter().getView(i, null, list);
            TextView date = v.findViewById(R.id.date);
            // A row without a date view is a day header; otherwise END gravity on its root
            // LinearLayout marks the user's own bubble.
            String side = date == null ? "=" : (((LinearLayout) v).getGravity() & Gravity.END) == Gravity.END ? ">" : "<";
            sb.append(side).append(' ').append(((TextView) v.findViewById(R.id.text)).getText());
            sb.append(date == null ? "" : " " + date.getText()).append('\n');
        }
        return sb.toString();
    }

    private static String online(Messaging m) {
        return ((TextView) m.findViewById(R.id.tv_online)).getText().toString();
    }

    @Test
    public void chatShowsDaysBothSidesSendsAndRefreshes() {
        Messaging m = open();
        // The history and the friend's status both load asynchronously, so they are polled
        // together; the friend starts offline.
        waitUntil(() -> rows(m).equals(SEEDED) && online(m).equals("Çevrimdışı"));
        assertEquals("Mehmet Demir", ((TextView) m.findViewById(R.id.tv_baslik)).getText().toString());

        EditText et = m.findViewById(R.id.et_message);
        et.setText("Selam");
        m.findViewById(R.id.img_send).performClick();
        // The first message of the day comes under a new "Bugün" header, and the input must be
        // cleared after sending.
        waitUntil(() -> rows(m).startsWith(SEEDED + "= Bugün\n> Selam "));
        assertEquals("", et.getText().toString());

        // The reply is written as if sent from user 2 to user 1, with the text base64-encoded.
        // Advancing 3000 ms lets the screen refresh, after which the reply shows on the left and
        // the status reads online.
        post("friendship_services/send_chat_message", "2", "1", APP.base64Encode("Geliyorum"));
        later(3000);
        waitUntil(() -> rows(m).matches("(?s).*\n> Selam \\d\\d:\\d\\d\n< Geliyorum \\d\\d:\\d\\d\n") && online(m).equals("Çevrimiçi"));
    }

    @Test
    public void sendTappedTwiceSendsOnceAndPollsOnce() {
        Messaging m = open();
        waitUntil(() -> rows(m).equals(SEEDED));
        List<Runnable> held = new ArrayList<>(); // the send waits until the second tap is in
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ((EditText) m.findViewById(R.id.et_message)).setText("Selam");
        View send = m.findViewById(R.id.img_send);
        send.performClick();
        long t = SystemClock.uptimeMillis(); // a finger taps it again while the send runs
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A raw DOWN then UP at (1,1) goes through the view's own touch handling, as a finger
            // would.
            send.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        }
        // later(0) runs whatever the second tap queued on the main thread before the held send is
        // released.
        later(0);
        AtomicInteger fetches = new AtomicInteger();
        // From here each task handed to AsyncTask is counted and then run serially; the held send
        // goes straight to the serial executor, so it is not counted.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            fetches.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(r);
        });
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        waitUntil(() -> rows(m).contains("> Selam "));
        // Splitting on the marker gives one more part than it has occurrences, so length - 1 equal
        // to 1 proves a single bubble.
        assertEquals(1, rows(m).split("> Selam ").length - 1);

        fetches.set(0); // the polls are counted, not run, so none outlives this test
        ShadowPausedAsyncTask.overrideExecutor(r -> fetches.incrementAndGet());
        later(3000);
        // One refresh in 3000 ms; a second refresh loop started by the double tap would make the
        // count 2.
        assertEquals(1, fetches.get());
    }

    @Test
    public void sendToWhoBlockedYouIsRefusedWithTheReason() {
        // User 2 blocks user 1 before the chat opens, so a send must show the refusal, keep the
        // typed text and leave the rows unchanged.
        post("friendship_services/send_blocked_user_request", "2", "1", "1");
        Messaging m = open();
        waitUntil(() -> rows(m).equals(SEEDED));
        EditText et = m.findViewById(R.id.et_message);
        et.setText("Selam");
        m.findViewById(R.id.img_send).performClick();
        assertEquals("Bu kişiyle mesajlaşamazsınız.", message());
        assertEquals("Selam", et.getText().toString());
        assertEquals(SEEDED, rows(m));
    }
}

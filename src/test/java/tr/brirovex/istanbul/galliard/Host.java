package tr.brirovex.istanbul.galliard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import tr.brirovex.istanbul.galliard.model.User;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the backend stand-in on a free loopback port, and the host's moves. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    protected BackendServer server;

    @Before
    public void startServer() {
        server = BackendServer.start(0);
        APP.path = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The user a sign-in leaves behind (seeded user 1). */
    protected static void signIn() {
        APP.main_user = new User("1", "Ayşe", "Yılmaz", "ayse@ornek.com", "", "5321112233", "İstanbul", "2", "Sifre123");
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        return start(expected, intent);
    }

    /** Runs the main looper until the condition holds (background calls finish on real threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    /** What another user's app (or the server's other side) sends: the endpoint with param1..N. */
    protected static void post(String endpoint, String... params) {
        List<Pair<String, String>> pairs = new ArrayList<>();
        for (int i = 0; i < params.length; i++) {
            pairs.add(new Pair<>("param" + (i + 1), APP.base64Encode(params[i])));
        }
        APP.post(pairs, APP.path + "/" + endpoint + ".php");
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits until the progress dialog shown last is gone (the screen's call is done). */
    protected static void settle() {
        Dialog busy = ShadowDialog.getLatestDialog();
        waitUntil(() -> !busy.isShowing());
    }

    protected static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for a message shown by APP.show_status and returns it. */
    protected static String message() {
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view", view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All texts that show under the view, one line each. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    protected static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}

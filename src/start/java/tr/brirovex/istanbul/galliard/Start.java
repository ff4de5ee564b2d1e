/*
 * Everything runs in one test method: it launches the launcher activity, then makes up to five
 * hops to the activity each screen starts. It calls settle between steps so background replies and
 * posted UI work arrive first. Texts are collected by a depth-first walk of the visible views, and
 * the final screen is drawn to a bitmap.
 */
package tr.brirovex.istanbul.galliard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;
import tr.brirovex.istanbul.galliard.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the backend stand-in on a loopback port, points the app's
 * server setting at it, launches the launcher activity under Robolectric as the system would,
 * follows the activities it starts, prints the texts that show and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        // Set before any activity is built, so the first screen's requests already go to the
        // loopback server.
        APP.path = server.url();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The hops are capped at five, so screens that keep starting others cannot loop forever,
        // and a null next intent ends the loop early.
        for (int i = 0; i < 5; i++) {
            settle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // An intent without a component is opened as a bare Activity; otherwise the named
            // class is loaded and built with the intent's extras.
            activity = Robolectric.buildActivity(next.getComponent() == null ? Activity.class
                    : Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(root);
        // Each side is at least 1 because createBitmap rejects zero sizes, for example a root that
        // is still 0x0 before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        settle(); // images fade in from the first draw on
        // The second draw stores the finished fade in the PNG rather than the first frame.
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
        server.stop();
    }

    private static void settle() throws InterruptedException {
        // Ten rounds of 100 ms looper idle plus 100 ms real sleep give about 1 s of looper time
        // and 1 s of wall time for worker threads to post their results.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

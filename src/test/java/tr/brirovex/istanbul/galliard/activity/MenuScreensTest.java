/*
 * Robolectric tests of the QR code, user agreement, help, notification and notification setting
 * screens, each started with a titled intent against the local backend. Rows are read after
 * forcing a 1080 by 4000 layout, QR images are decoded with ZXing to compare codes, and web pages
 * are read from the data last loaded into the WebView. Failure and lifecycle tests reload by
 * pausing and resuming, stop the server, or point APP.path at a throwaway server. They can also
 * hold AsyncTask work in a paused executor to order background and main-thread steps.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.Host;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.menu.Bildirimler;
import tr.brirovex.istanbul.galliard.activity.menu.InfoActivity;
import tr.brirovex.istanbul.galliard.activity.menu.NotificationSetting;
import tr.brirovex.istanbul.galliard.activity.menu.PracticalDetail;
import tr.brirovex.istanbul.galliard.activity.menu.PracticalSolution;
import tr.brirovex.istanbul.galliard.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** QR code, user agreement, help, notifications and their settings. */
public class MenuScreensTest extends Host {

    private static Intent titled(Class<?> screen, String title) {
        // Every screen here is started with this; the agreement test shows the title reaching
        // tvTitle.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("title", title);
    }

    /** The row at that position, laid out as on screen. */
    private static View row(RecyclerView list, int position) {
        // A fixed exact measure and layout bind the rows even when the list has not been laid out
        // on its own; 4000 px tall leaves room for the rows these tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // A position with no bound holder fails here with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Rows on screen (the adapters' lists fill in the background before the rows follow). */
    private static int count(RecyclerView list) {
        return list.getChildCount();
    }

    private static Bitmap bitmap(ImageView img) {
        // Null when no drawable is set, which is how the tests see a cleared code; any other
        // drawable type fails the cast.
        return img.getDrawable() == null ? null : ((BitmapDrawable) img.getDrawable()).getBitmap();
    }

    /** What the QR image on screen reads as. */
    private static String qr(ImageView img) {
        Bitmap b = bitmap(img);
        // All pixels are copied row by row, with the width as stride, into the ARGB array the
        // luminance source expects.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        } catch (Exception e) {
            // Any decode failure, such as no code found, fails the test with its cause.
            throw new AssertionError(e);
        }
    }

    private static String webPage(Activity activity, int id) {
        WebView web = activity.findViewById(id);
        // The page is filled through loadDataWithBaseURL, so its HTML is read from the last such
        // call once one has happened.
        waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void qrCodeIsDrawnAndRenewedAfterTheCountdown() {
        signIn();
        QrCodeActivity screen = start(QrCodeActivity.class, titled(QrCodeActivity.class, "QR Kod"));
        ImageView img = screen.findViewById(R.id.img);
        TextView second = screen.findViewById(R.id.second);
        waitUntil(() -> bitmap(img) != null);
        String first = qr(img);
        assertTrue(first.startsWith("U1-"));
        assertEquals("15", second.getText().toString());

        later(6000);
        // Six seconds on, the countdown has moved but not reached 0, and the same code is still
        // drawn.
        int left = Integer.parseInt(second.getText().toString());
        assertTrue(left > 0 && left < 15);
        assertEquals(first, qr(img));

        // Half-second steps: the new code's countdown starts one second after it is drawn.
        waitUntil(() -> {
            later(500);
            return !first.equals(qr(img));
        });
        assertTrue(qr(img).startsWith("U1-"));
        assertEquals("15", second.getText().toString());
    }

    @Test
    public void qrRefusalAndBrokenAnswerClearTheCode() {
        signIn();
        ActivityController<QrCodeActivity> screen = Robolectric.buildActivity(QrCodeActivity.class, titled(QrCodeActivity.class, "QR Kod")).setup();
        ImageView img = screen.get().findViewById(R.id.img);
        waitUntil(() -> bitmap(img) != null);

        // An unknown user 99 makes the next load be refused: the code is cleared, a toast explains
        // and the countdown shows 0.
        APP.main_user = new User("99", "Yok", "Kişi", "yok@ornek.com", "", "5000000000", "İstanbul", "1", "x");
        // Pausing and resuming loads the code again for the current APP.main_user.
        screen.pause().resume();
        waitUntil(() -> bitmap(img) == null);
        assertEquals("QR kod için giriş yapmalısınız.", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ((TextView) screen.get().findViewById(R.id.second)).getText().toString());

        signIn();
        screen.pause().resume();
        waitUntil(() -> bitmap(img) != null);
        // The second failure path: with the server gone, the code is cleared with the generic
        // connection message.
        server.stop();
        screen.pause().resume();
        waitUntil(() -> bitmap(img) == null);
        assertEquals(screen.get().getString(R.string.s_unexpected_connection_error_has_occured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrLeftDuringTheFetchStartsNoCountdown() {
        signIn();
        ActivityController<QrCodeActivity> screen = Robolectric.buildActivity(QrCodeActivity.class, titled(QrCodeActivity.class, "QR Kod")).setup();
        // Stopped right after setup while the fetch is still under way; the code is still drawn,
        // but no countdown runs, so three seconds later it still reads 15.
        screen.pause().stop();
        ImageView img = screen.get().findViewById(R.id.img);
        waitUntil(() -> bitmap(img) != null);
        later(3000);
        assertEquals("15", ((TextView) screen.get().findViewById(R.id.second)).getText().toString());
    }

    @Test
    public void userAgreementShowsTheContract() {
        InfoActivity info = start(InfoActivity.class, titled(InfoActivity.class, "Kullanıcı Sözleşmesi"));
        assertEquals("Kullanıcı Sözleşmesi", text(info.getWindow().getDecorView(), R.id.tvTitle));
        assertTrue(webPage(info, R.id.webView1).contains("<h3>Kullanıcı Sözleşmesi</h3><p>Uygulamayı kullanan"));
    }

    @Test
    public void helpListOpensTheChosenPage() {
        PracticalSolution help = start(PracticalSolution.class, titled(PracticalSolution.class, "Yardım"));
        RecyclerView list = help.findViewById(R.id.list);
        // count only sees laid-out rows, so this waits for rows on screen, not just a filled
        // adapter.
        waitUntil(() -> count(list) == 3);
        assertEquals("Check-in nasıl yapılır?", text(row(list, 0), R.id.title));
        // The second help row's title opens its detail page with that row's title and HTML.
        row(list, 1).findViewById(R.id.title).performClick();
        PracticalDetail page = next(help, PracticalDetail.class);
        assertEquals("Ödeme kodu nerede?", text(page.getWindow().getDecorView(), R.id.tvTitle));
        assertTrue(webPage(page, R.id.myWeb).contains("<body><p>Ödeme kodu hesap fişinizde yazar"));
    }

    @Test
    public void notificationsListAndRemoveOneInEditMode() {
        signIn();
        Bildirimler screen = start(Bildirimler.class, titled(Bildirimler.class, "Bildirimler"));
        RecyclerView list = screen.findViewById(R.id.rvData);
        waitUntil(() -> count(list) == 3);
        View first = row(list, 0);
        assertEquals("Hoş geldiniz", text(first, R.id.tvTitle));
        assertEquals("Uygulamamıza hoş geldiniz, ilk kahveniz bizden!", text(first, R.id.tvText));
        assertEquals("01.05.2024", text(first, R.id.tvDate));
        // ibRemove stays hidden until bEdit switches to edit mode, whose button then reads s_save.
        assertFalse(first.findViewById(R.id.ibRemove).isShown());

        click(screen, R.id.bEdit);
        assertEquals(screen.getString(R.string.s_save), text(screen.getWindow().getDecorView(), R.id.bEdit));
        row(list, 0).findViewById(R.id.ibRemove).performClick();
        // The removed row is gone once the server answers and the list reloads; the rows left keep
        // their remove buttons.
        waitUntil(() -> count(list) == 2);
        assertEquals("Yeni menü", text(row(list, 0), R.id.tvTitle));
        assertTrue(row(list, 0).findViewById(R.id.ibRemove).isShown());
    }

    @Test
    public void rowsStayAsTheyWereUntilTheReloadIsHandedOver() {
        signIn();
        Bildirimler screen = start(Bildirimler.class, titled(Bildirimler.class, "Bildirimler"));
        RecyclerView list = screen.findViewById(R.id.rvData);
        waitUntil(() -> count(list) == 3);
        click(screen, R.id.bEdit);
        // AsyncTask work now waits in this executor until runAll, so each background step can be
        // released apart from the main looper.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        row(list, 0).findViewById(R.id.ibRemove).performClick();
        // Runs the removal request only; its answer is not yet on the main thread.
        background.runAll();
        // the removal's answer starts the reload, whose answer comes before the list lays out again
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        list.requestLayout();
        // The reload's answer is still queued on the main looper, so a fresh layout must bind the
        // three old rows, Kampanya third, not a mix of old and new.
        assertEquals("Kampanya", text(row(list, 2), R.id.tvTitle));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper hands the answer over, the list shows the two remaining rows.
        assertEquals(2, count(list));
        assertEquals("Yeni menü", text(row(list, 0), R.id.tvTitle));
    }

    @Test
    public void noNotificationsShowsTheEmptyState() {
        // User 3 has no notifications on the backend, so the screen shows only its empty state,
        // without the edit button.
        APP.main_user = new User("3", "Zeynep", "Kaya", "zeynep@ornek.com", "", "05343334455", "Ankara", "2", "Sifre345");
        Bildirimler screen = start(Bildirimler.class, titled(Bildirimler.class, "Bildirimler"));
        waitUntil(() -> screen.findViewById(R.id.layFalse).isShown());
        assertFalse(screen.findViewById(R.id.layTrue).isShown());
        assertFalse(screen.findViewById(R.id.bEdit).isShown());
    }

    @Test
    public void removingAGoneNotificationShowsTheRefusal() {
        signIn();
        Bildirimler screen = start(Bildirimler.class, titled(Bildirimler.class, "Bildirimler"));
        RecyclerView list = screen.findViewById(R.id.rvData);
        waitUntil(() -> count(list) == 3);
        // removed elsewhere meanwhile
        post("notifications/remove_notification_request", "1", "1");
        click(screen, R.id.bEdit);
        row(list, 0).findViewById(R.id.ibRemove).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvDetail) != null);
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("Bildirim bulunamadı.", text(message.getWindow().getDecorView(), R.id.tvDetail));
        // The refusal leaves all three rows in place.
        assertEquals(3, count(list));
    }

    private static int icon(View row) {
        // The drawable resource id the status image was made from: on or off.
        return shadowOf(((ImageView) row.findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationSettingIsSavedOnTheServer() {
        signIn();
        NotificationSetting screen = start(NotificationSetting.class, titled(NotificationSetting.class, "Bildirim Ayarları"));
        RecyclerView list = screen.findViewById(R.id.list);
        waitUntil(() -> count(list) == 3);
        assertEquals("Arkadaşlık istekleri", text(row(list, 2), R.id.tvName));
        assertEquals(R.drawable.off, icon(row(list, 2)));
        assertEquals(R.drawable.on, icon(row(list, 0)));

        row(list, 2).findViewById(R.id.ivStatus).performClick();
        waitUntil(() -> icon(row(list, 2)) == R.drawable.on);

        // A fresh screen reads row 2 as on, so the change was stored on the server, not only in
        // the row.
        NotificationSetting again = start(NotificationSetting.class, titled(NotificationSetting.class, "Bildirim Ayarları"));
        RecyclerView list2 = again.findViewById(R.id.list);
        waitUntil(() -> count(list2) == 3);
        assertEquals(R.drawable.on, icon(row(list2, 2)));
    }

    @Test
    public void settingsReloadWithAnEmptyListKeepsTheRowsShown() throws IOException {
        signIn();
        NotificationSetting screen = start(NotificationSetting.class, titled(NotificationSetting.class, "Bildirim Ayarları"));
        RecyclerView list = screen.findViewById(R.id.list);
        waitUntil(() -> count(list) == 3);
        // a server whose every answer holds an empty list
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            // Every path gets the base64 of JSON whose part1 list is empty.
            byte[] b = APP.base64Encode("{\"part1\":[],\"part2\":\"\"}").getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        empty.start();
        APP.path = "http://127.0.0.1:" + empty.getAddress().getPort();
        row(list, 2).findViewById(R.id.ivStatus).performClick();
        // The screen treats the empty answer as a failure and shows the generic connection
        // message.
        assertEquals(screen.getString(R.string.s_unexpected_connection_error_has_occured), message());
        // Stopped at once, with no delay for open exchanges.
        empty.stop(0);

        // Pointing APP.path back at the backend must be enough: row 2 is still shown and its
        // switch works again.
        APP.path = server.url();
        assertEquals("Arkadaşlık istekleri", text(row(list, 2), R.id.tvName));
        row(list, 2).findViewById(R.id.ivStatus).performClick();
        waitUntil(() -> icon(row(list, 2)) == R.drawable.on);
    }
}

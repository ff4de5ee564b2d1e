/*
 * Robolectric tests of the feedback form (home entry 2) and the ratings page (home entry 3), run
 * against the local backend through the Host helpers. Rows are found by their visible text with
 * step, stars are set by synthetic taps in rate, and what the form sent is read back from the
 * backend's stored feedbacks with sent. Send tests build on filledForm, open a group, rate, then
 * click send; the connection tests stop the server before the call that must fail.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;

import backend.BackendServer;
import siclo.com.ezphotopicker.api.EZPhotoPickActivity;
import tr.brirovex.istanbul.galliard.Host;
import tr.brirovex.istanbul.galliard.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.brirovex.istanbul.galliard.activity.CatalogTest.fromHome;
import static tr.brirovex.istanbul.galliard.activity.CatalogTest.shows;
import static tr.brirovex.istanbul.galliard.activity.CatalogTest.tap;

/** The feedback form and the feedback ratings. */
@Config(qualifiers = "w411dp-h891dp")
public class FeedbackTest extends Host {

    /** The row of the step with that text: its text, rating bar and smiley. */
    private static View step(View root, String text) {
        // Depth-first, children in order: the first TextView whose whole text equals the given one
        // wins, and its parent is taken as the row; null when no view carries that text.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (View) root.getParent();
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = step(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the given star of the step's rating bar. */
    private static void rate(Activity a, String text, int stars) {
        // The bar must be laid out first: with a width of 0, every star count maps to the left
        // padding.
        waitUntil(() -> step(a.getWindow().getDecorView(), text) != null
                && step(a.getWindow().getDecorView(), text).findViewById(R.id.rating_bar).getWidth() > 0);
        View bar = step(a.getWindow().getDecorView(), text).findViewById(R.id.rating_bar);
        // Lands 70% of the way across that star's fifth of the content width, away from both
        // borders; with no padding and a width of 500, stars 3 gives 500 * 2.7 / 5 = 270, inside
        // 200 to 300.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.3f) / 5;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        waitUntil(() -> true);
    }

    /**
     * Fills everything the send asks for, acb included: without acb the send is refused with
     * feed6, as formAsksForNameMailPhoneThenContract shows.
     */
    private static FeedBackNew filledForm() {
        FeedBackNew form = fromHome(2, FeedBackNew.class);
        shows(form, R.id.rvData, "Servis\nLezzet\nGenel Görüş\n");
        type(form, R.id.editName, "Ayşe Yılmaz");
        type(form, R.id.editMail, "ayse@ornek.com");
        type(form, R.id.editPhone, "05321112233");
        click(form, R.id.acb);
        return form;
    }

    /** What the backend stand-in stored of each feedback sent: ratings, comment, name, mail, phone, branch, flag, file. */
    @SuppressWarnings("unchecked")
    private List<String[]> sent() throws Exception {
        // Reflection reaches the private field on the server instance inherited from Host; the
        // list itself is returned, so later sends show up in it too.
        Field field = BackendServer.class.getDeclaredField("feedbacks");
        field.setAccessible(true);
        return (List<String[]>) field.get(server);
    }

    @Test
    public void formRatesEveryStepAndSends() throws Exception {
        FeedBackNew form = filledForm();
        click(form, R.id.tvRead);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("kişisel veriler"));
        ShadowDialog.getLatestDialog().dismiss();
        // Row 1 is the Lezzet group; tapping it lists its two steps under it so they can be rated.
        tap(form, R.id.rvData, 1);
        // the last rows: their step ids follow the groups
        rate(form, "Yemeklerin lezzeti", 3);
        rate(form, "Sunum", 5);
        ImageView smile = step(form.rvData, "Sunum").findViewById(R.id.img_smile);
        // A five-star rating switches the row's smiley to sml5.
        assertEquals(R.drawable.sml5, shadowOf(smile.getDrawable()).getCreatedFromResId());
        type(form, R.id.editComment, "Çok güzeldi");
        click(form, R.id.laySend);
        assertEquals("Görüşleriniz için teşekkür ederiz.", message());
        // Pairs are step id and stars, joined by [#] and separated by [##]; the steps of the
        // closed group, 11 and 12, still go out with 0.
        assertEquals("11[#]0[##]12[#]0[##]21[#]3[##]22[#]5|Çok güzeldi|Ayşe Yılmaz|ayse@ornek.com|05321112233|Merkez Şube|1|NOIMG|",
                String.join("|", java.util.Arrays.copyOf(sent().get(0), 9)));
    }

    @Test
    public void formRowsStayOnceAndRateTheirStepAfterARebind() throws Exception {
        FeedBackNew form = filledForm();
        tap(form, R.id.rvData, 1);
        // Rebinding with the group open must neither repeat its step rows nor mix up which step
        // each rating bar belongs to.
        form.feedbackGroupAdapter.notifyDataSetChanged();
        shows(form, R.id.rvData, "Servis\nLezzet\nYemeklerin lezzeti\nSunum\nGenel Görüş\n");
        rate(form, "Sunum", 4);
        click(form, R.id.laySend);
        message();
        assertEquals("11[#]0[##]12[#]0[##]21[#]0[##]22[#]4", sent().get(0)[0]);
    }

    @Test
    public void formAsksForNameMailPhoneThenContract() throws Exception {
        FeedBackNew form = fromHome(2, FeedBackNew.class);
        int[] fields = {R.id.editName, R.id.editMail, R.id.editPhone};
        int[] asks = {R.string.feed1, R.string.feed2, R.string.feed3};
        // Each round sends with one more field filled: empty name asks for feed1, then mail for
        // feed2, then phone for feed3, each typed as x before the next send.
        for (int i = 0; i < 3; i++) {
            click(form, R.id.laySend);
            assertEquals(form.getString(R.string.s_please_enter_x, form.getString(asks[i])), message());
            type(form, fields[i], "x");
        }
        click(form, R.id.laySend);
        assertEquals(form.getString(R.string.feed6), message());
        assertTrue(sent().isEmpty());
    }

    @Test
    public void cameraPhotoGoesWithTheForm() throws Exception {
        FeedBackNew form = filledForm();
        form.img.performClick();
        Intent pick = shadowOf(form).peekNextStartedActivityForResult().intent;
        // Granted before the picker starts; its first started activity is then the camera capture.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        EZPhotoPickActivity picker = next(form, EZPhotoPickActivity.class);
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes its picture where it was told
        try (InputStream png = new URL(server.url() + "/img/foto.png").openStream()) {
            // Bytes fetched from the backend's foto.png are registered for the uri the capture
            // intent named, so the picker can read them through its content resolver.
            shadowOf(picker.getContentResolver()).registerInputStream(
                    (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new ByteArrayInputStream(png.readAllBytes()));
        }
        // The camera answers the picker first, then the picker's own result code and data are
        // handed on to the form for the original request.
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, new Intent());
        shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        click(form, R.id.laySend);
        message();
        String[] sent = sent().get(0);
        // With a picture the flag is SETIMG instead of NOIMG, followed by a .jpg name and a
        // positive number.
        assertEquals("SETIMG", sent[7]);
        assertTrue(sent[8].endsWith(".jpg"));
        assertTrue(Integer.parseInt(sent[9]) > 0);
    }

    @Test
    public void sendWithoutConnectionTells() throws Exception {
        FeedBackNew form = filledForm();
        server.stop();
        click(form, R.id.laySend);
        assertEquals(form.getString(R.string.s_unexpected_connection_error_has_occured), message());
    }

    @Test
    public void ratingsPageWithoutConnectionTells() {
        server.stop();
        FeedBackActivity page = fromHome(3, FeedBackActivity.class);
        assertEquals(page.getString(R.string.s_unexpected_connection_error_has_occured), message());
    }

    @Test
    public void ratingsAreKeptInTheSummary() {
        FeedBackActivity page = fromHome(3, FeedBackActivity.class);
        ExpandableListView list = page.lvWays;
        waitUntil(() -> list.getExpandableListAdapter() != null);
        // Flat positions of the headers: clicking 1 first opens the second group while all are
        // closed, then 0 opens the first, whose children follow it. Opening 0 first would push the
        // second header past 1.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 0, 0);
        rate(page, "Servis hızı", 4);
        rate(page, "Sunum", 2);
        rate(page, "Karşılama ve ilgi", 5);
        click(page, R.id.laySend);
        // The page reports its summary with [-] and [--] instead of the form's separators; unrated
        // step 21 stays 0.
        assertEquals("11[-]5[--]12[-]4[--]21[-]0[--]22[-]2", message());
        click(page, R.id.layClose);
        assertTrue(page.isFinishing());
    }
}

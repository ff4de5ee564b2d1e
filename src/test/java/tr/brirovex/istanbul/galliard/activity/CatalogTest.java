/*
 * Exercises the catalog screens reached from home: the tabbed menu with its category, subcategory
 * and product lists, the product detail card, the hits ranking and the web page. Most tests open a
 * screen through the home list. They then compare the text of a whole list as one newline-joined
 * string, polling until the asynchronous loads have filled it. Failure cases stop the server or
 * hold background tasks to check that progress dialogs close and that lists already shown are
 * kept. One test edits the server's seeded rows by reflection before a screen loads them.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import tr.brirovex.istanbul.galliard.Host;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Menu, product detail, hits, web page. A phone's screen, so that the lists show whole. */
@Config(qualifiers = "w411dp-h891dp")
public class CatalogTest extends Host {

    /** Opens the home entry at that row, as a user does. */
    static <T extends Activity> T fromHome(int row, Class<T> type) {
        // A row gets a view holder only once it is laid out, so the row is scrolled to and waited
        // for before the click.
        MainNewActivity home = start(MainNewActivity.class);
        RecyclerView list = home.findViewById(R.id.rvData);
        list.scrollToPosition(row);
        waitUntil(() -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return next(home, type);
    }

    /** Waits until the list's rows show these texts. */
    static void shows(Activity a, int id, String expected) {
        View list = a.findViewById(id);
        // The list is polled first so it has time to fill. If the wait fails with an
        // AssertionError, assertEquals repeats the check so the failure shows the expected and
        // actual text instead of a bare timeout.
        try {
            waitUntil(() -> texts(list).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, texts(list));
        }
    }

    /**
     * Clicks the llRootButton child rather than the row itself, so every list tapped here needs
     * that view. The helper waits for the holder but does not scroll, so the row must already be
     * on screen; the phone-sized config keeps the lists whole.
     */
    static void tap(Activity a, int id, int row) {
        RecyclerView list = a.findViewById(id);
        waitUntil(() -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.llRootButton).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the controller's string form, which the tests search for the image path; a missing
     * controller gives the text "null".
     */
    private static String image(Object drawee) {
        return String.valueOf(((SimpleDraweeView) drawee).getController());
    }

    /** The menu on its first tab; product names break at #/#, descriptions end at _#_. */
    private MenuActivity menu() {
        // Home row 0 is the menu. Waiting until the product list reads exactly the first tab's two
        // products means that later taps find loaded rows.
        MenuActivity menu = fromHome(0, MenuActivity.class);
        shows(menu, R.id.rvProduct, SERPME + VEGAN);
        return menu;
    }

    /**
     * Each row contributes one line per visible text view, so rows differ in line count: the vegan
     * row has a description line, while the Sucuklu row later has none.
     */
    private static final String SERPME = "Serpme\nKahvaltı\nİki kişilik, peynir tabağı, reçeller, sıcaklar.\n450 ₺\n",
            VEGAN = "Vegan Kahvaltı\nHumus, avokado, sebzeler.\n320 ₺\n";

    @Test
    public void menuShowsTabListsAndOpensProduct() {
        MenuActivity menu = menu();
        // The tab header arrives as HTML loaded with a base URL, and the tab's video path is the
        // server URL plus the media path.
        assertTrue(shadowOf((WebView) menu.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data.contains("Kahvaltı Menüsü"));
        assertEquals(server.url() + "/media/kahvalti.mp4", shadowOf(menu.videoView).getVideoPath());
        shows(menu, R.id.rvCategory, "Serpme Kahvaltı\nYumurtalar\n");
        shows(menu, R.id.rvSubCategory, "Klasik\nVegan\n");
        // Row 1 is the vegan product, so the detail screen must open on it.
        tap(menu, R.id.rvProduct, 1);
        ProductDetail detail = next(menu, ProductDetail.class);
        assertEquals("Vegan Kahvaltı", text(detail, R.id.tvName));
    }

    @Test
    public void categoryAndSubcategoryTapsReloadTheLists() {
        MenuActivity menu = menu();
        // a category without subcategories clears them
        tap(menu, R.id.rvCategory, 1);
        shows(menu, R.id.rvProduct, "Menemen\nDomates, biber, yumurta.\n140 ₺\nSucuklu Yumurta\n160 ₺\n");
        shows(menu, R.id.rvSubCategory, "");

        // tv3 is another tab; switching to it reloads the categories and the first category's
        // subcategories.
        click(menu, R.id.tv3);
        shows(menu, R.id.rvCategory, "Kahveler\nSoğuk İçecekler\n");
        shows(menu, R.id.rvSubCategory, "Espresso Bazlı\nDemleme\n");
        // Tapping the second subcategory limits the products to that subcategory.
        tap(menu, R.id.rvSubCategory, 1);
        shows(menu, R.id.rvProduct, "Filtre Kahve\nGünün çekirdeği.\n75 ₺\n");
        // a subcategory tap keeps the subcategories
        shows(menu, R.id.rvSubCategory, "Espresso Bazlı\nDemleme\n");
        tap(menu, R.id.rvProduct, 0);
        assertEquals("Filtre Kahve", text(next(menu, ProductDetail.class), R.id.tvName));
    }

    @Test
    public void headerFailureDismissesProgressAndTells() {
        // With the server stopped, the header request fails. The latest dialog must be the
        // progress dialog, now dismissed, and the connection error must be the message shown.
        server.stop();
        fromHome(0, MenuActivity.class);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof TransparentProgressDialog);
        assertEquals(progress.getContext().getString(R.string.s_unexpected_connection_error_has_occured), message());
        assertFalse(progress.isShowing());
    }

    @Test
    public void failedTabKeepsTheListsThatShow() {
        MenuActivity menu = menu();
        // After a tab switch fails, the earlier lists must stay. A category tap made after that
        // failure must not clear them either; settle is called before the checks so that any work
        // the tap started has run.
        server.stop();
        click(menu, R.id.tv2);
        assertEquals(menu.getString(R.string.s_unexpected_connection_error_has_occured), message());
        tap(menu, R.id.rvCategory, 1);
        settle();
        shows(menu, R.id.rvCategory, "Serpme Kahvaltı\nYumurtalar\n");
        shows(menu, R.id.rvProduct, SERPME + VEGAN);
    }

    @Test
    public void productDetailCardFollowsTheTappedRow() {
        MenuActivity menu = menu();
        // The first product has a group label and an image, so the card shows layGroup and imgNew
        // and hides the video. The related list repeats names and prices without descriptions.
        tap(menu, R.id.rvProduct, 0);
        ProductDetail detail = next(menu, ProductDetail.class);
        assertEquals("Serpme\nKahvaltı", text(detail, R.id.tvName));
        assertEquals("450 ₺", text(detail, R.id.tvPrice));
        assertEquals("İki kişilik, peynir tabağı, reçeller, sıcaklar.", text(detail, R.id.tvDetail));
        assertTrue(detail.layGroup.isShown());
        assertEquals("Şefin Önerisi", text(detail, R.id.tvGroup));
        assertTrue(detail.imgNew.isShown());
        assertFalse(detail.videoView.isShown());
        shows(detail, R.id.rvData, "Serpme\nKahvaltı\n450 ₺\nVegan Kahvaltı\n320 ₺\n");

        // Tapping a related row rewrites the same card; the vegan product has no group, so
        // layGroup hides.
        tap(detail, R.id.rvData, 1);
        assertEquals("Vegan Kahvaltı", text(detail, R.id.tvName));
        assertEquals("320 ₺", text(detail, R.id.tvPrice));
        assertFalse(detail.layGroup.isShown());
        // Clicking the image opens a zoom dialog titled with the current product and loading that
        // product's image path.
        detail.imgNew.performClick();
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertEquals("Vegan Kahvaltı", ((TextView) zoom.findViewById(R.id.title)).getText().toString());
        assertTrue(image(zoom.findViewById(R.id.img)).contains("/img/p_vegan.png"));
    }

    @Test
    public void productWithVideoPlaysItInsteadOfTheImage() {
        MenuActivity menu = menu();
        // The first product on tab tv2 has a video, so the card shows the video view with its URL
        // and hides the image.
        click(menu, R.id.tv2);
        shows(menu, R.id.rvCategory, "Ana Yemekler\nTatlılar\n");
        tap(menu, R.id.rvProduct, 0);
        ProductDetail detail = next(menu, ProductDetail.class);
        assertEquals("Izgara Köfte", text(detail, R.id.tvName));
        assertTrue(detail.videoView.isShown());
        assertFalse(detail.imgNew.isShown());
        assertEquals(server.url() + "/media/kofte.mp4", shadowOf(detail.videoView).getVideoPath());
    }

    @Test
    public void hitsShowGroupsRankingAndInfoOnce() {
        HitsActivity hits = fromHome(1, HitsActivity.class);
        // Ranking rows read rank, name and price, and an info dialog is shown on open until
        // imgClose dismisses it.
        shows(hits, R.id.rvData, "1\nLatte\n95 ₺\n2\nSerpme Kahvaltı\n450 ₺\n3\nMenemen\n140 ₺\n");
        shows(hits, R.id.rvTitle, "Haftanın Yıldızları\nTatlı Favorileri\n");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        info.findViewById(R.id.imgClose).performClick();
        assertFalse(info.isShowing());

        tap(hits, R.id.rvTitle, 1);
        shows(hits, R.id.rvData, "1\nKünefe\n180 ₺\n2\nSütlaç\n110 ₺\n");
        // Only shown dialogs that have imgClose are counted, so a count of exactly one means the
        // group tap did not show the info again.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.imgClose) != null).count());
        // The zoom dialog follows the tapped ranking row, row 1 here.
        hits.rvData.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img).performClick();
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertEquals("Sütlaç", ((TextView) zoom.findViewById(R.id.title)).getText().toString());
    }

    /** The backend stand-in's seeded rows of that kind. */
    @SuppressWarnings("unchecked")
    private List<String[]> seeded(String kind) throws Exception {
        // Reads the server's private data map by reflection. get returns the stored list itself,
        // so clearing it changes what the server answers; a kind with no entry gives null.
        Field field = BackendServer.class.getDeclaredField("data");
        field.setAccessible(true);
        return ((Map<String, List<String[]>>) field.get(server)).get(kind);
    }

    @Test
    public void hitsWithoutGroupsShowTheInfoAndNoList() throws Exception {
        // With no hit groups, the info dialog must still appear and the title list must stay
        // empty.
        seeded("hitgroup").clear();
        HitsActivity hits = fromHome(1, HitsActivity.class);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.imgClose) != null);
        shows(hits, R.id.rvTitle, "");
    }

    @Test
    public void hitsClosedBeforeTheAnswerShowNoMoreDialogs() {
        List<Runnable> held = new ArrayList<>();
        // Holding the AsyncTask executor keeps the hits request waiting until the screen is
        // closed. After reset, running the held tasks delivers the answer to a closed screen. That
        // answer must only dismiss the progress dialog, so the latest dialog is still the progress
        // one.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        HitsActivity hits = fromHome(1, HitsActivity.class);
        Dialog progress = ShadowDialog.getLatestDialog();
        click(hits, R.id.layClose);
        ShadowPausedAsyncTask.reset();
        held.forEach(Runnable::run);
        waitUntil(() -> !progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void webPageShowsTitleAndLoadsUrl() {
        // Row 5 opens the web page; its title comes from the home row, it loads the server's base
        // URL, and layBack finishes it.
        LoadUrl page = fromHome(5, LoadUrl.class);
        assertEquals("Web Sayfası", text(page, R.id.tvTitle));
        assertEquals(server.url() + "/", shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
        click(page, R.id.layBack);
        assertTrue(page.isFinishing());
    }
}

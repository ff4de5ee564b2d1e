/*
 * Drives the payment flow under Robolectric. A signed-in user or a guest types or scans a payment
 * code on MainPaymentActivity, which opens PaymentDetailActivity for the order. From there the
 * tests reach the basket, the bill address screen, the card screen and the bank pages. The private
 * helpers chain these screens so each test starts at the step it checks. Several helpers read the
 * dialog Robolectric recorded last, so they must be called right after the action that shows it.
 * Tests also steer the inherited server object, for example marking its bank as paying or stopping
 * it.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.Host;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.payment.AddAddressActivity;
import tr.brirovex.istanbul.galliard.activity.payment.BasketActivity;
import tr.brirovex.istanbul.galliard.activity.payment.CardActivity;
import tr.brirovex.istanbul.galliard.activity.payment.MainPaymentActivity;
import tr.brirovex.istanbul.galliard.activity.payment.OnlinePayActivity;
import tr.brirovex.istanbul.galliard.activity.payment.PaymentDetailActivity;
import tr.brirovex.istanbul.galliard.activity.payment.PaymentWebPage;
import tr.brirovex.istanbul.galliard.activity.payment.ScannerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payment code, payment detail, basket, bill address, card payment. */
public class PaymentTest extends Host {

    /**
     * Signs in before opening the code screen, so the order comes back with the signed-in user's
     * details.
     */
    private static MainPaymentActivity payment() {
        signIn();
        return start(MainPaymentActivity.class, new Intent().putExtra("title", "Ödeme"));
    }

    /**
     * Waiting until the code screen finishes comes before next(), because the detail screen is
     * only started once the code lookup answers; settle() then lets the detail screen load its
     * data.
     */
    private static PaymentDetailActivity order(String code) {
        MainPaymentActivity pay = payment();
        type(pay, R.id.editCode, code);
        click(pay, R.id.layContunie);
        waitUntil(pay::isFinishing);
        PaymentDetailActivity detail = next(pay, PaymentDetailActivity.class);
        settle();
        return detail;
    }

    /** The rows a list shows, laid out as the screen would. */
    private static RecyclerView list(View root) {
        RecyclerView rv = root.findViewById(R.id.rvData);
        // Waits until every adapter item has a laid-out child, so getChildAt(i) can reach each
        // row; an empty adapter passes at once with zero children.
        waitUntil(() -> rv.getChildCount() == rv.getAdapter().getItemCount());
        return rv;
    }

    private static Dialog dialog() {
        // Returns whichever dialog was shown most recently, even one already dismissed, so the
        // result depends on what the caller did just before.
        return ShadowDialog.getLatestDialog();
    }

    /** Picks a row of the city (then district) dialog that shows last. */
    private static void pick(int row) {
        // Rows count from zero. For example, pick(0) in the city dialog chooses the city whose
        // districts are Beyoğlu, Kadıköy and Beşiktaş, and a following pick(1) chooses Kadıköy.
        list(dialog().getWindow().getDecorView()).getChildAt(row).findViewById(R.id.llRootButton).performClick();
    }

    private static CardActivity card(String id, String total) {
        signIn();
        // The order id and total are handed over as string extras, as the detail screen's continue
        // step passes them.
        CardActivity card = start(CardActivity.class, new Intent().putExtra("orderTotal", total).putExtra("orderId", id));
        settle();
        return card;
    }

    private static void typeCard(CardActivity card, String number, String expiry) {
        // Relies on the form's child order: number, then expiry, then a fixed three-digit security
        // code.
        ViewGroup form = card.findViewById(R.id.creditCardForm);
        ((EditText) form.getChildAt(0)).setText(number);
        ((EditText) form.getChildAt(1)).setText(expiry);
        ((EditText) form.getChildAt(2)).setText("123");
    }

    private static void send(CardActivity card) {
        click(card, R.id.layContunie);
        // Continue opens a confirm dialog, and only its positive button sends the payment.
        dialog().findViewById(R.id.positive).performClick();
    }

    private static String page(Activity a) {
        WebView web = a.findViewById(R.id.webView);
        // Reads the HTML last given to the WebView's loadData, so tests can match parts of the
        // rendered page with contains.
        return shadowOf(web).getLastLoadData().data;
    }

    @Test
    public void unknownCodeIsRefusedAndTypedCodeOpensOrder() {
        MainPaymentActivity pay = payment();
        type(pay, R.id.editCode, "9999");
        click(pay, R.id.layContunie);
        // An unknown code shows a message and leaves the code screen open.
        assertEquals("Ödeme kodu bulunamadı. Lütfen kodu kontrol edin.", message());
        assertFalse(pay.isFinishing());

        type(pay, R.id.editCode, "1234");
        click(pay, R.id.layContunie);
        waitUntil(pay::isFinishing);
        Intent intent = shadowOf(pay).getNextStartedActivity();
        assertEquals(PaymentDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The info extra joins fields with "[#]": total 370.00, then 0 in the address id slot
        // (another test puts 1001 there), then order 5001.
        assertEquals("370.00[#]0[#]5001", intent.getStringExtra("info"));
    }

    @Test
    public void scannedCodeOpensOrder() {
        MainPaymentActivity pay = payment();
        click(pay, R.id.layQr);
        Intent scan = shadowOf(pay).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
        // the scanner's "switch camera" answer restarts the scan on the other camera
        shadowOf(pay).receiveResult(scan, 1, null);
        scan = shadowOf(pay).getNextStartedActivityForResult().intent;
        // The restarted scan asks for camera 1.
        assertEquals(1, scan.getIntExtra(Intents.Scan.CAMERA_ID, -1));

        // A RESULT_OK answer carrying Intents.Scan.RESULT is handled like a typed code: "5678"
        // leads to the order that totals 210.00.
        shadowOf(pay).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "5678"));
        waitUntil(pay::isFinishing);
        PaymentDetailActivity detail = next(pay, PaymentDetailActivity.class);
        assertEquals("210.00 ₺", ((TextView) detail.findViewById(R.id.tvTotal)).getText().toString());
    }

    @Test
    public void detailShowsOrderContractsAndBasket() {
        PaymentDetailActivity detail = order("1234");
        String shown = texts(detail);
        // "Ekle" is the address action shown while no bill address is set; once one is saved it
        // reads "Düzenle".
        for (String s : new String[]{"370.00 ₺", "Ayşe Yılmaz", "ayse@ornek.com", "Sipariş No: 5001 - Masa 5", "Misafir", "Ekle"}) {
            assertTrue(s, shown.contains(s));
        }
        // The first rvData in the detail window is the contracts list with two rows; the second
        // row opens a dialog with its text.
        RecyclerView contracts = list(detail.getWindow().getDecorView());
        assertEquals(2, contracts.getChildCount());
        contracts.getChildAt(1).findViewById(R.id.row).performClick();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("masadaki sipariş için"));
        dialog().dismiss();

        // The badge shows 2, the number of basket lines (Latte and Künefe), not the 2 + 1 = 3
        // units.
        assertEquals("2", ((TextView) detail.findViewById(R.id.tvCount)).getText().toString());
        click(detail, R.id.layBasket);
        BasketActivity basket = next(detail, BasketActivity.class);
        settle();
        list(basket.getWindow().getDecorView());
        String items = texts(basket);
        for (String s : new String[]{"Latte", "2 ADET", "190.00", "Künefe", "1 ADET", "180.00", "370.00 ₺"}) {
            assertTrue(s, items.contains(s));
        }
    }

    @Test
    public void continueWithoutAddressOpensAddAddress() {
        PaymentDetailActivity detail = order("1234");
        click(detail, R.id.layContunie);
        // Without an address, continue asks first, and the positive answer opens the address
        // screen.
        dialog().findViewById(R.id.positive).performClick();
        AddAddressActivity add = next(detail, AddAddressActivity.class);
        assertEquals("Fatura Adresi", ((TextView) add.findViewById(R.id.tvActivityTitle)).getText().toString());
    }

    @Test
    public void addressThatDoesNotLoadIsAddedAgainAndGuestCodeOpensOrder() {
        signIn();
        // an address id whose record the server no longer holds
        PaymentDetailActivity detail = start(PaymentDetailActivity.class, new Intent().putExtra("info", "370.00[#]1001[#]5001")
                .putExtra("part3", "").putExtra("part4", "").putExtra("part5", "").putExtra("part6", ""));
        settle();
        click(detail, R.id.tvAddressStatus);
        // Because address 1001 fails to load, tapping the address action hands "0" to the address
        // screen, so it adds a new address instead of editing 1001; continue does the same.
        assertEquals("0", shadowOf(detail).getNextStartedActivity().getStringExtra("info"));
        click(detail, R.id.layContunie);
        dialog().findViewById(R.id.positive).performClick();
        assertEquals("0", next(detail, AddAddressActivity.class).getIntent().getStringExtra("info"));

        // Clearing the user signs out; a guest can still open an order by code.
        APP.main_user = null;
        MainPaymentActivity pay = start(MainPaymentActivity.class, new Intent().putExtra("title", "Ödeme"));
        type(pay, R.id.editCode, "1234");
        click(pay, R.id.layContunie);
        waitUntil(pay::isFinishing);
        assertEquals("370.00 ₺", ((TextView) next(pay, PaymentDetailActivity.class).findViewById(R.id.tvTotal)).getText().toString());
    }

    @Test
    public void basketClosedBeforeItsItemsArriveTakesItsSpinnerAlong() {
        signIn();
        // its items are still on the way
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        Robolectric.buildActivity(BasketActivity.class, new Intent().putExtra("orderId", "5001").putExtra("orderTotal", "370.00"))
                .setup().pause().stop().destroy();
        // The loading spinner, the latest dialog, must be closed along with the destroyed
        // activity.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void billAddressIsCheckedSavedAndEditedInPlace() {
        signIn();
        AddAddressActivity add = start(AddAddressActivity.class, new Intent().putExtra("info", "0"));
        settle();
        click(add, R.id.tvCity);
        pick(0);
        settle();
        // List texts come one row per line.
        assertEquals("Beyoğlu\nKadıköy\nBeşiktaş\n", texts(list(dialog().getWindow().getDecorView())));
        dialog().dismiss();
        // another city shows only its own districts
        click(add, R.id.tvCity);
        pick(1);
        settle();
        assertEquals("Çankaya\nKeçiören\n", texts(list(dialog().getWindow().getDecorView())));
        pick(0);
        assertEquals("Ankara / Çankaya", ((TextView) add.findViewById(R.id.tvCity)).getText().toString());
        // A ten-digit Tc is refused with the address warning; the eleven-digit one below is
        // accepted.
        type(add, R.id.editTc, "1234567890");
        type(add, R.id.editCode, "06420");
        type(add, R.id.editAdressTitle, "Ev");
        type(add, R.id.editAdress, "Atatürk Bulvarı 1");
        click(add, R.id.laySave);
        assertEquals(add.getString(R.string.address_warning), message());

        type(add, R.id.editTc, "12345678901");
        click(add, R.id.laySave);
        waitUntil(add::isFinishing);
        assertEquals("Fatura adresiniz kaydedildi.", message());

        PaymentDetailActivity detail = order("1234");
        // Kept so the edit below can be shown to update this address rather than add another.
        String id = APP.myAddressId;
        assertEquals("Düzenle", ((TextView) detail.findViewById(R.id.tvAddressStatus)).getText().toString());
        // The detail line joins Tc, title, address, city and district with " / ".
        assertTrue(((TextView) detail.findViewById(R.id.tvAddressDetail)).getText().toString().startsWith("12345678901 / Ev / Atatürk Bulvarı 1 / Ankara / Çankaya"));
        click(detail, R.id.tvAddressStatus);
        add = next(detail, AddAddressActivity.class);
        settle();
        // The edit screen is filled from the saved address.
        assertEquals("06420", ((EditText) add.findViewById(R.id.editCode)).getText().toString());
        type(add, R.id.editAdressTitle, "İş");
        click(add, R.id.tvCity);
        // City 0 then district 1 gives İstanbul / Kadıköy, replacing Ankara / Çankaya.
        pick(0);
        settle();
        pick(1);
        click(add, R.id.laySave);
        waitUntil(add::isFinishing);
        assertEquals(id, APP.myAddressId);

        detail = order("1234");
        assertTrue(texts(detail).contains("İş / Atatürk Bulvarı 1 / İstanbul / Kadıköy"));
        // With a saved address, continue goes straight to the card screen with no confirm dialog
        // and passes the order id.
        click(detail, R.id.layContunie);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("5001", intent.getStringExtra("orderId"));
    }

    @Test
    public void districtOfAnEarlierCityIsNotKeptForTheNextOne() {
        signIn();
        AddAddressActivity add = start(AddAddressActivity.class, new Intent().putExtra("info", "0"));
        settle();
        click(add, R.id.tvCity);
        pick(0);
        settle();
        pick(0);
        // another city, and its district dialog closed without a pick
        click(add, R.id.tvCity);
        // City 1 replaces the city chosen before, and its district dialog is dismissed, so no
        // district is set and saving is refused.
        pick(1);
        settle();
        dialog().dismiss();
        type(add, R.id.editTc, "12345678901");
        type(add, R.id.editCode, "06420");
        type(add, R.id.editAdressTitle, "Ev");
        type(add, R.id.editAdress, "Atatürk Bulvarı 1");
        click(add, R.id.laySave);
        assertEquals(add.getString(R.string.address_warning), message());
    }

    @Test
    public void cardFormIsCheckedAndUnpaidCardIsRefused() {
        CardActivity card = card("5001", "370.00");
        click(card, R.id.tvContractButton);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Ön Bilgilendirme Formu"));
        dialog().dismiss();

        View go = card.findViewById(R.id.layContunie);
        typeCard(card, "4111111111111111", "12/99");
        // Continue stays disabled until the acb box is ticked, even with a full form.
        assertFalse(go.isEnabled());
        card.findViewById(R.id.acb).performClick();
        assertTrue(go.isEnabled());
        // a card the form refuses is refused when continue is tapped
        typeCard(card, "4111111111111112", "12/99");
        click(card, R.id.layContunie);
        assertFalse(go.isEnabled());
        // The latest dialog (the dismissed contract text) is not showing, so no confirm dialog
        // opened.
        assertFalse(dialog().isShowing());
        typeCard(card, "4111111111111111", "12/99");
        assertTrue(go.isEnabled());

        send(card);
        // Without setPaid the server's bank declines the payment.
        assertEquals("Ödemeniz bankanız tarafından onaylanmadı. Lütfen başka bir kart deneyin.", message());
    }

    @Test
    public void paidCardShowsReceiptReturnsHomeAndOrderIsClosed() {
        // Makes the server's bank approve payments in this test.
        server.bank().setPaid(true);
        CardActivity card = card("5002", "210.00");
        card.findViewById(R.id.acb).performClick();
        typeCard(card, "5555555555554444", "12/99");
        send(card);
        // The next screen starts only after the payment answer arrives.
        waitUntil(() -> shadowOf(card).peekNextStartedActivity() != null);
        // With this card the answer leads straight to the receipt page; the 4111 card in the 3D
        // test goes through OnlinePayActivity first.
        PaymentWebPage done = next(card, PaymentWebPage.class);
        assertTrue(page(done).contains("<h3>Ödemeniz alındı</h3><p>Sipariş No: 5002</p>"));
        click(done, R.id.bDone);
        // Done starts the home screen from the application context with FLAG_ACTIVITY_CLEAR_TASK.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainNewActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Code 5678 belongs to order 5002 (total 210.00), now paid, so entering it again is
        // refused.
        MainPaymentActivity pay = payment();
        type(pay, R.id.editCode, "5678");
        click(pay, R.id.layContunie);
        assertEquals("Bu siparişin ödemesi zaten alınmış.", message());
    }

    @Test
    public void threeDPageLeadsToReceiptOrToError() {
        server.bank().setPaid(true);
        CardActivity card = card("5001", "370.00");
        card.findViewById(R.id.acb).performClick();
        typeCard(card, "4111111111111111", "12/99");
        send(card);
        waitUntil(() -> shadowOf(card).peekNextStartedActivity() != null);
        OnlinePayActivity bank = next(card, OnlinePayActivity.class);
        assertTrue(page(bank).contains("3D Secure Doğrulama</h3><p>Kart: **** 1111</p>"));

        WebView web = bank.findViewById(R.id.webView);
        // Calling the WebView client directly stands in for the bank page navigating to the
        // server's payment_done address for order 5001, which opens the receipt.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "/payment_done.php?order=5001");
        assertTrue(page(next(bank, PaymentWebPage.class)).contains("Ödemeniz alındı"));

        // Any other address carrying a msg query parameter shows an "Hata!" alert whose message is
        // that parameter.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://banka.example/hata?msg=Reddedildi");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hata!", shadowOf(alert).getTitle().toString());
        assertEquals("Reddedildi", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(0);
        // After the alert is confirmed, the home screen is started from the bank activity.
        Intent home = shadowOf(bank).getNextStartedActivity();
        assertEquals(MainNewActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void brokenConnectionShowsError() {
        MainPaymentActivity pay = payment();
        // The server stops after the screen has opened, so only the code lookup fails: a generic
        // connection message, and the screen stays open.
        server.stop();
        type(pay, R.id.editCode, "1234");
        click(pay, R.id.layContunie);
        assertEquals(pay.getString(R.string.s_unexpected_connection_error_has_occured), message());
        assertFalse(pay.isFinishing());
    }
}

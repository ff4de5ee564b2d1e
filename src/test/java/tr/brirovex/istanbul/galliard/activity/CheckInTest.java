/*
 * Covers location check-in and its neighbours: full check-in, quick check-in with its permission
 * and location-settings prompts, the rewards promotion, connection failures, and the home rows for
 * reservation and valet. Helpers grant fine location, enable GPS and push a fix through the shadow
 * LocationManager. They then advance time with later so a screen can read the fix and ask the
 * server for a near branch. Outcomes are read from toasts and dialog texts. Before each test,
 * prepare signs in, zeroes CheckInActivity's static coordinates and gives every media source a
 * playable stub.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.Host;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.checkIn.CheckInActivity;
import tr.brirovex.istanbul.galliard.activity.checkIn.MainCheckIn;
import tr.brirovex.istanbul.galliard.activity.checkIn.RewardsActivity;
import tr.brirovex.istanbul.galliard.activity.rezervasyon.RezervasyonActivity;
import tr.brirovex.istanbul.galliard.activity.vale.ValeActivity;
import tr.brirovex.istanbul.galliard.extras.PermissionHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Check-in, quick check-in, rewards, reservation and valet. */
public class CheckInTest extends Host {

    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    @Before
    public void setUp() {
        prepare();
    }

    /**
     * Package-private and static, so other tests in this package can call it. The coordinates are
     * static fields that can keep a value from an earlier test, so they are zeroed each time.
     */
    static void prepare() {
        signIn();
        CheckInActivity.mLatitude = CheckInActivity.mLongitude = 0;
        // the host plays the app's sounds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    static void grant() {
        // Grants at application level; the screens' own request is answered separately by calling
        // onRequestPermissionsResult by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
    }

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The host's GPS fix. */
    static void fix(double lat, double lng) {
        // GPS is switched on before the fix is simulated, and the fix carries the current time.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(locations()).simulateLocation(l);
    }

    static void shows(String part) {
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // throwing.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(part));
    }

    static String dialogTexts() {
        // Joins all texts in the latest dialog's window; it throws if no dialog has been shown.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Checks in at the branch near the fix through the quick check-in screen, granting on its request. */
    static MainCheckIn quickCheckIn(double lat, double lng) {
        // The fix is set before the screen starts. The screen must ask for fine location on start
        // and is answered with request code 0, unlike CheckInActivity, which is answered with
        // PermissionHelper.REQUEST_LOCATION. later(1500) gives the lookup time before lay_check
        // can show.
        fix(lat, lng);
        MainCheckIn quick = start(MainCheckIn.class);
        assertEquals(FINE, shadowOf(quick).getLastRequestedPermission().requestedPermissions[0]);
        grant();
        quick.onRequestPermissionsResult(0, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        later(1500);
        waitUntil(() -> quick.findViewById(R.id.lay_check).isShown());
        click(quick, R.id.lay_check);
        shows("check-in yaptınız");
        return quick;
    }

    @Test
    public void checkInAfterTheFirstGrantShowsTheBranchThenRewards() {
        CheckInActivity check = start(CheckInActivity.class);
        // Without a grant, the screen must request fine location on start. After the grant, a fix
        // near the branch and 3000 ms, the branch card appears.
        assertEquals(FINE, shadowOf(check).getLastRequestedPermission().requestedPermissions[0]);
        grant();
        check.onRequestPermissionsResult(PermissionHelper.REQUEST_LOCATION, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        fix(41.0370, 28.9851);
        later(3000);
        waitUntil(() -> check.findViewById(R.id.lay_check).isShown());
        assertTrue(texts(check).contains("Beyoğlu Şubesi\nİstiklal Cad. No:120 Beyoğlu / İstanbul\n"));
        // This fix is the one the no-branch test uses. The stored latitude must keep the first
        // value, so the screen does not move on to a later fix.
        fix(38.4237, 27.1428);
        later(3000);
        assertEquals(41.0370, CheckInActivity.mLatitude, 0);

        click(check, R.id.lay_check);
        // The toast reports a total of one check-in; after 1500 ms the screen finishes and opens
        // rewards, which must show 1 of 5.
        shows("Beyoğlu Şubesi için check-in yaptınız. Toplam check-in: 1");
        later(1500);
        assertTrue(check.isFinishing());
        RewardsActivity rewards = next(check, RewardsActivity.class);
        waitUntil(() -> texts(rewards).contains("1/5"));
    }

    @Test
    public void noBranchNearShowsTheServerMessage() {
        // Granting and fixing before start means no prompt is involved; the server finds no branch
        // near, and the check button stays hidden.
        grant();
        fix(38.4237, 27.1428);
        CheckInActivity check = start(CheckInActivity.class);
        later(3000);
        shows("Yakınınızda check-in yapabileceğiniz bir şubemiz bulunamadı.");
        assertFalse(check.findViewById(R.id.lay_check).isShown());
    }

    @Test
    public void quickCheckInFindsTheBranchAndRefusesASecondOneThatDay() {
        MainCheckIn quick = quickCheckIn(40.9871, 29.0261);
        assertTrue(texts(quick).contains("Kadıköy Şubesi\nModa Cad. No:45 Kadıköy / İstanbul\n"));
        // A second check-in at the same branch on the same day is refused with the server's
        // message.
        click(quick, R.id.lay_check);
        shows("Bugün bu şubede zaten check-in yaptınız.");
    }

    @Test
    public void quickCheckInAsksForPermissionThenForLocation() {
        MainCheckIn denied = start(MainCheckIn.class);
        // Denying shows the permission explanation, whose tv_call button opens the app's details
        // settings.
        denied.onRequestPermissionsResult(0, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dialogTexts().contains(denied.getString(R.string.s_konum_izin)));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_call).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(denied).getNextStartedActivity().getAction());

        grant();
        // With the permission granted but both GPS and network providers off, the location-off
        // dialog appears, and the same button opens location settings.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainCheckIn off = start(MainCheckIn.class);
        later(1500);
        assertTrue(dialogTexts().contains(off.getString(R.string.s_konum_aciklama)));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_call).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(off).getNextStartedActivity().getAction());
    }

    @Test
    public void quickCheckInStartsAfterAGrantInSettingsAndLooksUpAgainOnResume() {
        // A controller is used so the activity can be paused and resumed, as on a return from
        // settings.
        ActivityController<MainCheckIn> controller = Robolectric.buildActivity(MainCheckIn.class).setup();
        MainCheckIn quick = controller.get();
        quick.onRequestPermissionsResult(0, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_call).performClick();
        grant();
        fix(40.9871, 29.0261);
        // The grant and fix are in place but the server is stopped, so the lookup on resume must
        // fail with the connection message.
        server.stop();
        controller.pause().resume();
        later(1500);
        assertEquals(quick.getString(R.string.s_unexpected_connection_error_has_occured), message());
        // The new server may listen on another port, so APP.path is pointed at its URL for the
        // app's requests to reach it.
        server = BackendServer.start(0);
        APP.path = server.url();
        // Each of two pause and resume rounds must bring the check button back, so the lookup runs
        // again on every resume.
        for (int i = 0; i < 2; i++) {
            controller.pause().resume();
            later(1500);
            waitUntil(() -> quick.findViewById(R.id.lay_check).isShown());
        }
    }

    @Test
    public void rewardsShowThePromotionAndItsInfo() {
        RewardsActivity rewards = start(RewardsActivity.class);
        // Before any check-in the progress reads 0/5, followed by the promotion's title, text and
        // end date; layInfo opens its info dialog.
        waitUntil(() -> texts(rewards).contains("0/5"));
        assertTrue(texts(rewards).contains("0/5\nKahve Bizden\n5 check-in yapana bir filtre kahve hediye.\n31.12.2026\n"));
        assertTrue(((SimpleDraweeView) rewards.findViewById(R.id.img1)).hasController());
        click(rewards, R.id.layInfo);
        assertTrue(dialogTexts().contains("Tebrikler!\n5. check-in'inizde kahveniz bizden. Kasada QR kodunuzu gösterin.\n"));
    }

    @Test
    public void transportErrorsShowTheConnectionMessage() {
        // With the server stopped, both the rewards load and the check-in lookup must show the
        // connection message. ShadowToast.reset clears earlier toasts between them, so the second
        // check cannot pass on the first message.
        server.stop();
        RewardsActivity rewards = start(RewardsActivity.class);
        assertEquals(rewards.getString(R.string.s_unexpected_connection_error_has_occured), message());
        click(rewards, R.id.layInfo);
        ShadowToast.reset();
        grant();
        fix(41.0370, 28.9851);
        start(CheckInActivity.class);
        later(3000);
        assertEquals(rewards.getString(R.string.s_unexpected_connection_error_has_occured), message());
    }

    @Test
    public void homeOpensReservationAndValet() {
        MainNewActivity home = start(MainNewActivity.class);
        RecyclerView list = home.findViewById(R.id.rvData);
        Class<?>[] screens = {RezervasyonActivity.class, ValeActivity.class};
        int[] titles = {R.string.l2_reservation, R.string.l2_valet};
        for (int i = 0; i < 2; i++) {
            // Rows 16 and 17 are reservation and valet, matching the last two entries of
            // AccountTest's screen list; each opened screen must show its title string.
            list.scrollToPosition(16 + i);
            waitUntil(() -> true);
            list.findViewHolderForAdapterPosition(16 + i).itemView.performClick();
            // The unchecked cast is needed because the array holds Class<?> values.
            Activity screen = next(home, (Class<? extends Activity>) screens[i]);
            assertTrue(texts(screen).contains(home.getString(titles[i])));
        }
    }
}

/*
 * Drives the account flow in Robolectric across four cases: a first launch through the welcome
 * pager and sign-in back to home, a relaunch that restores a saved user, a refused password, and
 * the target screen of each home row. The tests use Host helpers to start screens, type, click and
 * wait. They read outcomes from the global APP.main_user and the default shared preferences.
 * Activity results are passed back by hand with receiveResult, which is how Robolectric delivers a
 * finished screen's result to its caller.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.Host;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.account.LoginChooseActivity;
import tr.brirovex.istanbul.galliard.activity.account.WelcomeActivity;
import tr.brirovex.istanbul.galliard.activity.checkIn.CheckInActivity;
import tr.brirovex.istanbul.galliard.activity.checkIn.MainCheckIn;
import tr.brirovex.istanbul.galliard.activity.friends.MainFriendsActivity;
import tr.brirovex.istanbul.galliard.activity.major.MajorActivity;
import tr.brirovex.istanbul.galliard.activity.menu.Bildirimler;
import tr.brirovex.istanbul.galliard.activity.menu.InfoActivity;
import tr.brirovex.istanbul.galliard.activity.menu.NotificationSetting;
import tr.brirovex.istanbul.galliard.activity.menu.PracticalSolution;
import tr.brirovex.istanbul.galliard.activity.menu.ProfileSettings;
import tr.brirovex.istanbul.galliard.activity.payment.MainPaymentActivity;
import tr.brirovex.istanbul.galliard.activity.rezervasyon.RezervasyonActivity;
import tr.brirovex.istanbul.galliard.activity.vale.ValeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, welcome slides, sign-in, home. */
public class AccountTest extends Host {

    /**
     * Fills both fields before pressing login, so the click comes last and the login reads both
     * texts.
     */
    private static void signInWith(Activity login, String mail, String pass) {
        type(login, R.id.editMail, mail);
        type(login, R.id.editPass, pass);
        click(login, R.id.bLogin);
    }

    @Test
    public void firstStartShowsSlidesThenSignInThenHome() {
        // A fresh start with no saved user is expected to lead to WelcomeActivity.
        MainActivity main = start(MainActivity.class);
        WelcomeActivity welcome = next(main, WelcomeActivity.class);
        ViewPager pager = welcome.findViewById(R.id.jazzy_pager);
        assertEquals("Hoş Geldiniz", ((TextView) welcome.findViewById(R.id.tvTitle)).getText().toString());
        // The skip control stays hidden until the last slide; jumping to getCount() - 1, for
        // example index 3 of four slides, must reveal it.
        assertFalse(welcome.findViewById(R.id.tv_skip).isShown());
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        assertTrue(welcome.findViewById(R.id.tv_skip).isShown());

        click(welcome, R.id.tv_skip);
        LoginChooseActivity login = next(welcome, LoginChooseActivity.class);
        // Marks welcome as the caller, as when it starts the login for a result, so the login's
        // result intent can be read back below.
        shadowOf(login).setCallingActivity(welcome.getComponentName());
        signInWith(login, "ayse@ornek.com", "Sifre123");
        // Sign-in answers asynchronously, so the test polls until the login finishes before it
        // reads the result.
        waitUntil(login::isFinishing);
        // On success the result carries "OK", APP.main_user gets id "1" and the typed password,
        // and the USER preference text holds the mail.
        assertEquals("OK", shadowOf(login).getResultIntent().getStringExtra("result"));
        assertEquals("1", APP.main_user.id);
        assertEquals("Sifre123", APP.main_user.getPass());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getString("USER", "").contains("ayse@ornek.com"));

        // The login's result is replayed into welcome, which must then finish; welcome's own
        // result is then fed to main, which must open home. The order follows the chain main, then
        // welcome, then login.
        shadowOf(welcome).receiveResult(new Intent(welcome, LoginChooseActivity.class), Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertTrue(welcome.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, WelcomeActivity.class), Activity.RESULT_OK, shadowOf(welcome).getResultIntent());
        next(main, MainNewActivity.class);
    }

    @Test
    public void laterStartWithSavedUserGoesHome() {
        signIn();
        // commit writes the user synchronously before the in-memory copy is cleared and the
        // application's onCreate reruns, so the later start can find the user only through the
        // saved preference.
        APP.editor.putString("USER", new Gson().toJson(APP.main_user)).commit();
        APP.main_user = null;
        RuntimeEnvironment.getApplication().onCreate();
        next(start(MainActivity.class), MainNewActivity.class);
        // The password survives the Gson round trip, which shows that the restored user is the
        // saved one.
        assertEquals("Sifre123", APP.main_user.getPass());
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginChooseActivity login = start(LoginChooseActivity.class);
        signInWith(login, "ayse@ornek.com", "yanlis");
        // A wrong password must show a message, keep the login open and leave APP.main_user null.
        assertFalse(message().isEmpty());
        assertFalse(login.isFinishing());
        assertNull(APP.main_user);
    }

    @Test
    public void homeOpensEachScreenWithItsExtras() {
        signIn();
        MainNewActivity home = start(MainNewActivity.class);
        RecyclerView list = home.findViewById(R.id.rvData);
        String[] titles = home.getResources().getStringArray(R.array.home_titles);
        // Index i of this array must match index i of home_titles and adapter row i. A new home
        // row needs its class and its title at the same index, or the count check below fails.
        Class<?>[] screens = {MenuActivity.class, HitsActivity.class, FeedBackNew.class, FeedBackActivity.class,
                QrCodeActivity.class, LoadUrl.class, MajorActivity.class, CheckInActivity.class, MainCheckIn.class,
                MainFriendsActivity.class, Bildirimler.class, NotificationSetting.class, InfoActivity.class,
                PracticalSolution.class, ProfileSettings.class, MainPaymentActivity.class, RezervasyonActivity.class,
                ValeActivity.class};
        assertEquals(screens.length, list.getAdapter().getItemCount());
        for (int i = 0; i < screens.length; i++) {
            // A row has no view holder until the list lays it out, so each row is scrolled to and
            // waited for. row is a final copy of i because the lambda cannot capture the changing
            // loop variable.
            list.scrollToPosition(i);
            int row = i;
            waitUntil(() -> list.findViewHolderForAdapterPosition(row) != null);
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            // getNextStartedActivity removes the intent from the started queue, so each iteration
            // sees only its own click's intent.
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(titles[i], intent.getStringExtra("title"));
        }
        // Row 5 is LoadUrl in the array above; it must carry the server's base URL with a trailing
        // slash as its url extra.
        list.scrollToPosition(5);
        waitUntil(() -> list.findViewHolderForAdapterPosition(5) != null);
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        assertEquals(server.url() + "/", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
    }
}

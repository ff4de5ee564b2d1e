package tr.brirovex.istanbul.galliard.activity;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.Host;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.account.LoginChooseActivity;
import tr.brirovex.istanbul.galliard.activity.account.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-4: start, welcome slides, sign-in, home. */
public class AccountTest extends Host {

    private static void signInWith(Activity login, String mail, String pass) {
        ((EditText) login.findViewById(R.id.editMail)).setText(mail);
        ((EditText) login.findViewById(R.id.editPass)).setText(pass);
        click(login, R.id.bLogin);
    }

    @Test
    public void firstStartShowsSlidesThenSignInThenHome() {
        MainActivity main = start(MainActivity.class);
        WelcomeActivity welcome = next(main, WelcomeActivity.class);
        ViewPager pager = welcome.findViewById(R.id.jazzy_pager);
        assertEquals("Hoş Geldiniz", ((TextView) welcome.findViewById(R.id.tvTitle)).getText().toString());
        assertFalse(welcome.findViewById(R.id.tv_skip).isShown());
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        assertTrue(welcome.findViewById(R.id.tv_skip).isShown());

        click(welcome, R.id.tv_skip);
        LoginChooseActivity login = next(welcome, LoginChooseActivity.class);
        shadowOf(login).setCallingActivity(welcome.getComponentName());
        signInWith(login, "ayse@ornek.com", "Sifre123");
        waitUntil(login::isFinishing);
        assertEquals("OK", shadowOf(login).getResultIntent().getStringExtra("result"));
        assertEquals("1", APP.main_user.id);
        assertEquals("Sifre123", APP.main_user.getPass());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getString("USER", "").contains("ayse@ornek.com"));

        shadowOf(welcome).receiveResult(new Intent(welcome, LoginChooseActivity.class), Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertTrue(welcome.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, WelcomeActivity.class), Activity.RESULT_OK, shadowOf(welcome).getResultIntent());
        next(main, MainNewActivity.class);
    }

    @Test
    public void laterStartWithSavedUserGoesHome() {
        signIn();
        next(start(MainActivity.class), MainNewActivity.class);
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginChooseActivity login = start(LoginChooseActivity.class);
        signInWith(login, "ayse@ornek.com", "yanlis");
        assertFalse(message().isEmpty());
        assertFalse(login.isFinishing());
        assertNull(APP.main_user);
    }

    @Test
    public void startAndClearOpensAFreshTask() {
        LoginChooseActivity.startAndClear(RuntimeEnvironment.getApplication());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginChooseActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void homeOpensEachScreenWithItsExtras() {
        signIn();
        MainNewActivity home = start(MainNewActivity.class);
        RecyclerView list = home.findViewById(R.id.rvData);
        String[] titles = home.getResources().getStringArray(R.array.home_titles);
        assertEquals(18, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            list.scrollToPosition(i);
            waitUntil(() -> true);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            holder.itemView.performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(titles[i], intent.getStringExtra("title"));
        }
    }
}

/*
 * Checks profile editing and password change against the inherited server. Results are read back
 * from both the in-memory APP.main_user and the text stored under "USER" in default shared
 * preferences. signsIn goes through the real sign-in screen to prove which credentials the server
 * now accepts. saveWith and change each return the message from one attempt, so a test can run
 * many refused inputs in a row. The photo test walks the picker, a gallery result, the crop dialog
 * and a confirm dialog in that order, feeding each activity result by hand.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import siclo.com.ezphotopicker.api.EZPhotoPickActivity;
import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.Host;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.account.LoginChooseActivity;
import tr.brirovex.istanbul.galliard.activity.account.PasswordChange;
import tr.brirovex.istanbul.galliard.activity.menu.ProfileSettings;
import tr.brirovex.istanbul.galliard.dialog.MyCropImageDialog;
import tr.brirovex.istanbul.galliard.dialog.MyZoomImageDialog;
import tr.brirovex.istanbul.galliard.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile and password change. */
public class ProfileTest extends Host {

    private static String user() {
        // Gives "" when nothing is stored, which is what the password test expects after sign-out.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("USER", "");
    }

    private static ProfileSettings profile() {
        return start(ProfileSettings.class, new Intent(RuntimeEnvironment.getApplication(), ProfileSettings.class).putExtra("title", "Profil"));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth first and clicks every TextView whose text matches exactly, not just the
     * first one found.
     */
    private static void tap(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tap(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Signs in through the sign-in screen; true when the server took the password. */
    private static boolean signsIn(String mail, String pass) {
        // Clears earlier toasts so that only a refusal from this attempt ends the wait below; a
        // leftover toast would end it at once and return false.
        ShadowToast.reset();
        LoginChooseActivity login = start(LoginChooseActivity.class);
        type(login, R.id.editMail, mail);
        type(login, R.id.editPass, pass);
        click(login, R.id.bLogin);
        // Ends on either outcome: the screen finishing means accepted, a toast means refused.
        waitUntil(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login.isFinishing();
    }

    /** Saves with one field changed (then put back) and returns the message shown at once. */
    private static String saveWith(ProfileSettings screen, int id, String value) {
        EditText edit = screen.findViewById(id);
        String old = edit.getText().toString();
        edit.setText(value);
        click(screen, R.id.laySave);
        // The field is put back after the click, so the next check starts from otherwise valid
        // data; the toast is read at once, which only suits checks made before any request.
        edit.setText(old);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Tries a password change and returns the text of the message dialog it shows. */
    private static String change(PasswordChange screen, String old, String pass, String again) {
        // Clears earlier dialogs so the wait matches only the dialog from this attempt.
        ShadowDialog.reset();
        type(screen, R.id.editPassOld, old);
        type(screen, R.id.editPassNew, pass);
        type(screen, R.id.editPassNewAgain, again);
        click(screen, R.id.bChangePassword);
        // Waits for a dialog that has a tvDetail view, passing over any shown dialog without one.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvDetail) != null);
        return text(ShadowDialog.getLatestDialog(), R.id.tvDetail);
    }

    @Test
    public void profileIsEditedAndSavedOnTheServer() {
        signIn();
        ProfileSettings screen = profile();
        TextView gender = screen.findViewById(R.id.tvGender);
        assertEquals("Ayşe", ((EditText) screen.findViewById(R.id.editName)).getText().toString());
        assertEquals("Kadın", gender.getText().toString());
        type(screen, R.id.editName, "Ayşegül");
        type(screen, R.id.editMail, "aysegul@ornek.com");
        click(screen, R.id.layGender);
        // The second gender choice shows "Erkek" and is stored as gender "1".
        ShadowDialog.getLatestDialog().findViewById(R.id.tvGender2).performClick();
        assertEquals("Erkek", gender.getText().toString());
        click(screen, R.id.laySave);
        assertEquals("Profil bilgileriniz güncellendi.", message());
        assertEquals("1", APP.main_user.getGender());
        // The stored user text holds the new name as a quoted string.
        assertTrue(user().contains("\"Ayşegül\""));

        // The new e-mail with the old password signs in, so the server took the change.
        assertTrue(signsIn("aysegul@ornek.com", "Sifre123"));
        assertEquals("Ayşegül", APP.main_user.getName());
        assertEquals("1", APP.main_user.getGender());

        click(screen, R.id.img);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MyZoomImageDialog);
        // The zoom dialog is titled with the name and surname joined by a space.
        assertEquals("Ayşegül Yılmaz", text(ShadowDialog.getLatestDialog(), R.id.title));
        click(screen, R.id.layPassChange);
        next(screen, PasswordChange.class);
    }

    @Test
    public void profileChecksAndRefusal() {
        signIn();
        ProfileSettings screen = profile();
        // A name of only a space counts as empty.
        assertEquals("Lütfen adınızı giriniz.", saveWith(screen, R.id.editName, " "));
        assertEquals("Lütfen soyadınızı giriniz.", saveWith(screen, R.id.editSurname, ""));
        assertEquals("Lütfen geçerli bir e-posta adresi giriniz.", saveWith(screen, R.id.editMail, "ayse@"));
        assertEquals("Lütfen geçerli bir telefon numarası giriniz.", saveWith(screen, R.id.editPhone, ""));
        // An e-mail already used by another account passes the local checks but is refused by the
        // server later, and the user keeps the old address.
        saveWith(screen, R.id.editMail, "mehmet@ornek.com");
        waitUntil(() -> "Bu e-posta adresi başka bir hesapta kayıtlı.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ayse@ornek.com", APP.main_user.getEmail());
    }

    @Test
    public void photoFromGalleryIsCroppedAndUploaded() throws Exception {
        // Storage permission is granted before the picker starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn();
        ProfileSettings screen = profile();
        click(screen, R.id.img_camera);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Galeri");
        EZPhotoPickActivity picker = next(screen, EZPhotoPickActivity.class);

        File photo = new File(screen.getCacheDir(), "secilen.jpg");
        // A 300×200 JPEG is written to the cache so the gallery result points at a real file.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent gallery = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picker's own result is sent back to the profile screen by hand, matched by the
        // intent that started the picker.
        shadowOf(screen).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Dialog crop = ShadowDialog.getLatestDialog();
        assertTrue(crop instanceof MyCropImageDialog);
        crop.findViewById(R.id.positive).performClick();
        // The crop dialog is replaced by the photo confirm dialog once cropping is done.
        waitUntil(() -> ShadowDialog.getLatestDialog() != crop);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Profil Fotoğrafı", text(confirm, R.id.title));
        String before = APP.main_user.getImage();
        confirm.findViewById(R.id.positive).performClick();
        // The upload task changes the user, then saves it: wait for both.
        waitUntil(() -> !APP.main_user.getImage().equals(before) && user().contains(APP.main_user.getImage()));
        assertTrue(user().contains(APP.main_user.getImage()));
    }

    @Test
    public void passwordChangeSignsOutAndOnlyTheNewPasswordSignsIn() {
        signIn();
        PasswordChange screen = start(PasswordChange.class);
        EditText old = screen.findViewById(R.id.editPassOld);
        click(screen, R.id.layShow1);
        // layShow1 toggles the old-password field between visible text and password input.
        assertEquals(InputType.TYPE_CLASS_TEXT, old.getInputType());
        click(screen, R.id.layShow1);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, old.getInputType());

        type(screen, R.id.editPassOld, "Sifre123");
        type(screen, R.id.editPassNew, "Yeni4567");
        type(screen, R.id.editPassNewAgain, "Yeni4567");
        click(screen, R.id.bChangePassword);
        // A successful change signs out by clearing APP.main_user, then clears the stored user and
        // opens sign-in with a cleared task.
        waitUntil(() -> APP.main_user == null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginChooseActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", user());

        // Only the new password signs in afterwards.
        assertFalse(signsIn("ayse@ornek.com", "Sifre123"));
        assertTrue(signsIn("ayse@ornek.com", "Yeni4567"));
    }

    @Test
    public void passwordChangeChecksAndRefusal() {
        signIn();
        PasswordChange screen = start(PasswordChange.class);
        // Empty fields are checked in field order, then the match of the two new passwords; only
        // then is the server asked and the wrong current password refused.
        assertEquals("Lütfen mevcut şifrenizi giriniz.", change(screen, "", "a", "a"));
        assertEquals("Lütfen yeni şifrenizi giriniz.", change(screen, "Sifre123", "", "a"));
        assertEquals("Lütfen yeni şifrenizi tekrar giriniz.", change(screen, "Sifre123", "a", ""));
        assertEquals("Yeni şifreler birbiriyle eşleşmiyor.", change(screen, "Sifre123", "a", "b"));
        assertEquals("Mevcut şifreniz hatalı.", change(screen, "yanlis", "a", "a"));
        // A user the server does not know is refused even with the right password.
        APP.main_user = new User("99", "Yok", "Kişi", "yok@ornek.com", "", "5000000000", "İstanbul", "1", "Sifre123");
        assertEquals("Kullanıcı bulunamadı.", change(screen, "Sifre123", "a", "a"));
    }
}

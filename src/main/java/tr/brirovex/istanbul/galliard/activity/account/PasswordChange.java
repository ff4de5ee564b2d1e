/*
 * Lets a signed-in user change their password. Three fields, each with an eye toggle that switches
 * between masked and plain text, feed a button handler that checks the input locally and only then
 * starts the Connection task. Connection posts the user id, the old and new passwords and the
 * language to the server's change_password endpoint in the background, parses the XML reply into
 * respPart1 and respPart2, and reduces it to a status string. onPostExecute turns that string into
 * a logout on success, the server's own message on a reported failure, or a generic connection
 * error, with showMessage building each popup.
 */
package tr.brirovex.istanbul.galliard.activity.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;

public class PasswordChange extends AppCompatActivity {

    private Activity m_activity;
    /**
     * Shown when the request starts and dismissed in onPostExecute, so it covers the whole network
     * round trip.
     */
    private TransparentProgressDialog pd;

    LinearLayout layBack,layShow1,layShow2,layShow3;
    TextView tvActivityTitle;

    EditText editPassOld,editPassNew,editPassNewAgain;
    ImageView img1,img2,img3;
    Button bChangePassword;

    /**
     * Captured from the fields on each button press and read later by Connection on its background
     * thread, so they hold the values that passed validation.
     */
    private String mOldPassword, mNewPassword, mConfirmPassword;
    /**
     * Written by doInBackground from the reply's part1 and part2 elements and read in
     * onPostExecute; respPart2 is only shown when part1 was FAIL.
     */
    private String respPart1,respPart2;

    /**
     * Per-field visibility flags: 0 means the matching field is masked, 1 means its text is shown.
     */
    int control1 = 0;
    int control2 = 0;
    int control3 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password_change);
        m_activity = this;

        pd = new TransparentProgressDialog(m_activity, "", true);

        layBack = findViewById(R.id.layBack);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }); //back

        tvActivityTitle = findViewById(R.id.tvTitle);

        editPassOld = findViewById(R.id.editPassOld);
        editPassNew = findViewById(R.id.editPassNew);
        editPassNewAgain = findViewById(R.id.editPassNewAgain);

        img1 = findViewById(R.id.img1);
        img2 = findViewById(R.id.img2);
        img3 = findViewById(R.id.img3);

        bChangePassword = findViewById(R.id.bChangePassword);


        layShow1 = findViewById(R.id.layShow1);
        layShow2 = findViewById(R.id.layShow2);
        layShow3 = findViewById(R.id.layShow3);

        layShow1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle example: with control1 at 0 a tap sets it to 1, shows the closed-eye icon
                // and drops the password variation so the text is readable; the next tap reverses
                // all three.
                if (control1 == 0) {
                    control1 = 1;
                    img1.setImageResource(R.drawable.icon_close_eye);
                    editPassOld.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    control1 = 0;
                    img1.setImageResource(R.drawable.icon_eye);
                    // Restoring the password variation alongside TYPE_CLASS_TEXT is what masks the
                    // text again; TYPE_CLASS_TEXT alone leaves it visible.
                    editPassOld.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // Same toggle as layShow1, driving control2, img2 and editPassNew.
        layShow2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (control2 == 0) {
                    control2 = 1;
                    img2.setImageResource(R.drawable.icon_close_eye);
                    editPassNew.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    control2 = 0;
                    img2.setImageResource(R.drawable.icon_eye);
                    editPassNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // Same toggle again, driving control3, img3 and editPassNewAgain.
        layShow3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (control3 == 0) {
                    control3 = 1;
                    img3.setImageResource(R.drawable.icon_close_eye);
                    editPassNewAgain.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    control3 = 0;
                    img3.setImageResource(R.drawable.icon_eye);
                    editPassNewAgain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        bChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(editPassOld);

                mOldPassword = editPassOld.getText().toString();
                mNewPassword = editPassNew.getText().toString();
                mConfirmPassword = editPassNewAgain.getText().toString();

                // Checks run in a fixed order and stop at the first failure: old, new and repeated
                // password must each be non-empty, the two new entries must match exactly, and the
                // old one must equal the password held in APP.main_user. So with every field
                // empty, only the old-password prompt appears.
                if (mOldPassword.length() > 0 ) {

                    if (mNewPassword.length() > 0) {

                        if (mConfirmPassword.length() > 0) {

                            if (mNewPassword.contentEquals(mConfirmPassword)) {

                                //Old password must match the stored one
                                if(mOldPassword.contentEquals(APP.main_user.getPass())){

                                    // Only reached when every local check passes; the argument
                                    // given to execute is never read by doInBackground.
                                    pd.show();
                                    new Connection().execute("");
                                }
                                else {
                                    showMessage("", getResources().getString(R.string.s_old_password_wrong));
                                }

                            } else {
                                showMessage("", getResources().getString(R.string.s_new_paswords_not_match));
                            }

                        } else {
                            showMessage("", getResources().getString(R.string.s_please_enter_x,getString(R.string.s_new_pass_again)));
                        }

                    } else {
                        showMessage("", getResources().getString(R.string.s_please_enter_x,getString(R.string.s_new_pass)));
                    }

                } else {
                    showMessage("", getResources().getString(R.string.s_please_enter_x,getString(R.string.s_old_pass)));
                }

            }
        });


    }

    /**
     * Takes the window token from the given field; any view in this window would serve, since the
     * token belongs to the window rather than the field.
     */
    private void hideKeyboard(EditText edit) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    //Alert Message Dialogs
    private void showMessage(String title,String content) {

        // Builds a new dialog on each call; content goes into tvDetail, and the dialog closes on
        // the back key, a tap outside, or tvClose.
        final Dialog messageDialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
        messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        messageDialog.setContentView(R.layout.dialog_message);
        messageDialog.setCancelable(true);
        messageDialog.setCanceledOnTouchOutside(true);

        TextView tvClose = messageDialog.findViewById(R.id.tvClose);
        TextView tvTitle = messageDialog.findViewById(R.id.tvTitle);
        TextView tvDetail = messageDialog.findViewById(R.id.tvDetail);

        tvDetail.setText(content);

        //Text Actions
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });

        messageDialog.show();

    }

    /**
     * Runs the request off the main thread and returns one of four strings: true when part1 is OK,
     * error when it is FAIL, false when the post returns null or fail or the reply cannot be
     * parsed, and hata for any other part1, including a reply with no row element. onPostExecute
     * treats false and hata alike.
     */
    private class Connection extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String result = "";

            List<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
            // Every value, including the user id and the language id, is passed through
            // APP.base64Encode before posting.
            data.add(new Pair<String, String>("param1", APP.base64Encode(APP.main_user.getId())));
            data.add(new Pair<String, String>("param2", APP.base64Encode(mOldPassword)));
            data.add(new Pair<String, String>("param3", APP.base64Encode(mNewPassword)));
            data.add(new Pair<String, String>("param4", APP.base64Encode(APP.language_id)));
            data.add(new Pair<String, String>("param5", APP.base64Encode("A")));

            String response = APP.post(data, APP.path + "/account_panel/change_password.php");

            if (response != null && !response.contentEquals("fail")) {

                try {

                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(new ByteArrayInputStream(response.getBytes()));

                    NodeList nl = doc.getElementsByTagName("row");
                    // Reset before the loop so a reply with no row elements leaves respPart1 empty
                    // and falls through to the last branch instead of reusing an earlier value.
                    respPart1 = "";
                    for (int i = 0; i < nl.getLength(); i++) {
                        respPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                        respPart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    }

                    if (respPart1.contentEquals("OK")) {
                        result = "true";
                    }else if (respPart1.contentEquals("FAIL")) {
                        result = "error";
                    }else{
                        result = "hata";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    result = "false";
                    return result;
                }

            } else {
                result = "false";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String responseData) {

            // Dismissed before any branch so the overlay never stays up behind a message dialog.
            if (pd != null) {
                pd.dismiss();
            }

            if (responseData.contentEquals("true")) {

                //Change Pass Successfully (AFTER LOGOUT)
                APP.main_user = null;
                // Success clears both the in-memory user and the saved USER preference; commit
                // writes synchronously, so the stored login is gone before the login screen
                // starts.
                APP.editor.putString("USER", null);
                APP.editor.commit();

                LoginChooseActivity.startAndClear(getApplicationContext());


            } else if (responseData.contentEquals("error")) {

                //Show the server's message
                showMessage("", respPart2);

            } else {

                showMessage("", getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }

        }

    }

}

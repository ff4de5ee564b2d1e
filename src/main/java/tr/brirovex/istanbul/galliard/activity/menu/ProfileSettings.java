/*
 * Lets the signed-in user edit the profile held in APP.main_user and replace its photo. onCreate
 * fills the form from APP.main_user and wires the click handlers. Save validates the text fields,
 * copies them into the s_* fields and runs SaveAccountSettingsTask, which posts them
 * base64-encoded, parses the XML reply and, on "OK", replaces APP.main_user and stores it as JSON
 * under "USER". The photo path goes from EZPhotoPick through onActivityResult, MyCropImageDialog
 * and a confirmation dialog into UploadProfileImageTask, which sends the cropped file as
 * multipart. Both tasks share pd and the activity's fields with the UI thread, and their result
 * strings "true", "error" and "false" choose the message shown.
 */
package tr.brirovex.istanbul.galliard.activity.menu;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.thebrownarrow.permissionhelper.ActivityManagePermission;
import com.thebrownarrow.permissionhelper.PermissionResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import siclo.com.ezphotopicker.api.EZPhotoPick;
import siclo.com.ezphotopicker.api.EZPhotoPickStorage;
import siclo.com.ezphotopicker.api.models.EZPhotoPickConfig;
import siclo.com.ezphotopicker.api.models.PhotoSource;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.account.PasswordChange;
import tr.brirovex.istanbul.galliard.dialog.MyAlertDialog;
import tr.brirovex.istanbul.galliard.dialog.MyCropImageDialog;
import tr.brirovex.istanbul.galliard.dialog.MyZoomImageDialog;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MultipartRequest;
import tr.brirovex.istanbul.galliard.model.User;

/**
 * Extends ActivityManagePermission to get askCompactPermission and isPermissionGranted, which
 * guard the storage permission needed before cropping. Apart from the views, the state is the s_*
 * snapshot that Save takes of the form, the new_image_* values produced by the crop dialog, and
 * the decoded server replies.
 */
public class ProfileSettings extends ActivityManagePermission {

    Dialog deliveryDialog;

    LinearLayout layBack;
    LinearLayout layPassChange;

    SimpleDraweeView img;
    EditText editName;
    EditText editMail;
    EditText editPhone;
    EditText editSurname;
    TextView tvGender;

    LinearLayout layGender;
    LinearLayout laySave;

    ImageView img_camera;

    String title;


    private Activity m_activity;
    /**
     * A single transparent progress dialog, created in onCreate. The settings save shows it, and
     * the onPostExecute of both tasks dismisses it.
     */
    private TransparentProgressDialog pd;


    /**
     * Turns a picked photo's name into its absolute path under APP.file_prefix when
     * onActivityResult runs.
     */
    EZPhotoPickStorage ezPhotoPickStorage;

    /**
     * These three are set together, and only when the crop dialog returns an output uri.
     * UploadProfileImageTask sends the file at new_image_path under the name new_image_name.
     */
    String new_image_name = "";
    Uri new_image_uri;
    String new_image_path = "";


    /**
     * Snapshot of the form taken when Save is clicked and read later from the background thread.
     * s_gender only ever holds "1" or "2".
     */
    String s_name;
    String s_surname;
    String s_mail;
    String s_phone;
    String s_city;
    String s_gender;
    String s_gender_name;


    /**
     * Decoded part1 and part2 of the settings reply. A part1 of "OK" means success, and part2 is
     * the message shown to the user whether or not the save succeeded.
     */
    private String respPart1;
    private String respPart2;

    /**
     * Decoded reply of the image upload. On success, part3 becomes the user's new image value.
     */
    private String sendPart1;
    private String sendPart2;
    private String sendPart3;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings);


        // Stored so the anonymous listeners and inner tasks can pass the activity as a Context
        // without qualified this.
        m_activity = this;

        layBack = findViewById(R.id.layBack);
        layPassChange = findViewById(R.id.layPassChange);
        layPassChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(m_activity, PasswordChange.class));
            }
        });


        img = findViewById(R.id.img);
        img_camera = findViewById(R.id.img_camera);
        editName = findViewById(R.id.editName);
        editMail = findViewById(R.id.editMail);
        editPhone = findViewById(R.id.editPhone);
        tvGender = findViewById(R.id.tvGender);
        editSurname = findViewById(R.id.editSurname);
        layGender = findViewById(R.id.layGender);
        laySave = findViewById(R.id.laySave);


        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Created once and reused, so each show in one place and dismiss in another act on the
        // same dialog.
        pd = new TransparentProgressDialog(m_activity, "", true);
        ezPhotoPickStorage = new EZPhotoPickStorage(m_activity);


        title = getIntent().getStringExtra("title");

        // Every getter here is called on APP.main_user without a null check, so a user must
        // already be loaded when this activity starts.
        editMail.setText(APP.main_user.getEmail());
        editName.setText(APP.main_user.getName());
        editSurname.setText(APP.main_user.getSurname());
        editPhone.setText(APP.main_user.getPhone());

        // gender code "1" is shown with the gender2 label
        if (APP.main_user.getGender().contentEquals("1")) {
            tvGender.setText(getString(R.string.gender2));
        } else {
            tvGender.setText(getString(R.string.gender1));
        }

        laySave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                s_name = editName.getText().toString().trim();
                s_surname = editSurname.getText().toString().trim();
                s_mail = editMail.getText().toString().trim();
                s_phone = editPhone.getText().toString().trim();

                // Reverses the load mapping. A label equal to gender2 gives code "1", and any
                // other label gives "2". For example, a user stored with "1" who never opens the
                // picker saves "1" again.
                if (tvGender.getText().toString().contentEquals(getString(R.string.gender2))) {
                    s_gender_name = getString(R.string.gender1);
                    s_gender = "1";
                } else {
                    s_gender_name = getString(R.string.gender2);
                    s_gender = "2";
                }

                // The checks run in field order (name, surname, email, phone), and only the first
                // failing field is reported. pd is shown only when all of them pass, and
                // SaveAccountSettingsTask dismisses it.
                if (s_name.length() > 0) {
                    if (s_surname.length() > 0) {
                        // Only the email has a format check, done by APP.isValidEmail. Name,
                        // surname and phone only need to be non-empty after trim, so a phone made
                        // only of spaces fails but any non-blank text passes.
                        if (APP.isValidEmail(s_mail)) {
                            if (s_phone.length() > 0) {
                                if (s_gender.length() > 0) {
                                    pd.show();
                                    // SaveAccountSettingsTask reads the s_* fields set above on its background
                                    // thread, so they must be assigned before execute.
                                    new SaveAccountSettingsTask().execute("");
                                } else {
                                    APP.show_status(m_activity, 2, getResources().getString(R.string.s_please_enter_x, getString(R.string.profile6)));
                                }
                            } else {
                                APP.show_status(m_activity, 2, getResources().getString(R.string.s_please_enter_a_valid_phone));
                            }
                        } else {
                            APP.show_status(m_activity, 2, getResources().getString(R.string.s_please_enter_a_valid_email_address));
                        }
                    } else {
                        APP.show_status(m_activity, 2, getResources().getString(R.string.s_please_enter_x, getString(R.string.profile2)));
                    }
                } else {
                    APP.show_status(m_activity, 2, getResources().getString(R.string.s_please_enter_x, getString(R.string.profile1)));
                }
            }
        });


        img_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action sheet has two extra buttons: index 0 is the camera and index 1 is the
                // gallery. Cancelling or touching outside does nothing, because onDismiss is
                // empty.
                ActionSheet.createBuilder(m_activity, getSupportFragmentManager())
                        .setCancelButtonTitle(getString(R.string.s_cancel))
                        .setOtherButtonTitles(getString(R.string.s_camera), getString(R.string.s_photo_gallery))
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {

                                if (index == 0) {
                                    // The camera photo is stored under APP.file_prefix, added to
                                    // the device gallery and exported at size 1000.
                                    EZPhotoPickConfig c = new EZPhotoPickConfig();
                                    c.photoSource = PhotoSource.CAMERA;
                                    c.storageDir = APP.file_prefix;
                                    c.needToAddToGallery = true;
                                    c.exportingSize = 1000;
                                    EZPhotoPick.startPhotoPickActivity(m_activity, c);
                                } else if (index == 1) {
                                    // The gallery pick allows a single selection and also exports
                                    // a 200 thumbnail. It uses the same storage directory as the
                                    // camera so onActivityResult can find either result by name.
                                    EZPhotoPickConfig c = new EZPhotoPickConfig();
                                    c.photoSource = PhotoSource.GALLERY;
                                    c.needToExportThumbnail = true;
                                    c.isAllowMultipleSelect = false;
                                    c.storageDir = APP.file_prefix;
                                    c.exportingThumbSize = 200;
                                    c.exportingSize = 1000;
                                    EZPhotoPick.startPhotoPickActivity(m_activity, c);
                                }
                            }
                        }).show();
            }
        });


        // Loads the stored image of main_user. The same call later restores the preview after a
        // cancelled upload and shows the uploaded image after success.
        img.setImageURI(APP.main_user.getImage());


        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zoom dialog always shows main_user's stored image, not a cropped image that
                // has not been uploaded yet.
                new MyZoomImageDialog(m_activity, APP.main_user.getName() + " " + APP.main_user.getSurname(), APP.main_user.getImage(), null, true).show();
            }
        });


        layGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGender();
            }
        });


        // Storage permission is requested up front. All three callbacks are empty, so the outcome
        // only matters when onActivityResult checks isPermissionGranted.
        askCompactPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionResult() {
            @Override
            public void permissionGranted() {

            }

            @Override
            public void permissionDenied() {

            }

            @Override
            public void permissionForeverDenied() {

            }
        });


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick returns here and leaves the preview and all fields unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // photo picker request codes (camera / gallery)
        if (requestCode == 9068 || requestCode == 9067) {

            try {

                new EZPhotoPickStorage(ProfileSettings.this).loadLatestStoredPhotoBitmap();
                // The picker returns only the stored photo's name in "PICKED_PHOTO_NAME". The full
                // path is rebuilt from the same APP.file_prefix directory that the pick config
                // used.
                final String photoName = data.getStringExtra("PICKED_PHOTO_NAME");
                final String photoPath = ezPhotoPickStorage.getAbsolutePathOfStoredPhoto(APP.file_prefix, photoName);
                Uri uri = Uri.fromFile(new File(photoPath));

                // Without the permission the picked photo is dropped: the permission is requested
                // again with empty callbacks, and the user has to pick again.
                if (isPermissionGranted(m_activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    final MyCropImageDialog alert = new MyCropImageDialog(m_activity, uri);
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                            // output_uri is null when the crop dialog closes without a result, and
                            // in that case nothing changes.
                            if (alert.output_uri != null) {
                                // The preview shows the cropped image at once, before the user
                                // confirms the upload.
                                img.setImageURI(alert.output_uri);
                                new_image_uri = alert.output_uri;
                                new_image_name = photoName;
                                new_image_path = alert.output_path;

                                final MyAlertDialog dialog = new MyAlertDialog(m_activity, R.mipmap.user_profile_new, getString(R.string.s_profile_photo), getString(R.string.s_profile_photo_desc), getString(R.string.s_add), getString(R.string.s_cancel), true);

                                // Cancelling puts back the preview from main_user, but
                                // new_image_uri, new_image_name and new_image_path keep the
                                // cropped values. Only UploadProfileImageTask reads them.
                                dialog.setNegativeClick(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        img.setImageURI(APP.main_user.getImage());
                                    }
                                });
                                // The upload starts without pd.show(), so the dismiss in
                                // UploadProfileImageTask.onPostExecute may find the dialog already hidden.
                                dialog.setPositiveClick(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        new UploadProfileImageTask().execute("");

                                    }
                                });

                                dialog.show();
                            }

                        }
                    });
                    alert.show();


                } else {
                    askCompactPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionResult() {
                        @Override
                        public void permissionGranted() {

                        }

                        @Override
                        public void permissionDenied() {

                        }

                        @Override
                        public void permissionForeverDenied() {

                        }
                    });
                }

            } catch (IOException e) {
                // An IOException from loading the stored photo ends the handling with only a stack
                // trace, and no dialog is shown.
                e.printStackTrace();
            }

        }
    }


    /**
     * Picking an entry only changes the tvGender label; nothing is sent until Save.
     */
    private void showGender() {
        // A full-screen, no-title theme with a transparent background, so only the contents of
        // dialog_gender are visible. Tapping the main layout outside the two entries closes the
        // dialog with no change.
        final Dialog genderDialog = new Dialog(ProfileSettings.this, android.R.style.Theme_Black_NoTitleBar);
        genderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        genderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        genderDialog.setContentView(R.layout.dialog_gender);
        genderDialog.setCancelable(true);
        genderDialog.setCanceledOnTouchOutside(true);
        LinearLayout layout = genderDialog.findViewById(R.id.main);

        final TextView tvGender1 = genderDialog.findViewById(R.id.tvGender1);
        final TextView tvGender2 = genderDialog.findViewById(R.id.tvGender2);

        tvGender1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is copied as text. Save compares it to R.string.gender2, so an entry
                // whose text differs from that string is saved as "2".
                tvGender.setText(tvGender1.getText().toString());
                genderDialog.dismiss();
            }
        });

        tvGender2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvGender.setText(tvGender2.getText().toString());
                genderDialog.dismiss();
            }
        });

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderDialog.dismiss();
            }
        });

        genderDialog.show();
    }


    private String getClearPhone(String phone) {
        String temp[] = phone.split("\\(");
        String text1 = "" + temp[1].split("\\)")[0];
        String text2 = "" + temp[1].split("\\)")[1].trim().split("-")[0];
        String text3 = "" + temp[1].split("\\)")[1].trim().split("-")[1];

        return "" + text1 + text2 + text3;
    }


    /**
     * Posts the s_* snapshot off the main thread. It returns "true" when the server's part1 is
     * "OK", "error" when the server answers with anything else, and "false" when there is no
     * response, the response is "fail", or the reply cannot be parsed.
     */
    private class SaveAccountSettingsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            List<Pair> pairs = new ArrayList();
            // Every value is passed through APP.base64Encode. param1 is the stored user id rather
            // than form text, so the id cannot be changed from this screen.
            pairs.add(new Pair("param1", APP.base64Encode(APP.main_user.getId())));
            pairs.add(new Pair("param2", APP.base64Encode(s_name)));
            pairs.add(new Pair("param3", APP.base64Encode(s_surname)));
            pairs.add(new Pair("param4", APP.base64Encode(s_mail)));
            pairs.add(new Pair("param5", APP.base64Encode(s_phone)));
            pairs.add(new Pair("param6", APP.base64Encode("")));
            pairs.add(new Pair("param7", APP.base64Encode(s_gender)));
            pairs.add(new Pair("param8", APP.base64Encode(APP.language_id)));
            pairs.add(new Pair("param9", APP.base64Encode("A")));

            // A null result or the literal "fail" from APP.post is treated as a connection failure
            // and returns "false".
            String response = APP.post(pairs, APP.path + "/account_panel/set_account_settings.php");

            if (response != null && !response.contentEquals("fail")) {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // Entity references in the server XML are not expanded while parsing.
                    factory.setExpandEntityReferences(false);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    InputStream inputStream = new ByteArrayInputStream(response.getBytes());
                    Document doc = builder.parse(inputStream);
                    ArrayList<String> TempList = new ArrayList<String>();

                    // The row count only decides whether part1 and part2 are read at all.
                    NodeList nodesA = doc.getElementsByTagName("row");

                    // Every pass reads part1 and part2 from the whole document, so several rows
                    // give the same values. With no row element, respPart1 stays null, not the
                    // answer of an earlier save.
                    respPart1 = null;
                    for (int i = 0; i < nodesA.getLength(); i++) {
                        respPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                        respPart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    }

                    // If respPart1 is still null, contentEquals throws, and the catch below turns
                    // that into "false".
                    if (respPart1.contentEquals("OK")) {

                        // The new User keeps the id, image, city and password of the current
                        // main_user and takes the remaining fields from the form. It replaces the
                        // global user and is saved as JSON under "USER", with a synchronous commit
                        // on the background thread.
                        User model = new User(APP.main_user.getId(), s_name, s_surname, s_mail, APP.main_user.getImage(), s_phone, APP.main_user.getCity(), s_gender, APP.main_user.getPass());
                        APP.main_user = model;
                        Gson gson = new Gson();
                        String json = gson.toJson(model);
                        APP.editor.putString("USER", json);
                        APP.editor.commit();
                        return "true";
                    } else {
                        return "error";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        /**
         * Runs on the UI thread and dismisses pd first. Status 0 is success with the server text,
         * 2 is an error the server reported (showing respPart2), and 1 is the generic connection
         * error.
         */
        protected void onPostExecute(final String result) {

            if (pd != null) {
                pd.dismiss();
            }

            if (result.contentEquals("true")) {

                APP.show_status(m_activity, 0, respPart2);

            } else if (result.contentEquals("error")) {

                APP.show_status(m_activity, 2, respPart2);

            } else {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));

            }
        }
    }

    /**
     * Uploads the cropped photo. It uses the same "true", "error" and "false" convention as the
     * settings save.
     */
    private class UploadProfileImageTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // The request carries three base64 fields plus the cropped file read from
            // new_image_path, sent under the original picked name.
            MultipartRequest cr = new MultipartRequest(m_activity);
            cr.addString("param1", APP.base64Encode(APP.main_user.getId()));
            cr.addString("param2", APP.base64Encode(APP.language_id));
            cr.addString("param3", APP.base64Encode("A"));
            cr.addFile("file", new_image_path, new_image_name);

            String response = cr.execute(APP.path + "/account_panel/set_profile_image.php");

            if (response != null && !response.contentEquals("fail")) {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setExpandEntityReferences(false);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    InputStream inputStream = new ByteArrayInputStream(response.getBytes());
                    Document doc = builder.parse(inputStream);
                    ArrayList<String> TempList = new ArrayList<String>();

                    NodeList nodesA = doc.getElementsByTagName("row");

                    // With no row element, sendPart1 stays null, not the answer of an earlier
                    // upload, and the exception below gives "false".
                    sendPart1 = null;
                    for (int i = 0; i < nodesA.getLength(); i++) {
                        sendPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                        sendPart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                        sendPart3 = APP.base64Decode(APP.getElement(doc, "part3"));
                    }

                    if (sendPart1.contentEquals("OK")) {

                        // Unlike the settings save, this changes the existing main_user object in
                        // place: only the image is replaced with part3 before the user is saved
                        // again.
                        User model = APP.main_user;
                        model.setImage(sendPart3);
                        APP.main_user = model;
                        Gson gson = new Gson();
                        String json = gson.toJson(model);
                        APP.editor.putString("USER", json);
                        APP.editor.commit();

                        return "true";
                    } else {
                        return "error";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        protected void onPostExecute(final String result) {

            if (pd != null) {
                pd.dismiss();
            }

            if (result.contentEquals("true")) {

                // On success the preview reloads from the image value the server returned, instead
                // of the local crop uri.
                img.setImageURI(APP.main_user.getImage());

            } else if (result.contentEquals("error")) {

                APP.show_status(m_activity, 2, sendPart2);
            } else {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }

}

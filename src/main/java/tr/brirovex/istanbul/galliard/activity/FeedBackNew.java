/*
 * Shows a branch feedback form. LoadFeedbackTask posts to get_feedback.php and parses groups of
 * rateable steps and a contract text, then installs the lists on the main thread.
 * FeedbackGroupAdapter shows one collapsible group per entry, with a five-star bar per step, and
 * writes each rating straight into sendData. The send click checks the contact fields and the
 * consent box, joins sendData into one rating string and starts SendFeedbackTask. That task posts
 * the answers with an optional camera photo to send_feedback.php. All of these parts share state
 * through the activity's fields, so binding must not happen before the first successful load.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.lguipeng.library.animcheckbox.AnimCheckBox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.w3c.dom.Document;

import siclo.com.ezphotopicker.api.EZPhotoPick;
import siclo.com.ezphotopicker.api.EZPhotoPickStorage;
import siclo.com.ezphotopicker.api.models.EZPhotoPickConfig;
import siclo.com.ezphotopicker.api.models.PhotoSource;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.MyContractDialog;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MultipartRequest;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.FeedBackNewData;
import tr.brirovex.istanbul.galliard.model.SendData;

/**
 * Holds all form state in fields that the click listeners, the adapter and both tasks share; the
 * tasks read these fields directly when they run.
 */
public class FeedBackNew extends AppCompatActivity {

    /**
     * Set to the current instance in onCreate and used as the context for the photo picker,
     * dialogs, row inflation and status messages throughout this class.
     */
    public static Activity m_activity;

    LinearLayout layClose, laySend;
    EditText editName, editMail, editPhone, editComment;
    MyTextView tvRead;
    RecyclerView rvData;
    SimpleDraweeView img;
    ArrayList<FeedBackNewData> feedBackData;
    /**
     * One entry per rateable step, in the order the steps appear in part2. It starts empty and
     * LoadFeedbackTask replaces it on success, so a send before that joins no ratings and sends an
     * empty rating string.
     */
    ArrayList<SendData> sendData = new ArrayList<>();
    /**
     * part1 and part2 are the group lists split on "[##]", part4 is the contract text and partNew
     * is part2 before splitting; LoadFeedbackTask writes them on its worker thread.
     */
    String part1[], part2[], part3, part4, partNew;
    private boolean is_check;
    public String message;
    AnimCheckBox acb;
    FeedbackGroupAdapter feedbackGroupAdapter;
    /**
     * Scratch index used while binding rows; each row keeps its own copy as text in tvCount.
     */
    int count = 0;
    int size = 0;
    /**
     * Face images for one to five stars: a rating of n stars shows smiles[n - 1].
     */
    int smiles[] = {R.drawable.sml1, R.drawable.sml2, R.drawable.sml3, R.drawable.sml4, R.drawable.sml5};
    EZPhotoPickStorage ezPhotoPickStorage;
    /**
     * Set only by a successful camera result; an empty new_image_path means no photo is attached.
     */
    Uri new_image_uri;
    String new_image_name = "", new_image_path = "";
    /**
     * The s_ fields are a snapshot of the form taken on each send click and read by
     * SendFeedbackTask; sendPart1 and sendPart2 hold the server verdict and its message.
     */
    private String sendPart1, sendPart2, s_name = "", s_mail = "", s_phone = "", s_comment = "";
    /**
     * Ratings joined as id[#]value pairs separated by [##]; for example, steps 3 and 7 rated 4 and
     * 2 give "3[#]4[##]7[#]2".
     */
    public String rating;
    public boolean is_have_image = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back_new);
        m_activity = this;
        // Created here so that onActivityResult can turn the picked photo's name into a file path
        // under APP.file_prefix.
        ezPhotoPickStorage = new EZPhotoPickStorage(m_activity);
        layClose = findViewById(R.id.layClose);
        layClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        laySend = findViewById(R.id.laySend);
        editName = findViewById(R.id.editName);
        editMail = findViewById(R.id.editMail);
        editPhone = findViewById(R.id.editPhone);
        editComment = findViewById(R.id.editComment);
        tvRead = findViewById(R.id.tvRead);
        rvData = findViewById(R.id.rvData);
        acb = findViewById(R.id.acb);
        is_check = false;
        laySend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are copied before validation, so the task sends the same text that
                // was checked.
                s_name = editName.getText().toString();
                s_mail = editMail.getText().toString();
                s_phone = editPhone.getText().toString();
                s_comment = editComment.getText().toString();
                // The checks run in this order and stop at the first blank field. A value of only
                // spaces counts as blank, but the untrimmed text is what gets sent.
                if (s_name.trim().length() > 0) {
                    if (s_mail.trim().length() > 0) {
                        if (s_phone.trim().length() > 0) {
                            if (is_check) {
                                rating = "";
                                // Each step's current value is joined in sendData order; a step
                                // the user never rated carries the value its entry was created
                                // with.
                                for (int i = 0; i < sendData.size(); i++) {
                                    SendData sendData1 = sendData.get(i);
                                    if (i == 0) {
                                        rating = sendData1.getId() + "[#]" + sendData1.getData();
                                    } else {
                                        rating += "[##]" + sendData1.getId() + "[#]" + sendData1.getData();
                                    }
                                }
                                // SendFeedbackTask.onPostExecute dismisses the dialog, whatever
                                // the result.
                                pd.show();
                                new SendFeedbackTask().execute();
                            } else {
                                // Without the consent tick, only a message is shown and nothing is
                                // sent.
                                APP.show_status(m_activity, 2, getString(R.string.feed6));
                            }
                        } else {
                            APP.show_status(m_activity, 2, getString(R.string.s_please_enter_x, getString(R.string.feed3)));
                        }
                    } else {
                        APP.show_status(m_activity, 2, getString(R.string.s_please_enter_x, getString(R.string.feed2)));
                    }
                } else {
                    APP.show_status(m_activity, 2, getString(R.string.s_please_enter_x, getString(R.string.feed1)));
                }

            }
        });
        tvRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // part4 is the contract text from get_feedback. It stays null until
                // LoadFeedbackTask finishes.
                MyContractDialog myContractDialog = new MyContractDialog(m_activity, part4, "");
            }
        });
        acb.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
            @Override
            public void onChange(AnimCheckBox checkBox, boolean isChecked) {
                // Only this listener changes is_check, and the send click refuses to post while it
                // is false.
                is_check = isChecked;

            }
        });
        // Both tasks use this one dialog; it is shown here for the initial load and again for each
        // send.
        pd = new TransparentProgressDialog(m_activity, "", true);
        pd.show();
        new LoadFeedbackTask().execute("");
        // The adapter is attached while feedBackData is still null, so it shows no rows until
        // LoadFeedbackTask hands the lists over.
        feedbackGroupAdapter = new FeedbackGroupAdapter();
        rvData.setAdapter(feedbackGroupAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvData.setLayoutManager(layoutManager);
        rvData.setNestedScrollingEnabled(false);
        img = findViewById(R.id.img);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EZPhotoPickConfig config = new EZPhotoPickConfig();
                // Camera only, stored under APP.file_prefix, the same folder onActivityResult
                // reads the photo back from.
                config.photoSource = PhotoSource.CAMERA;
                config.storageDir = APP.file_prefix;
                config.needToAddToGallery = false; // If we set this parameter to true, a new copy of the picked photo will be stored in the Gallery.
                config.exportingSize = 1000; // Reduce the photo size to 1000 pixels
                // The result comes back to onActivityResult carrying the picked photo's name.
                EZPhotoPick.startPhotoPickActivity(m_activity, config);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick keeps the previous photo, if any, and is_have_image follows
        // it.
        if (resultCode != RESULT_OK) {
            is_have_image = !new_image_path.contentEquals("");
            return;
        }
        // request codes used by the photo picker
        if (requestCode == 9068 || requestCode == 9067) {

            // The picker returns only the stored photo's name; the full path is rebuilt from the
            // same storage folder that the config used.
            String photoName = data.getStringExtra("PICKED_PHOTO_NAME");
            String captured_picture_path = ezPhotoPickStorage.getAbsolutePathOfStoredPhoto(APP.file_prefix, photoName);
            // A new photo replaces any earlier one. All four fields change together, so the send
            // task sees a matching name and path.
            is_have_image = true;
            Uri uri = Uri.fromFile(new File(captured_picture_path));
            img.setImageURI(uri);
            new_image_uri = uri;
            new_image_name = photoName;
            new_image_path = captured_picture_path;

        }

    }

    /**
     * Created in onCreate and shared by both tasks; each task's onPostExecute dismisses it.
     */
    private TransparentProgressDialog pd;

    /**
     * Builds a multipart request from the activity fields, posts it on the worker thread and maps
     * the reply to "true", "error" or "false" for onPostExecute.
     */
    private class SendFeedbackTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            MultipartRequest multipartUtility;
            multipartUtility = new MultipartRequest(m_activity);

            // Every text field is Base64-encoded before sending, the empty ones included, and each
            // goes under its fixed name param1 to param13.
            multipartUtility.addString("param1", APP.base64Encode(MainActivity.language));
            multipartUtility.addString("param2", APP.base64Encode(rating));
            multipartUtility.addString("param3", APP.base64Encode(s_comment));
            multipartUtility.addString("param4", APP.base64Encode(s_name));
            multipartUtility.addString("param5", APP.base64Encode(s_mail));

            multipartUtility.addString("param6", APP.base64Encode(s_phone));
            multipartUtility.addString("param7", APP.base64Encode(""));
            multipartUtility.addString("param8", APP.base64Encode(APP.branchName));
            multipartUtility.addString("param9", APP.base64Encode(APP.branchId));
            // A marker string sent alongside the optional file part below.
            multipartUtility.addString("param10", APP.base64Encode(is_have_image ? "SETIMG" : "NOIMG"));
            multipartUtility.addString("param11", APP.base64Encode(""));
            multipartUtility.addString("param12", APP.base64Encode(""));
            multipartUtility.addString("param13", APP.base64Encode("A"));

            // The file part depends only on new_image_path, which a cancelled pick does not clear;
            // is_have_image is true exactly when it is set.
            if (!new_image_path.contentEquals("")) {
                multipartUtility.addFile("file", new_image_path, new_image_name);
            }
            // Blocks the worker thread until the reply arrives; a null reply or the literal "fail"
            // counts as a connection error.
            String response = multipartUtility.execute(APP.path + "/" + "send_feedback.php");
            if (response != null && !response.contentEquals("fail")) {

                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = dbf.newDocumentBuilder();

                    // getBytes uses the platform default charset to turn the reply back into bytes
                    // for the parser.
                    Document document = builder.parse(new ByteArrayInputStream(response.getBytes()));
                    sendPart1 = null;
                    // getElement gets the whole document and the same tag names on every pass, so
                    // the last pass decides both fields.
                    for (int i = 0; i < document.getElementsByTagName("row").getLength(); i++) {
                        sendPart1 = APP.base64Decode(APP.getElement(document, "part1")); // OK-FAIL
                        sendPart2 = APP.base64Decode(APP.getElement(document, "part2")); // message to show
                    }
                    // If no row came back, sendPart1 is null and this throws. The catch then
                    // turns that into "false". Any value other than OK or FAIL also ends as
                    // "false".
                    if (sendPart1.contentEquals("OK")) {
                        return "true";
                    } else if (sendPart1.contentEquals("FAIL")) {
                        return "error";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is closed before any outcome is reported.
            if (pd != null) {
                pd.dismiss();
            }
            // A server OK shows the server's message at level 0 and a FAIL shows it at level 2.
            // Any parse error, network error or unknown reply falls back to the generic connection
            // error at level 1.
            if (result.contentEquals("true")) {
                APP.show_status(m_activity, 0, sendPart2);
            } else if (result.contentEquals("error")) {
                APP.show_status(m_activity, 2, sendPart2);
            } else {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }

    /**
     * Shows one collapsible group per entry in feedBackData. Each group's rating rows are built
     * from the matching part2 entry, and rating changes are written straight into sendData.
     */
    class FeedbackGroupAdapter extends RecyclerView.Adapter<FeedbackGroupAdapter.ViewHolder> {
        public FeedbackGroupAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent so its layout params apply, but not attached, because
            // RecyclerView attaches it itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_solution_way_list, parent, false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // In the group header, a getVisible of "0" keeps the rows collapsed, and any other
            // value shows them.
            holder.tvName.setText(feedBackData.get(position).getName());
            if (feedBackData.get(position).getVisible().contentEquals("0")) {
                holder.lyFrom.setVisibility(View.GONE);
            } else {
                holder.lyFrom.setVisibility(View.VISIBLE);
            }
            // Each group in part2 holds steps joined by "[#]", and each step is "id[-]text". Steps
            // whose id is "0" get no row. This assumes part2 has at least as many groups as part1
            // has entries. A rebound holder drops the rows of its previous bind first.
            holder.lyFrom.removeAllViews();
            String[] pt = part2[position].split("\\[#\\]");
            for (int i = 0; i < pt.length; i++) {
                String[] inner = pt[i].split("\\[-\\]");
                if (!inner[0].contentEquals("0")) {
                    // Inflated without a parent because it is added to lyFrom below.
                    View view = LayoutInflater.from(m_activity).inflate(R.layout.item_step_list, null, false);
                    TextView textView = view.findViewById(R.id.textView);
                    final TextView tvCount = view.findViewById(R.id.tvCount);
                    final ImageView img_smile = view.findViewById(R.id.img_smile);
                    // The index of this step's entry in sendData, found by its id, so it holds
                    // whatever order and however often the groups are bound.
                    count = 0;
                    while (!sendData.get(count).getId().contentEquals(inner[0])) count++;
                    // The index is kept as the row's text so the listeners made for this row can
                    // find the right sendData entry.
                    tvCount.setText(String.valueOf(count));
                    // The text after "[-]" is the step's label.
                    textView.setText(inner[1]);
                    final MaterialRatingBar rate = view.findViewById(R.id.rating_bar);
                    // Five stars match the five smiles, so the index rate - 1 below stays within
                    // 0..4 once the rating is at least one.
                    rate.setNumStars(5);
                    DrawableCompat.setTint(rate.getProgressDrawable(), ContextCompat.getColor(m_activity, R.color.colorMain));
                    rate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                            // A rating under one star is pushed back to one, and that call fires
                            // this listener again with 1. The cast drops fractions: 3.5 stars
                            // gives index 2, smile sml3 and the stored value "3".
                            if (v < 1) {
                                ratingBar.setRating(1);
                            } else {
                                int rate = (int) v;
                                rate = rate - 1;
                                String Tag = tvCount.getText().toString();
                                SendData senddata = sendData.get(Integer.parseInt(Tag));
                                img_smile.setImageResource(smiles[rate]);
                                senddata.setData(String.valueOf(rate + 1));
                            }
                        }
                    });
                    // Reads the rating before the bar handles this touch, so it applies the value
                    // from before the gesture; the change listener then records the new value.
                    // Returning the bar's own onTouchEvent keeps its normal touch handling.
                    rate.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            float v = rate.getRating();
                            if (v < 1) {
                                rate.setRating(1);
                            } else {
                                int rate = (int) v;
                                rate = rate - 1;
                                img_smile.setImageResource(smiles[rate]);
                                sendData.get(Integer.parseInt(tvCount.getText().toString())).setData(String.valueOf(rate + 1));
                            }
                            return rate.onTouchEvent(motionEvent);
                        }
                    });

                    holder.lyFrom.addView(view);
                }
            }
            // The open or closed state is stored on the item, so a rebound holder shows the group
            // as the user left it.
            holder.llRootButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FeedBackNewData item = feedBackData.get(position);

                    if (feedBackData.get(position).getVisible().contentEquals("0")) {
                        item.setVisible("1");
                        holder.lyFrom.setVisibility(View.VISIBLE);
                    } else {
                        item.setVisible("0");
                        holder.lyFrom.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * Holds the header text, the tap area that toggles the group and the container that
         * receives the step rows.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            MyTextView tvName;
            LinearLayout llRootButton, lyFrom;

            public ViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.textView);
                llRootButton = itemView.findViewById(R.id.llRootButton);
                lyFrom = itemView.findViewById(R.id.lyFrom);
            }
        }

        @Override
        public int getItemCount() {
            // the list is handed over only once the first request succeeds
            return feedBackData == null ? 0 : feedBackData.size();
        }
    }

    /**
     * Fetches the groups, steps and contract text, then parses them on the worker thread into
     * fresh lists.
     */
    private class LoadFeedbackTask extends AsyncTask<String, Void, String> {
        // Built here and handed to the screen on the main thread, so a layout never reads them half
        // made.
        ArrayList<FeedBackNewData> feedBackData;
        ArrayList<SendData> sendData;

        @Override
        protected String doInBackground(String... params) {

            List<Pair> value = new ArrayList<>();
            feedBackData = new ArrayList<>();
            sendData = new ArrayList<>();
            // Language, branch id and two fixed values, each Base64-encoded the same way the send
            // request encodes its fields.
            value.add(new Pair("param1", APP.base64Encode(MainActivity.language)));
            value.add(new Pair("param2", APP.base64Encode(APP.branchId)));
            value.add(new Pair("param3", APP.base64Encode("")));
            value.add(new Pair("param4", APP.base64Encode("A")));

            String response = APP.post(value, APP.path + "/" + "get_feedback.php");

            // A null reply or the literal "fail" skips parsing and reports an error.
            if (response != null && !response.contentEquals("fail")) {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = dbf.newDocumentBuilder();

                    Document document = builder.parse(new ByteArrayInputStream(response.getBytes()));

                    // If no row is present, part1 keeps its old value; on a first load it is still
                    // null, the check below throws and the catch returns "false".
                    for (int i = 0; i < document.getElementsByTagName("row").getLength(); i++) {
                        // Groups are separated by "[##]". Each part1 group splits on "[#]" into
                        // the two values passed to FeedBackNewData, and each part2 group is a list
                        // of steps.
                        part1 = APP.base64Decode(APP.getElement(document, "part1")).split("\\[##\\]");
                        part2 = APP.base64Decode(APP.getElement(document, "part2")).split("\\[##\\]");
                        part3 = APP.base64Decode(APP.getElement(document, "part3"));
                        part4 = APP.base64Decode(APP.getElement(document, "part4"));
                        partNew = APP.base64Decode(APP.getElement(document, "part2"));
                    }
                    FeedBackNewData data;
                    feedBackData.clear();
                    // Splitting an empty string yields one empty entry, which this check treats as
                    // no groups, leaving feedBackData empty.
                    if (!part1[0].contentEquals("")) {

                        for (int i = 0; i < part1.length; i++) {
                            String[] inner = part1[i].split("\\[#\\]");
                            // Missing values become empty strings instead of throwing.
                            data = new FeedBackNewData(inner.length > 0 ? inner[0] : "", inner.length > 1 ? inner[1] : "", "0");
                            feedBackData.add(data);

                        }
                    }
                    if (!part2[0].contentEquals("")) {
                        // The pattern matches both "[#]" and "[##]", which flattens every step of
                        // every group into one list in reading order. For example,
                        // "3[-]Taste[#]0[-]Note[##]7[-]Price" gives steps 3, 0 and 7, and only 3
                        // and 7 get SendData entries.
                        String[] pt = partNew.split("\\[##?\\]");
                        for (int i = 0; i < pt.length; i++) {
                            String[] inner = pt[i].split("\\[-\\]");
                            // Id "0" marks a step that takes no rating; the adapter skips the same
                            // ids, so its rows and sendData stay aligned.
                            if (!inner[0].contentEquals("0")) {
                                SendData data1 = new SendData(inner[0], "0");
                                sendData.add(data1);
                            }
                        }
                    }
                    return "true";

                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }

            // doInBackground only returns "true" or "false". On success the lists are handed over
            // and the adapter is refreshed, since it was attached before the data arrived.
            if (result.contentEquals("true")) {
                FeedBackNew.this.feedBackData = feedBackData;
                FeedBackNew.this.sendData = sendData;
                feedbackGroupAdapter.notifyDataSetChanged();
            } else if (result.contentEquals("false")) {
                // The lists stay as they were, so on a first load the adapter keeps showing no
                // groups.
                APP.show_status(m_activity, 2, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }
}

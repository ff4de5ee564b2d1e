/*
 * Shows the current user's notifications in a list loaded from the server, and lets the user
 * delete entries in an edit mode. onCreate shows the progress dialog and starts
 * LoadNotificationsTask. That task posts the user id, parses the XML reply into NotificationData
 * objects and, back on the main thread, installs them with a fresh NotificationAdapter. In edit
 * mode, tapping a row's remove icon stores that row's id in selected_item_id and runs
 * RemoveNotificationTask. A successful remove starts another load, so the list is rebuilt from the
 * server rather than edited in place. One progress dialog stays up across the remove and the
 * reload that follows.
 */
package tr.brirovex.istanbul.galliard.activity.menu;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.model.NotificationData;

public class Bildirimler extends AppCompatActivity {

    private Activity m_activity;
    /**
     * Lives on the activity, not the adapter, so every row bind reads the same flag. It also
     * survives the new adapter a reload creates, so rows stay in edit mode after a successful
     * remove.
     */
    private boolean mIsEditMode = false;
    private TransparentProgressDialog pd;
    String part1;
    LinearLayout layBack;
    Button bEdit;
    String title;
    RecyclerView rvData;
    NotificationAdapter notificationAdapter;
    /**
     * Id of the row whose remove icon was tapped last. It is set on the main thread before
     * RemoveNotificationTask starts and is sent as param2.
     */
    protected String selected_item_id = "";
    JSONArray array_notification;
    /**
     * Decoded status and message from the last remove reply. respPart2 is shown to the user only
     * when the status is FAIL.
     */
    String respPart1, respPart2;
    LinearLayout layFalse, layTrue;

    /**
     * Starts empty and is replaced whole by LoadNotificationsTask.onPostExecute. The adapter
     * indexes into whichever list this field holds at bind time.
     */
    private List<NotificationData> mNotificationList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bildirimler);

        m_activity = this;
        title = getIntent().getStringExtra("title");
        pd = new TransparentProgressDialog(m_activity, "", true);

        layBack = findViewById(R.id.layBack);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mNotificationList = new ArrayList<>();
        bEdit = findViewById(R.id.bEdit);

        rvData = findViewById(R.id.rvData);

        layTrue = findViewById(R.id.layTrue);
        layFalse = findViewById(R.id.layFalse);

        // Toggles edit mode and flips the label to the save text while editing. enableEditMode
        // only sets the flag, so notifyDataSetChanged is what makes visible rows show or hide
        // their remove controls.
        bEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notificationAdapter.isEditMode()) {
                    notificationAdapter.enableEditMode(false);
                    notificationAdapter.notifyDataSetChanged();
                    bEdit.setText(getString(R.string.s_edit));
                } else {
                    bEdit.setText(getString(R.string.s_save));
                    notificationAdapter.enableEditMode(true);
                    notificationAdapter.notifyDataSetChanged();
                }
            }
        });



        // LoadNotificationsTask.onPostExecute dismisses this dialog for every result.
        pd.show();
        new LoadNotificationsTask().execute();

    }

    /**
     * Keeps no data of its own: it reads the activity's mNotificationList and mIsEditMode
     * directly, so replacing that list needs a notify or a new adapter.
     */
    class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout llRootButton;
            TextView tvTitle, tvDate, tvText;
            ImageView ibRemove;
            LinearLayout layShow;
            public ViewHolder(View itemView) {
                super(itemView);
                llRootButton = itemView.findViewById(R.id.row_grid);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvDate = itemView.findViewById(R.id.tvDate);
                tvText = itemView.findViewById(R.id.tvText);
                ibRemove = itemView.findViewById(R.id.ibRemove);
                layShow = itemView.findViewById(R.id.layShow);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_list, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // Each bound row gets its own remove listener, which captures the position it was
            // bound at. Outside edit mode, both the remove icon and the layShow area are hidden.
            if (mIsEditMode) {
                holder.ibRemove.setVisibility(View.VISIBLE);
                holder.layShow.setVisibility(View.VISIBLE);
                holder.ibRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // RemoveNotificationTask reads the id from this field on its worker thread.
                        selected_item_id = mNotificationList.get(position).getId();
                        pd.show();
                        new RemoveNotificationTask().execute("");
                    }
                });
            } else {
                holder.ibRemove.setVisibility(View.GONE);
                holder.layShow.setVisibility(View.GONE);
            }

            holder.tvTitle.setText(mNotificationList.get(position).getTitle());
            holder.tvDate.setText(mNotificationList.get(position).getDate());
            holder.tvText.setText(mNotificationList.get(position).getText());
        }

        @Override
        public int getItemCount() {
            return mNotificationList.size();
        }

        public boolean isEditMode() {
            return mIsEditMode;
        }

        /**
         * Only changes the shared flag. Callers must notify the adapter for the rows on screen to
         * change.
         */
        public void enableEditMode(boolean editMode) {
            mIsEditMode = editMode;
        }
    }

    /**
     * Asks the server to delete notification selected_item_id for the current user. The reply maps
     * to true on OK, error on FAIL, and hata on any other status. It maps to false when there is
     * no reply, the reply is the fail marker, or parsing throws.
     */
    private class RemoveNotificationTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {

            List<Pair<String, String>> sendData = new ArrayList<Pair<String, String>>();
            // With no signed-in user, id 0 is sent; both values are base64-encoded, as in every
            // request in this activity.
            sendData.add(new Pair<String, String>("param1",
                    APP.base64Encode((APP.main_user != null? APP.main_user.getId() : "0"))));
            sendData.add(new Pair<String, String>("param2",
                    APP.base64Encode(selected_item_id)));

            String data = APP.post(sendData,
                    APP.path + "/notifications/remove_notification_request.php");
            // A null reply or the literal fail from APP.post means the request itself did not
            // succeed, so no XML parse is attempted.
            if (data == null || data.contentEquals("fail")) {
                return "false";
            } else {

                try {
                    DocumentBuilderFactory docFactory = DocumentBuilderFactory
                            .newInstance();
                    DocumentBuilder docBuilder = docFactory
                            .newDocumentBuilder();
                    Document doc = docBuilder
                            .parse(new ByteArrayInputStream(data
                                    .getBytes()));
                    NodeList nList = doc.getElementsByTagName("row");
                    // Every pass hands doc, not the row node, to APP.getElement, so each pass
                    // reads the same part1 and part2 values.
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        respPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                        respPart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    }

                    if (respPart1.contentEquals("OK")) {
                        return "true";
                    } else if (respPart1.contentEquals("FAIL")) {
                        return "error";
                    } else {
                        return "hata";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            }
        }

        /**
         * Picks the next step from the result string produced by doInBackground.
         */
        @Override
        protected void onPostExecute(String result) {

            // On success the progress dialog is left showing, because the reload's onPostExecute
            // dismisses it; the other branches dismiss it here.
            if (result.contentEquals("true")) {
                new LoadNotificationsTask().execute("");
            } else if (result.contentEquals("error")) {
                if (pd != null) {
                    pd.dismiss();
                }
                // A FAIL status shows the server's own message, while hata and false both fall to
                // the generic connection error below.
                showMessage("", respPart2);
            } else {
                if (pd != null) {
                    pd.dismiss();
                }
                showMessage("", getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }

    /**
     * Shows a full-screen message dialog with a transparent background, placing the message in
     * tvDetail. It closes on the close label, on back, or on a touch outside.
     */
    private void showMessage(String title, String message) {

        final Dialog messageDialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
        messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        messageDialog.setContentView(R.layout.dialog_message);
        messageDialog.setCancelable(true);
        messageDialog.setCanceledOnTouchOutside(true);
        TextView tvClose = messageDialog.findViewById(R.id.tvClose);
        TextView tvTitle = messageDialog.findViewById(R.id.tvTitle);
        TextView tvDetail = messageDialog.findViewById(R.id.tvDetail);

        tvDetail.setText(message);

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });

        messageDialog.show();
    }

    /**
     * Fetches the user's notifications and parses them on the worker thread into the task's own
     * list. The server packs all records into one base64 part1 value: records are separated by
     * [##], and fields within a record by [#].
     */
    private class LoadNotificationsTask extends AsyncTask<String, Void, String> {
        // Built here and handed to the list on the main thread, so a layout never reads it half made.
        List<NotificationData> mNotificationList;

        protected String doInBackground(String... urls) {

            List<Pair<String, String>> sendData = new ArrayList<Pair<String, String>>();
            sendData.add(new Pair<String, String>("param1",
                    APP.base64Encode((APP.main_user != null? APP.main_user.getId() : "0"))));

            String data = APP.post(sendData,
                    APP.path + "/notifications/get_notifications.php");
            if (data == null || data.contentEquals("fail")) {
                return "false";
            } else {

                try {
                    DocumentBuilderFactory docFactory = DocumentBuilderFactory
                            .newInstance();
                    DocumentBuilder docBuilder = docFactory
                            .newDocumentBuilder();
                    Document doc = docBuilder
                            .parse(new ByteArrayInputStream(data
                                    .getBytes()));
                    NodeList nList = doc.getElementsByTagName("row");

                    String[] respSplit = null;
                    // As in the remove task, doc is passed on every pass, so respSplit ends up
                    // holding the split of the same part1 value.
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        respSplit = APP.base64Decode(APP.getElement(doc, "part1")).split("\\[##\\]");
                    }

                    mNotificationList = new ArrayList<>();
                    // A decoded part1 that is empty splits into a single empty element. That case
                    // counts as no notifications and is reported as false, the same result as a
                    // failed request.
                    if (!respSplit[0].contentEquals("")) {
                        for (int i = 0; i < respSplit.length; i++) {
                            // Missing fields become empty strings. For example, a[#]b gives parts
                            // of length 2 and NotificationData(a, b, "", "", ""). String.split
                            // drops trailing empty fields, so a[#]b[#][#] also gives length 2.
                            String part[] = respSplit[i].split("\\[#\\]");
                            NotificationData notification = new NotificationData(part.length > 0? part[0] : "", part.length > 1? part[1] : "",
                                    part.length > 2? part[2] : "", part.length > 3? part[3] : "",
                                    part.length > 4? part[4] : "");
                            mNotificationList.add(notification);
                        }
                        return "true";
                    } else {
                        return "false";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            }
        }

        /**
         * Dismisses the progress dialog in every case, including the one RemoveNotificationTask
         * left showing. A true result swaps in the new list and a new adapter. The other results
         * show layFalse and hide the edit button.
         */
        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }

            if (result.contentEquals("true")) {
                Bildirimler.this.mNotificationList = mNotificationList;
                if (mNotificationList.size() > 0) {
                    layFalse.setVisibility(View.GONE);
                    layTrue.setVisibility(View.VISIBLE);
                    notificationAdapter = new NotificationAdapter();
                    rvData.setAdapter(notificationAdapter);
                    // The layout manager is set on every successful load, together with the
                    // adapter, so a reload after a remove rebuilds the list view from scratch.
                    rvData.setLayoutManager(new LinearLayoutManager(Bildirimler.this));
                    notificationAdapter.notifyDataSetChanged();
                } else {
                    layFalse.setVisibility(View.VISIBLE);
                    layTrue.setVisibility(View.GONE);
                    bEdit.setVisibility(View.GONE);
                }
            } else {
                layFalse.setVisibility(View.VISIBLE);
                layTrue.setVisibility(View.GONE);
                bEdit.setVisibility(View.GONE);
            }

        }
    }
}

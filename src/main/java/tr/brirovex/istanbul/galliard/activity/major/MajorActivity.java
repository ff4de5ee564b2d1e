/*
 * Shows a ranked list of entries fetched from a server, the user's own entry above it, and an info
 * dialog, and lets the user send a friend request from a row. On every resume a progress dialog is
 * shown and LoadMajorDataTask posts base64-encoded parameters, parses the XML reply into MajorData
 * objects off the main thread, then hands them to setData and fill_my_data on the main thread. A
 * row's friend icon opens getDialog, which stores the target id in a field and starts
 * SendFriendRequestTask; a successful request reloads the list. The progress dialog pd is shared:
 * each task's onPostExecute dismisses it, so every task start must be paired with pd.show().
 */
package tr.brirovex.istanbul.galliard.activity.major;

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
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.MyAlertDialogDark;
import tr.brirovex.istanbul.galliard.dialog.MyZoomImageDialog;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.MajorData;

/**
 * Screen whose views are filled from fields (part1 to part4, my_data, mDataList) written by
 * LoadMajorDataTask.
 */
public class MajorActivity extends AppCompatActivity {
    LinearLayout layBack , layInfo;
    TextView tvInfo;
    /**
     * Kept as the context for dialogs, status messages and zoom views built inside listeners and
     * tasks, where this would refer to the inner object.
     */
    Activity m_activity;
    /**
     * Shown before each background task and dismissed in that task's onPostExecute.
     */
    TransparentProgressDialog pd;
    /**
     * Backing list for the adapter; null until the first successful load, then replaced as a whole
     * by LoadMajorDataTask.onPostExecute.
     */
    private List<MajorData> mDataList;

    LinearLayout my_data_info;

    MyTextView num;
    MyTextView name;
    MyTextView city;
    MyTextView count1;
    MyTextView title1;
    MyTextView count2;
    MyTextView title2;
    MyTextView count3;
    MyTextView title3;
    MyTextView count4;
    MyTextView title4;
    SimpleDraweeView img;
    ImageView imageBack;

    RecyclerView rvMajor;
    MajorAdapter majorAdapter;

    /**
     * Decoded server parts, written on the load task's background thread: part1 holds the entries
     * split apart, part2 the info dialog text, part3 the own entry's fields, part4 the text shown
     * in tvInfo.
     */
    String[] part1;
    String part2;
    String[] part3;
    String part4;

    /**
     * senderPart1 and senderPart2 are filled from the friend request reply, and senderPart2 is
     * shown as the status message; friednsId carries the target id into SendFriendRequestTask.
     */
    String senderPart1,senderPart2,friednsId;

    /**
     * Null when the reply has no own entry; fill_my_data is only called when it is non-null.
     */
    public MajorData my_data;



    @Override
    protected void onResume() {
        super.onResume();

        // The data is reloaded on every resume, not just the first. The progress dialog opened
        // here is dismissed in LoadMajorDataTask.onPostExecute.
        pd.show()    ;
        new LoadMajorDataTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_major);

        m_activity=this;

        // Must be created here because onResume, which runs after onCreate, calls pd.show() right
        // away.
        pd = new TransparentProgressDialog(m_activity, "", true);

        layBack = findViewById(R.id.layBack);
        layInfo = findViewById(R.id.layInfo);
        layInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogMajor();
            }
        });
        tvInfo = findViewById(R.id.tvInfo);
        rvMajor = findViewById(R.id.rvMajor);


        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Shows the info text held in part2, which is only available after a successful load; until
     * then the button does nothing.
     */
    private void dialogMajor() {
        if (part2 == null) return;
        // The window background is set to transparent so only the dialog_major layout is drawn
        // over the full-screen theme.
        final Dialog deliveryDialog = new Dialog(m_activity,android.R.style.Theme_Black_NoTitleBar);
        deliveryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deliveryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deliveryDialog.setContentView(R.layout.dialog_major);
        deliveryDialog.setCancelable(true);
        deliveryDialog.setCanceledOnTouchOutside(true);

        WebView webView = deliveryDialog.findViewById(R.id.web);
        MyTextView closeText = deliveryDialog.findViewById(R.id.tvClose);

        // part2 holds the info html and the close label, separated by "[-]"
        String[] parts = part2.split("\\[-]");

        webView.setBackgroundColor(Color.TRANSPARENT);
        // The html is loaded with a null base URL, so it is rendered as given, with no page to
        // resolve relative links against.
        webView.loadDataWithBaseURL(null, parts[0], "text/html", "UTF-8", null);
        closeText.setText(parts[1]);
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryDialog.dismiss();
            }
        });

        deliveryDialog.show();
    }

    /**
     * Builds a new adapter on each successful load rather than reusing one; it must run after
     * mDataList has been assigned, because getItemCount reads that field.
     */
    private void setData() {
        majorAdapter = new MajorAdapter();
        rvMajor.setAdapter(majorAdapter);
        tvInfo.setText(part4);

        rvMajor.setLayoutManager(new LinearLayoutManager(this));
        rvMajor.setNestedScrollingEnabled(false);

        majorAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the activity's mDataList at bind time, so it always shows the list last handed over by
     * LoadMajorDataTask.
     */
    class MajorAdapter extends RecyclerView.Adapter<MajorAdapter.ViewHolder> {

        public MajorAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_major, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Each text view gets the matching MajorData getter; the image is loaded from the
            // entry's image URI.
            holder.num.setText(mDataList.get(position).getNumber());
            holder.name.setText(mDataList.get(position).getName());
            holder.count1.setText(mDataList.get(position).getCount1());
            holder.title1.setText(mDataList.get(position).getTitle1());
            holder.count2.setText(mDataList.get(position).getCount2());
            holder.title2.setText(mDataList.get(position).getTitle2());
            holder.count3.setText(mDataList.get(position).getCount3());
            holder.title3.setText(mDataList.get(position).getTitle3());
            holder.count4.setText(mDataList.get(position).getCount4());
            holder.title4.setText(mDataList.get(position).getTitle4());
            holder.img.setImageURI(mDataList.get(position).getImage());

            // Rows cycle through three visual styles
            int type = (position) % 3;

            // For example, position 4 gives 4 % 3 = 1, so the second style; positions 0, 3 and 6
            // all use the first.
            if(type == 0){
                holder.imgBack.setImageResource(R.drawable.major1);
                holder.tvInfo.setText(getString(R.string.s_major1));
                holder.tvInfo.setTextColor(getResources().getColor(R.color.color_major1));
            }else if(type == 1){
                holder.imgBack.setImageResource(R.drawable.major2);
                holder.tvInfo.setText(getString(R.string.s_major2));
                holder.tvInfo.setTextColor(getResources().getColor(R.color.color_major2));
            }else if(type == 2){
                holder.imgBack.setImageResource(R.drawable.major3);
                holder.tvInfo.setText(getString(R.string.s_major3));
                holder.tvInfo.setTextColor(getResources().getColor(R.color.color_major3));
            }


            // The listener captures the position it was bound at and opens a zoom dialog with that
            // entry's name and image.
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyZoomImageDialog myZoomImageDialog= new MyZoomImageDialog(m_activity,mDataList.get(position).getName(),mDataList.get(position).getImage(),null,true);
                    myZoomImageDialog.show();
                }
            });

            // A friend flag of "0" shows the request icon; visibility is set in both branches
            // because a reused holder may still carry the state of an earlier row.
            if(mDataList.get(position).getFriend().contentEquals("0")){
                holder.img_friend.setVisibility(View.VISIBLE);
            }else{
                holder.img_friend.setVisibility(View.GONE);
            }

            // The listener is set even when the icon is hidden, but a GONE view cannot be tapped.
            holder.img_friend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog(mDataList.get(position).getId(),mDataList.get(position).getImage());
                }
            });

        }

        /**
         * Only called once an adapter exists, and setData creates one only after mDataList has
         * been assigned, so the list is never null here.
         */
        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        /**
         * Looks up the row's views once when it is inflated, so binding does not search the view
         * tree again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder  {
            MyTextView num;
            MyTextView name;
            MyTextView count1;
            MyTextView title1;
            MyTextView count2;
            MyTextView title2;
            MyTextView count3;
            MyTextView title3;
            MyTextView count4;
            MyTextView title4;
            ImageView img_friend;
            SimpleDraweeView img;
            ImageView imgBack;
            MyTextView tvInfo;

            public ViewHolder(View itemView) {
                super(itemView);

                num = itemView.findViewById(R.id.num);
                name = itemView.findViewById(R.id.name);
                count1 = itemView.findViewById(R.id.count1);
                title1 = itemView.findViewById(R.id.title1);
                count2 = itemView.findViewById(R.id.count2);
                title2 = itemView.findViewById(R.id.title2);
                count3 = itemView.findViewById(R.id.count3);
                title3 = itemView.findViewById(R.id.title3);
                count4 = itemView.findViewById(R.id.count4);
                title4 = itemView.findViewById(R.id.title4);
                img_friend = itemView.findViewById(R.id.img_friend);
                img = itemView.findViewById(R.id.img);
                imgBack = itemView.findViewById(R.id.imageBack);
                tvInfo = itemView.findViewById(R.id.tvInfo);

            }
        }
    }

    /**
     * Asks for confirmation before sending a friend request to the given id, showing that entry's
     * image in the dialog.
     */
    private void getDialog(String firiendId,String image) {
        // Stored in a field because SendFriendRequestTask reads it on its background thread. A second
        // request started before the first finishes would overwrite it.
        friednsId=firiendId;
        final MyAlertDialogDark alert;

        alert = new MyAlertDialogDark(m_activity,image,getString(R.string.send_fri1),getString(R.string.send_fri2), getString(R.string.s_send), getString(R.string.s_cancel),true);
        alert.setNegativeClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        // Shows pd before starting the task, because the task's onPostExecute dismisses it.
        alert.setPositiveClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pd.show();
                alert.dismiss();
                new SendFriendRequestTask().execute("");
            }
        });


        alert.show();
    }

    /**
     * Posts a friend request for friednsId and reports "true" or "false" to the main thread.
     */
    class SendFriendRequestTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            List<Pair<String, String>> namesandvalues = new ArrayList<>();

            // Every value is base64-encoded; when no user is signed in, "0" is sent as the user
            // id.
            namesandvalues.add(new Pair<>("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
            namesandvalues.add(new Pair<>("param2", APP.base64Encode(friednsId)));
            namesandvalues.add(new Pair<>("param3", APP.base64Encode("A")));
            namesandvalues.add(new Pair<>("param4", APP.base64Encode(APP.language_id)));

            // A null reply or the literal "fail" is treated as a failed request, without any
            // parsing.
            String result = APP.post(namesandvalues, APP.path + "/friendship_services/send_friend_request.php");

            if (result == null || result.contentEquals("fail")) {
                return "false";
            }

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = factory.newDocumentBuilder();
                InputStream is = new ByteArrayInputStream(result.getBytes());
                org.w3c.dom.Document doc = documentBuilder.parse(is);
                int rows = doc.getElementsByTagName("row").getLength();

                // Each pass reads the same elements from the whole document, so extra rows only
                // repeat the same values; with no row, the sender fields keep what they held
                // before.
                for (int i = 0; i < rows; i++) {
                    senderPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                    senderPart2 = APP.base64Decode(APP.getElement(doc, "part2"));

                }
                // This line is only reached when senderPart1 is non-null; if it is still null,
                // contentEquals throws, and the catch block leads to "false".
                return senderPart1.contentEquals("") ? "true" : "true";
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "false";
        }

        /**
         * Runs on the main thread, so it can touch pd and the views and start the next task.
         */
        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }

            // After a successful request the list is loaded again so the rows' friend flags
            // reflect the new state. The progress dialog is reopened because LoadMajorDataTask dismisses
            // it when it finishes.
            if (result.contentEquals("true")) {
                // Shows the server's senderPart2 text through APP.show_status.
                APP.show_status(m_activity, 3, senderPart2);
                pd.show();
                new LoadMajorDataTask().execute("");
            } else {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }

    /**
     * Makes the own-entry block visible and fills it from my_data, styling it to match the list
     * rows.
     */
    private void fill_my_data() {
        my_data_info = findViewById(R.id.my_data);
        my_data_info.setVisibility(View.VISIBLE);

        num = findViewById(R.id.num);
        name = findViewById(R.id.name);
        city = findViewById(R.id.city);
        count1 = findViewById(R.id.count1);
        title1 = findViewById(R.id.title1);
        count2 = findViewById(R.id.count2);
        title2 = findViewById(R.id.title2);
        count3 = findViewById(R.id.count3);
        title3 = findViewById(R.id.title3);
        count4 = findViewById(R.id.count4);
        title4 = findViewById(R.id.title4);
        imageBack = findViewById(R.id.imageBack);
        img = findViewById(R.id.img);


        num.setText(my_data.getNumber());
        name.setText(my_data.getName());
        city.setText(my_data.getCity());
        count1.setText(my_data.getCount1());
        title1.setText(my_data.getTitle1());
        count2.setText(my_data.getCount2());
        title2.setText(my_data.getTitle2());
        count3.setText(my_data.getCount3());
        title3.setText(my_data.getTitle3());
        count4.setText(my_data.getCount4());
        title4.setText(my_data.getTitle4());
        img.setImageURI(my_data.getImage());


        // A number of "xxx" cannot be parsed as an int, so it gets the first style directly
        // instead of reaching Integer.parseInt.
        if(my_data.getNumber().contentEquals("xxx")){
            imageBack.setImageResource(R.drawable.major1);
            city.setText(getString(R.string.s_major1));
            city.setTextColor(getResources().getColor(R.color.color_major1));
        }else {
            // The number is 1-based: for example, number 5 gives (5 - 1) % 3 = 1, the second
            // style, the same style the list gives the row at position 4.
            int type = (Integer.parseInt(my_data.getNumber()) - 1) % 3;

            if (type == 0) {
                imageBack.setImageResource(R.drawable.major1);
                city.setText(getString(R.string.s_major1));
                city.setTextColor(getResources().getColor(R.color.color_major1));
            } else if (type == 1) {
                imageBack.setImageResource(R.drawable.major2);
                city.setText(getString(R.string.s_major2));
                city.setTextColor(getResources().getColor(R.color.color_major2));
            } else if (type == 2) {
                imageBack.setImageResource(R.drawable.major3);
                city.setText(getString(R.string.s_major3));
                city.setTextColor(getResources().getColor(R.color.color_major3));
            }
        }
    }

    /**
     * Loads the list, the own entry, the info text and the dialog text in one request, then
     * applies them on the main thread.
     */
    class LoadMajorDataTask extends AsyncTask<String, Void, String> {
        // Built here and handed to the list on the main thread, so the shown rows never change
        // under the adapter.
        List<MajorData> mDataList;

        protected String doInBackground(String... params) {
            mDataList = new ArrayList<>();

            List<Pair<String, String>> namesandvalues = new ArrayList<>();

            // Same encoding as the friend request: base64 values, with "0" as the id when no user
            // is signed in.
            namesandvalues.add(new Pair<>("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
            namesandvalues.add(new Pair<>("param2", APP.base64Encode(APP.language_id)));
            namesandvalues.add(new Pair<>("param3", APP.base64Encode("A")));


            String result = APP.post(namesandvalues, APP.path + "/get_major_data_list.php");

            if (result == null || result.contentEquals("fail")) {
                return "false";
            }

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = factory.newDocumentBuilder();
                InputStream is = new ByteArrayInputStream(result.getBytes());
                org.w3c.dom.Document doc = documentBuilder.parse(is);
                int rows = doc.getElementsByTagName("row").getLength();

                // part1: list entries separated by "[##]", fields by "[#]"; part3: own entry fields by "[#]"
                for (int i = 0; i < rows; i++) {
                    // With no row element these fields keep their earlier values; on the first
                    // load they are still null, so the part1[0] read below throws, and the task
                    // ends with "false".
                    part1 = APP.base64Decode(APP.getElement(doc, "part1")).split("\\[##]");
                    part2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    part3 = APP.base64Decode(APP.getElement(doc, "part3")).split("\\[#]");
                    part4 = APP.base64Decode(APP.getElement(doc, "part4"));
                }

                mDataList.clear();

                // Splitting an empty string yields one empty element, so an empty part1 is
                // detected by its first element and produces an empty list.
                if(!part1[0].contentEquals("")) {
                    for (int i = 0; i < part1.length; i++) {
                        String[] data = part1[i].split("\\[#]");
                        // Fields missing at the end are filled with "". For example, "a[#]b[#]c"
                        // gives three fields, so indices 3 to 13 become "". String.split also
                        // drops trailing empty fields, so "a[#]b[#][#]" yields only two.
                        MajorData majorData = new MajorData(
                                (data.length > 0 ? data[0] : ""),
                                (data.length > 1 ? data[1] : ""),
                                (data.length > 2 ? data[2] : ""),
                                (data.length > 3 ? data[3] : ""),
                                (data.length > 4 ? data[4] : ""),
                                (data.length > 5 ? data[5] : ""),
                                (data.length > 6 ? data[6] : ""),
                                (data.length > 7 ? data[7] : ""),
                                (data.length > 8 ? data[8] : ""),
                                (data.length > 9 ? data[9] : ""),
                                (data.length > 10 ? data[10] : ""),
                                (data.length > 11 ? data[11] : ""),
                                (data.length > 12 ? data[12] : ""),
                                (data.length > 13 ? data[13] : ""));

                        mDataList.add(majorData);
                    }
                }

                // Cleared first, so an own entry from an earlier load is not shown again when the
                // reply's part3 is empty.
                my_data=null;

                // Built with the same padding rule as the list entries, since part3 was already
                // split on "[#]".
                if(!part3[0].contentEquals("")) {
                    my_data = new MajorData(
                            (part3.length > 0 ? part3[0] : ""),
                            (part3.length > 1 ? part3[1] : ""),
                            (part3.length > 2 ? part3[2] : ""),
                            (part3.length > 3 ? part3[3] : ""),
                            (part3.length > 4 ? part3[4] : ""),
                            (part3.length > 5 ? part3[5] : ""),
                            (part3.length > 6 ? part3[6] : ""),
                            (part3.length > 7 ? part3[7] : ""),
                            (part3.length > 8 ? part3[8] : ""),
                            (part3.length > 9 ? part3[9] : ""),
                            (part3.length > 10 ? part3[10] : ""),
                            (part3.length > 11 ? part3[11] : ""),
                            (part3.length > 12 ? part3[12] : ""),
                            (part3.length > 13 ? part3[13] : ""));
                }


                return "true";
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "false";
        }

        /**
         * pd is dismissed on success and on failure alike, which closes the dialog opened in
         * onResume or in the friend request's onPostExecute.
         */
        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }

            if (result.contentEquals("true")) {
                // The finished list is swapped in on the main thread, and only then is the adapter
                // rebuilt around it.
                MajorActivity.this.mDataList = mDataList;
                setData();
                if(my_data!=null) {
                    fill_my_data();
                }
            } else {
                // On failure the activity's earlier list and views are left as they were, and only
                // an error status is shown.
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }
}

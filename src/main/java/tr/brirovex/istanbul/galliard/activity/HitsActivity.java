/*
 * Shows a horizontal row of titles fetched from the server and, under it, a ranked product list
 * for the selected title. onCreate shows the progress dialog and starts LoadTitlesTask. When that
 * task succeeds, it hands its list to the activity, takes the entry at select_pos, stores its
 * group id in myGroupId and starts LoadHitsTask. LoadHitsTask posts that id and fills
 * hitsProductData, then getData rebuilds the lower list. Tapping a title repeats the second step
 * for that title, and both tasks share the one progress dialog, which each onPostExecute
 * dismisses.
 */
package tr.brirovex.istanbul.galliard.activity;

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
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.MyZoomImageDialog;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.HitsProductData;
import tr.brirovex.istanbul.galliard.model.TitleData;

public class HitsActivity extends AppCompatActivity {

    LinearLayout layClose;
    private TransparentProgressDialog pd;
    /**
     * Static and set in onCreate, so it points at the most recently created instance; the adapters
     * and tasks use it as the context for dialogs and status messages.
     */
    public static Activity m_activity;
    /**
     * Index of the highlighted title; it starts at 0, so the first title's products are the ones
     * loaded once the titles arrive.
     */
    int select_pos=0;
    RecyclerView rvData,rvTitle;
    TitleAdapter titleAdapter;
    HitsAdapter hitsAdapter;
    ArrayList<TitleData> titleData = new ArrayList<>();
    /**
     * Written by LoadTitlesTask on its background thread; holds the records split from the last
     * parsed titles answer.
     */
    String[] part1;
    /**
     * Null until the first LoadHitsTask succeeds; HitsAdapter reads it, and that adapter is only
     * created in getData, after this list has been set.
     */
    ArrayList<HitsProductData> hitsProductData;
    /**
     * Sent as param2 by LoadHitsTask; it is set from the chosen title just before each such task
     * starts.
     */
    String myGroupId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hits);
        m_activity=this;

        pd=new TransparentProgressDialog(m_activity,"",true);
        layClose=findViewById(R.id.layClose);
        rvData=findViewById(R.id.rvData);
        rvTitle=findViewById(R.id.rvTitle);
        layClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Shown before the titles load; LoadTitlesTask.onPostExecute dismisses it.
        pd.show();

        // The task starts before titleAdapter exists, but its onPostExecute runs on the main
        // thread after onCreate has returned, so the adapter is in place by then.
        new LoadTitlesTask().execute("");
        titleAdapter=new TitleAdapter();
        rvTitle.setAdapter(titleAdapter);
        LinearLayoutManager manager=new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        rvTitle.setLayoutManager(manager);
        rvTitle.setNestedScrollingEnabled(false);
    }

    private void showMessage() {
        // Builds a full-screen dialog from dialog_hits with a transparent window background. It
        // closes on the close image, on back or on a touch outside, and it opens after each
        // successful title load.
        final Dialog messageDialog = new Dialog(m_activity,android.R.style.Theme_Black_NoTitleBar);
        messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        messageDialog.setContentView(R.layout.dialog_hits);
        messageDialog.setCancelable(true);
        messageDialog.setCanceledOnTouchOutside(true);

        ImageView imgClose=messageDialog.findViewById(R.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageDialog.dismiss();
            }
        });

        messageDialog.show();
    }

    /**
     * Binds each entry of the activity's hitsProductData by position and keeps no copy of its own,
     * so a replaced list is only shown once a new adapter is installed, which getData does.
     */
    class HitsAdapter extends RecyclerView.Adapter<HitsAdapter.ViewHolder> {

        public HitsAdapter(){

        }
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sub_hits,parent,false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            holder.tvName.setText(hitsProductData.get(position).getRequest_product_name());
            // The rank is one-based: position 0 shows "1" and position 4 shows "5".
            holder.tvSize.setText(String.valueOf(position+1));
            holder.tvPrice.setText(hitsProductData.get(position).getRequest_assistan_product_price());
            holder.img.setImageURI(hitsProductData.get(position).getRequest_image_path());

            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the name and image path again at click time from the current list and
                    // opens them in the zoom dialog.
                    new MyZoomImageDialog(m_activity,hitsProductData.get(position).getRequest_product_name(),hitsProductData.get(position).getRequest_image_path(),null,true).show();
                }
            });
            holder.llRootButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        }

        @Override
        public int getItemCount() {

            return hitsProductData.size() ;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout llRootButton;
            MyTextView tvName,tvSize,tvPrice;
            SimpleDraweeView img;
            public ViewHolder(@NonNull View v) {
                super(v);
                tvName=v.findViewById(R.id.tvName);
                tvSize=v.findViewById(R.id.tvSize);
                tvPrice=v.findViewById(R.id.tvPrice);
                img=v.findViewById(R.id.img);
                llRootButton=v.findViewById(R.id.llRootButton);

            }
        }
    }

    /**
     * Runs after each successful LoadHitsTask and installs a fresh HitsAdapter with a vertical
     * layout manager over the new list. Setting null first detaches the previous adapter before
     * the new one is attached.
     */
    private void getData() {
        hitsAdapter=new HitsAdapter();
        rvData.setAdapter(null);
        rvData.setAdapter(hitsAdapter);
        LinearLayoutManager manager=new LinearLayoutManager(this);
        rvData.setLayoutManager(manager);
        rvData.setNestedScrollingEnabled(false);
        hitsAdapter.notifyDataSetChanged();

    }

    /**
     * Binds the horizontal title row from the activity's titleData; each row shows either its
     * selected layout or its unselected one.
     */
    class TitleAdapter extends RecyclerView.Adapter<TitleAdapter.ViewHolder> {

        public TitleAdapter(){

        }
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hits_title,parent,false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            holder.tvName.setText(titleData.get(position).getTitle());

            holder.img.setImageURI(titleData.get(position).getImage());

            // Exactly one of show1 and show2 is visible per row. For example, with select_pos 2,
            // row 2 shows show1 and rows 0, 1 and 3 show show2.
            if (select_pos==position){

                holder.show1.setVisibility(View.VISIBLE);
                holder.show2.setVisibility(View.GONE);
            }
            else {

                holder.show2.setVisibility(View.VISIBLE);
                holder.show1.setVisibility(View.GONE);


            }

            holder.llRootButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time. It moves the selection, redraws
                    // every row so the old highlight reverts, then shows progress and loads
                    // products for the new group id.
                    select_pos=position;
                    myGroupId=titleData.get(position).getGroupId();
                    titleAdapter.notifyDataSetChanged();
                    pd.show();
                    new LoadHitsTask().execute("");
                }
            });

        }

        @Override
        public int getItemCount() {

            return titleData.size() ;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout llRootButton,show1,show2;
            MyTextView tvName;
            SimpleDraweeView img;
            public ViewHolder(@NonNull View v) {
                super(v);
                tvName=v.findViewById(R.id.tvName);
                img=v.findViewById(R.id.img);
                llRootButton=v.findViewById(R.id.llRootButton);
                show1=v.findViewById(R.id.show1);
                show2=v.findViewById(R.id.show2);

            }
        }
    }

    /**
     * On a background thread, posts the language and parses the XML answer into TitleData entries.
     * It reports success as the text "true" or "false" for onPostExecute.
     */
    private class LoadTitlesTask extends AsyncTask<String, Void, String> {
        // Built here and handed to the list on the main thread, so a layout never reads it half made.
        ArrayList<TitleData> titleData;

        @Override
        protected String doInBackground(String... arg0) {
            List<Pair<String, String>> nameValuePairs = new ArrayList<>();
            titleData = new ArrayList<>();
            nameValuePairs.add(new Pair<>("param1", APP.base64Encode(MainActivity.language)));

            String lastResult = APP.post(nameValuePairs, APP.path + "/get_hits_title.php");
            // A null answer or the text "fail" ends as "false", which leads to the
            // connection-error status message.
            if (lastResult == null || lastResult.contentEquals("fail")) {
                return "false";
            }
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(lastResult.getBytes()));

                NodeList nList = doc.getElementsByTagName("row");
                for (int i = 0; i < nList.getLength(); i++) {
                    // Each pass reads part1 from the whole document through APP.getElement,
                    // decodes it with APP.base64Decode and splits records on the regex for "[##]",
                    // whose brackets are escaped.
                    part1 = APP.base64Decode(APP.getElement(doc, "part1")).split("\\[##\\]");

                }
                titleData.clear();

                // Splitting an empty string gives a single empty record, so that case leaves the
                // list empty instead of adding a blank title.
                if (!part1[0].contentEquals("")) {
                    for (int i = 0; i < part1.length; i++) {

                        // Fields are split on "[#]", and missing trailing fields become "". For
                        // example, "x[#]y" gives a tmp length of 2, so the third argument is "".
                        String[] tmp = part1[i].split("\\[#\\]");
                        TitleData titleData1=new TitleData(tmp.length > 0 ? tmp[0] : ""
                                                                                ,tmp.length > 1 ? tmp[1] : ""
                                                                                ,tmp.length > 2 ? tmp[2] : "");
                        titleData.add(titleData1);

                    }
                }
                return "true";

            } catch (Exception ex) {
                // Any exception while parsing or splitting is printed and turned into "false".
                ex.printStackTrace();
                return "false";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null)
                pd.dismiss();

            // A screen closed meanwhile shows no more dialogs.
            if (result.contentEquals("true") && !isFinishing()) {
                // The activity's list is only replaced here, on the main thread, after parsing has
                // finished.
                HitsActivity.this.titleData = titleData;

                titleAdapter.notifyDataSetChanged();

                // With no titles, no products are requested, but the message dialog still opens.
                if (!titleData.isEmpty()) {
                    // On the first load select_pos is 0, so the first title's group id is the one
                    // fetched.
                    myGroupId=titleData.get(select_pos).getGroupId();

                    pd.show();
                    new HitsActivity.LoadHitsTask().execute("");
                }
                showMessage();
            }
            else if(result.contentEquals("false") && !isFinishing()){
                APP.show_status(m_activity, 2, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }

        }
    }

    /**
     * Posts the language, myGroupId, APP.branchId and a fixed "A" as param1 to param4. It then
     * parses the answer into HitsProductData entries of up to eight fields, using the same
     * separators as the titles.
     */
    private class LoadHitsTask extends AsyncTask<String, Void, String> {
        ArrayList<HitsProductData> hitsProductData;
        // Its own, so an answer without a row never reads the titles' part1.
        String[] part1;

        @Override
        protected String doInBackground(String... arg0) {
            List<Pair<String, String>> nameValuePairs = new ArrayList<>();
            hitsProductData = new ArrayList<>();
            nameValuePairs.add(new Pair<>("param1", APP.base64Encode(MainActivity.language)));
            nameValuePairs.add(new Pair<>("param2", APP.base64Encode(myGroupId)));
            nameValuePairs.add(new Pair<>("param3", APP.base64Encode(APP.branchId)));
            nameValuePairs.add(new Pair<>("param4", APP.base64Encode("A")));

            String lastResult = APP.post(nameValuePairs, APP.path + "/get_hits_sub_menu_data_list.php");
            if (lastResult == null || lastResult.contentEquals("fail")) {
                return "false";
            }
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(lastResult.getBytes()));

                NodeList nList = doc.getElementsByTagName("row");
                for (int i = 0; i < nList.getLength(); i++) {
                    part1 = APP.base64Decode(APP.getElement(doc, "part1")).split("\\[##\\]");

                }
                hitsProductData.clear();

                if (!part1[0].contentEquals("")) {
                    for (int i = 0; i < part1.length; i++) {

                        String[] tmp = part1[i].split("\\[#\\]");

                        // Fields are passed by index and left blank where a record is shorter. For
                        // example, a five-field record fills tmp[0] to tmp[4] and passes "" for
                        // the last three.
                        HitsProductData hitsProductData1=new HitsProductData(tmp.length > 0 ? tmp[0] : ""
                                                                                                ,tmp.length > 1 ? tmp[1] : ""
                                                                                                ,tmp.length > 2 ? tmp[2] : ""
                                                                                                , tmp.length > 3 ? tmp[3] : ""
                                                                                                ,tmp.length > 4 ? tmp[4] : ""
                                                                                                ,tmp.length > 5 ? tmp[5] : ""
                                                                                                ,tmp.length > 6 ? tmp[6] : ""
                                                                                                ,tmp.length > 7 ? tmp[7] : "");
                        hitsProductData.add(hitsProductData1);

                    }
                }
                return "true";

            } catch (Exception ex) {
                ex.printStackTrace();
                return "false";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null)
                pd.dismiss();

            if (result.contentEquals("true")) {
                // Replaces the activity's list, and getData then builds a new adapter over it.
                HitsActivity.this.hitsProductData = hitsProductData;
                getData();

            }
            else if(result.contentEquals("false") && !isFinishing()){
                APP.show_status(m_activity, 2, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }

        }
    }


}

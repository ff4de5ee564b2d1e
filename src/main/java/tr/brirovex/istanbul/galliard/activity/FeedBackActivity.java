/*
 * Loads groups of rateable steps from a server, shows them in an expandable list with a star bar
 * and a smiley per step, and turns the chosen ratings into one delimited string when the send
 * button is tapped. onCreate wires the buttons, shows a progress dialog and starts Connection. The
 * task posts base64-encoded parameters, parses the XML reply into FeedBackData objects, and its
 * onPostExecute builds the adapter. Rating changes in the list are written into the same
 * SolutionStep objects through updateRate. The send handler then walks those objects and shows the
 * resulting string in a toast.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.lguipeng.library.animcheckbox.AnimCheckBox;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.w3c.dom.Document;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.CustomExpandableListView;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.FeedBackData;
import tr.brirovex.istanbul.galliard.model.SendData;
import tr.brirovex.istanbul.galliard.model.SolutionStep;

public class FeedBackActivity extends AppCompatActivity {


    LinearLayout layClose;
    LinearLayout laySend;

    EditText editName;
    EditText editMail;
    EditText editPhone;
    EditText editComment;
    AnimCheckBox acb;
    /**
     * Hold the decoded reply fields; part1 and part2 are split on "[##]" so that index i of each
     * belongs to the same group.
     */
    String[] part1, part2;
    String part3, part4;
    CustomExpandableListView lvWays;
    ArrayList<FeedBackData> feedBackData;
    private boolean is_check;
    public String rating, message;
    private TransparentProgressDialog pd;
    private SolutionWayListAdapter mSolutionWayListAdapter;
    /**
     * Static so the background task can use it as the context for the adapter and the error
     * message; set in onCreate before the task starts.
     */
    public static Activity m_activity;
    public static ArrayList<SolutionStep> solutionSteps;
    public static ArrayList<FeedBackData> feedBackDataNew;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);

        layClose = findViewById(R.id.layClose);
        laySend = findViewById(R.id.laySend);
        editName = findViewById(R.id.editName);
        editMail = findViewById(R.id.editMail);
        editPhone = findViewById(R.id.editPhone);
        editComment = findViewById(R.id.editComment);
        lvWays = findViewById(R.id.lvWays);
        acb=findViewById(R.id.acb);

        is_check=false;

        layClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        laySend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedBackDataNew = new ArrayList<FeedBackData>();
                // From here feedBackDataNew refers to the same list object as feedBackData, not a
                // copy, so later rating updates show through both.
                feedBackDataNew =feedBackData;

                // Builds "id[-]rate" entries joined by "[--]", anew on each send
                rating = "";
                for (int i = 0; i < feedBackData.size(); i++) {
                    FeedBackData feedBackDatas= feedBackData.get(i);

                    for (int j = 0; j < feedBackDatas.getSolutionStep().size(); j++) {
                        SolutionStep solutionStep = feedBackDatas.getSolutionStep().get(j);

                       // The string starts at the first step of any group, and every later step is
                       // prefixed with "[--]". Example: step 3 rated 4, then step 7 rated 2, gives
                       // "3[-]4[--]7[-]2".
                       if(rating.isEmpty())
                       {
                           rating = solutionStep.getId() + "[-]" + solutionStep.getMyRate();
                       }else {
                           rating = rating + "[--]" + solutionStep.getId() + "[-]" + solutionStep.getMyRate();
                       }
                    }
                }
                Toast.makeText(FeedBackActivity.this,rating,Toast.LENGTH_SHORT).show();

            }
        });
        acb.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
            @Override
            public void onChange(AnimCheckBox cb, boolean checked) {
               is_check=checked;
            }
        });
        // Must run before the dialog is created and before the task starts, because both it and
        // onPostExecute read m_activity.
        m_activity = this;
        pd = new TransparentProgressDialog(m_activity, "", true);
        pd.show();
        new Connection().execute("");

    }

    /**
     * Positions index straight into feedBackData, which matches the adapter's positions because
     * the adapter was built over that same list; mSolutionWayListAdapter is set in onPostExecute
     * before any list row, and so any rating callback, can exist.
     */
    public void updateRate(int groupPosition, int childPosition, String myRate) {
        FeedBackData feedBackDatas = feedBackData.get(groupPosition);
        SolutionStep solutionStep = feedBackDatas.getSolutionStep().get(childPosition);
        solutionStep.setMyRate(myRate);
        mSolutionWayListAdapter.notifyDataSetChanged();
    }
    /**
     * Expandable adapter with one header row per FeedBackData and one rating row per SolutionStep;
     * getGroup and getChild read the list passed in, so it reflects edits made through updateRate.
     */
    class SolutionWayListAdapter extends BaseExpandableListAdapter {
        int position;
        int beforeId;
        int control;
        int control1;
        String mainTitle;

        private List<FeedBackData> mSolutionWayList;
        private List<SendData> sendData;
        private LayoutInflater mInflater;

        private Context mContext;
        /**
         * Smiley images indexed by whole rating minus one, so rating 1 uses index 0 and rating 5
         * uses index 4.
         */
        int[] smiles={R.drawable.sml1,R.drawable.sml2,R.drawable.sml3,R.drawable.sml4,R.drawable.sml5};

        private int selectedPosition = -1;

        public SolutionWayListAdapter(Context context, List<FeedBackData> mSolutionWayList) {
            this.mContext = context;

            this.mSolutionWayList = mSolutionWayList;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return mSolutionWayList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mSolutionWayList.get(groupPosition).getSolutionStep().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mSolutionWayList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mSolutionWayList.get(groupPosition).getSolutionStep().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Ids are the positions themselves, so they stay stable only while the list is not
         * reordered.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_solution_way_list, null);
            }
            MyTextView textView = convertView.findViewById(R.id.textView);
            textView.setText(mSolutionWayList.get(groupPosition).getName());
            mainTitle = (mSolutionWayList.get(groupPosition).getName());

            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            final SolutionStep step = mSolutionWayList.get(groupPosition).getSolutionStep().get(childPosition);
            APP.control=1;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_step_list, null);
            }

            MyTextView textView = convertView.findViewById(R.id.textView);



            final MaterialRatingBar rate = convertView.findViewById(
                    R.id.rating_bar);
            final ImageView img_smile=convertView.findViewById(R.id.img_smile);

            textView.setText(step.getName());

            // The old listener is removed before setRating so that binding a recycled row does not
            // fire a listener tied to a different step; Float.valueOf throws if myRate is not a
            // numeric string.
            rate.setOnRatingBarChangeListener(null);
            rate.setRating(Float.valueOf(step.getMyRate()));

            rate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar compoundButton, float b, boolean c)
                {
                    // A rating below one star is pushed back to 1.0, which calls this listener
                    // again with b equal to 1.0 and takes the else branch.
                    if (b < 1.0) {
                        compoundButton.setRating(1.0f);
                    } else {
                        // Truncates fractional ratings: 3.5 becomes 3, showing smiles[2], storing
                        // "3" and resetting the bar to exactly 3 stars.
                        int s = (int) b;
                        img_smile.setImageResource(smiles[s-1]);
                        step.setMyRate(String.valueOf(s));
                        rate.setRating(Integer.parseInt(step.getMyRate()));
                        // Stores the rating a second time through the activity and redraws the
                        // whole list so the row is bound again from the stored value.
                        updateRate(groupPosition, childPosition, step.getMyRate());
                    }
                }
            }

            );
            rate.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // This reads the rating from before the touch is processed, so the step is set
                    // from the previous value, and the event is then passed on for the bar to
                    // handle.
                    float b = rate.getRating();

                    if (b < 1.0) {
                        rate.setRating(1.0f);
                    } else {
                        int s = (int) b;
                        img_smile.setImageResource(smiles[s-1]);
                        step.setMyRate(String.valueOf(s));
                        rate.setRating(Integer.parseInt(step.getMyRate()));
                        updateRate(groupPosition, childPosition, step.getMyRate());
                    }

                    // Returning the bar's own result keeps its normal dragging and the change
                    // listener working.
                    return rate.onTouchEvent(event);
                }
            });


            return convertView;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }
    }

    private class Connection extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
            feedBackData = new ArrayList<FeedBackData>();

            // Each value is passed through APP.base64Encode before being posted as a name/value
            // pair.
            pairs.add(new Pair("param1", APP.base64Encode(MainActivity.language)));
            pairs.add(new Pair("param2", APP.base64Encode(APP.branchId)));
            pairs.add(new Pair("param3", APP.base64Encode("")));
            pairs.add(new Pair("param4", APP.base64Encode("A")));


            String url = APP.path + "/get_feedback.php";
            String recivedXML = APP.post(pairs, url);

            // A null reply or the literal reply "fail" counts as a failure and gives "false"
            // without parsing.
            if (recivedXML != null && !recivedXML.contentEquals("fail")) {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = dbf.newDocumentBuilder();
                    Document doc = builder.parse(new ByteArrayInputStream(recivedXML.getBytes()));

                    // The loop runs once per "row" element, but each pass calls APP.getElement on
                    // the whole document, so the fields keep what the last pass assigned. With no
                    // rows, part1 stays null on the first load, part1[0] below throws, and the
                    // catch returns "false".
                    for (int i = 0; i < doc.getElementsByTagName("row").getLength(); i++) {
                        // Example: a decoded part1 of "5[#]Service[##]6[#]Food" gives two group
                        // entries, "5[#]Service" and "6[#]Food".
                        part1 = APP.base64Decode(APP.getElement(doc, "part1")).split("\\[##\\]");
                        part2 = APP.base64Decode(APP.getElement(doc, "part2")).split("\\[##\\]");
                        part3 = APP.base64Decode(APP.getElement(doc, "part3"));
                        part4 = APP.base64Decode(APP.getElement(doc, "part4"));

                    }
                    feedBackData.clear();
                    // Splitting an empty string gives one empty element, so an empty part1 builds
                    // no groups yet still returns "true" and shows an empty list.
                    if (!(part1[0].contentEquals(""))) {
                        for (int i = 0; i < part1.length; i++) {
                            // Missing fields after the "[#]" split become empty strings rather
                            // than throwing.
                            String[] temp = part1[i].split("\\[#\\]");
                            FeedBackData brandList = new FeedBackData(temp.length > 0 ? temp[0] : "",
                                    temp.length > 1 ? temp[1] : "", part2[i]);
                            feedBackData.add(brandList);
                        }
                    }
                } catch (Exception e) {
                    // Any parse or data error is reported to onPostExecute as "false" instead of
                    // crashing the background thread.
                    e.printStackTrace();
                    return "false";
                }
                return "true";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is closed on both outcomes before any result handling.
            if (pd != null)
                pd.dismiss();
            if (result.contentEquals("true")) {
                // Re-aliases the freshly loaded list so the shared static sees the new data.
                feedBackDataNew=feedBackData;

                // The adapter gets the same list object, so updateRate's writes into feedBackData
                // are what the list draws.
                mSolutionWayListAdapter = new SolutionWayListAdapter(FeedBackActivity.m_activity, feedBackData);
                lvWays.setAdapter(mSolutionWayListAdapter);
                lvWays.setExpanded(true);
                mSolutionWayListAdapter.notifyDataSetChanged();

            } else if (result.contentEquals("false")) {
                // The failure path shows the connection error text through APP.show_status and
                // leaves the list without an adapter.
                APP.show_status(FeedBackActivity.m_activity, 2,
                        getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }
}

/*
 * Drives a people-search screen. A search box, a gender/city filter popup and pull-to-refresh each
 * start a SearchPeopleTask. That task sends the box text, the gender code and selected_city,
 * parses the XML reply into FindFriendsItem rows, and on the main thread swaps them into results
 * under a freshly built adapter. A row's action icon opens a confirm dialog, and confirming runs
 * SendFriendRequestTask for the id kept in friednsId. On success that task shows a status message
 * and reruns the search. The tasks read gender, selected_city and friednsId only when they run in
 * the background, so these fields must be set before execute is called.
 */
package tr.brirovex.istanbul.galliard.activity.friends;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import me.piruin.quickaction.ActionItem;
import me.piruin.quickaction.QuickAction;

import org.w3c.dom.Document;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.MyAlertDialogDark;
import tr.brirovex.istanbul.galliard.dialog.MyFriendAddDialog;
import tr.brirovex.istanbul.galliard.dialog.MyZoomImageDialog;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.FindFriendsItem;

public class FriendsFind extends AppCompatActivity {
    RecyclerView rvData;
    TransparentProgressDialog pd;
    RefreshLayout refreshLayout;
    QuickAction quickIntent, quickIntentCities;
    LinearLayout layTrue, layFalse, lay_search,layFilter,layBack;
    MyTextView cancel;
    EditText et_search;
    Activity m_activity;
    /**
     * Action ids of the four items in the main filter popup, compared in its click listener. City
     * items use their array index as id, so their ids can equal these, but they sit in a separate
     * QuickAction with its own listener.
     */
    final int ID_ALL = 1,ID_MALE = 2,ID_FEMALE = 3,ID_CITY = 4;
    /**
     * True while the search box is expanded. The lay_search listener opens the box only when this
     * is false, and cancel sets it back.
     */
    boolean search = false;
    /**
     * Records from the last search reply, one entry per [##] section. It is written from the
     * background thread in doInBackground.
     */
    String[] part1;
    /**
     * selected_city stays empty until a city is picked. Picking All, Male or Female later does not
     * reset it, so the last city is still sent as param4. senderPart1 and senderPart2 come from
     * the friend-request reply, and senderPart2 becomes the success message text.
     */
    String selected_city = "",senderPart1,senderPart2;
    /**
     * The list the adapter reads. A successful search replaces it with that task's own list, and
     * an empty reply clears it in place.
     */
    ArrayList<FindFriendsItem> results = new ArrayList<>();
    SearchResultAdapter searchResultAdapter;
    /**
     * Code sent as param3: 0 after All, 1 after Male, 2 after Female, 3 after any city pick.
     */
    int gender = 0;
    String friednsId;
    private String part2;

    /**
     * Attached to lay_search. Taps while the box is already open do nothing.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View vw) {
            if (!search) {
                openSearch();
            }
        }
    };

    /**
     * Widens et_search to weight 65 (closeSearch returns it to 20) and gives it focus with the
     * soft keyboard. Clearing the text fires onTextChanged, but the blank-text check there keeps
     * it from searching.
     */
    private void openSearch() {
        search = true;
        cancel.setVisibility(View.VISIBLE);
        et_search.setText("");
        LinearLayout.LayoutParams prm = (LinearLayout.LayoutParams) et_search.getLayoutParams();
        prm.weight = 65f;
        et_search.setLayoutParams(prm);
        et_search.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_search, InputMethodManager.SHOW_IMPLICIT);
        lay_search.setVisibility(View.GONE);
    }

    /**
     * Undoes openSearch step by step. The list from the last search stays on screen, because
     * clearing the box never clears results.
     */
    private void closeSearch() {
        search = false;
        cancel.setVisibility(View.GONE);
        et_search.setText("");
        LinearLayout.LayoutParams prm = (LinearLayout.LayoutParams) et_search.getLayoutParams();
        prm.weight = 20f;
        et_search.setLayoutParams(prm);
        hideKeyboard(et_search);
        lay_search.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the given view's window token, so the view must be attached for the keyboard to close.
     */
    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_find);

        // The progress dialog is created once and shared by every task. Filter picks and friend
        // requests show it, and each task's onPostExecute dismisses it.
        m_activity = this;
        pd = new TransparentProgressDialog(m_activity, "", true);
        layBack = findViewById(R.id.layBack);
        layFilter = findViewById(R.id.layFilter);
        layTrue = findViewById(R.id.layTrue);
        refreshLayout = findViewById(R.id.refreshLayout);
        lay_search = findViewById(R.id.lay_search);
        layFalse = findViewById(R.id.layFalse);
        et_search = findViewById(R.id.et_search);
        cancel = findViewById(R.id.cancel);
        rvData = findViewById(R.id.rvData);

        lay_search.setOnClickListener(click);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendsFind.this.finish();
            }
        });

        // Pull-to-refresh searches without showing pd. The task's onPostExecute ends the refresh
        // animation in every outcome, including errors.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                new SearchPeopleTask().execute();
            }
        });

        // The QuickAction default colors are set here, before fillMainFilterList builds both
        // popups.
        QuickAction.setDefaultColor(ResourcesCompat.getColor(getResources(), R.color.colorWhite, null));
        QuickAction.setDefaultTextColor(Color.BLACK);
        // onCreate starts no search itself, so the list stays empty until the first filter pick,
        // refresh or typed text.
        fillMainFilterList();

        layFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quickIntent.show(view);
            }
        });

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit that leaves non-blank text starts a new task. With plain execute these
                // tasks run one after another, and each reads the box when it starts running, not
                // when it was queued. Typing three letters queues three searches, and the last one
                // finished uses the current text. Blank text starts nothing and leaves the old
                // results shown.
                if(et_search.getText().toString().trim().length() > 0){
                    new SearchPeopleTask().execute("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Builds the main filter popup and finishes by building the city popup. That order means
     * quickIntentCities exists before any ID_CITY click can call show on it.
     */
    private void fillMainFilterList() {
        ActionItem all = new ActionItem(ID_ALL, getString(R.string.s_filter_all), R.drawable.b_ic_filter_all);
        ActionItem male = new ActionItem(ID_MALE, getString(R.string.s_filter_male), R.drawable.b_ic_filter_male);
        ActionItem fmale = new ActionItem(ID_FEMALE, getString(R.string.s_filter_female), R.drawable.b_ic_filter_female);
        ActionItem nearBy = new ActionItem(ID_CITY, getString(R.string.s_filter_city), R.drawable.b_ic_filter_near_by_main);

        all.setSticky(false);
        male.setSticky(false);
        fmale.setSticky(false);
        nearBy.setSticky(false);

        quickIntent = new QuickAction(m_activity, QuickAction.VERTICAL);
        quickIntent.setDividerColor(ContextCompat.getColor(m_activity, R.color.colorTransparent));
        quickIntent.setEnabledDivider(true);
        quickIntent.addActionItem(all);
        quickIntent.addActionItem(male);
        quickIntent.addActionItem(fmale);
        quickIntent.addActionItem(nearBy);

        quickIntent.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(final ActionItem actionItem) {
                // All, Male and Female set the gender code and search at once. The city item only
                // opens the second popup anchored on layFilter, and the search waits for a city
                // pick there.
                if(actionItem.getActionId() == ID_ALL){
                    gender = 0;
                    pd.show();
                    new SearchPeopleTask().execute("");
                }else if(actionItem.getActionId() == ID_MALE){
                    gender = 1;
                    pd.show();
                    new SearchPeopleTask().execute("");
                }else if(actionItem.getActionId() == ID_FEMALE){
                    gender = 2;
                    pd.show();
                    new SearchPeopleTask().execute("");
                }else if(actionItem.getActionId() == ID_CITY){
                    quickIntentCities.show(layFilter);
                }
            }
        });

        quickIntent.setAnimStyle(QuickAction.Animation.REFLECT);
        fillCityFilterList();
    }

    /**
     * One item per APP.part_cities entry, with its index as id and the city string as title.
     */
    private void fillCityFilterList() {
        quickIntentCities = new QuickAction(m_activity, QuickAction.VERTICAL);
        quickIntentCities.setDividerColor(ContextCompat.getColor(m_activity, R.color.colorBlackLight));
        quickIntentCities.setEnabledDivider(true);
        quickIntentCities.setAnimStyle(QuickAction.Animation.REFLECT);

        for(int i = 0; i< APP.part_cities.length; i++){
            ActionItem actionItem = new ActionItem(i, APP.part_cities[i], R.drawable.b_ic_filter_near_by_main);
            actionItem.setSticky(false);
            quickIntentCities.addActionItem(actionItem);
        }

        quickIntentCities.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(final ActionItem actionItem) {
                // The picked item's title becomes selected_city, so the string sent to the server
                // is exactly the displayed city label.
                gender = 3;
                selected_city = actionItem.getTitle();
                pd.show();
                new SearchPeopleTask().execute("");
            }
        });
    }

    /**
     * Shows a confirm dialog with the person's image. The negative button only dismisses it and
     * leaves friednsId set until the next call overwrites it.
     */
    private void getDialog(String friednsId, final String image) {
        // Stored on the field because SendFriendRequestTask reads it in the background.
        this.friednsId = friednsId;
        final MyAlertDialogDark alert = new MyAlertDialogDark(m_activity,image, getString(R.string.send_fri1), getString(R.string.send_fri2), getString(R.string.s_send),getString(R.string.s_cancel), true);
        alert.setNegativeClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.setPositiveClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pd is shown before the task starts, and SendFriendRequestTask's onPostExecute
                // dismisses it.
                pd.show();
                alert.dismiss();
                new SendFriendRequestTask().execute("");
            }
        });
        alert.show();
    }

    /**
     * Holds no data of its own and reads the activity's results directly. Every search result
     * therefore gets a new instance instead of a change notification.
     */
    class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            MyTextView name, desc;
            SimpleDraweeView img;
            ImageView img_action;

            public ViewHolder(View view) {
                super(view);
                name = view.findViewById(R.id.name);
                desc = view.findViewById(R.id.desc);
                img = view.findViewById(R.id.img);
                img_action = view.findViewById(R.id.img_action);
            }
        }

        public SearchResultAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.c_item_find_friends, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.name.setText(results.get(position).getName());
            holder.img.setImageURI(results.get(position).getImage());
            holder.desc.setText(results.get(position).getCity());
            holder.img_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDialog(results.get(position).getId(),results.get(position).getImage());
                }
            });
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new MyZoomImageDialog(m_activity, results.get(position).getName(), results.get(position).getImage(), null, true).show();
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new MyFriendAddDialog(m_activity, results.get(position)).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return results.size();
        }
    }

    class SendFriendRequestTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... voids) {

            List<Pair<String, String>> param = new ArrayList<>();
            // param1 is the main user's id, or "0" when APP.main_user is null. Every value goes
            // through APP.base64Encode before APP.post.
            param.add(new Pair<>("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
            param.add(new Pair<>("param2", APP.base64Encode(FriendsFind.this.friednsId)));
            param.add(new Pair<>("param3", APP.base64Encode("A")));
            param.add(new Pair<>("param4", APP.base64Encode(APP.language_id)));
            String result = APP.post(param, APP.path + "/friendship_services/send_friend_request.php");
            // A null reply or the exact text "fail" skips parsing and yields "false".
            if (result != null && !result.contentEquals("fail")) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entity references in the reply are left as reference nodes instead of being
                // expanded into their text.
                dbf.setExpandEntityReferences(false);
                try {
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputStream is = new ByteArrayInputStream(result.getBytes());
                    Document doc = db.parse(is);
                    int confirm_cnt = doc.getElementsByTagName("row").getLength();
                    // The loop body never uses s. Any row count above zero leads to the same two
                    // APP.getElement lookups on the whole document.
                    for (int s = 0; s < confirm_cnt; s++) {
                        senderPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                        senderPart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    }
                    // With no row, senderPart1 keeps whatever an earlier run left. On the first
                    // run it is null, so this call throws and the catch returns "false".
                    if (senderPart1.contentEquals("")) {
                        return "true";
                    } else {
                        return "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }
            if (result.contentEquals("true")) {
                APP.show_status(m_activity, 3, senderPart2); pd.show();new SearchPeopleTask().execute("");
            } else {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }

    class SearchPeopleTask extends AsyncTask<String, Void, String> {
        ArrayList<FindFriendsItem> results_temp;

        @Override
        protected String doInBackground(String... strings) {
            // The box text is read when the task runs on the background thread, not when it was
            // started.
            String s = et_search.getText().toString().trim();
            // Each run collects the parsed rows in a list of its own, and onPostExecute hands them
            // to results on the main thread only on success, so a layout never reads it half made.
            results_temp = new ArrayList<>();

            List<Pair<String, String>> param = new ArrayList<>();
            param.add(new Pair<>("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
            param.add(new Pair<>("param2", APP.base64Encode(s)));
            // The int is turned into its decimal text before encoding, so code 3 is sent as the
            // encoding of "3".
            param.add(new Pair<>("param3", APP.base64Encode(""+gender)));
            param.add(new Pair<>("param4", APP.base64Encode(selected_city)));
            param.add(new Pair<>("param7", APP.base64Encode(APP.language_id)));
            param.add(new Pair<>("param8", APP.base64Encode("A")));
            String result = APP.post(param, APP.path + "/friendship_services/get_searching_result.php");
            if (result != null && !result.contentEquals("fail")) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setExpandEntityReferences(false);
                try {
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputStream is = new ByteArrayInputStream(result.getBytes());
                    Document doc = db.parse(is);
                    int confirm_cnt = doc.getElementsByTagName("row").getLength();
                    // Without a row, part1 stays null and the access below throws into the catch.
                    part1 = null;
                    for (int s1 = 0; s1 < confirm_cnt; s1++) {
                        // The reply's part1 splits into records on [##]. For example,
                        // "1[#]a[##]2[#]b" gives the two records "1[#]a" and "2[#]b".
                        part1 = APP.base64Decode(APP.getElement(doc, "part1")).split("\\[##\\]");
                        part2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    }
                    // An empty part1 splits into a single empty string, so that case returns
                    // "null" and shows the empty-state layout instead of an error.
                    if (!part1[0].contentEquals("")) {
                        FindFriendsItem item;
                        // records are separated by [##], their fields by [#]
                        for (int i = 0; i < part1.length; i++) {
                            // String.split drops trailing empty fields. "7[#]x[#][#]" yields
                            // ["7","x"], and the missing third and fourth arguments default to ""
                            // below.
                            String[] q = part1[i].split("\\[#\\]");
                            item = new FindFriendsItem(q.length > 0 ? q[0] : "", q.length > 1 ? q[1] : "",q.length > 2 ? q[2] : "",q.length > 3 ? q[3] : "");
                            results_temp.add(item);
                        }
                        return "true";
                    } else {
                        return "null";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }
            if (refreshLayout != null) {
                refreshLayout.finishRefresh();
            }
            if (result.contentEquals("true")) {
                layFalse.setVisibility(View.GONE);
                layTrue.setVisibility(View.VISIBLE);
                results = results_temp;
                searchResultAdapter = new SearchResultAdapter();
                rvData.setAdapter(searchResultAdapter);
                rvData.setLayoutManager(new LinearLayoutManager(m_activity));
                rvData.setNestedScrollingEnabled(false);
            }else if(result.contentEquals("null")){
                // Clearing in place empties whichever list results currently points to, including
                // one that an earlier task assigned.
                results.clear();
                searchResultAdapter = new SearchResultAdapter();
                rvData.setAdapter(searchResultAdapter);
                rvData.setLayoutManager(new LinearLayoutManager(m_activity));
                rvData.setNestedScrollingEnabled(false);
                layFalse.setVisibility(View.VISIBLE);
                layTrue.setVisibility(View.GONE);
            } else {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }
}

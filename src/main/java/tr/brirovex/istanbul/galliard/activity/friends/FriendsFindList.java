/*
 * Shows people fetched from a friendship service, three to a row, lets the user filter them by
 * gender or city, and sends a friend request for a tapped person. onCreate wires the views and
 * starts LoadPeopleTask. Pull-to-refresh and the filter menus start it again. Each run posts the
 * current gender and selected_city fields, parses the XML reply into groups of three, and on the
 * main thread swaps the groups into results and rebuilds the adapter. Tapping a cell opens
 * getDialog, which stores friednsId for SendFriendRequestTask; after a successful send, that task
 * reloads the list.
 */
package tr.brirovex.istanbul.galliard.activity.friends;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.skyfishjy.library.RippleBackground;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import me.piruin.quickaction.ActionItem;
import me.piruin.quickaction.QuickAction;

import org.w3c.dom.Document;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.MyAlertDialogDark;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.FindFriendsItem;
import tr.brirovex.istanbul.galliard.model.PickFromListItem;

public class FriendsFindList extends AppCompatActivity {
    Activity m_activity;
    LinearLayout layBack;
    LinearLayout layFilter;
    RefreshLayout refreshLayout;
    LinearLayout layFalse;
    RecyclerView rvData;
    PeopleRowAdapter peopleRowAdapter;
    ArrayList<PickFromListItem> results = new ArrayList<>();
    QuickAction quickIntent;
    QuickAction quickIntentCities;
    SimpleDraweeView img;
    RippleBackground content;
    TransparentProgressDialog pd;
    /**
     * Filter code sent to the server: 0 all, 1 male, 2 female, 3 city, as set by the two menu
     * listeners.
     */
    int gender = 0;
    /**
     * Sent with every load, not only when gender is 3, so after a city pick it keeps its last
     * value even when a gender filter is chosen later.
     */
    String selected_city = "";
    /**
     * Written on the main thread by getDialog and read on a background thread by
     * SendFriendRequestTask, so it holds the last person confirmed in the dialog.
     */
    String friednsId;
    /**
     * Raw person entries from the last parsed list reply; reset to null at the start of each
     * parse.
     */
    String[] part1;
    /**
     * Filled from the send-request reply; senderPart2 is the text shown to the user after a
     * successful send.
     */
    String senderPart1;
    String senderPart2;
    /**
     * These ids are only compared inside the main menu listener; the city menu is a separate
     * QuickAction whose items use list indexes as ids, so overlaps with these values do not
     * matter.
     */
    final int ID_ALL=1;
    final int ID_MALE=2;
    final int ID_FEMALE=3;
    final int ID_CITY=4;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // pd must exist before the first pd.show(). quickIntent is built at the end by
        // fillMainFilterList, but the layFilter listener only reads it when tapped, after onCreate
        // has returned.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_find_list);
        m_activity=FriendsFindList.this;
        pd=new TransparentProgressDialog(m_activity,"",true);
        layBack=findViewById(R.id.layBack);
        layFilter=findViewById(R.id.layFilter);
        refreshLayout=findViewById(R.id.refreshLayout);
        layFalse=findViewById(R.id.layFalse);
        rvData=findViewById(R.id.rvData);
        img=findViewById(R.id.img);
        content=findViewById(R.id.content);
        content.startRippleAnimation();
        img.setImageURI(APP.main_user.image);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pd.show();
        // The first load runs with the defaults: gender 0 and an empty selected_city.
        new LoadPeopleTask().execute("");
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // This reuses whatever filter is active and does not show pd, because the refresh
                // layout shows its own indicator, which onPostExecute ends with finishRefresh.
                new LoadPeopleTask().execute();
            }
        });
        layFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickIntent.show(v);
            }
        });
        // These static defaults are set before fillMainFilterList creates either menu.
        QuickAction.setDefaultColor(ResourcesCompat.getColor(getResources(),R.color.colorWhite,null));
        QuickAction.setDefaultTextColor(Color.BLACK);
        fillMainFilterList();

    }


    /**
     * Builds the four-item filter menu. The gender items reload at once, while the city item only
     * opens the second menu built by fillCityFilterList.
     */
    private void fillMainFilterList()
    {
        ActionItem home_leaders = new ActionItem(ID_ALL,getString(R.string.s_filter_all), R.drawable.b_ic_filter_all);
        ActionItem leaders = new ActionItem(ID_MALE,getString(R.string.s_filter_male), R.drawable.b_ic_filter_male);
        ActionItem fixtures = new ActionItem(ID_FEMALE,getString(R.string.s_filter_female), R.drawable.b_ic_filter_female);
        ActionItem events = new ActionItem(ID_CITY,getString(R.string.s_filter_city), R.drawable.b_ic_filter_near_by_main);

        //use setSticky(true) to disable QuickAction dialog being dismissed after an item is clicked
        home_leaders.setSticky(false);
        leaders.setSticky(false);
        fixtures.setSticky(false);
        events.setSticky(false);

        //create QuickAction. Use QuickAction.VERTICAL or QuickAction.HORIZONTAL param to define layout
        //orientation
        quickIntent = new QuickAction(m_activity, QuickAction.VERTICAL);
        quickIntent.setDividerColor(ContextCompat.getColor(m_activity,R.color.colorBlack));
        quickIntent.setEnabledDivider(true);
        //add action items into QuickAction
        quickIntent.addActionItem(home_leaders);
        quickIntent.addActionItem(leaders);
        quickIntent.addActionItem(fixtures);
        quickIntent.addActionItem(events);


        //Set listener for action item clicked
        quickIntent.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(ActionItem item) {
                // Only gender changes here; selected_city is left as it was.
                if(item.getActionId()==ID_ALL)
                {
                    gender=0;
                    pd.show();
                    new LoadPeopleTask().execute("");
                }
                else if(item.getActionId()==ID_MALE)
                {
                    gender=1;
                    pd.show();
                    new LoadPeopleTask().execute("");
                }
                else if(item.getActionId()==ID_FEMALE)
                {
                    gender=2;
                    pd.show();
                    new LoadPeopleTask().execute("");
                }
                else if(item.getActionId()==ID_CITY)
                {
                    // The city menu is anchored on layFilter, so it opens in the same place as the
                    // main menu.
                    quickIntentCities.show(layFilter);
                }
            }
        });
        quickIntent.setAnimStyle(QuickAction.Animation.REFLECT);

        fillCityFilterList();
    }

    /**
     * Adds one item per APP.part_cities entry, using the array index as its action id. The
     * listener reads the item title, not the id.
     */
    private void fillCityFilterList()
    {
        //create QuickAction. Use QuickAction.VERTICAL or QuickAction.HORIZONTAL param to define layout
        //orientation
        quickIntentCities = new QuickAction(m_activity, QuickAction.VERTICAL);
        quickIntentCities.setDividerColor(ContextCompat.getColor(m_activity,R.color.colorBlack));
        quickIntentCities.setEnabledDivider(true);
        quickIntentCities.setAnimStyle(QuickAction.Animation.REFLECT);
        //add action items into QuickAction
        for(int i=0;i<APP.part_cities.length;i++)
        {
            ActionItem filters = new ActionItem(i,APP.part_cities[i], R.drawable.b_ic_filter_near_by_main);
            filters.setSticky(false);
            quickIntentCities.addActionItem(filters);
        }
        //Set listener for action item clicked
        quickIntentCities.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(ActionItem item) {
                // Gender 3 marks a city filter. For example, picking the third entry gives an item
                // with id 2, and its title, APP.part_cities[2], becomes selected_city.
                gender=3;
                selected_city=item.getTitle();
                pd.show();
                new LoadPeopleTask().execute("");
            }
        });


    }

    
    /**
     * Shows the confirm dialog for sending a request. Cancel only closes it, and Send starts
     * SendFriendRequestTask.
     */
    private void getDialog(final String friednsId, final String photo)
    {
        // Kept in a field because SendFriendRequestTask reads friednsId from here, not from the
        // dialog arguments.
        this.friednsId=friednsId;
        final MyAlertDialogDark alert =new MyAlertDialogDark(m_activity,photo,getString(R.string.send_fri1),getString(R.string.send_fri2),getString(R.string.s_send),getString(R.string.s_cancel),true);
        
        alert.setNegativeClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        
        alert.setPositiveClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog is shown before the request starts and is dismissed in
                // SendFriendRequestTask.onPostExecute.
                pd.show();
                alert.dismiss();
                new SendFriendRequestTask().execute("");
            }
        });
        
        alert.show();
    }


    /**
     * Posts the user id (or "0" when there is no main_user), friednsId, a fixed "A" and the
     * language id, each base64 encoded. It returns "true" when the reply parses and "false" for a
     * null reply, the literal "fail", or any exception.
     */
    class SendFriendRequestTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            List <Pair> params = new ArrayList<>();
            params.add(new Pair("param1", APP.base64Encode(APP.main_user!=null?APP.main_user.id:"0")));
            params.add(new Pair("param2", APP.base64Encode(friednsId)));
            params.add(new Pair("param3", APP.base64Encode("A")));
            params.add(new Pair("param4", APP.base64Encode(APP.language_id)));
            String result= APP.post(params,APP.path+"/friendship_services/send_friend_request.php");
            if(result !=null && !result.contentEquals("fail"))
            {
                try {
                    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    InputStream stream = new ByteArrayInputStream(result.getBytes());
                    Document doc = builder.parse(stream);
                    // Each pass makes the same getElement calls on the whole document, so the loop
                    // count only decides whether the fields are written at all. With zero rows
                    // they keep their earlier values, or stay null on a first run, and the next
                    // check then throws into the catch.
                    int num=doc.getElementsByTagName("row").getLength();
                    for (int i = 0; i < num; i++)
                    {
                        senderPart1=APP.base64Decode(APP.getElement(doc,"part1"));
                        senderPart2 =APP.base64Decode(APP.getElement(doc,"part2"));
                    }
                    // Any non-null senderPart1 leads to "true" on either branch.
                    if(!senderPart1.contentEquals(""))
                    {
                        return "true";
                    }
                    else
                    {
                        return "true";
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return "false";
                }
            }
            else
            {
                return "false";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // pd is dismissed here and shown again straight away on success, so it stays up
            // through the reload that follows.
            if(pd!=null)
            {
                pd.dismiss();
            }
            if(result.contentEquals("true"))
            {
                // On success the server's senderPart2 text is shown, and the list is reloaded with
                // the current filter.
                APP.show_status(m_activity,3,senderPart2);
                pd.show();
                new LoadPeopleTask().execute("");
            }
            else
            {
                APP.show_status(m_activity,1,getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }



    /**
     * Binds each entry of results, one PickFromListItem holding three people, to a row of three
     * cells; index 1, 2 or 3 picks a person from the item getters.
     */
    class PeopleRowAdapter extends RecyclerView.Adapter<PeopleRowAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.c_item_pick_from_list, parent, false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // results is only replaced on the main thread, and each time a new adapter is created
            // with it, so an adapter never sees its list swapped under it.
            final PickFromListItem item=results.get(position);
            Random rnd=new Random();
            // nextInt(3) yields 0, 1 or 2, so exactly one branch runs. Each cell draws its own
            // value on every bind; for example, ans 1 gives zoom1 to cell 1 while cell 2 may get
            // zoom2.
            int ans=rnd.nextInt(3);
            if(ans==0)
            {
                holder.zoomin1 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom_enter_list);
            }
            else if(ans==1)
            {
                holder.zoomin1 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom1);
            }
            else if(ans==2)
            {
                holder.zoomin1 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom2);
            }
            // setAnimation attaches the animation so it plays when the view is next drawn, not
            // right away.
            holder.lay1.setAnimation(holder.zoomin1);
            holder.img1.setImageURI(item.getImage(1));
            holder.name1.setText(item.getName(1));
            holder.lay1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FindFriendsItem friend_active = new FindFriendsItem(item.getId(1),item.getName(1),item.getCity(1),item.getImage(1));
                    // Passes this cell's id and image to the dialog; the id becomes friednsId when
                    // the dialog opens.
                    getDialog(item.getId(1),item.getImage(1));
                }
            });

            // Cell 2 repeats cell 1 with its own random animation and person index 2.
            Random rnd2=new Random();
            int ans2=rnd2.nextInt(3);
            if(ans2==0)
            {
                holder.zoomin2 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom_enter_list);
            }
            else if(ans2==1)
            {
                holder.zoomin2 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom1);
            }
            else if(ans2==2)
            {
                holder.zoomin2 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom2);
            }
            holder.lay2.setAnimation(holder.zoomin2);
            holder.img2.setImageURI(item.getImage(2));
            holder.name2.setText(item.getName(2));
            holder.lay2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FindFriendsItem friend_active = new FindFriendsItem(item.getId(2),item.getName(2),item.getCity(2),item.getImage(2));
                    getDialog(item.getId(2),item.getImage(2));
                }
            });

            // Cell 3 is bound the same way with person index 3.
            Random rnd3=new Random();
            int ans3=rnd3.nextInt(3);
            if(ans3==0)
            {
                holder.zoomin3 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom_enter_list);
            }
            else if(ans3==1)
            {
                holder.zoomin3 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom1);
            }
            else if(ans3==2)
            {
                holder.zoomin3 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom2);
            }
            holder.lay3.setAnimation(holder.zoomin3);
            holder.img3.setImageURI(item.getImage(3));
            holder.name3.setText(item.getName(3));
            holder.lay3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FindFriendsItem friend_active = new FindFriendsItem(item.getId(3),item.getName(3),item.getCity(3),item.getImage(3));
                    getDialog(item.getId(3),item.getImage(3));
                }
            });

        }
        @Override
        public int getItemCount() {
            // Counts rows, not people. For example, 7 person entries give 2 rows, and the seventh
            // entry is not shown.
            return results.size();
        }


        /**
         * Holds the views of a row's three cells. The zoomin fields are not set here;
         * onBindViewHolder loads them on each bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            MyTextView name1;
            MyTextView name2;
            MyTextView name3;
            LinearLayout lay1;
            LinearLayout lay2;
            LinearLayout lay3;
            SimpleDraweeView img1;
            SimpleDraweeView img2;
            SimpleDraweeView img3;
            Animation zoomin1;
            Animation zoomin2;
            Animation zoomin3;

            public ViewHolder(View itemView) {
                super(itemView);
                name1=itemView.findViewById(R.id.name1);
                name2=itemView.findViewById(R.id.name2);
                name3=itemView.findViewById(R.id.name3);
                lay1=itemView.findViewById(R.id.lay1);
                lay2=itemView.findViewById(R.id.lay2);
                lay3=itemView.findViewById(R.id.lay3);
                img1=itemView.findViewById(R.id.img1);
                img2=itemView.findViewById(R.id.img2);
                img3=itemView.findViewById(R.id.img3);
            }
        }
    }

    class LoadPeopleTask extends AsyncTask<String, Void, String> {
        /**
         * Filled on the background thread and read in onPostExecute after doInBackground finishes.
         */
        ArrayList<PickFromListItem> results_temp;

        @Override
        protected String doInBackground(String... strings) {
            // A fresh list of its own for each run. results_temp is filled here and only swapped
            // into results, on the main thread, on success.
            results_temp=new ArrayList<PickFromListItem>();
            List <Pair> params = new ArrayList<>();
            params.add(new Pair("param1", APP.base64Encode(APP.main_user!=null?APP.main_user.id:"0")));
            // gender is sent as its decimal text, e.g. "3" for a city filter.
            params.add(new Pair("param2", APP.base64Encode(gender+"")));
            params.add(new Pair("param3", APP.base64Encode(selected_city)));
            params.add(new Pair("param6", APP.base64Encode(APP.language_id)));
            params.add(new Pair("param7", APP.base64Encode("A")));
            String result= APP.post(params,APP.path+"/friendship_services/get_random_people_list.php");
            if(result !=null && !result.contentEquals("fail"))
            {
                try {
                    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    InputStream stream = new ByteArrayInputStream(result.getBytes());
                    Document doc = builder.parse(stream);
                    // part1 is reset so that a reply with no row leaves it null. The part1[0]
                    // check then throws, and the catch turns that into "false".
                    int num=doc.getElementsByTagName("row").getLength();
                    part1=null;
                    for (int i = 0; i < num; i++)
                    {
                        // The decoded text is split on the literal "[##]" between people; each
                        // person is split on "[#]" further down.
                        part1=APP.base64Decode(APP.getElement(doc,"part1")).split("\\[##\\]");
                    }
                    results_temp.clear();
                    // Splitting empty text yields one empty string, so an empty people list from
                    // the server lands in the else branch and gives the "null" result, which shows
                    // layFalse.
                    if(!part1[0].contentEquals(""))
                    {
                        String[] col1;
                        String[] col2;
                        String[] col3;
                        // entries are grouped in rows of three; a trailing incomplete group is dropped
                        int lastParts=part1.length%3;
                        // Worked example: 8 entries give lastParts 2, so i runs 0 and 3, making
                        // two rows, and entries 6 and 7 are dropped.
                        for(int i=0;i<part1.length-lastParts;i+=3)
                        {
                            col1=part1[i].split("\\[#\\]");
                            col2=part1[i+1].split("\\[#\\]");
                            col3=part1[i+2].split("\\[#\\]");

                            // Each person supplies fields 0 to 3 in order. The length checks fill
                            // "" for any missing field, so a short record still builds an item
                            // instead of throwing.
                            PickFromListItem item=new PickFromListItem(col1.length>0?col1[0]:"",col1.length>1?col1[1]:"",col1.length>2?col1[2]:"",col1.length>3?col1[3]:"",col2.length>0?col2[0]:"",col2.length>1?col2[1]:"",col2.length>2?col2[2]:"",col2.length>3?col2[3]:"",col3.length>0?col3[0]:"",col3.length>1?col3[1]:"",col3.length>2?col3[2]:"",col3.length>3?col3[3]:"");
                            results_temp.add(item);
                        }
                        // This is returned even when no full row was made. With 2 entries, for
                        // example, the list is empty but layFalse stays hidden.
                        return "true";
                    }
                    else
                    {
                        return "null";
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return "false";
                }
            }
            else
            {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Both the dialog and the refresh indicator are stopped whatever the outcome, since a
            // run may have been started by either one.
            if(pd!=null)
            {
                pd.dismiss();
            }
            if(refreshLayout!=null)
            {
                refreshLayout.finishRefresh();
            }
            if(result.contentEquals("true"))
            {
                layFalse.setVisibility(View.GONE);
                // The swap happens here on the main thread, so the adapter created on the next
                // line reads the new list.
                results=results_temp;
                peopleRowAdapter = new PeopleRowAdapter();
                rvData.setAdapter(peopleRowAdapter);
                rvData.setLayoutManager(new LinearLayoutManager(m_activity));
                rvData.setNestedScrollingEnabled(false);
            }
            else if(result.contentEquals("null"))
            {
                // Empties the list currently shown, then rebuilds the adapter the same way as on
                // success so the RecyclerView shows no rows.
                results.clear();
                peopleRowAdapter = new PeopleRowAdapter();
                rvData.setAdapter(peopleRowAdapter);
                rvData.setLayoutManager(new LinearLayoutManager(m_activity));
                rvData.setNestedScrollingEnabled(false);
                layFalse.setVisibility(View.VISIBLE);
            }
            else
            {
                // On "false", results and the adapter are left as they were, so the previous list
                // stays on screen.
                APP.show_status(m_activity,1,getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }

    }


}

/*
 * Shows the current user's blocked-friends list from a friendship service and lets the switch on
 * each row send a block change back. LoadBlockedFriendsTask posts the user id and language id and
 * parses the XML reply into a fresh list. On the main thread it swaps that list into results and
 * refreshes BlockedFriendAdapter. A switch change stores its state and row in selection and
 * selected_position, then SendBlockRequestTask posts them and starts a new load whatever the reply
 * was. The progress dialog shown before each request is dismissed only by the load task's
 * onPostExecute.
 */
package tr.brirovex.istanbul.galliard.activity.friends;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akash.RevealSwitch;
import com.akash.revealswitch.OnToggleListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.MyZoomImageDialog;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.BlockedFriendsItem;

public class BlockedFriends extends AppCompatActivity {
    /**
     * The Activity the inner classes pass as Context to the progress dialog, the zoom dialog and
     * status messages.
     */
    Activity m_activity;
    /**
     * selection and selected_position carry the switch state and its row from the tap to
     * SendBlockRequestTask. selected_position stays -1 until a switch is first changed.
     */
    private boolean selection;
    private int selected_position = -1;

    RecyclerView rvData;
    RefreshLayout refreshLayout;
    LinearLayout layFalse;
    MyTextView tvActivityTitle;
    LinearLayout layBack;

    /**
     * Shared progress dialog, shown before the first load, on pull-to-refresh and on each switch
     * change, and closed in LoadBlockedFriendsTask.onPostExecute.
     */
    TransparentProgressDialog pd;
    BlockedFriendAdapter blockedFriendAdapter;

    /**
     * Rows from the last parsed list reply, written and read only inside
     * LoadBlockedFriendsTask.doInBackground.
     */
    String[] part1;
    /**
     * Backing list for the adapter. It is replaced as a whole on the main thread after a load,
     * never changed in place, and SendBlockRequestTask reads rows from it by position.
     */
    ArrayList<BlockedFriendsItem> results;

    /**
     * Decoded part1 of the last block reply. As a field it keeps an earlier request's value when a
     * reply has no row element; if no value was ever set, that case throws into the catch and
     * gives "false".
     */
    private String sendPart1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_friends);
        m_activity = this;
        pd = new TransparentProgressDialog(m_activity, "", true);

        layBack = findViewById(R.id.layBack);
        tvActivityTitle = findViewById(R.id.tvActivityTitle);
        refreshLayout = findViewById(R.id.refreshLayout);
        layFalse = findViewById(R.id.layFalse);
        rvData = findViewById(R.id.rvData);

        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        results = new ArrayList<>();
        blockedFriendAdapter = new BlockedFriendAdapter();
        rvData.setAdapter(blockedFriendAdapter);
        rvData.setLayoutManager(new LinearLayoutManager(m_activity));
        rvData.setNestedScrollingEnabled(false);

        // Pull-to-refresh shows the dialog and reloads; onPostExecute ends both the dialog and the
        // refresh indicator.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                pd.show();
                new LoadBlockedFriendsTask().execute();
            }
        });

        // First load, started as soon as the views and adapter exist.
        pd.show();
        new LoadBlockedFriendsTask().execute();
    }

    /**
     * Builds the new list in results_temp, so the list on screen is untouched until onPostExecute.
     * Returns "true" when there are rows, "null" when the reply holds an empty list, and "false"
     * on any failure.
     */
    class LoadBlockedFriendsTask extends AsyncTask<String, Void, String>{
        ArrayList<BlockedFriendsItem> results_temp;

        @Override
        protected String doInBackground(String... params) {
            results_temp = new ArrayList<>();

            List<Pair<String,String>> arguments = new ArrayList<Pair<String,String>>();
            // The user id, or "0" when APP.main_user is null, and the language id are each sent
            // through APP.base64Encode.
            arguments.add(new Pair<String, String>("param1", APP.base64Encode((APP.main_user != null ? APP.main_user.id : "0"))));
            arguments.add(new Pair<String, String>("param2", APP.base64Encode(APP.language_id)));
            arguments.add(new Pair<String, String>("param3", APP.base64Encode("A")));

            // A null response or the literal text "fail" counts as failure without any parsing.
            String response = APP.post(arguments, APP.path + "/friendship_services/get_blocked_friends_list.php");
            if (response == null || response.contentEquals("fail")){
                return "false";
            }

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // getBytes() uses the platform default charset to turn the reply back into bytes
                // for the XML parser.
                Document doc = db.parse(new ByteArrayInputStream(response.getBytes()));

                // Every pass reads the same part1 element, so only one value is kept. With no row
                // element, part1 stays null and the access below then throws into the catch.
                part1 = null;
                for (int i=0; i<doc.getElementsByTagName("row").getLength(); i++){
                    part1 = APP.base64Decode(APP.getElement(doc, "part1")).split("\\[##\\]");
                }

                // Example: a decoded part1 of "" splits into [""], so part1[0] is empty and the
                // task reports "null", an empty list.
                if (part1[0].contentEquals("")){
                    return "null";
                }

                // Each row is split again on "[#]", and any missing trailing field becomes "".
                // Example: "7[#]Ann" gives two values, so the last three constructor arguments are
                // "".
                for (int i = 0 ; i < part1.length; i++) {
                    String[] values = part1[i].split("\\[#\\]");

                    BlockedFriendsItem item = new BlockedFriendsItem(
                            values.length > 0 ? values[0] : "",
                            values.length > 1 ? values[1] : "",
                            values.length > 2 ? values[2] : "",
                            values.length > 3 ? values[3] : "",
                            values.length > 4 ? values[4] : ""
                    );
                    results_temp.add(item);
                }

                return "true";

            }catch (Exception e){
                // Any parse or decode exception, including the null part1 case, ends here and
                // falls through to "false".
                e.printStackTrace();
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null){
                pd.dismiss();
            }

            if (refreshLayout != null) {
                refreshLayout.finishRefresh();
            }

            // "true" hides the empty view. "null" still assigns the empty results_temp, so rows
            // from an earlier load disappear, and shows layFalse.
            if (result.contentEquals("true")) {
                results = results_temp;
                blockedFriendAdapter.notifyDataSetChanged();
                layFalse.setVisibility(View.GONE);

            } else if (result.contentEquals("null")){
                results = results_temp;
                blockedFriendAdapter.notifyDataSetChanged();
                layFalse.setVisibility(View.VISIBLE);

            } else {
                // On "false", results and layFalse keep their previous state and only a status
                // message appears.
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }

    }

    /**
     * Reads selection and selected_position, which the switch listener sets just before execute.
     * Because these fields are shared, a second change made before this task reads them replaces
     * the first.
     */
    class SendBlockRequestTask extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... params) {
            List<Pair<String,String>> arguments = new ArrayList<Pair<String,String>>();
            arguments.add(new Pair<String, String>("param1", APP.base64Encode((APP.main_user != null ? APP.main_user.id : "0"))));
            // param2 is the id of the row at selected_position in the current results, and param3
            // is "1" for on and "0" for off.
            arguments.add(new Pair<String, String>("param2", APP.base64Encode(results.get(selected_position).getId())));
            arguments.add(new Pair<String, String>("param3", APP.base64Encode(selection ? "1" : "0")));
            arguments.add(new Pair<String, String>("param4", APP.base64Encode(APP.language_id)));
            arguments.add(new Pair<String, String>("param5", APP.base64Encode("A")));

            String response = APP.post(arguments, APP.path + "/friendship_services/send_blocked_user_request.php");
            if (response == null || response.contentEquals("fail")){
                return "false";
            }

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(response.getBytes()));

                for (int i=0; i<doc.getElementsByTagName("row").getLength(); i++){
                    sendPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                }

                // Only a decoded reply of exactly "OK" gives "true"; any other text gives "error".
                if (sendPart1.contentEquals("OK")) {
                    return "true";
                } else {
                    return "error";
                }

            }catch (Exception e){
                e.printStackTrace();
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is ignored. Every outcome reloads the list, which rebinds the switches
            // from the stored values and dismisses the dialog shown at toggle time.
            new LoadBlockedFriendsTask().execute();
        }

    }

    /**
     * Reads results directly, so the count and the bound rows always follow whichever list the
     * load task assigned last.
     */
    class BlockedFriendAdapter extends RecyclerView.Adapter<BlockedFriendAdapter.ViewHolder>{
        public class ViewHolder extends RecyclerView.ViewHolder {
            MyTextView name;
            SimpleDraweeView img;
            RevealSwitch toggle;

            public ViewHolder(View v) {
                super(v);

                name = v.findViewById(R.id.name);
                img = v.findViewById(R.id.img);
                toggle = v.findViewById(R.id.toggle);
            }
        }

        public BlockedFriendAdapter(){}

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.c_item_blocked_friends, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final BlockedFriendsItem item = results.get(position);

            holder.name.setText(item.getName());
            holder.img.setImageURI(item.getImage());

            // A no-op listener replaces any sending listener left on this recycled holder from an
            // earlier binding, so applying the stored state below cannot send a request for the
            // wrong row.
            holder.toggle.setToggleListener(new OnToggleListener() {
                @Override
                public void onToggle(boolean on) {
                }
            });

            // A value of "1" turns the switch on; any other value, including "", turns it off.
            if (item.getValue().contentEquals("1")) {
                holder.toggle.setEnable(true);
            } else {
                holder.toggle.setEnable(false);
            }

            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the avatar opens a zoom dialog with this row's name and image.
                    MyZoomImageDialog dialog = new MyZoomImageDialog(m_activity, item.getName(), item.getImage(), null, true);
                    dialog.show();
                }
            });

            // The listener that sends requests is attached only after 500 ms, so changes within
            // that window after binding send nothing. It reads the holder's row at toggle time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.toggle.setToggleListener(new OnToggleListener() {
                        @Override
                        public void onToggle(boolean on) {
                            selection = on;
                            // getLayoutPosition is read at toggle time, so if rows have shifted
                            // since binding, the holder's current row is used rather than the
                            // bound position.
                            selected_position = holder.getLayoutPosition();

                            // The dialog stays up through the block request and the reload that
                            // follows it.
                            pd.show();
                            new SendBlockRequestTask().execute();
                        }
                    });

                }
            }, 500);
        }

        @Override
        public int getItemCount() {
            return results.size();
        }

    }

}

/*
 * Lists friendship settings rows fetched from a friendship service. A row of type "2" shows a
 * switch that sends its new state back; other rows can open another friends screen when tapped.
 * onCreate only builds the views, and onResume shows the dialog and starts LoadSettingsTask, so
 * the list reloads each time the screen comes to the front. LoadSettingsTask parses the XML reply
 * into a new list and swaps it into results on the main thread. A switch change records its state
 * and row in selection and selected_position, and SendCloseSettingTask posts them and then always
 * triggers a reload, whose onPostExecute dismisses the dialog.
 */
package tr.brirovex.istanbul.galliard.activity.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.ProfileItem;

public class FriendMenu extends AppCompatActivity {
    Activity m_activity;
    /**
     * selection and selected_position carry the switch state and its row from the tap to
     * SendCloseSettingTask. selected_position stays -1 until a switch is first changed.
     */
    private boolean selection;
    private int selected_position = -1;

    RecyclerView rvData;
    RefreshLayout refreshLayout;
    LinearLayout layFalse;
    MyTextView tvActivityTitle;
    LinearLayout layBack;

    /**
     * Created in onCreate, which runs before onResume first shows it.
     */
    TransparentProgressDialog pd;
    SettingAdapter settingAdapter;

    /**
     * Rows from the last parsed settings reply, used only inside LoadSettingsTask.doInBackground.
     */
    String[] part1;
    /**
     * Backing list for SettingAdapter, replaced as a whole after each successful load.
     * SendCloseSettingTask and the row click handler read rows from it by position.
     */
    ArrayList<ProfileItem> results;

    /**
     * Decoded part1 of the last setting reply. It keeps an earlier value when a reply has no row
     * element; with no earlier value that case throws into the catch and gives "false".
     */
    private String sendPart1;

    @Override
    protected void onResume() {
        // Runs after onCreate and again on every return to this screen, such as coming back from
        // FriendRequests or BlockedFriends, so changes made there show here.
        super.onResume();

        pd.show();
        new LoadSettingsTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_menu);
        m_activity = this;
        pd = new TransparentProgressDialog(m_activity, "", true);

        layBack = findViewById(R.id.layBack);
        tvActivityTitle = findViewById(R.id.tvActivityTitle);
        refreshLayout = findViewById(R.id.refreshLayout);
        layFalse = findViewById(R.id.layFalse);
        rvData = findViewById(R.id.rvData);

        // Pull-to-refresh reloads without showing pd. onPostExecute then calls pd.dismiss() with
        // no matching show and closes the refresh indicator.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                new LoadSettingsTask().execute();
            }
        });

        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        results = new ArrayList<>();
        settingAdapter = new SettingAdapter();
        rvData.setAdapter(settingAdapter);
        rvData.setLayoutManager(new LinearLayoutManager(m_activity));
        rvData.setNestedScrollingEnabled(false);
    }

    /**
     * Returns "true" for any parsed reply, including an empty list, and "false" when the request,
     * the decoding or the parsing fails. The new rows wait in results_temp until onPostExecute.
     */
    class LoadSettingsTask extends AsyncTask<String, Void, String>{
        ArrayList<ProfileItem> results_temp;

        @Override
        protected String doInBackground(String... params) {
            results_temp = new ArrayList<>();

            List<Pair<String,String>> arguments = new ArrayList<Pair<String,String>>();
            // Sends the user id (or "0" when APP.main_user is null) and the language id, each
            // Base64 encoded.
            arguments.add(new Pair<String, String>("param1", APP.base64Encode((APP.main_user != null ? APP.main_user.id : "0"))));
            arguments.add(new Pair<String, String>("param2", APP.base64Encode(APP.language_id)));
            arguments.add(new Pair<String, String>("param3", APP.base64Encode("A")));

            String response = APP.post(arguments, APP.path + "/friendship_services/get_friendship_settings_data_list.php");
            // A null response or the literal text "fail" counts as failure without any parsing.
            if (response == null || response.contentEquals("fail")){
                return "false";
            }

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(response.getBytes()));

                // Every pass reads the same part1 element, so only one value is kept. With no row
                // element, part1 stays null and the access below then throws into the catch.
                part1 = null;
                for (int i=0; i<doc.getElementsByTagName("row").getLength(); i++){
                    part1 = APP.base64Decode(APP.getElement(doc, "part1")).split("\\[##\\]");
                }

                // Example: a decoded part1 of "" splits into [""], so the loop is skipped,
                // results_temp stays empty and the task still returns "true". Otherwise each row
                // is split on "[#]" into up to seven fields, and any missing field becomes "".
                if (!part1[0].contentEquals("")) {
                    for (int i = 0 ; i < part1.length; i++) {
                        String[] values = part1[i].split("\\[#\\]");

                        ProfileItem item = new ProfileItem(
                                values.length > 0 ? values[0] : "",
                                values.length > 1 ? values[1] : "",
                                values.length > 2 ? values[2] : "",
                                values.length > 3 ? values[3] : "",
                                values.length > 4 ? values[4] : "",
                                values.length > 5 ? values[5] : "",
                                values.length > 6 ? values[6] : ""
                        );
                        results_temp.add(item);
                    }
                }

                return "true";

            }catch (Exception e){
                // Exceptions, including the null part1 case when there is no row element, fall
                // through to "false".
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

            // Both branches refresh the adapter. An empty list shows layFalse, and a non-empty one
            // hides it.
            if (result.contentEquals("true")) {
                results = results_temp;

                if (results.size() > 0) {
                    settingAdapter.notifyDataSetChanged();
                    layFalse.setVisibility(View.GONE);

                } else {
                    settingAdapter.notifyDataSetChanged();
                    layFalse.setVisibility(View.VISIBLE);
                }

            }  else {
                // On failure the previous results and empty view remain, and only a status message
                // appears.
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }

    }

    /**
     * Same flow as the load task's error handling. It posts the state of the changed row read from
     * the shared selection and selected_position fields, which a second quick change can overwrite
     * first.
     */
    class SendCloseSettingTask extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... params) {
            List<Pair<String,String>> arguments = new ArrayList<Pair<String,String>>();
            arguments.add(new Pair<String, String>("param1", APP.base64Encode((APP.main_user != null ? APP.main_user.id : "0"))));
            // param2 is the row's getToggle value rather than an id, and param3 is "1" for on and
            // "0" for off. The language id goes last, as param5.
            arguments.add(new Pair<String, String>("param2", APP.base64Encode(results.get(selected_position).getToggle())));
            arguments.add(new Pair<String, String>("param3", APP.base64Encode(selection ? "1" : "0")));
            arguments.add(new Pair<String, String>("param4", APP.base64Encode("A")));
            arguments.add(new Pair<String, String>("param5", APP.base64Encode(APP.language_id)));

            String response = APP.post(arguments, APP.path + "/friendship_services/send_close_setting_request.php");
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
            // The result is ignored. Every outcome reloads the settings, which rebinds the
            // switches from the stored values and dismisses the dialog shown at toggle time.
            new LoadSettingsTask().execute();
        }

    }

    /**
     * Reads results directly, so the count and the bound rows follow whichever list
     * LoadSettingsTask assigned last.
     */
    class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.ViewHolder>{
        public class ViewHolder extends RecyclerView.ViewHolder {
            MyTextView title;
            MyTextView badge;
            SimpleDraweeView img;
            RevealSwitch toggle;
            ImageView img_temp;

            public ViewHolder(View v) {
                super(v);

                title = v.findViewById(R.id.title);
                badge = v.findViewById(R.id.badge);
                img = v.findViewById(R.id.img);
                toggle = v.findViewById(R.id.toggle);
                img_temp = v.findViewById(R.id.img_temp);
            }
        }

        public SettingAdapter(){}

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.c_item_friend_setting, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final ProfileItem item = results.get(position);

            holder.title.setText(item.getTitle());
            // The badge text is set here and then shown or hidden by the number check below.
            holder.badge.setText(item.getBadge());
            holder.img.setImageURI(item.getImage());

            // Type "2" rows show the switch and hide img_temp; any other type shows img_temp and
            // hides the switch.
            if (item.getType().contentEquals("2")) {
                holder.img_temp.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.VISIBLE);

                // A no-op listener replaces any sending listener left on this recycled holder, so
                // applying the stored state below cannot send a request for another row.
                holder.toggle.setToggleListener(new OnToggleListener() {
                    @Override
                    public void onToggle(boolean on) {
                    }
                });

                // A value of "1" turns the switch on; anything else turns it off.
                if (item.getValue().contentEquals("1")) {
                    holder.toggle.setEnable(true);
                } else {
                    holder.toggle.setEnable(false);
                }

                // The listener that sends requests is attached only after 500 ms, so changes
                // within that window send nothing. It reads the holder's row at toggle time.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.toggle.setToggleListener(new OnToggleListener() {
                            @Override
                            public void onToggle(boolean on) {
                                selection = on;
                                // The row is read from the holder when the switch changes, not
                                // from the position captured at binding.
                                selected_position = holder.getLayoutPosition();

                                // The dialog stays up through the request and the reload that
                                // follows it.
                                pd.show();
                                new SendCloseSettingTask().execute();
                            }
                        });

                    }
                }, 500);
            } else {
                holder.toggle.setVisibility(View.GONE);
                holder.img_temp.setVisibility(View.VISIBLE);
            }

            // Example: a badge of "3" parses to 3 and is shown. "", "abc" or an oversized number
            // throws NumberFormatException, which is swallowed, so the value stays 0 and the badge
            // is hidden. "0" or a negative number is hidden too.
            int value = 0;
            try {
                value = Integer.parseInt(item.getBadge());
            } catch (Exception e) { }

            if (value > 0) {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setText(item.getBadge());
            } else {
                holder.badge.setVisibility(View.GONE);
            }

            // The click reads the row at the position captured when the row was bound, and its
            // getPrep value picks the screen. Only the two values below start an activity; any
            // other value does nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileItem item = results.get(position);

                    if (item.getPrep().contentEquals("SEGUEFORMYREQUESTSVIEW2")) {
                        startActivity(new Intent(m_activity, FriendRequests.class));

                    } else if (item.getPrep().contentEquals("SEGUEFORMYBLOCKLISTVIEW2")) {
                        startActivity(new Intent(m_activity, BlockedFriends.class));

                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from the current results list.
            return results.size();
        }

    }

}

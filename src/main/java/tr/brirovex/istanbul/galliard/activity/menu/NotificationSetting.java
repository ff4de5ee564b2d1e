/*
 * Shows a list of notification options, each with an on/off icon, fetched from the server, and
 * lets a tap flip one option. onCreate shows a progress dialog and starts
 * LoadNotificationSettingsTask. That task posts Base64-encoded parameters and parses the reply on
 * a background thread, then on the main thread swaps the parsed list into mSettingsDataList and
 * refreshes NotificationSettingAdapter. A tap stores the option id and its new value in setId and
 * newValue and runs SendNotificationSettingTask, which posts them and on success starts a fresh
 * load.
 */
package tr.brirovex.istanbul.galliard.activity.menu;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.NotificationSettingData;

public class NotificationSetting extends AppCompatActivity {

    /**
     * Shown before each request and dismissed in each task's onPostExecute; this one instance
     * serves every load, send and tap.
     */
    private TransparentProgressDialog pd;

    LinearLayout layBack;

    RecyclerView list;
    /**
     * Starts empty, so the adapter reports zero rows until the first load succeeds; after that
     * each successful load replaces it whole rather than editing it in place.
     */
    private List<NotificationSettingData> mSettingsDataList;

    /**
     * setId and newValue carry the tapped option from the click listener to
     * SendNotificationSettingTask's background thread, so they must be set before that task is
     * executed.
     */
    String setId, newValue, part1, part2, sendPart1, sendPart2, title;

    JSONArray array_mission;

    Activity m_activity;

    MyTextView tvActivityTitle;

    NotificationSettingAdapter notificationSettingAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);

        m_activity = NotificationSetting.this;

        title = getIntent().getStringExtra("title");

        tvActivityTitle = findViewById(R.id.tvTitle);
        tvActivityTitle.setText(title);

        layBack = findViewById(R.id.layBack);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pd = new TransparentProgressDialog(m_activity, "", true);

        list = findViewById(R.id.list);
        mSettingsDataList = new ArrayList<>();

        // The adapter reads mSettingsDataList through the outer instance on every call, so
        // swapping that field and notifying is enough to show new rows.
        notificationSettingAdapter = new NotificationSettingAdapter();
        list.setAdapter(notificationSettingAdapter);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setNestedScrollingEnabled(false);

        // The dialog is dismissed in onPostExecute whether the load succeeds or fails.
        pd.show();
        new LoadNotificationSettingsTask().execute();
    }

    private class LoadNotificationSettingsTask extends AsyncTask<String, Void, String> {
        // Built here and handed to the list on the main thread, so a layout never reads it half made.
        List<NotificationSettingData> mSettingsDataList;

        @Override
        protected String doInBackground(String... params) {
            String params1, params2, params3;

            // With no signed-in user the id "0" is sent in its place; each value is Base64-encoded
            // before posting.
            params1 = APP.base64Encode(APP.main_user != null ? APP.main_user.getId() : "0");

            params2 = APP.base64Encode(APP.language_id);
            params3 = APP.base64Encode("A");

            List<Pair<String, String>> postParam = new ArrayList();

            postParam.add(new Pair("param1", params1));
            postParam.add(new Pair("param2", params2));
            postParam.add(new Pair("param3", params3));

            // The reply is Base64-decoded before it is checked; a null reply or the literal text
            // fail ends the task with "false" without touching the list.
            String response = APP.base64Decode(APP.post(postParam, APP.path + "/notifications/get_notification_setting_options.php"));

            if (response == null || response.contentEquals("fail")) {
                return "false";
            }

            try {
                JSONObject jsonRootObject = new JSONObject(response);

                part1 = jsonRootObject.getString("part1");
                // Each load fills a new list, so a reload after a toggle replaces the rows instead
                // of appending a second copy; a failed one leaves the shown rows alone.
                mSettingsDataList = new ArrayList<>();

                // The reply must be an object whose part1 is an array of arrays; any parse error
                // drops to the catch and returns "false".
                array_mission = jsonRootObject.getJSONArray("part1");
                if (array_mission.length() > 0) {
                    for (int i = 0; i < array_mission.length(); i++) {
                        // Each element is turned back into text and parsed again as its own array,
                        // so it must itself be a JSON array.
                        JSONArray array_mission_sub = new JSONArray(array_mission.get(i).toString());

                        // Missing positions become empty strings instead of throwing. For example,
                        // an element with two entries builds an item whose third argument is
                        // empty, and entries past the third are ignored.
                        NotificationSettingData settingsData = new NotificationSettingData(
                                array_mission_sub.length() > 0 ? array_mission_sub.get(0).toString() : "",
                                array_mission_sub.length() > 1 ? array_mission_sub.get(1).toString() : "",
                                array_mission_sub.length() > 2 ? array_mission_sub.get(2).toString() : ""
                        );

                        mSettingsDataList.add(settingsData);
                    }
                } else {
                    // An empty part1 counts as a failure, so the error status is shown and the
                    // rows already on screen stay.
                    return "false";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return "false";
            }

            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed before the result check, so it never stays up after a failed
            // request.
            if (pd != null) {
                pd.dismiss();
            }

            // The outcome travels as the text "true" or "false"; contentEquals compares it by
            // value.
            if (result.contentEquals("true")) {
                // This runs on the main thread, so the adapter only ever sees a fully built list.
                NotificationSetting.this.mSettingsDataList = mSettingsDataList;
                setData();
            } else {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }

    /**
     * Rebinds every row, since the whole list was swapped rather than changed row by row.
     */
    private void setData() {
        notificationSettingAdapter.notifyDataSetChanged();
    }

    /**
     * Sends one toggle, reading setId and newValue as they stand when doInBackground runs. After a
     * success it reloads the full list instead of editing the tapped row, so the icon changes only
     * once the server's list shows the new value.
     */
    private class SendNotificationSettingTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String params1, params2, params3, params4, params5;

            params1 = APP.base64Encode(APP.main_user != null ? APP.main_user.getId() : "0");

            params2 = APP.base64Encode(setId);
            params3 = APP.base64Encode(newValue);
            params4 = APP.base64Encode(APP.language_id);
            params5 = APP.base64Encode("A");

            List<Pair<String, String>> postParam = new ArrayList();

            postParam.add(new Pair("param1", params1));
            postParam.add(new Pair("param2", params2));
            postParam.add(new Pair("param3", params3));
            postParam.add(new Pair("param4", params4));
            postParam.add(new Pair("param5", params5));

            // The reply is handled as in the load: it is Base64-decoded, and null or fail means
            // failure.
            String response = APP.base64Decode(APP.post(postParam, APP.path + "/notifications/send_notification_setting_option_request.php"));

            if (response == null || response.contentEquals("fail")) {
                return "false";
            }

            try {
                JSONObject jsonRootObject = new JSONObject(response);

                // Both part1 and part2 must be present; a reply missing either throws, and the
                // catch treats it as a failure.
                sendPart1 = jsonRootObject.getString("part1");
                sendPart2 = jsonRootObject.getString("part2");

            } catch (Exception ex) {
                ex.printStackTrace();
                return "false";
            }

            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }

            if (result.contentEquals("true")) {
                // The dialog is shown again at once because the reload is a second request; the
                // load task dismisses it when done.
                pd.show();
                new LoadNotificationSettingsTask().execute();
            } else {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }

    public class NotificationSettingListAdapter extends BaseAdapter {

        LayoutInflater inflater = null;

        public NotificationSettingListAdapter() {
            inflater = LayoutInflater.from(m_activity);
        }

        public int getCount() {
            return mSettingsDataList.size();
        }

        public NotificationSettingData getItem(int position) {
            return mSettingsDataList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;
            final NotificationSettingData item = mSettingsDataList.get(position);

            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_notification_setting, null);

                holder.tvName = view.findViewById(R.id.tvName);
                holder.ivStatus = view.findViewById(R.id.ivStatus);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.tvName.setText(item.getTitle());

            if (item.getValue().equals("0")) {
                holder.ivStatus.setImageResource(R.drawable.off);
            } else if (item.getValue().equals("1")) {
                holder.ivStatus.setImageResource(R.drawable.on);
            }

            holder.ivStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getValue().contentEquals("0")) {
                        newValue = "1";
                    } else {
                        newValue = "0";
                    }

                    setId = item.getId();
                    pd.show();
                    new SendNotificationSettingTask().execute();
                }
            });

            return view;
        }

        // ---------------------------------------------------------------------
        // - View Holder
        // ---------------------------------------------------------------------
        public class ViewHolder {
            AppCompatTextView tvName;
            ImageView ivStatus;
        }
    }

    /**
     * Binds each entry of mSettingsDataList to item_notification_setting, showing the title plus
     * an off icon for the value "0" or an on icon for "1".
     */
    class NotificationSettingAdapter extends RecyclerView.Adapter<NotificationSettingAdapter.ViewHolder> {

        public NotificationSettingAdapter() {

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notification_setting, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            holder.tvName.setText(mSettingsDataList.get(position).getTitle());
            if (mSettingsDataList.get(position).getValue().equals("0")) {
                holder.ivStatus.setImageResource(R.drawable.off);
            } else if (mSettingsDataList.get(position).getValue().equals("1")) {
                holder.ivStatus.setImageResource(R.drawable.on);
            }

            // A new listener is set on every bind, so a recycled row never keeps the previous
            // row's handler.
            holder.ivStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any value other than "0" is sent as "0". For example, a value of "1" sends
                    // newValue "0", and a value of "0" sends "1".
                    if (mSettingsDataList.get(position).getValue().contentEquals("0")) {
                        newValue = "1";
                    } else {
                        newValue = "0";
                    }

                    setId = mSettingsDataList.get(position).getId();
                    pd.show();
                    new SendNotificationSettingTask().execute();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Read live from the outer field, so it follows whichever list the last successful
            // load installed.
            return mSettingsDataList.size();
        }

        /**
         * Looks up both views once when the row is created, so binding only sets their contents.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            AppCompatTextView tvName;
            ImageView ivStatus;

            public ViewHolder(View itemView) {
                super(itemView);

                tvName = itemView.findViewById(R.id.tvName);
                ivStatus = itemView.findViewById(R.id.ivStatus);
            }
        }
    }
}

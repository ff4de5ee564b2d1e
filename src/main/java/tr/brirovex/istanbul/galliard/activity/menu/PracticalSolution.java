/*
 * Lists help entries fetched from the server and opens PracticalDetail with an entry's title and
 * detail when its title is tapped. onCreate shows a progress dialog and runs Connection, which
 * posts Base64-encoded parameters and parses the reply off the main thread. It then installs the
 * parsed list in mSettingsDataList on the main thread and refreshes SolutionAdapter. The adapter
 * reads that field on every call, so it shows no rows until a load succeeds, and a failed load
 * shows an error status and keeps any rows already shown.
 */
package tr.brirovex.istanbul.galliard.activity.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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
import tr.brirovex.istanbul.galliard.model.PracticalSolutionsData;

public class PracticalSolution extends AppCompatActivity {

    private TransparentProgressDialog pd;

    LinearLayout layBack;

    RecyclerView list;
    /**
     * Empty until the first successful load, then replaced whole by Connection's result.
     */
    private List<PracticalSolutionsData> mSettingsDataList;

    String setId, newValue, part1, part2, sendPart1, sendPart2, title;

    JSONArray array_mission;

    Activity m_activity;

    MyTextView tvActivityTitle;

    SolutionAdapter solutionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practical_solution);

        m_activity = PracticalSolution.this;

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

        solutionAdapter = new SolutionAdapter();
        list.setAdapter(solutionAdapter);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setNestedScrollingEnabled(false);

        pd.show();
        new Connection().execute();
    }

    private class Connection extends AsyncTask<String, Void, String> {
        // Built here and handed to the list on the main thread, so a layout never reads it half made.
        List<PracticalSolutionsData> mSettingsDataList;

        @Override
        protected String doInBackground(String... params) {
            String params1, params2, params3;

            // With no signed-in user the id "0" is sent instead; every parameter is
            // Base64-encoded.
            params1 = APP.base64Encode(APP.main_user != null ? APP.main_user.getId() : "0");

            params2 = APP.base64Encode(APP.language_id);
            params3 = APP.base64Encode("A");

            List<Pair<String, String>> postParam = new ArrayList();

            postParam.add(new Pair("param1", params1));
            postParam.add(new Pair("param2", params2));
            postParam.add(new Pair("param3", params3));

            // A null reply, or one that decodes to the text fail, returns "false" before any
            // parsing.
            String response = APP.base64Decode(APP.post(postParam, APP.path + "/get_help.php"));

            if (response == null || response.contentEquals("fail")) {
                return "false";
            }

            try {
                JSONObject jsonRootObject = new JSONObject(response);

                part1 = jsonRootObject.getString("part1");
                // Each load fills a new list, so repeated loads never stack duplicate rows.
                mSettingsDataList = new ArrayList<>();

                // part1 must be an array whose elements are themselves arrays. An empty one counts
                // as failure, and any parse error is caught and returns "false".
                array_mission = jsonRootObject.getJSONArray("part1");
                if (array_mission.length() > 0) {
                    for (int i = 0; i < array_mission.length(); i++) {
                        JSONArray array_mission_sub = new JSONArray(array_mission.get(i).toString());

                        // Positions 0 to 2 fill the item; a shorter element fills the rest with
                        // empty strings, and a longer one has its extra positions ignored.
                        PracticalSolutionsData settingsData = new PracticalSolutionsData(
                                array_mission_sub.length() > 0 ? array_mission_sub.get(0).toString() : "",
                                array_mission_sub.length() > 1 ? array_mission_sub.get(1).toString() : "",
                                array_mission_sub.length() > 2 ? array_mission_sub.get(2).toString() : ""
                        );

                        mSettingsDataList.add(settingsData);
                    }
                } else {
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
            // The dialog closes before the result check, so both outcomes clear it.
            if (pd != null) {
                pd.dismiss();
            }

            if (result.contentEquals("true")) {
                // Swapped in here on the main thread, after which setData tells the list to rebind
                // every row.
                PracticalSolution.this.mSettingsDataList = mSettingsDataList;
                setData();
            } else {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }

    private void setData() {
        solutionAdapter.notifyDataSetChanged();
    }

    class SolutionAdapter extends RecyclerView.Adapter<SolutionAdapter.ViewHolder> {

        public SolutionAdapter() {

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_practical_solution, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // Only the request title is shown in the row; the details are read only when it is
            // tapped.
            holder.title.setText(mSettingsDataList.get(position).getRequest_title());

            holder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up when tapped, not at bind time, so it comes from the
                    // list installed at that moment.
                    PracticalSolutionsData settingsData = mSettingsDataList.get(position);

                    // PracticalDetail reads these two extras under the same keys, "title" and
                    // "detail".
                    startActivity(new Intent(m_activity, PracticalDetail.class)
                    .putExtra("title", settingsData.getRequest_title())
                    .putExtra("detail", settingsData.getRequest_details()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return mSettingsDataList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView title;

            public ViewHolder(View itemView) {
                super(itemView);

                title = itemView.findViewById(R.id.title);
            }
        }
    }
}

/*
 * Shows the user's friend requests in two tabs, incoming requests with accept and reject buttons
 * and sent requests with a cancel button, and sends the user's choice to a server. Every load,
 * answer and cancel runs as an AsyncTask that posts Base64-encoded parameters, parses an XML reply
 * and hands a result string to onPostExecute on the main thread. The tasks share state through
 * activity fields: selection picks the tab, selected_position and selection_status describe the
 * clicked row, and results holds the rows the adapter draws. Each task shows or dismisses the
 * shared progress dialog, and a successful answer or cancel starts a new load.
 */
package tr.brirovex.istanbul.galliard.activity.friends;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import tr.brirovex.istanbul.galliard.model.FriendRequestsItem;

public class FriendRequests extends AppCompatActivity
{
    /**
     * Kept so anonymous listeners and inner tasks can pass the activity as a Context.
     */
    private Activity m_activity;
    /**
     * A single progress dialog shared by all tasks; each onPostExecute dismisses it, so a load
     * started by pull-to-refresh also hides it even though refresh never shows it.
     */
    private TransparentProgressDialog pd;

    /* main views */
    LinearLayout layBack, radio1, radio2, layFalse;
    MyTextView tvActivityTitle, tv_radio1, tv_radio2;
    RefreshLayout refreshLayout;
    RecyclerView rvData;
    /**
     * Reads the results field on each bind and count, so swapping that field and calling
     * notifyDataSetChanged is enough to redraw.
     */
    RequestAdapter requestAdapter;

    /* entities */
    int selection = 1, selected_position = -1, selection_status = 0;
    /**
     * results is what the adapter shows; results_temp is filled off the main thread and only
     * becomes results in LoadRequestsTask.onPostExecute.
     */
    ArrayList<FriendRequestsItem> results, results_temp;

    /**
     * onResume runs after onCreate, so pd already exists here; each return to the screen resets to
     * the first tab and reloads.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Tab 1 (incoming) is forced here, so a tab-2 view is not kept across pause and resume.
        selection = 1;
        pd.show();
        new LoadRequestsTask().execute();
    }

    /**
     * Wires views and listeners and creates an empty list and adapter; no data is fetched here,
     * since the first load starts in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_requests);

        m_activity = this;
        pd = new TransparentProgressDialog(m_activity, "", true);

        /* connections to main views */
        layBack = findViewById(R.id.layBack);
        tvActivityTitle = findViewById(R.id.tvActivityTitle);
        radio1 = findViewById(R.id.radio1);
        radio2 = findViewById(R.id.radio2);
        tv_radio1 = findViewById(R.id.tv_radio1);
        tv_radio2 = findViewById(R.id.tv_radio2);
        refreshLayout = findViewById(R.id.refreshLayout);
        rvData = findViewById(R.id.rvData);
        layFalse = findViewById(R.id.layFalse);

        layBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // Both tabs only change selection and reload; the tab styling changes later in
        // fillComponents, once the server has answered.
        radio1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The value 1 or 2 is sent to the server as param2 and also decides which buttons
                // onBindViewHolder shows.
                selection = 1;
                pd.show();
                new LoadRequestsTask().execute();
            }
        });

        radio2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selection = 2;
                pd.show();
                new LoadRequestsTask().execute();
            }
        });

        tv_radio1.setAllCaps(true);
        tv_radio2.setAllCaps(true);
        // A pull reloads the current tab without showing pd; onPostExecute calls finishRefresh to
        // stop the spinner.
        refreshLayout.setOnRefreshListener(new OnRefreshListener()
        {
            @Override
            public void onRefresh(RefreshLayout refreshLayout)
            {
                new LoadRequestsTask().execute();
            }
        });

        /* initialize the recyclerview */
        results = new ArrayList<>();
        // results must be non-null before the adapter is attached, because getItemCount calls
        // results.size().
        requestAdapter = new RequestAdapter();
        rvData.setAdapter(requestAdapter);
        rvData.setLayoutManager(new LinearLayoutManager(m_activity));
        rvData.setNestedScrollingEnabled(false);
    }

    /**
     * Marks the active tab as selected and bold and the other as normal, then redraws the list
     * from the current results; called only after a load finishes.
     */
    public void fillComponents()
    {
        if(selection == 1)
        {
            radio1.setSelected(true);
            radio2.setSelected(false);
            tv_radio1.setTypeface(null, Typeface.BOLD);
            tv_radio2.setTypeface(null, Typeface.NORMAL);
        }
        else
        {
            radio1.setSelected(false);
            radio2.setSelected(true);
            tv_radio1.setTypeface(null, Typeface.NORMAL);
            tv_radio2.setTypeface(null, Typeface.BOLD);
        }

        requestAdapter.notifyDataSetChanged();
    }

    /**
     * Binds each FriendRequestsItem to a row whose buttons depend on the current tab.
     */
    class RequestAdapter extends RecyclerView.Adapter<RequestAdapter.ViewHolder>
    {
        public RequestAdapter() {}

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.c_item_friend_requests, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Each click listener captures this bind's position and item, then sets the shared fields
         * that the answer and remove tasks read.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            FriendRequestsItem item = results.get(position);

            holder.title.setText(item.getName());
            holder.desc.setText(item.getMessage());
            holder.img.setImageURI(item.getImage());

            holder.lay_accept.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // AnswerRequestTask looks up results.get(selected_position) in the background,
                    // so the row index must be stored before execute.
                    selected_position = position;
                    // Sent as param2: 1 means accept here and 2 (below) means reject.
                    selection_status = 1;
                    pd.show();
                    new AnswerRequestTask().execute();
                }
            });

            holder.lay_reject.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selected_position = position;
                    selection_status = 2;
                    pd.show();
                    new AnswerRequestTask().execute();
                }
            });

            holder.lay_cancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selected_position = position;
                    // RemoveRequestTask does not read this value. It is reset here so a stale
                    // accept or reject code does not linger.
                    selection_status = 0;
                    pd.show();
                    new RemoveRequestTask().execute();
                }
            });

            // Opens the row image full-size, titled with the sender's name.
            holder.img.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    new MyZoomImageDialog(m_activity, item.getName(), item.getImage(), null, true).show();
                }
            });

            // Tab 1 shows accept and reject and hides cancel; tab 2 does the opposite. Both
            // branches set all three views because rows are recycled between tabs.
            if(selection == 1)
            {
                holder.lay_cancel.setVisibility(View.GONE);
                holder.lay_reject.setVisibility(View.VISIBLE);
                holder.lay_accept.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.lay_cancel.setVisibility(View.VISIBLE);
                holder.lay_reject.setVisibility(View.GONE);
                holder.lay_accept.setVisibility(View.GONE);
            }
        }

        /**
         * Counts whichever list results points to at this moment, which changes after each load.
         */
        @Override
        public int getItemCount()
        {
            return results.size();
        }

        /**
         * Caches the row's child views once per inflated layout so binding does no lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            MyTextView title, desc;
            LinearLayout lay_accept, lay_reject, lay_cancel;
            SimpleDraweeView img;

            public ViewHolder(View view)
            {
                super(view);
                title = view.findViewById(R.id.title);
                desc = view.findViewById(R.id.desc);
                lay_accept = view.findViewById(R.id.lay_accept);
                lay_reject = view.findViewById(R.id.lay_reject);
                lay_cancel = view.findViewById(R.id.lay_cancel);
                img = view.findViewById(R.id.img);
            }
        }
    }

    /**
     * Split records from the last reply; a field rather than a local, and reset to null on each
     * run.
     */
    private String part1[];
    /**
     * Fetches the current tab's requests and returns "true" (rows parsed), "null" (empty list) or
     * "false" (no reply, "fail" or parse error).
     */
    private class LoadRequestsTask extends AsyncTask<String, Void, String>
    {
        protected String doInBackground(String... values)
        {
            // A fresh list each run, so rows from an earlier load are not mixed in before the swap
            // in onPostExecute.
            results_temp = new ArrayList<>();

            List<Pair<String, String>> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new Pair<>("param1", APP.base64Encode(APP.main_user.id)));
            nameValuePairs.add(new Pair<>("param2", APP.base64Encode("" + selection)));
            nameValuePairs.add(new Pair<>("param3", APP.base64Encode(APP.language_id)));
            nameValuePairs.add(new Pair<>("param4", APP.base64Encode("A")));
            // param1 is the user id, param2 the tab number, param3 the language id and param4 the
            // fixed value "A", each Base64-encoded.
            String response = APP.post(nameValuePairs, APP.path + "/friendship_services/get_friend_request.php");

            // A null reply or the literal text "fail" is treated as a connection error.
            if (response == null || response.contentEquals("fail")) return "false";
            else
            {
                try
                {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(new ByteArrayInputStream(response.getBytes()));
                    String part;

                    // Only the last row's part1 survives this loop. With no row element, part1
                    // stays null, and the handler below turns the exception into "false".
                    part1 = null;
                    for (int i = 0; i < doc.getElementsByTagName("row").getLength(); i++)
                    {
                        part = APP.base64Decode(APP.getElement(doc, "part1"));
                        part1 = part.split("\\[##\\]");
                    }

                    // An empty first record means no requests: "".split yields one empty string,
                    // so part1[0] is "" and the task returns "null".
                    if (!part1[0].contentEquals(""))
                    {
                        for(int i = 0; i < part1.length; i++)
                        {
                            // Records are separated by "[##]" and fields within a record by "[#]".
                            // For example, "7[#]Ann" gives a two-field array.
                            String parts[] = part1[i].split("\\[#\\]");

                            // Missing trailing fields become "", so a short record never throws.
                            // For "7[#]Ann" the item gets "7", "Ann", "", "", "".
                            FriendRequestsItem fri = new FriendRequestsItem(parts.length > 0 ? parts[0] : "",
                                                                            parts.length > 1 ? parts[1] : "",
                                                                            parts.length > 2 ? parts[2] : "",
                                                                            parts.length > 3 ? parts[3] : "",
                                                                            parts.length > 4 ? parts[4] : "");

                            results_temp.add(fri);
                        }

                        return "true";
                    }
                    else
                    {
                        return "null";
                    }
                }
                catch (Exception ef)
                {
                    ef.printStackTrace();
                    return "false";
                }
            }
        }

        /**
         * Runs on the main thread, so replacing results and touching views here happens on the UI
         * thread.
         */
        protected void onPostExecute(String result)
        {
            if(pd != null) pd.dismiss();
            if(refreshLayout != null) refreshLayout.finishRefresh();

            if (result.contentEquals("true"))
            {
                // The list is swapped rather than copied, so the adapter shows the list built in
                // the background.
                results = results_temp;
                fillComponents();
                layFalse.setVisibility(View.GONE);
            }
            else if(result.contentEquals("null"))
            {
                // Empties the current list and shows layFalse, the empty-state view, in place of
                // the rows.
                results.clear();
                fillComponents();
                layFalse.setVisibility(View.VISIBLE);
            }
            else APP.show_status(m_activity, 1, getString(R.string.s_unexpected_connection_error_has_occured));
        }
    }

    /**
     * The status word and the server message from the last answer reply, read again in
     * onPostExecute.
     */
    private String sendPart1, sendPart2;
    /**
     * Accepts or rejects the request at selected_position, then reloads the list if the server
     * reports OK.
     */
    private class AnswerRequestTask extends AsyncTask<String, Void, String>
    {
        protected String doInBackground(String... values)
        {
            List<Pair<String, String>> nameValuePairs = new ArrayList<>();
            // param1 is the request id and param4 the other user's id, both taken from the row
            // clicked.
            nameValuePairs.add(new Pair<>("param1", APP.base64Encode(results.get(selected_position).getId())));
            nameValuePairs.add(new Pair<>("param2", APP.base64Encode(selection_status + "")));
            // Falls back to "0" when there is no logged-in user, unlike the load and remove tasks,
            // which read main_user.id directly.
            nameValuePairs.add(new Pair<>("param3", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
            nameValuePairs.add(new Pair<>("param4", APP.base64Encode(results.get(selected_position).getUser())));
            nameValuePairs.add(new Pair<>("param5", APP.base64Encode(APP.language_id)));
            nameValuePairs.add(new Pair<>("param6", APP.base64Encode("A")));
            String response = APP.post(nameValuePairs, APP.path + "/friendship_services/send_accept_reject_friend_request.php");

            if (response == null || response.contentEquals("fail")) return "false";
            else
            {
                try
                {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(new ByteArrayInputStream(response.getBytes()));

                    // When there is no row element, sendPart1 is not reassigned; if it is still
                    // null, contentEquals throws and the catch returns "false".
                    for (int i = 0; i < doc.getElementsByTagName("row").getLength(); i++)
                    {
                        sendPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                        sendPart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    }

                    // Maps the server word: "OK" gives "true", "FAIL" gives "error" (a refusal
                    // with a message), and anything else gives "false".
                    return sendPart1.contentEquals("OK") ? "true" : sendPart1.contentEquals("FAIL") ? "error" : "false";
                }
                catch (Exception ef)
                {
                    ef.printStackTrace();
                    return "false";
                }
            }
        }

        /**
         * On success it reloads the list and shows the server message with status code 3; on
         * "error" it shows that message with code 2; otherwise it shows the generic connection
         * error with code 1.
         */
        protected void onPostExecute(String result)
        {
            if(pd != null) pd.dismiss();

            if (result.contentEquals("true"))
            { new LoadRequestsTask().execute(); APP.show_status(m_activity, 3, sendPart2); }
            else if(result.contentEquals("error"))
            { APP.show_status(m_activity, 2, sendPart2); }
            else APP.show_status(m_activity, 1, getString(R.string.s_unexpected_connection_error_has_occured));
        }
    }

    /**
     * The status word and server message from the last cancel reply.
     */
    private String removePart1, removePart2;
    /**
     * Cancels a sent request, the row in tab 2, and reloads on success.
     */
    private class RemoveRequestTask extends AsyncTask<String, Void, String>
    {
        protected String doInBackground(String... values)
        {
            List<Pair<String, String>> nameValuePairs = new ArrayList<>();
            // param1 is this user's id and param2 the other user of the selected row; no request
            // id or status code is sent.
            nameValuePairs.add(new Pair<>("param1", APP.base64Encode(APP.main_user.getId())));
            nameValuePairs.add(new Pair<>("param2", APP.base64Encode(results.get(selected_position).getUser())));
            nameValuePairs.add(new Pair<>("param3", APP.base64Encode(APP.language_id)));
            nameValuePairs.add(new Pair<>("param4", APP.base64Encode("A")));
            String response = APP.post(nameValuePairs, APP.path + "/friendship_services/send_remove_friend_request.php");

            // A null reply or the literal "fail" maps to "false", like the other tasks.
            if (response == null || response.contentEquals("fail")) return "false";
            else
            {
                try
                {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(new ByteArrayInputStream(response.getBytes()));

                    // Reads part1 and part2 once for each row element, so the values from the
                    // final pass are the ones checked.
                    for (int i = 0; i < doc.getElementsByTagName("row").getLength(); i++)
                    {
                        removePart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                        removePart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    }

                    // This follows the same result mapping as AnswerRequestTask.
                    return removePart1.contentEquals("OK") ? "true" : removePart1.contentEquals("FAIL") ? "error" : "false";
                }
                catch (Exception ef)
                {
                    ef.printStackTrace();
                    return "false";
                }
            }
        }

        /**
         * Same three outcomes as AnswerRequestTask.onPostExecute, using the remove task's message
         * fields.
         */
        protected void onPostExecute(String result)
        {
            if(pd != null) pd.dismiss();

            // The reload started here shows no progress dialog of its own, since pd was dismissed
            // just above.
            if (result.contentEquals("true"))
            { new LoadRequestsTask().execute(); APP.show_status(m_activity, 3, removePart2); }
            else if(result.contentEquals("error"))
            { APP.show_status(m_activity, 2, removePart2); }
            else APP.show_status(m_activity, 1, getString(R.string.s_unexpected_connection_error_has_occured));
        }
    }
}

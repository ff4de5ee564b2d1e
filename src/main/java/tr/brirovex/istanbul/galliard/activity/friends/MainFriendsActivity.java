/*
 * Shows the signed-in user's friend list from a server, with three tabs, a name search and links
 * to find and settings screens. A tab click or onResume sets selection, shows pd and starts a
 * Connection. Its doInBackground posts base64-encoded parameters, parses the XML reply into
 * part1/part2/part3 and fills results_temp. onPostExecute then dismisses pd, updates badge_right
 * and, on success, makes results_temp the new results and attaches a fresh FriendAdapter. The
 * adapter's Filter reads results and replaces the activity field preferencesListFiltered, which is
 * the list the rows are bound from. part3 decides whether the find screens open or a dialog points
 * to FriendMenu.
 */
package tr.brirovex.istanbul.galliard.activity.friends;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.MyAlertDialog;
import tr.brirovex.istanbul.galliard.dialog.MyFriendSettingDialog;
import tr.brirovex.istanbul.galliard.dialog.MyZoomImageDialog;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.FriendItem;

public class MainFriendsActivity extends AppCompatActivity {
    Activity m_activity;
    LinearLayout layBack, layTrue, layFalse, laySetting, lay_select, lay_find, lay_search;
    RelativeLayout top_right;
    MyTextView tvActivityTitle, badge_right, tv_radio1, tv_radio2, tv_radio3, cancel;
    RecyclerView rvData;
    String title;
    FriendAdapter friendAdapter;
    TransparentProgressDialog pd;
    /**
     * results is the list the adapter filters from. results_temp is rebuilt by each Connection in
     * the background and becomes results only when the load returns "true". The text watchers test
     * results_temp's size before filtering.
     */
    ArrayList<FriendItem> results, results_temp;
    private LinearLayout radio1, radio2, radio3;
    /**
     * part1 holds the friend records split on "[##]". part2 is the count shown in badge_right.
     * part3, when "1", makes lay_select and lay_find show a dialog instead of opening their
     * screens. All three are written only by Connection.doInBackground and keep their old values
     * if a later load fails before parsing.
     */
    private String part1[], part2, part3;
    /**
     * Tab number 1, 2 or 3, set by the radio tabs and by onResume, and sent to the server as
     * param2.
     */
    protected int selection;
    EditText et_search;
    /**
     * True while the search box is open. lay_search only calls openSearch when this is false, and
     * closeSearch resets it.
     */
    boolean search = false;
    /**
     * Rows are bound from this list. The FriendAdapter constructor points it at results, and
     * publishResults replaces it with each filter result.
     */
    private List<FriendItem> preferencesListFiltered;

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground resets the view to tab 1 and reloads, so changes made in
        // FriendMenu, FriendsFind or the other started screens show up after coming back.
        selection = 1;
        tv_radio1.setTypeface(null, Typeface.BOLD);
        tv_radio2.setTypeface(null, Typeface.NORMAL);
        tv_radio3.setTypeface(null, Typeface.NORMAL);
        // Shown before the load starts. onPostExecute dismisses it on every outcome.
        pd.show();
        new Connection().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_friends);
        m_activity = this;
        // Created once and reused by every Connection started from this activity.
        pd = new TransparentProgressDialog(m_activity, "", true);

        layBack = findViewById(R.id.layBack);
        laySetting = findViewById(R.id.laySetting);
        lay_find = findViewById(R.id.lay_find);
        lay_select = findViewById(R.id.lay_select);
        layFalse = findViewById(R.id.layFalse);
        layTrue = findViewById(R.id.layTrue);
        rvData = findViewById(R.id.rvData);
        badge_right = findViewById(R.id.badge_right);
        top_right = findViewById(R.id.top_right);
        tvActivityTitle = findViewById(R.id.tvActivityTitle);
        lay_search = findViewById(R.id.lay_search);
        et_search = findViewById(R.id.et_search);
        cancel = findViewById(R.id.cancel);

        tv_radio1 = findViewById(R.id.tv_radio1);
        tv_radio2 = findViewById(R.id.tv_radio2);
        tv_radio3 = findViewById(R.id.tv_radio3);

        laySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(m_activity, FriendMenu.class));
            }
        });
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                String text = et_search.getText().toString();
                if (results_temp.size() > 0) {
                    friendAdapter.getFilter().filter(text);
                    friendAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                String text = et_search.getText().toString();
                if (results_temp.size() > 0) {
                    friendAdapter.getFilter().filter(text);
                    friendAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lowercasing here changes nothing in the match, because performFiltering
                // lowercases both the query and the names.
                String text = et_search.getText().toString().toLowerCase(Locale.getDefault());
                if (results_temp.size() > 0) {
                    friendAdapter.getFilter().filter(text);
                    friendAdapter.notifyDataSetChanged();
                }
            }
        });
        // closeSearch empties the box, which fires the text watcher with "" and brings back the
        // full list, as long as results_temp has items.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
        // The placeholder opens the search only once. openSearch hides it, and closeSearch shows
        // it again.
        lay_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!search) {
                    openSearch();
                }
            }
        });
        radio1 = findViewById(R.id.radio1);
        radio2 = findViewById(R.id.radio2);
        radio3 = findViewById(R.id.radio3);

        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Each tab sets selection, bolds only its own label and reloads the list for that tab. The
        // "" argument is passed to doInBackground but never read there.
        radio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selection = 1;
                tv_radio1.setTypeface(null, Typeface.BOLD);
                tv_radio2.setTypeface(null, Typeface.NORMAL);
                tv_radio3.setTypeface(null, Typeface.NORMAL);
                pd.show();
                new Connection().execute("");
            }
        });
        radio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selection = 2;
                tv_radio2.setTypeface(null, Typeface.BOLD);
                tv_radio1.setTypeface(null, Typeface.NORMAL);
                tv_radio3.setTypeface(null, Typeface.NORMAL);
                pd.show();
                new Connection().execute("");
            }
        });
        radio3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selection = 3;
                tv_radio3.setTypeface(null, Typeface.BOLD);
                tv_radio2.setTypeface(null, Typeface.NORMAL);
                tv_radio1.setTypeface(null, Typeface.NORMAL);
                pd.show();
                new Connection().execute("");
            }
        });
        lay_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When part3 is "1", the find list is not opened. A dialog offers to go to
                // FriendMenu instead. part3 is only set once a Connection has parsed a response;
                // until then the list opens.
                if (!"1".equals(part3)) {
                    startActivity(new Intent(m_activity, FriendsFindList.class));
                } else {
                    final MyAlertDialog alert = new MyAlertDialog(m_activity, R.drawable.close_profile, getString(R.string.s_bilgi), getString(R.string.s_profil_ac), getString(R.string.s_arkadas_ayarlara_git), getString(R.string.s_cancel), true);
                    alert.setNegativeClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    alert.setPositiveClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                            startActivity(new Intent(m_activity, FriendMenu.class));
                        }
                    });
                    alert.show();
                }

            }
        });
        // Uses the same part3 gate and dialog as lay_select, but on the normal path it opens
        // FriendsFind.
        lay_find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"1".equals(part3)) {
                    startActivity(new Intent(m_activity, FriendsFind.class));
                } else {
                    final MyAlertDialog alert = new MyAlertDialog(m_activity, R.drawable.close_profile, getString(R.string.s_bilgi), getString(R.string.s_profil_ac), getString(R.string.s_arkadas_ayarlara_git), getString(R.string.s_cancel), true);
                    alert.setNegativeClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    alert.setPositiveClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                            startActivity(new Intent(m_activity, FriendMenu.class));
                        }
                    });
                    alert.show();
                }
            }
        });
    }

    /**
     * Shows cancel, hides the placeholder and asks for the soft keyboard right away. Focus is
     * requested on the field only after a 1000 ms delay through a Handler on the main thread.
     */
    private void openSearch() {
        search = true;
        cancel.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_search, InputMethodManager.SHOW_IMPLICIT);
        lay_search.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                et_search.requestFocus();
            }
        }, 1000);
    }

    /**
     * The order matters little, but setText("") must run while the watcher is attached, because
     * that call is what resets the filtered list.
     */
    private void closeSearch() {
        search = false;
        cancel.setVisibility(View.GONE);
        et_search.setText("");
        hideKeyboard(et_search);
        lay_search.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the keyboard using the window token of the given field. The field must be attached to
     * a window for the token to be non-null.
     */
    private void hideKeyboard(EditText et) {
        InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /**
     * A new instance is made by each successful Connection, so its list state starts over on every
     * reload. It binds rows from preferencesListFiltered and filters results by name.
     */
    class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.ViewHolder>  implements Filterable {
        public FriendAdapter() {
            // Starts out showing the full list. Until a filter publishes, preferencesListFiltered
            // and results refer to the same list object.
            preferencesListFiltered = results;
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friends, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // item is captured here for the chat check and the image zoom. The other click
            // handlers read preferencesListFiltered.get(position) when clicked, so they see the
            // list as it is at click time.
            final FriendItem item = preferencesListFiltered.get(position);
            holder.title.setText(item.getName());
            holder.desc.setText(item.getDetail());
            holder.badge.setText(item.getBadge());
            holder.img.setImageURI(item.getImage());

            // A badge that is not a number, or is empty, leaves number at 0 and hides the view.
            // For example "3" shows the badge, while "0", "" or "x" hide it.
            int number = 0;
            try {
                number = Integer.parseInt(item.getBadge());
            } catch (Exception ex) {
            }
            if (number > 0) {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setText(item.getBadge());
            } else {
                holder.badge.setVisibility(View.GONE);
            }

            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A chat value of "1" blocks messaging and shows a dialog whose positive
                    // button leads to the friend settings. Any other value opens Messaging with
                    // the friend's name, id and image and the main user's id as extras.
                    if (!item.getChat().contentEquals("1")) {
                        Intent intent = new Intent(m_activity, Messaging.class);
                        intent.putExtra("title", preferencesListFiltered.get(position).getName());
                        intent.putExtra("receiver_id", preferencesListFiltered.get(position).getId());
                        intent.putExtra("user_id", APP.main_user.id);
                        intent.putExtra("image", preferencesListFiltered.get(position).getImage());
                        startActivity(intent);
                    } else {
                        final MyAlertDialog alert = new MyAlertDialog(m_activity, R.drawable.close_profile, getString(R.string.s_info), getString(R.string.s_please_deactivate_close_chat_setting_option_for_this_operation), getString(R.string.s_goto_setting), getString(R.string.s_cancel), true);
                        alert.setPositiveClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                                // "Go to settings" reuses the click behaviour of laySetting
                                // rather than starting an activity directly.
                                laySetting.performClick();
                            }
                        });
                        alert.setNegativeClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });
                        alert.show();

                    }
                }
            });
            // Opens the per-friend settings dialog. When it is dismissed for any reason, the list
            // reloads with the current selection so that changes made there show up.
            holder.img_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyFriendSettingDialog alert = new MyFriendSettingDialog(m_activity, preferencesListFiltered.get(position));
                    alert.setCustomDismiss(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            pd.show();
                            new Connection().execute();
                        }
                    });
                    alert.show();
                }
            });
            // Tapping the avatar opens a zoom dialog with the friend's name and image.
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new MyZoomImageDialog(m_activity, item.getName(), item.getImage(), null, true).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the filtered list, so while a search is active the RecyclerView only knows
            // about the matching rows.
            return preferencesListFiltered.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            ImageView img_action;
            LinearLayout row;
            SimpleDraweeView img;
            MyTextView title, desc, badge;

            public ViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.title);
                badge = view.findViewById(R.id.badge);
                desc = view.findViewById(R.id.desc);
                img = view.findViewById(R.id.img);
                img_action = view.findViewById(R.id.img_action);
                row = view.findViewById(R.id.row);
            }

        }

        /**
         * A new Filter is built on each call. performFiltering runs on a worker thread and builds
         * its result apart, and publishResults applies the result on the main thread.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    String charString = charSequence.toString();
                    FilterResults filterResults = new FilterResults();
                    if (charString.isEmpty()) {
                        filterResults.values = results;
                    } else {
                        List<FriendItem> filteredList = new ArrayList<>();
                        for (FriendItem row : results) {

                            // case-insensitive name match
                            if (row.getName().toLowerCase().contains(charString.toLowerCase()) ) {
                                filteredList.add(row);
                            }
                        }

                        filterResults.values = filteredList;
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The cast holds because both results and filteredList are ArrayLists.
                    preferencesListFiltered = (ArrayList<FriendItem>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * A synchronous alternative to getFilter that rebuilds preferencesListFiltered in place,
         * using the default locale for lowercasing. The text watchers call getFilter instead.
         */
        public void filter(String text) {
            text = text.toLowerCase(Locale.getDefault());
            preferencesListFiltered.clear();
            if (text.length() == 0) {
                preferencesListFiltered.addAll(results);
            } else {
                for (FriendItem item : results) {
                    if (item.getName().toLowerCase(Locale.getDefault()).contains(text)) {
                        preferencesListFiltered.add(item);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The background step returns "true" when at least one friend was parsed, "null" when the
     * reply holds no friends, and "false" on a network, reply or parse failure. onPostExecute
     * turns each of these into a screen state.
     */
    class Connection extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... psParentId) {
            // Replaced at the start of each load, on the worker thread, so items from an earlier
            // load are never mixed in.
            results_temp = new ArrayList<>();
            List<Pair> params = new ArrayList<>();
            // Sends the user id, or "0" when no main user is set, then the tab number, the
            // language id and the constant "A", each base64-encoded, to the friends list endpoint
            // under APP.path.
            params.add(new Pair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
            params.add(new Pair("param2", APP.base64Encode("" + selection)));
            params.add(new Pair("param3", APP.base64Encode(APP.language_id)));
            params.add(new Pair("param4", APP.base64Encode("A")));
            final String result = APP.post(params, APP.path + "/friendship_services/get_friends_data_list.php");
            // A missing reply or the literal "fail" is reported as "false", which shows the
            // connection error status.
            if (result == null || result.contentEquals("fail")) {
                return "false";
            }
            try {
                final DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                final DocumentBuilder docBuilder = factory
                        .newDocumentBuilder();
                final Document doc = docBuilder
                        .parse(new ByteArrayInputStream(result.getBytes()));
                // Without a row, part1 stays null and the access below throws into the catch.
                part1 = null;
                // The part fields are set only when the reply has at least one row element. Each
                // pass reads the same element names from the whole document.
                for (int j = 0; j < doc.getElementsByTagName("row").getLength(); j++) {
                    part1 = APP.base64Decode(APP.getElement(doc, "part1")).split("\\[##\\]");
                    part2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    part3 = APP.base64Decode(APP.getElement(doc, "part3"));
                }
                // An empty first record means the server sent no friends, which returns "null" and
                // shows the empty layout.
                if (!part1[0].contentEquals("")) {
                    for (int i = 0; i < part1.length; i++) {
                        // Each record is split on "[#]" into up to 13 fields in the FriendItem
                        // constructor's order. Missing trailing fields become "". For example,
                        // "a[#]b" gives tmp.length 2, so fields three to thirteen are "".
                        String tmp[] = part1[i].split("\\[#\\]");
                        FriendItem item = new FriendItem(tmp.length > 0 ? tmp[0] : "", tmp.length > 1 ? tmp[1] : "", tmp.length > 2 ? tmp[2] : "", tmp.length > 3 ? tmp[3] : "", tmp.length > 4 ? tmp[4] : "", tmp.length > 5 ? tmp[5] : "", tmp.length > 6 ? tmp[6] : "", tmp.length > 7 ? tmp[7] : "", tmp.length > 8 ? tmp[8] : "", tmp.length > 9 ? tmp[9] : "", tmp.length > 10 ? tmp[10] : "", tmp.length > 11 ? tmp[11] : "", tmp.length > 12 ? tmp[12] : "");
                        results_temp.add(item);
                    }
                    return "true";
                } else {
                    return "null";
                }
            } catch (Exception e) {
                // Any XML, decoding or index error ends in "false" below, so the user sees the
                // error status and not a crash.
                e.printStackTrace();
            }
            return "false";
        }

        protected void onPostExecute(String test) {

            if (pd != null) {
                pd.dismiss();
            }
            // part2 is parsed on every outcome. If this load did not reach the parse, it still
            // holds the previous value, or null on the first load, which throws here and hides the
            // badge.
            int number = 0;
            try {
                number = Integer.parseInt(part2);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (number > 0) {
                badge_right.setVisibility(View.VISIBLE);
                badge_right.setText(part2);
            } else {
                badge_right.setVisibility(View.GONE);
            }
            // Only a successful load swaps in results_temp, creates a new adapter and resets the
            // layout manager, so any filter applied before is dropped.
            if (test.contentEquals("true")) {
                layFalse.setVisibility(View.GONE);
                layTrue.setVisibility(View.VISIBLE);
                results = results_temp;
                friendAdapter = new FriendAdapter();
                rvData.setAdapter(friendAdapter);
                rvData.setLayoutManager(new LinearLayoutManager(m_activity));
                rvData.setNestedScrollingEnabled(false);
                friendAdapter.notifyDataSetChanged();
            } else if (test.contentEquals("null")) {
                layFalse.setVisibility(View.VISIBLE);
                layTrue.setVisibility(View.GONE);
            } else {
                // Covers "false" from both the network check and the parse catch. The visible
                // layouts stay as they were.
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }

}

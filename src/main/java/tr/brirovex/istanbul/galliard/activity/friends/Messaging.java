/*
 * Shows a chat screen between the user in the "user_id" extra and the one in "receiver_id". Each
 * onResume shows the progress dialog and starts LoadMessagesTask. That task posts to the chat
 * endpoint, parses the XML reply, splits it into messages with date headers between days, and
 * hands the new list to MessageAdapter on the main thread. A successful load schedules another one
 * 3 seconds later, which runs only while the screen is visible. Sending dims the compose area and
 * runs SendMessageTask, which reloads the messages on success. The static update() goes through
 * the handler that onResume creates, so onResume must have run first.
 */
package tr.brirovex.istanbul.galliard.activity.friends;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.MainActivity;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.MessageItem;

public class Messaging extends AppCompatActivity {

    Activity m_activity;
    public MessageAdapter adapter;
    /**
     * The adapter reads this field directly. LoadMessagesTask swaps in a whole new list on the
     * main thread rather than changing this one in place.
     */
    public ArrayList<MessageItem> results;
    ListView list;

    /**
     * Result of the last send: sendPart1 holds the decoded status word, and sendPart2 is the text
     * shown to the user when that status is "FAIL".
     */
    public String sendPart1;
    public String sendPart2;
    /**
     * Records of the last fetch, split on "[##]"; each record is later split on "[#]" into fields.
     */
    public String[] part1;
    private String part2;

    LinearLayout layBack;
    LinearLayout lay_compose;


    EditText et_message;
    String message;
    String baslik="";
    MyTextView tv_baslik;
    MyTextView tv_online;
    String user_id="";



    SimpleDraweeView img;
    ImageView img_send;

    TransparentProgressDialog pd;

    /**
     * True between onResume and onPause. The poll runnable checks it, so a poll that fires while
     * the screen is hidden does nothing and the polling chain ends.
     */
    public static boolean visible;

    /**
     * Static and reassigned on every onResume, so update() sends to the most recently resumed
     * instance. Before the first onResume it is still null.
     */
    static Handler myHandler;
    // Holds the one pending 3-second poll.
    final Handler poll = new Handler();
    private String receiver_id = "";
    private String image;


    public Messaging (){
        sendPart1 = null;

    }


    @Override
    protected void onPause(){
        // The pending poll is not cancelled here; clearing visible below is what stops it from
        // fetching.
        super.onPause();
        visible = false;
    }

    @Override
    protected void onResume(){
        super.onResume();
        visible = true;

        // Every message, whatever its what value, plays the pop sound and reloads the
        // conversation. Each MediaPlayer releases itself when playback completes.
        myHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.pop);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();

                (new LoadMessagesTask()).execute("");
            }

        };

        // LoadMessagesTask.onPostExecute dismisses this dialog whether the fetch succeeds or fails.
        pd.show();
        (new LoadMessagesTask()).execute("");



    }

    // Hide keyboard
    void hideKeyboard(EditText ettext) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ettext.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);
        m_activity = this;

        // Created here because onResume, which runs after onCreate, shows it straight away.
        pd = new TransparentProgressDialog(m_activity, "", true);

        list = findViewById(R.id.list);
        lay_compose = findViewById(R.id.lay_compose);
        layBack = findViewById(R.id.layBack);
        et_message = findViewById(R.id.et_message);
        img_send = findViewById(R.id.img_send);
        img = findViewById(R.id.img);
        tv_baslik= findViewById(R.id.tv_baslik);
        tv_online= findViewById(R.id.tv_online);


        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The "title", "user_id" and "receiver_id" extras are read without checks, so the
        // launching intent must carry extras. "image" is optional and leaves image null when
        // absent.
        baslik = getIntent().getExtras().getString("title");
        user_id = getIntent().getExtras().getString("user_id");
        receiver_id = getIntent().getExtras().getString("receiver_id");

        if (getIntent().hasExtra("image")){
            image = getIntent().getExtras().getString("image");
        }

        // Records which chat is open in a static field of MainActivity.
        MainActivity.selected_chat_id = receiver_id;
        img.setImageURI(image);
        tv_baslik.setText(baslik);

        img_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stored in a field because SendMessageTask reads it later on its background
                // thread. Trimming means a message of only spaces is never sent.
                message = et_message.getText().toString().trim();

                if (message.trim().length()>0) {
                    // Compose and its send button stay dimmed and disabled until
                    // SendMessageTask.onPostExecute re-enables them, whatever the outcome.
                    lay_compose.setEnabled(false);
                    img_send.setEnabled(false);
                    lay_compose.setAlpha((float) 0.5);
                    (new SendMessageTask()).execute("");
                }

            }
        });


        results = new ArrayList<MessageItem>();
        adapter = new MessageAdapter();
        list.setAdapter(adapter);

    }


    /**
     * doInBackground returns "true" for "OK", "error" for "FAIL", and "hata" or "false" for
     * anything else. onPostExecute treats the last two the same way.
     */
    class SendMessageTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... arg0) {

            List<Pair> arguments = new ArrayList<Pair>();
            // Each value is base64-encoded on its own before posting; param5 is always the
            // constant "A".
            arguments.add(new Pair("param1", APP.base64Encode(user_id)));
            arguments.add(new Pair("param2", APP.base64Encode(receiver_id)));
            // The message text is base64-encoded twice. LoadMessagesTask decodes message text twice
            // to match.
            arguments.add(new Pair("param3", APP.base64Encode(APP.base64Encode(message))));
            arguments.add(new Pair("param4", APP.base64Encode(APP.language_id)));
            arguments.add(new Pair("param5", APP.base64Encode("A")));

            String donenXML = null;

            donenXML = APP.post(arguments, APP.path + "/friendship_services/send_chat_message.php");

            // A null reply or the literal text "fail" counts as a connection failure, the same as
            // a parse exception.
            if ((donenXML == null) || (donenXML.contentEquals("fail")) ) {
                return "false";
            } else {

                try {

                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document doc = builder.parse(new ByteArrayInputStream(donenXML.getBytes()));

                    NodeList nList = doc.getElementsByTagName("row");
                    ArrayList<String> donenListe = new ArrayList<String>();

                    sendPart1 = null;
                    for (int temp = 0; temp < nList.getLength(); ++temp) {
                        // Each pass reads through doc, not the row node, so every pass yields the
                        // same values. Without a row, sendPart1 stays null.
                        sendPart1 =  (APP.base64Decode(APP.getElement(doc, "part1")));
                        sendPart2 =  (APP.base64Decode(APP.getElement(doc, "part2")));
                    }


                    // A reply with no row, or with an unknown status, leads to "hata".
                    // onPostExecute reports that as a connection error.
                    if ((sendPart1 != null) && (sendPart1.contentEquals("OK"))) {
                        return "true";
                    } else if ((sendPart1 != null) && (sendPart1.contentEquals("FAIL"))) {
                        return "error";
                    }else {
                        return "hata";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }

            }
        }


        @Override
        protected void onPostExecute(String sonucXML) {


            // Re-enabled first, so the user can type and send again whatever the outcome.
            lay_compose.setEnabled(true);
            img_send.setEnabled(true);
            lay_compose.setAlpha((float) 1);

            if (sonucXML.contentEquals("true")) {
                // On success the input is cleared and a reload starts; that reload's onPostExecute
                // dismisses the dialog.
                et_message.setText("");
                (new LoadMessagesTask()).execute("");
            }else if (sonucXML.contentEquals("error")) {
                if (pd != null) {
                    pd.dismiss();
                }

                // The message text comes from the server (sendPart2), shown with status kind 2.
                // Other failures show a local string with kind 1.
                APP.show_status(m_activity, 2, sendPart2);
            }else {
                if (pd != null) {
                    pd.dismiss();
                }

                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }

        }


    }


    class LoadMessagesTask extends AsyncTask<String, Void, String> {
        // Built here and handed to the list on the main thread, so a layout never reads it half made.
        ArrayList<MessageItem> results;

        @Override
        protected String doInBackground(String... arg0) {

            // A new list on each run, so overlapping runs, such as a poll and a post-send reload,
            // never write to the same list.
            results = new ArrayList<MessageItem>();


            List<Pair> arguments = new ArrayList<Pair>();
            arguments.add(new Pair("param1", APP.base64Encode(user_id)));
            arguments.add(new Pair("param2", APP.base64Encode(receiver_id)));
            arguments.add(new Pair("param3", APP.base64Encode(APP.language_id)));
            arguments.add(new Pair("param4", APP.base64Encode("A")));

            String donenXML = null;

            // Uses the same transport and the same null/"fail" convention as SendMessageTask.
            donenXML = APP.post(arguments, APP.path + "/friendship_services/get_chat_messages.php");

            if ((donenXML == null) || (donenXML.contentEquals("fail")) ) {
                return "false";
            } else {

                try {

                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document doc = builder.parse(new ByteArrayInputStream(donenXML.getBytes()));

                    NodeList nList = doc.getElementsByTagName("row");
                    ArrayList<String> donenListe = new ArrayList<String>();

                    // Without a row, part1 stays null and the access below throws into the catch.
                    part1 = null;
                    for (int temp = 0; temp < nList.getLength(); ++temp) {
                        // Records are separated by the literal "[##]"; the brackets are escaped
                        // because split takes a regex.
                        part1 =  APP.base64Decode(APP.getElement(doc, "part1")).split("\\[##\\]");
                        part2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    }


                    // If the first record is empty, there are no messages. results stays empty,
                    // the task still returns "true", and the list is cleared.
                    if (!part1[0].contentEquals("")){
                        for (int i = 0; i < part1.length; i++) {

                            // Fields are split on "[#]". tokens[1] is a timestamp of the form
                            // "yyyy-MM-dd HH:mm:ss" and tokens[2] is message text, base64-encoded
                            // twice. Missing fields become "".
                            String[] tokens = part1[i].split("\\[#\\]");

                            // The first message always gets a date header before it, whatever its
                            // day.
                            if (i == 0){
                                MessageItem date = new MessageItem("0",   "", tokens.length>1 ? (tokens[1]) : "", "");
                                results.add(date);

                                MessageItem message = new MessageItem(tokens.length>0 ? (tokens[0]) : "",  tokens.length>1 ? (tokens[1]) : "", APP.base64Decode(APP.base64Decode(tokens.length>2 ? tokens[2] : "")), tokens.length>3 ? (tokens[3]) : "");
                                results.add(message);

                            }else{
                                // Compares the text before the first space (the day) in the
                                // previous and current timestamps. For example, "yyyy-MM-dd
                                // 23:59:00" and the next day's "… 00:01:00" differ, so a header is
                                // inserted. A record without a second field throws here, and the
                                // catch turns the whole load into "false".
                                String   eski = part1[i-1].split("\\[#\\]")[1];
                                String eski1[] =eski.split(" ");
                                String yeni[] = tokens[1].split(" ");

                                // Insert a date header when the day changes
                                if (!eski1[0].contentEquals(yeni[0])){
                                    MessageItem date = new MessageItem("0",   "", tokens.length>1 ? (tokens[1]) : "", "");
                                    results.add(date);
                                }

                                MessageItem message = new MessageItem(tokens.length>0 ? (tokens[0]) : "",  tokens.length>1 ? (tokens[1]) : "", APP.base64Decode(APP.base64Decode(tokens.length>2 ? tokens[2] : "")), tokens.length>3 ? (tokens[3]) : "");
                                results.add(message);
                            }

                        }
                    }


                    return "true";

                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }

            }
        }


        @Override
        protected void onPostExecute(String sonucXML) {


            if (pd != null) {
                pd.dismiss();
            }

            // Only on success are the status line (part2) and the list replaced; after a failure
            // the previous messages stay on screen.
            if (sonucXML.contentEquals("true")) {
                tv_online.setText(part2);
                Messaging.this.results = results;
                adapter.notifyDataSetChanged();

                // Only a successful fetch schedules the next one, 3000 ms later, in place of any
                // still pending. After a failure polling stops until the next resume or send.
                poll.removeCallbacksAndMessages(null);
                // Removing every pending callback first leaves at most one poll queued, even when
                // a send-triggered load and a timed load finish close together.
                poll.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (visible) {
                            (new LoadMessagesTask()).execute("");
                        }

                    }
                }, 3000);

            }else {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }

        }


    }

    /**
     * Parses only the leading "yyyy-MM-dd" of the argument. It returns the localized "today" or
     * "yesterday" string when the year and day-of-year match, and otherwise returns the input
     * unchanged. Because yesterday is worked out with Calendar.add, the first day of a year
     * correctly matches the last day of the year before.
     */
    public String formatToYesterdayOrToday(String date) throws ParseException {


        Date dateTime = new SimpleDateFormat("yyyy-MM-dd").parse(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTime);
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return getResources().getString(R.string.s_today);
        } else if (calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return getResources().getString(R.string.s_yesterday);
        } else {
            return date;

        }
    }

    /**
     * Serves the outer results field. getView inflates a new row on every call and ignores the
     * view passed in for reuse.
     */
    public class MessageAdapter extends BaseAdapter {

        LayoutInflater inflater = null;

        public MessageAdapter() {
            inflater = LayoutInflater.from(m_activity);
        }

        public View getView(final int position, View view, ViewGroup viewgroup) {

            final MessageItem obj = results.get(position);

            LayoutInflater vi = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v;

            // Type "2" uses the left-aligned layout and "1" the right-aligned one. Any other type,
            // including the "0" headers, uses the date layout.
            if (obj.getType().contentEquals("2")) {
                v = vi.inflate(R.layout.c_item_chat_list_item_message_left, null);
            }else if (obj.getType().contentEquals("1")) {
                v = vi.inflate(R.layout.c_item_chat_list_item_message_right, null);
            }else {
                v = vi.inflate(R.layout.c_item_chat_list_item_date, null);
            }

            TextView date = v.findViewById(R.id.date);
            TextView text = v.findViewById(R.id.text);

            if (obj.getType().contentEquals("0")){
                // For a header, the text holds the full timestamp: the day is the part before the
                // space, and the time fields follow it.
                String[] tokens1 =  obj.getText().split(" ");
                String[] tokens =  tokens1[1].split(":");
                final String date1 = tokens[0] + ":" + tokens[1];

                try {
                    // Today and yesterday show the localized words. Any other day is reformatted
                    // as "dd MMM yyyy" in the default locale.
                    if (formatToYesterdayOrToday(tokens1[0]).contentEquals(getResources().getString(R.string.s_today))){
                        text.setText(getResources().getString(R.string.s_today));
                    } else if (formatToYesterdayOrToday(tokens1[0]).contentEquals(getResources().getString(R.string.s_yesterday))){
                        text.setText(getResources().getString(R.string.s_yesterday));
                    } else {


                        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
                        Date date_d = null;
                        try {
                            date_d = dt.parse(tokens1[0]);
                        } catch (ParseException e) {
                            e.printStackTrace();

                        }

                        SimpleDateFormat dt1 = new SimpleDateFormat("dd MMM yyyy");


                        text.setText(dt1.format(date_d));
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }else {

                // Message rows show only the hour and minute: "yyyy-MM-dd HH:mm:ss" is split on
                // the space and then on colons, giving "HH:mm". A timestamp without a time part
                // throws here.
                String[] tokens1 =  obj.getDate().split(" ");
                String[] tokens =  tokens1[1].split(":");
                final String date1 = tokens[0] + ":" + tokens[1];

                date.setText(date1);
                text.setText(obj.getText());

            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }

            });


            return v;
        }

        // Get the count of messages from the Array List
        public int getCount() {

            // Because this reads the outer field each time, assigning a new list and calling
            // notifyDataSetChanged is enough to refresh the view.
            return results.size();

        }

        // Get the selected list item from messages Array List as an object
        public MessageItem getItem(int position) {

            return results.get(position);

        }

        // Get the row ID of the selected list item
        public long getItemId(int position) {


            // The row's position doubles as its id, so ids are not stable across reloads.
            return position;

        }

    }


    /**
     * Lets code outside the activity request a reload with the notification sound. The what value
     * 1 is ignored by the handler.
     */
    public static void update(){
        myHandler.sendEmptyMessage(1);
    }

}

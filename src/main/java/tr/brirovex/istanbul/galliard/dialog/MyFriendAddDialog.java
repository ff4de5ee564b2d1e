/*
 * Shows a found user's picture, name and city, and when the send area is tapped it posts a friend
 * request on a background thread while a progress dialog is shown. The request carries the current
 * user's id, the target's id, the language id and a fixed flag, each Base64-encoded. The XML
 * reply's part1 code and part2 message decide the outcome. Success dismisses this dialog, a server
 * refusal shows part2 as a status, and any other problem shows a generic connection error.
 */
package tr.brirovex.istanbul.galliard.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.model.FindFriendsItem;

public class MyFriendAddDialog extends Dialog{

    Activity           m_activity;
    FindFriendsItem item;
    TransparentProgressDialog pd;
    /**
     * Filled by the background task from the reply, then read by onPostExecute on the UI thread to
     * show the server's message.
     */
    private String sendPart1,sendPart2;

    public MyFriendAddDialog(final Activity activity, final FindFriendsItem item) {
        super(activity, android.R.style.Theme_Black_NoTitleBar);

        this.m_activity = activity;
        this.item = item;

        // Created once here and reused on each send tap; it is shown before the task starts and
        // dismissed when the task finishes.
        pd = new TransparentProgressDialog(m_activity,"",true);

        setContentView(R.layout.a_my_friend_add_dialog);
        SimpleDraweeView img = findViewById(R.id.img);
        img.setImageURI(item.getImage());
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the picture opens a zoom dialog built from the same item's name and
                // image.
                new MyZoomImageDialog(m_activity, item.getName(),item.getImage(), null, true).show();
            }
        });
        TextView tw = findViewById(R.id.name);
        tw.setText(item.getName());
        tw = findViewById(R.id.desc);
        tw.setText(item.getCity());

        LinearLayout lay = findViewById(R.id.lay_send);
        lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pd.show();
                // The network call must not run on the UI thread, so it goes through the AsyncTask
                // below.
                new Connection().execute();
            }
        });
        lay = findViewById(R.id.lay_close);
        lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    public void setCustomDismiss(DialogInterface.OnDismissListener listener){
        setOnDismissListener(listener);
    }
    /**
     * Returns "true", "error" or "false" to onPostExecute: accepted, refused with a server
     * message, or no usable reply.
     */
    class Connection extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
            nameValuePairs.add(new Pair("param1", APP.base64Encode(APP.main_user.id)));
            nameValuePairs.add(new Pair("param2", APP.base64Encode(item.getId())));
            nameValuePairs.add(new Pair("param3", APP.base64Encode(APP.language_id)));
            nameValuePairs.add(new Pair("param4", APP.base64Encode("A")));
            String response = APP.post(nameValuePairs, APP.path + "/friendship_services/send_friend_request.php");
            // A null reply or the literal fail counts as a connection problem, not a server
            // refusal.
            if (null == response)
                return "false";
            if (response.contentEquals("fail"))
                return "false";

            DocumentBuilder builder = null;
            try {
                builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = builder.parse(new ByteArrayInputStream(response.getBytes()));
                NodeList list = doc.getElementsByTagName("row");
                // Each pass reads part1 and part2 from the whole document, not from row x, so
                // every pass stores the same values. With no rows, sendPart1 keeps its earlier
                // value; if that is null, contentEquals throws and the catch returns "false".
                for(int x = 0; x < list.getLength(); x++)
                {
                    sendPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                    sendPart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                }
                // Only part1 equal to OK counts as success; FAIL and any other code both become
                // "error", so part2 is shown.
                if(sendPart1.contentEquals("OK"))return "true";
                if(sendPart1.contentEquals("FAIL"))return "error";
                return "error";
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // The progress dialog is closed on every outcome before anything else is shown.
            if(pd != null)pd.dismiss();
            if(s.contentEquals("true")){
                dismiss();
            }else{
                if(s.contentEquals("error")){
                    // Status type 2 shows the server's own part2 text, while type 1 below shows a
                    // local generic message.
                    APP.show_status(m_activity, 2, sendPart2);
                }else{
                    APP.show_status(m_activity, 1, m_activity.getResources().getString(R.string.s_unexpected_connection_error_has_occured));
                }
            }
        }
    }
}

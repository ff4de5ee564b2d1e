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
import tr.brirovex.istanbul.galliard.model.FriendItem;

/**
 * A friend's options: block or remove from friends. On OK the server's message is shown and the
 * dialog closes, so the caller's custom dismiss reloads the list.
 */
public class MyFriendSettingDialog extends Dialog {

    Activity m_activity;
    FriendItem item;
    TransparentProgressDialog pd;
    private String sendPart1, sendPart2;

    public MyFriendSettingDialog(final Activity activity, final FriendItem item) {
        super(activity, android.R.style.Theme_Black_NoTitleBar);

        this.m_activity = activity;
        this.item = item;
        pd = new TransparentProgressDialog(m_activity, "", true);

        setContentView(R.layout.dialog_my_friend_setting);
        SimpleDraweeView img = findViewById(R.id.img);
        img.setImageURI(item.getImage());
        TextView tw = findViewById(R.id.name);
        tw.setText(item.getName());

        LinearLayout lay = findViewById(R.id.lay_block);
        lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pd.show();
                new Connection().execute("block");
            }
        });
        lay = findViewById(R.id.lay_remove);
        lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pd.show();
                new Connection().execute("remove");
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

    public void setCustomDismiss(DialogInterface.OnDismissListener listener) {
        setOnDismissListener(listener);
    }

    /**
     * strings[0] is "block" or "remove". Result strings: "true" (OK), "error" (FAIL), "false"
     * (anything else, or no answer).
     */
    class Connection extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
            String url;
            nameValuePairs.add(new Pair("param1", APP.base64Encode(APP.main_user.id)));
            nameValuePairs.add(new Pair("param2", APP.base64Encode(item.getId())));
            if (strings[0].contentEquals("block")) {
                nameValuePairs.add(new Pair("param3", APP.base64Encode("1")));
                nameValuePairs.add(new Pair("param4", APP.base64Encode(APP.language_id)));
                nameValuePairs.add(new Pair("param5", APP.base64Encode("A")));
                url = APP.path + "/friendship_services/send_blocked_user_request.php";
            } else {
                nameValuePairs.add(new Pair("param3", APP.base64Encode(APP.language_id)));
                nameValuePairs.add(new Pair("param4", APP.base64Encode("A")));
                url = APP.path + "/friendship_services/send_remove_friend_request.php";
            }
            String response = APP.post(nameValuePairs, url);
            if (null == response)
                return "false";
            if (response.contentEquals("fail"))
                return "false";

            DocumentBuilder builder = null;
            try {
                builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = builder.parse(new ByteArrayInputStream(response.getBytes()));
                NodeList list = doc.getElementsByTagName("row");
                for (int x = 0; x < list.getLength(); x++) {
                    sendPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                    sendPart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                }
                if (sendPart1.contentEquals("OK")) return "true";
                if (sendPart1.contentEquals("FAIL")) return "error";
                return "false";
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (pd != null) pd.dismiss();
            if (s.contentEquals("true")) {
                APP.show_status(m_activity, 3, sendPart2);
                dismiss();
            } else if (s.contentEquals("error")) {
                APP.show_status(m_activity, 2, sendPart2);
            } else {
                APP.show_status(m_activity, 1, m_activity.getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }
}

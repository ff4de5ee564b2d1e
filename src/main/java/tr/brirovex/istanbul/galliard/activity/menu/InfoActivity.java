/*
 * Shows an agreement text fetched from the server in a WebView, under a title taken from the title
 * extra. onCreate shows the progress dialog and starts LoadAgreementTask. That task posts the user
 * id, the fixed values 1 and A and the language id, then stores the decoded part1 HTML in the
 * part1 field. Its onPostExecute dismisses the dialog and, on success, calls setData to load that
 * HTML. The part1 field is the state handed from the worker thread to the main thread.
 */
package tr.brirovex.istanbul.galliard.activity.menu;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;

public class InfoActivity extends Activity {
    private Activity m_activity;
    private TransparentProgressDialog pd;
    private String part1;
    WebView webView1;
    LinearLayout layBack;
    String title;
    MyTextView tvActivityTitle;
    private boolean is_check;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        m_activity = this;
        title = getIntent().getStringExtra("title");
        pd = new TransparentProgressDialog(m_activity, "", true);

        tvActivityTitle = findViewById(R.id.tvTitle);
        tvActivityTitle.setText(title);

        layBack = findViewById(R.id.layBack);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        is_check = false;

        webView1 = findViewById(R.id.webView1);

        pd.show();
        new LoadAgreementTask().execute("");

    }


    /**
     * Must run after LoadAgreementTask has filled part1. It loads the raw part1 HTML into the
     * WebView with an empty base URL, and the transparent background lets the layout behind the
     * page show through.
     */
    private void setData() {
        webView1 = findViewById(R.id.webView1);
        String page_text = "<html><head>"
                + "<style type=\"text/css\">body{color: #000; background-color: #fff;}"
                + "</style></head>"
                + "<body>"
                + part1
                + "</body></html>";
        webView1.setBackgroundColor(Color.TRANSPARENT);
        webView1.loadDataWithBaseURL("", part1, "text/html", "UTF-8", "");
    }

    private class LoadAgreementTask extends AsyncTask<String, Void, String> {
        /**
         * All four request fields are base64-encoded, and a missing user is sent as id 0.
         */
        protected String doInBackground(String... urls) {

            List<Pair<String, String>> sendData = new ArrayList<Pair<String, String>>();
            sendData.add(new Pair<String, String>("param1", APP
                    .base64Encode((APP.main_user != null ? APP.main_user.id : "0"))));
            sendData.add(new Pair<String, String>("param2", APP
                    .base64Encode("1")));
            sendData.add(new Pair<String, String>("param3", APP
                    .base64Encode((APP.language_id))));
            sendData.add(new Pair<String, String>("param4", APP
                    .base64Encode("A")));

            String data = APP
                    .post(sendData,
                            APP.path
                                    + "/account_panel/get_user_agreement_contract.php");
            // A null reply or the literal fail from APP.post means there is no usable XML, so the
            // task reports false without parsing.
            if (data == null || data.contentEquals("fail")) {
                return "false";
            } else {
                try {
                    DocumentBuilderFactory docFactory = DocumentBuilderFactory
                            .newInstance();
                    DocumentBuilder docBuilder = docFactory
                            .newDocumentBuilder();
                    Document doc = docBuilder.parse(new ByteArrayInputStream(
                            data.getBytes()));
                    NodeList nList = doc.getElementsByTagName("row");
                    List<String> mList = new ArrayList<String>();
                    // Each pass hands doc to APP.getElement, so part1 gets the same value on every
                    // pass. A reply that parses returns true whether or not it holds a row
                    // element.
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        part1 = APP.base64Decode(APP.getElement(doc, "part1"));
                    }
                    return "true";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null)
                pd.dismiss();
            // doInBackground only ever returns true or false, so exactly one of these branches
            // runs: the page is loaded, or the connection error status is shown.
            if (result.contentEquals("true")) {
                setData();
            } else if (result.contentEquals("false")) {
                APP.show_status(
                        m_activity,
                        1,
                        getResources().getString(
                                R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }
}

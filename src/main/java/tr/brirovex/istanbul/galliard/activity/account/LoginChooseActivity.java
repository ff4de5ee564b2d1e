package tr.brirovex.istanbul.galliard.activity.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.MainNewActivity;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.model.User;

public class LoginChooseActivity extends AppCompatActivity {

    private Activity m_activity;
    private TransparentProgressDialog pd;

    EditText editMail, editPass;
    Button bLogin;

    private String mMail, mPass;
    private String part1, part2, part3;

    public static void startAndClear(Context context) {
        Intent i = new Intent(context, LoginChooseActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_choose);
        m_activity = this;

        pd = new TransparentProgressDialog(m_activity, "", true);

        editMail = findViewById(R.id.editMail);
        editPass = findViewById(R.id.editPass);
        bLogin = findViewById(R.id.bLogin);

        bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMail = editMail.getText().toString().trim();
                mPass = editPass.getText().toString();
                pd.show();
                new Connection().execute("");
            }
        });
    }

    private class Connection extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            List<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
            data.add(new Pair<String, String>("param1", APP.base64Encode(mMail)));
            data.add(new Pair<String, String>("param2", APP.base64Encode(mPass)));
            data.add(new Pair<String, String>("param3", APP.base64Encode(APP.language_id)));
            data.add(new Pair<String, String>("param4", APP.base64Encode("A")));

            String response = APP.post(data, APP.path + "/account_panel/login.php");

            if (response == null || response.contentEquals("fail")) {
                return "false";
            }
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(response.getBytes("UTF-8")));

                NodeList nl = doc.getElementsByTagName("row");
                for (int i = 0; i < nl.getLength(); i++) {
                    part1 = APP.base64Decode(APP.getElement(doc, "part1"));
                    part2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    part3 = APP.base64Decode(APP.getElement(doc, "part3"));
                }

                if ("OK".equals(part1)) {
                    // id[#]name[#]surname[#]email[#]image[#]phone[#]city[#]gender
                    String[] f = Arrays.copyOf(part3.split("\\[#\\]"), 8);
                    for (int i = 0; i < f.length; i++) {
                        if (f[i] == null) f[i] = "";
                    }
                    APP.main_user = new User(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], mPass);
                    return "true";
                } else if ("FAIL".equals(part1)) {
                    return "error";
                }
                return "false";
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }

            if (result.contentEquals("true")) {
                APP.editor.putString("USER", new Gson().toJson(APP.main_user));
                APP.editor.commit();

                if (getCallingActivity() != null) {
                    Intent i = new Intent();
                    i.putExtra("result", "OK");
                    setResult(Activity.RESULT_OK, i);
                } else {
                    startActivity(new Intent(m_activity, MainNewActivity.class));
                }
                finish();
            } else if (result.contentEquals("error")) {
                APP.show_status(m_activity, 2, part2);
            } else {
                APP.show_status(m_activity, 1, getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }
}

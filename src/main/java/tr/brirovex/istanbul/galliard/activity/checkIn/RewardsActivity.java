/*
 * Loads a count and one promotion from the server and shows them, with an info dialog that reveals
 * the promotion's winning message. onCreate starts the Connection task, which posts base64-encoded
 * parameters and parses the XML reply into part1 and the promotion fields. Its onPostExecute then
 * fills the views. getInfo reads the promotionWinningMessage field that this task sets.
 */
package tr.brirovex.istanbul.galliard.activity.checkIn;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;

public class RewardsActivity extends AppCompatActivity {
    private TransparentProgressDialog pd;
    Activity m_activity;
    String part1;
    String promotionId, promotionTitle, promotionDetail, promotionImage, promotionWinningMessage, promotionDate;
    String[] part2;
    LinearLayout layBack, layInfo;
    MyTextView tvCount, tvTitle, tvDetail, tvDate;
    SimpleDraweeView imgPromotion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards);
        m_activity = this;
        pd = new TransparentProgressDialog(m_activity, "", true);
        // The task starts before the views are looked up. Its onPostExecute runs on the main
        // thread, which can't happen until onCreate returns, so the view fields below are set by
        // then.
        new Connection().execute("");
        tvCount = findViewById(R.id.tvCount);
        imgPromotion = findViewById(R.id.img1);
        tvTitle = findViewById(R.id.tvTitle);
        tvDetail = findViewById(R.id.tvDetail);
        tvDate = findViewById(R.id.tvDate);

        layBack = findViewById(R.id.layBack);
        layInfo = findViewById(R.id.layInfo);
        layInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInfo();
            }
        });
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The count stays blank until a load succeeds; an "error" result also leaves it blank.
        tvCount.setText("");
    }

    /**
     * promotionWinningMessage is set only after a successful load; until then the button does
     * nothing.
     */
    private void getInfo() {
        if (promotionWinningMessage == null) return;
        final Dialog infoDialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
        infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoDialog.setContentView(R.layout.dialog_info);
        infoDialog.setCancelable(true);
        infoDialog.setCanceledOnTouchOutside(true);
        MyTextView tvTitle = infoDialog.findViewById(R.id.tvTitle);
        MyTextView tvInfo = infoDialog.findViewById(R.id.tvInfo);
        MyTextView tvClose = infoDialog.findViewById(R.id.tvClose);
        // The message holds a title and a body separated by the literal "[-]". For example,
        // "Congrats[-]Collect at the counter" gives the title "Congrats" and the body "Collect at
        // the counter".
        String[] deliveryData = promotionWinningMessage.split("\\[-\\]");
        tvTitle.setText(deliveryData[0]);
        tvInfo.setText(deliveryData[1]);
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                infoDialog.dismiss();

            }
        });
        infoDialog.show();
    }

    /**
     * Returns "true" when the decoded part1 is non-empty and "error" when it is empty. It returns
     * "false" for no reply, a "fail" reply or any exception.
     */
    private class Connection extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            List<Pair<String, String>> map = new ArrayList<Pair<String, String>>();
            // The user id falls back to "0" when there is no user. Every value is base64-encoded,
            // and the last parameter is the constant "A".
            map.add(new Pair<>("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
            map.add(new Pair<>("param2", APP.base64Encode(APP.language_id)));
            map.add(new Pair<>("param3", APP.base64Encode("A")));
            String result = APP.post(map, APP.path + "/checkIn/get_rewards.php");

            if (result != null && !result.contentEquals("fail")) {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputStream is = new ByteArrayInputStream(result.getBytes());
                    Document doc = db.parse(is);
                    for (int s = 0; s < doc.getElementsByTagName("row").getLength(); s++) {
                        part1 = APP.base64Decode(APP.getElement(doc, "part1"));
                        // part2 splits on the literal "[#]" into six fields in a fixed order: id,
                        // title, detail, image URI, winning message and date. For example,
                        // "7[#]Free coffee[#]..." sets promotionId to "7" and promotionTitle to
                        // "Free coffee". Fewer than six fields throws inside the try, and the
                        // result is "false".
                        part2 = APP.base64Decode(APP.getElement(doc, "part2")).split("\\[#\\]");
                    }
                    if (!part1.contentEquals("")) {
                        promotionId = part2[0];
                        promotionTitle = part2[1];
                        promotionDetail = part2[2];
                        promotionImage = part2[3];
                        promotionWinningMessage = part2[4];
                        promotionDate = part2[5];
                        return "true";
                    } else {
                        return "error";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }
            if (result.contentEquals("true")) {
                tvCount.setText(part1);
                imgPromotion.setImageURI(promotionImage);
                tvTitle.setText(promotionTitle);
                tvDetail.setText(promotionDetail);
                tvDate.setText(promotionDate);
            } else if (!result.contentEquals("error")) {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }
}

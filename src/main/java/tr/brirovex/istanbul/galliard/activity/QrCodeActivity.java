/*
 * Shows a QR code fetched from the server and replaces it every fifteen seconds, with a circular
 * countdown between fetches. onResume shows a progress dialog and runs Connection, which posts
 * base64-encoded user and device values and reads part1 to part3 from the XML reply. When part1
 * decodes to "OK", fillComponents draws part3 as a 200 by 200 QR bitmap, resets the counter and
 * starts the timer one second later if the screen is still resumed. When the count reaches zero
 * the timer runs Connection again, closing the loop; onPause cancels the timer. Any other reply
 * clears the code and shows part2 or a generic error.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import at.grabner.circleprogress.CircleProgressView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;

public class QrCodeActivity extends AppCompatActivity {

    LinearLayout layBack;
    Activity m_activity;
    ImageView img;
    CircleProgressView circle;
    MyTextView tv_exp,second,close;
    private TransparentProgressDialog pd;
    public String part1;
    public String part2;
    public String part3;
    String title;
    /**
     * Seconds per code; also the circle's maximum and the timer length, 15 giving 15000 ms.
     */
    int REFRESH_TIME_IN_SECOND = 15;
    CountDownTimer cdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        m_activity =QrCodeActivity.this;
        pd = new TransparentProgressDialog(m_activity,"",true);
        layBack = findViewById(R.id.layBack);
        img = findViewById(R.id.img);
        tv_exp = findViewById(R.id.tv_exp);
        second = findViewById(R.id.second);
        circle = findViewById(R.id.circle);
        close = findViewById(R.id.close);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        title = getIntent().getStringExtra("title");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Ticks once a second, each lowering the circle by one, while the label shows one less
        // than the circle: from 15 the first tick sets the circle to 14 and the label to 13.
        cdt = new CountDownTimer(REFRESH_TIME_IN_SECOND *1000, 1000) {
            public void onTick(long millisUntilFinished) {
                circle.setValue(circle.getCurrentValue()-1);
                if(circle.getCurrentValue()<=0){
                    // Cancelling here keeps onFinish from starting a second fetch; whichever of
                    // the two reaches zero first triggers the refresh.
                    cdt.cancel();
                    circle.setValue(0);
                    new Connection().execute("");
                }else{
                    second.setText(String.valueOf((int)(circle.getCurrentValue()-1)));
                }

            }
            public void onFinish() {
                cdt.cancel();
                circle.setValue(0);
                new Connection().execute("");
            }
        };
    }

    /**
     * Runs only after a successful reply, putting the label and circle back to full before the
     * delayed timer start.
     */
    public void fillComponents(){
        second.setText(String.valueOf(REFRESH_TIME_IN_SECOND));
        circle.setMaxValue(REFRESH_TIME_IN_SECOND);
        circle.setValue(REFRESH_TIME_IN_SECOND);
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // part3 is encoded as read, without base64 decoding.
            BitMatrix bitMatrix = multiFormatWriter.encode(part3, BarcodeFormat.QR_CODE,200,200);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            img.setImageBitmap(bitmap);
            final Handler handler = new Handler();
            // The countdown starts one second after the new code is drawn, if the screen is still
            // in front; else onResume fetches a new code and starts it then.
            handler.postDelayed(new Runnable() {
                @Override
                 public void run() {
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                        cdt.start();
                }
            }, 1000);

        } catch (WriterException e) {
            // On an encoding failure the timer is never started, so no refresh follows until the
            // next onResume.
            e.printStackTrace();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops refreshes while hidden; onResume fetches a new code instead of resuming the old
        // count.
        cdt.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only fetches started here show the dialog; timer-driven refreshes run without it.
        pd.show();
        new Connection().execute("");
    }

    class Connection extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            List<Pair<String, String>> pairs = new ArrayList<>();
            // Every value is base64-encoded; param2 and param5 both carry the Android ID and
            // param3 is the constant "A".
            pairs.add(new Pair<>("param1", APP.base64Encode(APP.main_user.id)));
            pairs.add(new Pair<>("param2", APP.base64Encode(APP.android_id)));
            pairs.add(new Pair<>("param3", APP.base64Encode("A")));
            pairs.add(new Pair<>("param4", APP.base64Encode(APP.device_id)));
            pairs.add(new Pair<>("param5", APP.base64Encode(APP.android_id)));
            pairs.add(new Pair<>("param6", APP.base64Encode(APP.language_id)));
            String response = APP.post(pairs, APP.path + "/account_panel/set_user_qrcode.php");
            if (response != null && !response.contentEquals("fail")) {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // Entity references in the reply are not expanded while parsing.
                    factory.setExpandEntityReferences(false);
                    Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes()));
                    // Each pass assigns the same three fields. If a reply has no row element,
                    // part1 stays null, the check below throws, and the catch path returns "false".
                    part1 = null;
                    for (int k = 0; k < doc.getElementsByTagName("row").getLength(); k++) {
                        part1 = APP.base64Decode(APP.getElement(doc, "part1"));
                        part2 = APP.base64Decode(APP.getElement(doc, "part2"));
                        part3 = APP.getElement(doc, "part3");
                    }
                    // part2 holds the decoded message that onPostExecute shows in the error
                    // branch.
                    if (part1.contentEquals("OK")) {
                        return "true";
                    } else {
                        return "error";
                    }
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }
            return "false";
        }
        @Override
        protected void onPostExecute(String string) {

            // onPostExecute runs on the main thread, so the views can be changed directly.
            if(pd!=null){
                pd.dismiss();
            }
            if(string.contentEquals("true")){
                fillComponents();
            }else if(string.contentEquals("error")){
                // Stops the countdown and blanks the code, then shows the server's message from
                // part2.
                cdt.cancel();
                circle.setValue(0);
                second.setText("0");
                img.setImageBitmap(null);
                APP.show_status(m_activity,1,part2);
            }else {
                cdt.cancel();
                circle.setValue(0);
                second.setText("0");
                img.setImageBitmap(null);
                // Covers the "false" result, where the reply was missing or could not be read.
                APP.show_status(m_activity,1,getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }


}

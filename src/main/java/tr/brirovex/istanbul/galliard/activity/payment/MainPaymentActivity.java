/*
 * Looks up a payment from either a scanned QR code or a typed code, and opens the detail screen
 * when the server accepts it. The scan path sets type to "1" and gets its code back through
 * onActivityResult. The typed path sets type to "2" and reads editCode. Both paths show pd and
 * start LoadPaymentInfoTask, which posts every field as base64 pairs, parses the XML reply into
 * the qrPart and part fields, and returns a status string. onPostExecute dismisses pd, then either
 * forwards the parts to PaymentDetailActivity or shows qrPart2 or a generic error.
 */
package tr.brirovex.istanbul.galliard.activity.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;

public class MainPaymentActivity extends AppCompatActivity {

    /**
     * These layouts act as buttons: layBack closes the screen, layQr starts a scan and layContunie
     * submits the typed code.
     */
    LinearLayout layQr,layBack,layContunie;
    EditText editCode;
    private Activity m_activity=null;
    private TransparentProgressDialog pd=null;
    /**
     * The background task reads type, text_code and qr_code when it builds the request, so they
     * must be set before it starts. Whichever code was not entered this time keeps its earlier
     * value, which is "" until the first submit.
     */
    String type,text_code="",qr_code="";
    /**
     * camera_type is the camera id handed to the scanner and flips between 0 and 1 on each switch
     * request. It lasts for the activity's life, so a later scan reopens the last chosen camera.
     */
    int REQUEST_CODE=IntentIntegrator.REQUEST_CODE,camera_type=0,scanner_type=0;
    /**
     * The background task fills these from the reply and onPostExecute reads them on the main
     * thread. qrPart1 holds the status word and qrPart2 the detail info or the error text.
     */
    private String qrPart1;
    private String qrPart2;
    String part3;
    String part4;
    String part5;
    String part6;
    String part7;
    String part8;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_payment);

        m_activity = this;
        pd = new TransparentProgressDialog(m_activity,"",true);
        layBack=findViewById(R.id.layBack);
        layQr=findViewById(R.id.layQr);
        layContunie=findViewById(R.id.layContunie);
        editCode=findViewById(R.id.editCode);



        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        layContunie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type="2";
                // The typed text is sent as is, even when empty; only the server reply decides
                // whether it is accepted.
                text_code=editCode.getText().toString();
                pd.show();
                new LoadPaymentInfoTask().execute("");
            }
        });




        layQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type="1";
                scanner_type=0;
                // The scan result comes back to onActivityResult under
                // IntentIntegrator.REQUEST_CODE, the same value held in REQUEST_CODE.
                IntentIntegrator integrator = new IntentIntegrator(m_activity);
                integrator.setCaptureActivity(ScannerActivity.class);
                integrator.setCameraId(camera_type);
                integrator.initiateScan();
            }
        });






    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {

            // result code 1 from the scanner means "switch camera"
            if (resultCode == 1) {
                if (camera_type==0) {
                    camera_type=1;
                }else {
                    camera_type=0;
                }
                // The scanner restarts at once with the other camera, so the user stays in the
                // scan flow; the first switch moves from camera 0 to 1.
                IntentIntegrator integrator = new IntentIntegrator(m_activity);
                integrator.setCaptureActivity(ScannerActivity.class);
                integrator.setCameraId(camera_type);
                integrator.initiateScan();
            }else {

                // A cancelled scan gives null contents and leaves the screen as it was, because pd
                // is shown only once a code is in hand.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    if (result.getContents() != null) {

                        qr_code=result.getContents();
                        pd.show();
                        new LoadPaymentInfoTask().execute("");

                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }

        } else {
            // Other request codes still pass through parseActivityResult, which returns null for
            // codes the integrator does not own, so those fall through to the superclass.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                if (result.getContents() != null) {

                    qr_code=result.getContents();
                    pd.show();
                    new LoadPaymentInfoTask().execute("");

                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }



    }

    /**
     * Runs the lookup off the main thread and reports one of "true", "video", "error" or "false".
     * The argument passed to execute is not read.
     */
    private class LoadPaymentInfoTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... message) {

            // Each value is base64-encoded before posting. With no signed-in user the id is sent
            // as "0", and the name, surname, email and phone as empty strings.
            List<Pair<String, String>> pairs = new ArrayList<>();
            pairs.add(new Pair("param1", APP.base64Encode(APP.main_user!=null?APP.main_user.id:"0")));
            pairs.add(new Pair("param2", APP.base64Encode(type)));
            pairs.add(new Pair("param3", APP.base64Encode(qr_code)));
            pairs.add(new Pair("param4", APP.base64Encode(text_code)));
            pairs.add(new Pair("param5", APP.base64Encode(APP.main_user!=null?APP.main_user.name:"")));
            pairs.add(new Pair("param6", APP.base64Encode(APP.main_user!=null?APP.main_user.surname:"")));
            pairs.add(new Pair("param7", APP.base64Encode(APP.main_user!=null?APP.main_user.email:"")));
            pairs.add(new Pair("param8", APP.base64Encode(APP.main_user!=null?APP.main_user.phone:"")));
            pairs.add(new Pair("param9", APP.base64Encode(APP.language_id)));
            pairs.add(new Pair("param10", APP.base64Encode("A")));
            String response = APP.post(pairs, APP.path + "/scan_pay/get_payment_info.php");
            // A null reply or the literal "fail" is treated as a connection problem and becomes
            // "false".
            if(response!=null && ! response.contentEquals("fail")){
                try{
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    try {
                        // Disallowing DOCTYPE declarations stops the parser from expanding
                        // entities declared in the server reply. A parser that does not know the
                        // feature throws here, and parsing goes on without it.
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                        // parser does not support this feature
                    }
                    DocumentBuilder documentBuilder = factory.newDocumentBuilder();
                    Document doc = documentBuilder.parse(new ByteArrayInputStream(response.getBytes()));
                    List<Object[]> list = new ArrayList<Object[]>();
                    // The loop body does not use i, so every pass assigns the same values; the
                    // loop only matters in that at least one row element must exist. If none does,
                    // qrPart1 keeps its value from an earlier run, or is null on the first run,
                    // and contentEquals then throws into the catch below, giving "false".
                    for( int i = 0; i < doc.getElementsByTagName("row").getLength(); i++ )
                    {
                        qrPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                        qrPart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                        part3 = APP.base64Decode(APP.getElement(doc, "part3"));
                        part4 = APP.base64Decode(APP.getElement(doc, "part4"));
                        part5 = APP.base64Decode(APP.getElement(doc, "part5"));
                        part6 = APP.base64Decode(APP.getElement(doc, "part6"));
                    }

                    // The comparison is case-sensitive: "OK" maps to "true", "VIDEO" to "video",
                    // "FAIL" to "error", and anything else to "false".
                    if(qrPart1.contentEquals("OK"))
                    {
                        return "true";
                    }else if(qrPart1.contentEquals("VIDEO"))
                    {
                        return "video";
                    }else if(qrPart1.contentEquals("FAIL"))
                    {
                        return "error";
                    }
                    else{
                        return "false";
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                    return "false";
                }
            }else{
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd!=null){
                pd.dismiss();
            }



            // "video" reaches the final branch and shows the generic connection error, just as
            // "false" does.
            if (result.contentEquals("true")){

                // qrPart2 travels under the key "info" while parts 3 to 6 keep their own names.
                // finish removes this screen, so going back from the detail screen skips it.
                Intent nextScreen = new Intent(m_activity, PaymentDetailActivity.class);
                nextScreen.putExtra("info",qrPart2);
                nextScreen.putExtra("part3",part3);
                nextScreen.putExtra("part4",part4);
                nextScreen.putExtra("part5",part5);
                nextScreen.putExtra("part6",part6);
                startActivity(nextScreen);
                finish();
            }else if (result.contentEquals("error")){
                // When the server says FAIL, its own message from part2 is shown instead of the
                // generic text.
                APP.show_status(m_activity,1,qrPart2);

            }else {
                APP.show_status(m_activity,1,getString(R.string.s_unexpected_connection_error_has_occured));

            }





        }
    }




}

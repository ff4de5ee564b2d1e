/*
 * Takes card details for an order and sends a payment request once the user has accepted the
 * contract. On open, the order id and total come from intent extras, and LoadAgreementTask fetches
 * the contract text that the contract link shows. The card form's callback and the checkbox
 * listener both store their state and rerun checkValidation, which enables the continue button
 * only when the box is ticked and the card is valid. Continue builds an encoded card string and
 * asks for confirmation, and then SendPaymentTask posts it. The reply either opens a payment
 * screen or shows a status message.
 */
package tr.brirovex.istanbul.galliard.activity.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.devmarvel.creditcardentry.library.CardValidCallback;
import com.devmarvel.creditcardentry.library.CreditCard;
import com.devmarvel.creditcardentry.library.CreditCardForm;
import com.github.lguipeng.library.animcheckbox.AnimCheckBox;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.MyAlertDialog;
import tr.brirovex.istanbul.galliard.dialog.MyContractDialog;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.Splitter;

public class CardActivity extends AppCompatActivity {

    CreditCardForm zipForm;

    LinearLayout layBack,layContunie;

    String orderTotal,orderId;


    CardValidCallback cardValidCallback;

    protected String cc_info;

    /**
     * Filled by the card callback and read when continue is pressed. They stay null until the form
     * first reports a card with all parts present.
     */
    public String c_last_for,c_security,c_type,c_number,c_month,c_year;

    /**
     * Decoded part1 to part5 of the payment reply. part1 is the status. part2 is shown as the
     * error text, passed on as the success message, or split for the web page. part5 is optional
     * content for the online pay screen.
     */
    public String sendPart1,sendPart2,sendPart3,sendPart4,sendPart5;


    MyTextView tvTotal,tvContractButton;
    private Activity m_activity;

    AnimCheckBox acb;
    String privacy_contract;
    private Animation shake;
    /**
     * Mirrors the checkbox and starts false, so continue stays disabled until the user ticks it.
     */
    private boolean is_check;

    private TransparentProgressDialog pd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        orderTotal=getIntent().getStringExtra("orderTotal");
        orderId=getIntent().getStringExtra("orderId");


        m_activity=this;
        pd = new TransparentProgressDialog(m_activity, "", true);

        cardValidCallback = new CardValidCallback() {
            @Override
            public void cardValid(CreditCard card) {
                // The fields are updated only when number, type, expiry and code are all present,
                // so an incomplete card keeps the previous values.
                if (card.getCardNumber() != null && card.getCardType() != null && card.getExpDate() != null && card.getSecurityCode() != null )
                {
                    // The enum names for Visa and MasterCard are rewritten to mixed case; any
                    // other type is sent with its toString unchanged.
                    c_type=card.getCardType().toString();
                    if(c_type.contentEquals("VISA")){
                        c_type="Visa";
                    }
                    if(c_type.contentEquals("MASTERCARD")){
                        c_type="MasterCard";
                    }
                    c_number=card.getCardNumber().replace(" ","");
                    c_year=card.getExpYear().toString();
                    c_month=card.getExpMonth().toString();
                    c_security=card.getSecurityCode();
                    // Spaces are stripped first so the last four characters are digits, e.g. xxxx
                    // xxxx xxxx 1234 gives 1234.
                    c_last_for=c_number.substring(c_number.length() - 4);

                    checkValidation();
                }
            }
        };


        layBack=findViewById(R.id.layBack);
        tvTotal=findViewById(R.id.tvTotal);
        zipForm=findViewById(R.id.creditCardForm);
        zipForm.setOnCardValidCallback(cardValidCallback);
        tvTotal.setText(""+orderTotal+" ₺");

        tvContractButton=findViewById(R.id.tvContractButton);
        acb=findViewById(R.id.acb);
        layContunie=findViewById(R.id.layContunie);
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        is_check=false;

        pd.show();
        new LoadAgreementTask().execute("");

        tvContractButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // privacy_contract is null until LoadAgreementTask has stored it, so an early tap
                // passes null to the dialog.
                new MyContractDialog(m_activity, privacy_contract, getString(R.string.s_contract));
            }
        });

        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        acb.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
            @Override
            public void onChange(AnimCheckBox animCheckBox, boolean checkedState) {
                is_check=checkedState;
                checkValidation();
            }
        });


        layContunie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again on tap, which rejects the tap and shakes the view at fault if the
                // state no longer passes.
                if(checkValidation())
                {
                    c_number=c_number.replace(" ","");
                    // Single-digit months are zero-padded, e.g. 3 becomes 03; two-digit months are
                    // kept as they are.
                    if(c_month.length()<2)
                    {
                        c_month="0"+c_month;
                    }

                    // Six comma-separated fields in fixed order: number, month, year, security
                    // code, type, last four.
                    cc_info=c_number+","+c_month+","+c_year+","+c_security+","+c_type+","+c_last_for;
                    // the card info is base64-encoded five times before it is sent
                    cc_info=APP.base64Encode(APP.base64Encode(APP.base64Encode(APP.base64Encode(APP.base64Encode(cc_info)))));
                    final MyAlertDialog alert = new MyAlertDialog(m_activity, R.drawable.logo, getString(R.string.s_new_order),
                            getString(R.string.s_your_order_request_will_be_send),getString(R.string.s_send),
                            getString(R.string.s_cancel),true);


                    alert.setNegativeClick(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });

                    // Each confirmed tap starts its own SendPaymentTask, and the spinner stays up
                    // until that task's onPostExecute.
                    alert.setPositiveClick(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                            pd.show();
                            new SendPaymentTask().execute("");

                        }
                    });
                    alert.show();
                }
            }
        });

        // Runs once at start with the box unticked, so the button is dimmed and the checkbox
        // shakes when the screen opens.
        checkValidation();
    }

    /**
     * Returns true only when the box is ticked and the form reports a valid card. Otherwise it
     * disables continue, dims it to half opacity and shakes a view: the checkbox if it is
     * unticked, or the card form if only the card is at fault. It also runs from both listeners,
     * so the button follows every change.
     */
    boolean checkValidation(){
        if(is_check){
            if (zipForm.isCreditCardValid())
            {
                layContunie.setEnabled(true);
                layContunie.setAlpha(1);
                return true;
            }
            else {
                layContunie.setEnabled(false);
                layContunie.setAlpha((float) 0.5);
                shake(zipForm);
            }
        }
        else
        {
            layContunie.setEnabled(false);
            layContunie.setAlpha((float) 0.5);
            shake(acb);
        }
        return false;
    }

    protected void shake(View view) {
        // A Handler created on the main thread posts the animation back to that thread after 150
        // ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.startAnimation(shake);
            }
        }, 150);
    }


    private class SendPaymentTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            List parameters = new ArrayList<>();
            // A missing signed-in user is sent as id 0. Every value, including the already encoded
            // cc_info, gets one more base64 layer.
            parameters.add(new Pair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
            parameters.add(new Pair("param2", APP.base64Encode(orderId)));
            parameters.add(new Pair("param3", APP.base64Encode(orderTotal)));
            parameters.add(new Pair("param4", APP.base64Encode(cc_info)));
            parameters.add(new Pair("param5", APP.base64Encode("")));
            parameters.add(new Pair("param6", APP.base64Encode(APP.device_id)));
            parameters.add(new Pair("param7", APP.base64Encode(APP.android_id)));
            parameters.add(new Pair("param8", APP.base64Encode(APP.language_id)));
            parameters.add(new Pair("param9", APP.base64Encode("A")));

            String result = APP.post(parameters, APP.path + "/scan_pay/send_payment_request.php");
            if(result == null)
            {
                return "false";
            }
            else if(result.contentEquals("fail"))
            {
                return "false";
            }
            else
            {

                try {
                    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                    Document document = documentBuilder.parse(new ByteArrayInputStream(result.getBytes()));
                    ArrayList<String> list = new ArrayList<String>();

                    // Each pass reads the same part elements, so the fields hold the values from
                    // the last pass. With no rows, the fields keep what an earlier request left,
                    // or stay null on the first request; contentEquals then throws and the catch
                    // returns false.
                    for (int i = 0; i < document.getElementsByTagName("row").getLength(); i++) {
                        sendPart1 = APP.base64Decode(APP.getElement(document, "part1"));
                        sendPart2 = APP.base64Decode(APP.getElement(document, "part2"));
                        sendPart3 = APP.base64Decode(APP.getElement(document, "part3"));
                        sendPart4 = APP.base64Decode(APP.getElement(document, "part4"));
                        sendPart5 = APP.base64Decode(APP.getElement(document, "part5"));
                    }

                    // Status OK maps to true, FAIL to error, and any other text to hata, which
                    // onPostExecute handles like a connection failure.
                    if(sendPart1.contentEquals("OK")){
                        return "true";
                    }
                    else if(sendPart1.contentEquals("FAIL")){
                        return "error";
                    }

                    else
                    {
                        return "hata";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }

            }
        }

        @Override
        protected void onPostExecute(String result) {


            if (pd != null) {
                pd.dismiss();
            }

            if(result.contentEquals("true"))
            {

                    // An empty part5 means the first item split out of part2 is loaded in
                    // PaymentWebPage. Otherwise part5 is the page content, and part2 travels along
                    // as the success message.
                    if(sendPart5.contentEquals("")){
                        startActivity(new Intent(m_activity, PaymentWebPage.class).putExtra("htmlvalues",Splitter.splitLineObject(sendPart2).get(0)));
                    }
                    else{
                        startActivity(new Intent(m_activity, OnlinePayActivity.class).putExtra("htmlvalues",sendPart5).putExtra("successmessage",sendPart2));
                    }

            }
            else if(result.contentEquals("error"))
            {
                // Type 2 shows the server's own message from part2; hata and false both fall
                // through to the generic error of type 1.
                APP.show_status(m_activity,2,sendPart2);
            }
            else
            {
                APP.show_status(m_activity,1,getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }

    private class LoadAgreementTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            List parameters = new ArrayList<>();
            // Requests contract number 2 in the user's language; the reply carries the text
            // base64-encoded in part1.
            parameters.add(new Pair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
            parameters.add(new Pair("param2", APP.base64Encode("2")));
            parameters.add(new Pair("param3", APP.base64Encode(APP.language_id)));
            parameters.add(new Pair("param4", APP.base64Encode("A")));
            String result = APP.post(parameters, APP.path + "/account_panel/get_user_agreement_contract.php");
            if(result == null)
            {
                return "false";
            }
            else if(result.contentEquals("fail"))
            {
                return "false";
            }
            else
            {

                try {
                    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                    Document document = documentBuilder.parse(new ByteArrayInputStream(result.getBytes()));
                    ArrayList<String> list = new ArrayList<String>();

                    for (int i = 0; i < document.getElementsByTagName("row").getLength(); i++) {
                        // With no rows, privacy_contract stays null, yet the task still reports
                        // true.
                        privacy_contract = APP.base64Decode(APP.getElement(document, "part1"));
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


            if (pd != null) {
                pd.dismiss();
            }

            // Success needs no UI work because the text is read when the link is tapped. Only
            // false, the sole other result, shows an error.
            if(result.contentEquals("true"))
            {
            }
            else if(result.contentEquals("false"))
            {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }
}

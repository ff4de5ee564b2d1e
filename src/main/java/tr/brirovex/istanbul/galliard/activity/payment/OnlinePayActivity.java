/*
 * Shows payment HTML passed in by intent inside a WebView and reacts to the pages it navigates to.
 * onCreate reads htmlvalues and successmessage from the intent and enables JavaScript. It then
 * calls showHtmlContent, which strips five layers of base64 before loading. The second
 * WebViewClient replaces the first and checks each navigated URL. A URL containing
 * payment_done.php opens PaymentWebPage with the first element Splitter.splitLineObject returns
 * for successmessage; any other URL shows its msg query parameter in a dialog whose button calls
 * MainNewActivity.startAndClear.
 */
package tr.brirovex.istanbul.galliard.activity.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.MainNewActivity;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.model.Splitter;

public class OnlinePayActivity extends AppCompatActivity {

    WebView webView;
    Activity m_activity;
    LinearLayout layBack;
    String htmlvalues = "";
    String successmessage = "";
    private TransparentProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_pay);
        m_activity = this;
        webView = findViewById(R.id.webView);
        layBack = findViewById(R.id.layBack);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        pd = new TransparentProgressDialog(m_activity, "", true);
        htmlvalues = getIntent().getStringExtra("htmlvalues");
        successmessage = getIntent().getStringExtra("successmessage");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // With no htmlvalues extra, nothing is loaded and the WebView stays blank.
        if (!TextUtils.isEmpty(htmlvalues))
            showHtmlContent();
        // This client replaces the plain one set above, so only its override handles later
        // navigation.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                view.loadUrl(url);

                // Any URL that lacks payment_done.php is treated as an error. When it has no msg
                // parameter, getQueryParameter returns null and the dialog shows no message text.
                if (url.contains("payment_done.php")) {
                    startActivity(new Intent(m_activity, PaymentWebPage.class).putExtra("htmlvalues", Splitter.splitLineObject(successmessage).get(0)));
                } else {
                    Uri u = Uri.parse(url);
                    String tag = u.getQueryParameter("msg");
                    showErrorAlert(tag);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }


    private void showHtmlContent() {
        // the content arrives base64-encoded five times over
        for (int i = 1; i <= 5; i++)
            htmlvalues = APP.base64Decode(htmlvalues);
        String html = "<html><head><style type=\"text/css\">body{color: #8e8b89; background-color: #fff;}</style></head><body>" + htmlvalues + "</body></html>";

        webView.loadData(htmlvalues, "text/html", "UTF-8");
    }


    private void showErrorAlert(String errorMessage) {


        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);

        // Because the dialog cannot be cancelled, back presses and outside taps are ignored, and
        // the button is the only way out.
        builder.setCancelable(false);
        builder.setTitle("Hata!");
        builder.setMessage(errorMessage);

        builder.setPositiveButton("TAMAM", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainNewActivity.startAndClear(m_activity);
            }
        });

        builder.show();
    }


}

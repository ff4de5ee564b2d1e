/*
 * Displays an HTML fragment passed in the "htmlvalues" extra inside a WebView and sends the user
 * to MainNewActivity through its startAndClear method, from either the done button or the back
 * key.
 */
package tr.brirovex.istanbul.galliard.activity.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.MainNewActivity;

public class PaymentWebPage extends AppCompatActivity {

    WebView webView;
    Button bDone;
    String htmlvalues;
    private Activity m_activity;

    @Override
    public void onBackPressed() {
        // Back closes this page through super and then calls MainNewActivity.startAndClear, the
        // same target as the done button.
        super.onBackPressed();
        MainNewActivity.startAndClear(m_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_web_page);
        m_activity = this;

        webView = findViewById(R.id.webView);

        bDone = findViewById(R.id.bDone);
        htmlvalues = getIntent().getStringExtra("htmlvalues");


        // The fragment is wrapped in a full page whose style sets gray text on a white background;
        // the extra is inserted as given, so a missing extra shows the text "null".
        String summary = "<html><head><style type=\"text/css\">body{color: #8e8b89; background-color: #fff;}</style></head><body>" + htmlvalues + "</body></html>";
        webView.loadData(summary, "text/html", "utf-8");
        bDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the back key, this passes the application context rather than the
                // activity.
                MainNewActivity.startAndClear(getApplicationContext());
            }
        });
    }


}

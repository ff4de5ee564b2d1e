/*
 * Shows one web page in an in-app WebView, with the heading and address taken from the Intent
 * extras "title" and "url" and a back control that finishes the screen. Links followed inside the
 * page stay in the same WebView.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.extras.MyTextView;

public class LoadUrl extends AppCompatActivity {

    private Activity m_activity;
    String title;
    MyTextView tvTitle;
    WebView webView1;
    String url;
    LinearLayout layBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_url);
        m_activity=this;

        // getStringExtra gives null for a missing key, and both values go straight to setText and
        // loadUrl.
        title=getIntent().getStringExtra("title");
        url=getIntent().getStringExtra("url");

        layBack=findViewById(R.id.layBack);

        tvTitle=findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        webView1 = findViewById(R.id.webView1);
        webView1.setWebViewClient(new MyWebViewClient());
        openURL();
    }

    private void openURL() {
        webView1.loadUrl(url);
        webView1.requestFocus();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}

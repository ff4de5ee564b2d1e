/*
 * Shows one help entry: the "title" extra goes in the header and the "detail" extra is shown as
 * HTML in a WebView, with a back control that closes the screen.
 */
package tr.brirovex.istanbul.galliard.activity.menu;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.extras.MyTextView;

public class PracticalDetail extends AppCompatActivity {

    LinearLayout layBack;

    MyTextView tvTitle;

    WebView myWeb;

    String title, detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practical_detail);

        layBack = findViewById(R.id.layBack);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        myWeb = findViewById(R.id.myWeb);
        tvTitle = findViewById(R.id.tvTitle);

        title = getIntent().getStringExtra("title");
        detail = getIntent().getStringExtra("detail");

        tvTitle.setText(title);

        // The detail is placed inside a body styled with black text on a white background; if the
        // extra is absent, Java string concatenation puts the text null in the page.
        String htmlcode = "";
        htmlcode += "<html><head><style type=\"text/css\">";
        htmlcode += "body{color: #000; background-color: #FFF;}";
        htmlcode += "</style></head>";
        htmlcode += "<body>" + detail + "</body></html>";

        // The WebView itself is made transparent, so only the styled body paints a background.
        myWeb.setBackgroundColor(Color.TRANSPARENT);
        myWeb.loadDataWithBaseURL("", htmlcode, "text/html", "UTF-8", "");
    }
}

package tr.brirovex.istanbul.galliard.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.account.LoginChooseActivity;
import tr.brirovex.istanbul.galliard.activity.account.WelcomeActivity;
import tr.brirovex.istanbul.galliard.model.WelcomeItem;

public class MainActivity extends AppCompatActivity {

    public static String language = APP.language_id;
    public static String selected_chat_id = "";

    private static final int WELCOME = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (APP.main_user != null) {
            startActivity(new Intent(this, MainNewActivity.class));
            finish();
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_time", true)) {
            Intent i = new Intent(this, WelcomeActivity.class);
            i.putExtra("results", welcomeItems());
            startActivityForResult(i, WELCOME);
        } else {
            startActivity(new Intent(this, LoginChooseActivity.class));
            finish();
        }
    }

    private ArrayList<WelcomeItem> welcomeItems() {
        Resources res = getResources();
        String[] titles = res.getStringArray(R.array.welcome_titles);
        String[] texts = res.getStringArray(R.array.welcome_texts);
        int[] backs = {R.drawable.welcome_1, R.drawable.welcome_2, R.drawable.welcome_3};
        int[] icons = {R.drawable.welcome_icon_1, R.drawable.welcome_icon_2, R.drawable.welcome_icon_3};
        ArrayList<WelcomeItem> items = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            items.add(new WelcomeItem(titles[i], texts[i], "res:///" + icons[i], "res:///" + backs[i]));
        }
        return items;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WELCOME && resultCode == Activity.RESULT_OK
                && data != null && "OK".equals(data.getStringExtra("result"))) {
            startActivity(new Intent(this, MainNewActivity.class));
        }
        finish();
    }
}

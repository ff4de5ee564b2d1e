/*
 * Shows a screen that only inflates the activity_rezervasyon layout when created, with no
 * behaviour beyond the superclass setup.
 */
package tr.brirovex.istanbul.galliard.activity.rezervasyon;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import tr.brirovex.istanbul.galliard.R;

public class RezervasyonActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rezervasyon);
    }
}

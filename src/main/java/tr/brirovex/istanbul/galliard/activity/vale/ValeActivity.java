/*
 * Shows a screen whose onCreate only inflates the activity_vale layout after the superclass setup,
 * adding no logic of its own.
 */
package tr.brirovex.istanbul.galliard.activity.vale;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import tr.brirovex.istanbul.galliard.R;

public class ValeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vale);
    }
}

package tr.brirovex.istanbul.galliard.activity.payment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.journeyapps.barcodescanner.CaptureActivity;

import tr.brirovex.istanbul.galliard.R;

/**
 * The capture screen MainPaymentActivity names through IntentIntegrator.setCaptureActivity. Its
 * button answers result code 1, which MainPaymentActivity takes as "switch camera".
 */
public class ScannerActivity extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button bSwitch = new Button(this);
        bSwitch.setText(R.string.s_switch_camera);
        bSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1);
                finish();
            }
        });
        addContentView(bSwitch, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }
}

package tr.brirovex.istanbul.galliard.activity.payment;

import com.journeyapps.barcodescanner.CaptureActivity;

/** The capture screen MainPaymentActivity names through IntentIntegrator.setCaptureActivity. */
public class ScannerActivity extends CaptureActivity {
}

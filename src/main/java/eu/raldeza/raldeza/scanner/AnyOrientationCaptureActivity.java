package eu.raldeza.raldeza.scanner;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The barcode scanner's camera screen, given to IntentIntegrator.setCaptureActivity. It adds nothing
 * to CaptureActivity; the manifest declares it with screenOrientation fullSensor, so it turns with
 * the device.
 */
public class AnyOrientationCaptureActivity extends CaptureActivity {
}

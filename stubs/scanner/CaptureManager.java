// Stand-in for the scanner library's capture manager that returns a scan to its activity's caller.
package scanner;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class CaptureManager {

    public final CaptureActivity activity;
    public boolean returnBarcodeImagePath;

    public CaptureManager(CaptureActivity activity) {
        this.activity = activity;
    }

    public void finish() {
        activity.finish();
    }
}

// Stand-in for the scanner library's decoded barcode with the frame it came from.
package scanner;

import com.google.zxing.Result;

public final class BarcodeResult {

    public final Result result;
    public final SourceData sourceData;

    public BarcodeResult(Result result, SourceData sourceData) {
        this.result = result;
        this.sourceData = sourceData;
    }
}

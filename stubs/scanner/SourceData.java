// Stand-in for the scanner library's camera frame: image data, format and rotation in degrees.
package scanner;

public final class SourceData {

    public final RawImageData data;
    public final int imageFormat;
    public final int rotation;

    public SourceData(RawImageData data, int imageFormat, int rotation) {
        this.data = data;
        this.imageFormat = imageFormat;
        this.rotation = rotation;
    }
}

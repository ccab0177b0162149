// Stand-in for the scanner library's raw camera frame bytes with their size.
package scanner;

public final class RawImageData {

    public final byte[] data;
    public final int width;
    public final int height;

    public RawImageData(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }
}

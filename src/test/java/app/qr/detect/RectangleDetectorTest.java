/*
 * Checks RectangleDetector against synthetic BitMatrix images. A filled square gives four corners
 * in a fixed order, a region that touches the image border throws NotFoundException, and an image
 * that is too small is rejected by the constructor itself.
 */
package app.qr.detect;

import static org.junit.Assert.assertEquals;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

public class RectangleDetectorTest {

    @Test
    public void findsTheCornersOfABlackSquareOnWhite() throws NotFoundException {
        BitMatrix image = new BitMatrix(100, 100);
        // The arguments are left, top, width and height, so the bits set are columns and rows 40
        // through 59.
        image.setRegion(40, 40, 20, 20);
        ResultPoint[] corners = new RectangleDetector(image).detectCorners();
        // Square 40..59; each found corner is moved one pixel towards the middle.
        float[][] expected = {{41, 41}, {41, 58}, {58, 41}, {58, 58}};
        assertEquals(4, corners.length);
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i][0], corners[i].getX(), 0f);
            assertEquals(expected[i][1], corners[i].getY(), 0f);
        }
    }

    @Test(expected = NotFoundException.class)
    public void aRegionReachingTheEdgeIsNotFound() throws NotFoundException {
        BitMatrix image = new BitMatrix(100, 100);
        // A width of 60 starting at column 40 fills columns 40 through 99, which reaches the right
        // border.
        image.setRegion(40, 40, 60, 20);
        new RectangleDetector(image).detectCorners();
    }

    @Test(expected = NotFoundException.class)
    public void anImageSmallerThanTheStartBoxIsRejected() throws NotFoundException {
        // No detect call is made, because the constructor throws on its own.
        new RectangleDetector(new BitMatrix(8, 8));
    }
}

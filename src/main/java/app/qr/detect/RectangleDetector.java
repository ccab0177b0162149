package app.qr.detect;

import com.google.zxing.common.detector.MathUtils;

import com.google.zxing.NotFoundException;

import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;

/**
 * <p>Detects a quadrilateral region of black points in a bit image by growing a
 * search box from a starting point until its borders are white.</p>
 */
public final class RectangleDetector {

  public final BitMatrix image;
  public final int height;
  public final int width;
  public final int leftInit;
  public final int rightInit;
  public final int downInit;
  public final int upInit;

  /**
   * @param image image to detect rectangle in
   * @throws NotFoundException if the image is too small for the initial search area
   */
  public RectangleDetector(BitMatrix image) throws NotFoundException {
    // The default search box is 10 pixels around the image center. For example, a 100x100 image
    // gives halfsize 5 and bounds 45..55 on both axes.
    this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
  }
  
  /**
   * @param image image to detect rectangle in
   * @param initSize initial size of search area around center
   * @param x center x to start search
   * @param y center y to start search
   * @throws NotFoundException if image is too small to accommodate {@code initSize}
   */
  public RectangleDetector(BitMatrix image, int initSize, int x, int y)
      throws NotFoundException {
    this.image = image;
    height = image.getHeight();
    width = image.getWidth();
    int halfsize = initSize / 2;
    leftInit = x - halfsize;
    rightInit = x + halfsize;
    upInit = y - halfsize;
    downInit = y + halfsize;
    // The starting box must lie wholly inside the image. down and right are inclusive pixel
    // indices, so reaching height or width is already out of range.
    if (upInit < 0 || leftInit < 0 || downInit >= height || rightInit >= width) {
      throw NotFoundException.getNotFoundInstance();
    }
  }

  /**
   * <p>
   * Detects the corners of a rectangular region of black points in the image.</p>
   * 
   * @return {@link ResultPoint}[] describing the corners of the rectangular
   *         region
   * @throws NotFoundException if no rectangle can be found
   */
  public final ResultPoint[] detectCorners() throws NotFoundException {

    int width = this.width;
    int height = this.height;

    int left = leftInit;
    int right = rightInit;
    int up = upInit;
    int down = downInit;
    boolean sizeExceeded = false;
    boolean aBlackPointFoundOnBorder = true;
    boolean atLeastOneBlackPointFoundOnRight = false;
    boolean atLeastOneBlackPointFoundOnBottom = false;
    boolean atLeastOneBlackPointFoundOnLeft = false;
    boolean atLeastOneBlackPointFoundOnTop = false;

    // Grow the box as long as any of its borders still touches a black point
    while (aBlackPointFoundOnBorder) {

      // This is reset on every pass. Growth stops only after a full pass in which no side met a
      // black point.
      aBlackPointFoundOnBorder = false;

      // .....
      // .   |
      // .....
      boolean rightBorderNotWhite = true;
      // Until a side has met its first black point, white columns still push it outward. After
      // that, it stops at the first all-white column.
      while ((rightBorderNotWhite || !atLeastOneBlackPointFoundOnRight) &&
          right < width) {
        rightBorderNotWhite = hasBlackInRange(up, down, right, false);
        if (rightBorderNotWhite) {
          right++;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnRight = true;
        } else if (!atLeastOneBlackPointFoundOnRight) {
          right++;
        }
      }

      // Reaching the image edge means the region is not enclosed by white, so the whole detection
      // fails rather than clipping the box.
      if (right >= width) {
        sizeExceeded = true;
        break;
      }

      // .....
      // .   .
      // .___.
      boolean bottomBorderNotWhite = true;
      while ((bottomBorderNotWhite || !atLeastOneBlackPointFoundOnBottom) && down < height) {
        bottomBorderNotWhite = hasBlackInRange(left, right, down, true);
        if (bottomBorderNotWhite) {
          down++;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnBottom = true;
        } else if (!atLeastOneBlackPointFoundOnBottom) {
          down++;
        }
      }

      if (down >= height) {
        sizeExceeded = true;
        break;
      }

      // .....
      // |   .
      // .....
      boolean leftBorderNotWhite = true;
      while ((leftBorderNotWhite || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
        leftBorderNotWhite = hasBlackInRange(up, down, left, false);
        if (leftBorderNotWhite) {
          left--;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnLeft = true;
        } else if (!atLeastOneBlackPointFoundOnLeft) {
          left--;
        }
      }

      if (left < 0) {
        sizeExceeded = true;
        break;
      }

      // .___.
      // .   .
      // .....
      boolean topBorderNotWhite = true;
      while ((topBorderNotWhite || !atLeastOneBlackPointFoundOnTop) && up >= 0) {
        topBorderNotWhite = hasBlackInRange(left, right, up, true);
        if (topBorderNotWhite) {
          up--;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnTop = true;
        } else if (!atLeastOneBlackPointFoundOnTop) {
          up--;
        }
      }

      if (up < 0) {
        sizeExceeded = true;
        break;
      }
    }

    if (sizeExceeded) {
      throw NotFoundException.getNotFoundInstance();
    }

    // The horizontal extent bounds the diagonal search for all four corners.
    int maxSize = right - left;

    // z is the bottom-left candidate. Each step cuts the corner with a diagonal from the left edge
    // to the bottom edge, moving one pixel further inward, and stops at the first black pixel.
    ResultPoint z = null;
    for (int i = 1; i < maxSize; i++) {
      z = findBlackPointOnSegment(left, down - i, left + i, down);
      if (z != null) {
        break;
      }
    }

    if (z == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint t = null;
    //go down right
    for (int i = 1; i < maxSize; i++) {
      // t is the top-left candidate, searched the same way from the top-left corner.
      t = findBlackPointOnSegment(left, up + i, left + i, up);
      if (t != null) {
        break;
      }
    }

    if (t == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint x = null;
    //go down left
    for (int i = 1; i < maxSize; i++) {
      // x is the top-right candidate.
      x = findBlackPointOnSegment(right, up + i, right - i, up);
      if (x != null) {
        break;
      }
    }

    if (x == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint y = null;
    //go up left
    for (int i = 1; i < maxSize; i++) {
      // y is the bottom-right candidate.
      y = findBlackPointOnSegment(right, down - i, right - i, down);
      if (y != null) {
        break;
      }
    }

    if (y == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    float x1 = x.getX(), y1 = x.getY();
    float x2 = z.getX(), y2 = z.getY();
    float x3 = y.getX(), y3 = y.getY();
    float x4 = t.getX(), y4 = t.getY();

    // Each corner is moved one pixel on each axis. The order and the signs of that shift depend on
    // whether y lies left of the image's horizontal middle.
    if (x3 < width / 2.0f) {
      return new ResultPoint[]{
          new ResultPoint(x4 - 1, y4 + 1),
          new ResultPoint(x2 + 1, y2 + 1),
          new ResultPoint(x1 - 1, y1 - 1),
          new ResultPoint(x3 + 1, y3 - 1),};
    } else {
      return new ResultPoint[]{
          new ResultPoint(x4 + 1, y4 + 1),
          new ResultPoint(x2 + 1, y2 - 1),
          new ResultPoint(x1 - 1, y1 + 1),
          new ResultPoint(x3 - 1, y3 - 1),};
    }
  }

  /**
   * Attempts to locate a black pixel on a line segment.
   * 
   * @param aX x coordinate of the segment start
   * @param aY y coordinate of the segment start
   * @param bX x coordinate of the segment end
   * @param bY y coordinate of the segment end
   * @return the {@link ResultPoint} position of a black pixel, or {@code null} if not found
   */
  public final ResultPoint findBlackPointOnSegment(float aX, float aY, float bX, float bY) {
    // The end point is never sampled, because i stops below dist. For example, a=(10,20) and
    // b=(13,17) give distance 4.24, so dist is 4 with steps of 0.75. A dist of 0 returns null
    // without sampling.
    int dist = MathUtils.round(MathUtils.distance(aX, aY, bX, bY));
    float xStep = (bX - aX) / dist;
    float yStep = (bY - aY) / dist;
    final BitMatrix image = this.image;
    for (int i = 0; i < dist; i++) {
      int zX = MathUtils.round(i * xStep + aX);
      int zY = MathUtils.round(i * yStep + aY);
      if (image.get(zX, zY)) {
        return new ResultPoint(zX, zY);
      }
    }
    return null;
  }

  // Checks whether the line at the fixed coordinate contains a black point
  // between start and end (inclusive).
  public final boolean hasBlackInRange(int start, int end, int fixed, boolean horizontal) {
    if (horizontal) {
      // Horizontal
      for (int i = start; i <= end; i++) {
        if (image.get(i, fixed)) {
          return true;
        }
      }
    } else {
      // Vertical
      for (int i = start; i <= end; i++) {
        if (image.get(fixed, i)) {
          return true;
        }
      }
    }
    return false;
  }

}

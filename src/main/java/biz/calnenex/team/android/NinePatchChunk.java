/*
 * Parses a nine-patch source bitmap, whose one-pixel border marks stretch and padding areas, into
 * nine-patch chunk data. The constructor works in a fixed order: it checks the size, reads the top
 * and left divisions, and then computes the padding and segment colours, which both depend on
 * those divisions. toByteArray serialises the result, and toBitmap returns the image without its
 * border, stamped with the target density.
 */
package biz.calnenex.team.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchChunk
{
  /**
   * Holds the start and end offsets of each black run on the top border, in pairs, counted from
   * the first pixel inside the border. yDivisions holds the same for the left border.
   */
  private int[] xDivisions;
  private int[] yDivisions;
  /**
   * Holds one value per segment of the grid cut by the divisions, stored row by row.
   */
  private int[] colors;
  private Rect padding = new Rect();
  private Bitmap bitmap;
  private boolean parsed;
  private int targetDensity = 320;

  public NinePatchChunk(Bitmap bitmap) throws Exception
  {
    this.bitmap = bitmap;
    this.parsed = false;

    validateBitmap();
    parseXDivisions();
    parseYDivisions();
    parsePaddingX();
    parsePaddingY();
    computeColors();

    this.parsed = true;
  }

  /**
   * Returns 0 when every pixel is transparent, and the shared colour when every pixel equals an
   * opaque first pixel. Returns 1 when the segment mixes values.
   */
  private int segmentColor(int[] pixels)
  {
    int firstColor = pixels[0];
    if (isTransparent(firstColor)) {
      for (int pixel : pixels) {
        if (!isTransparent(pixel)) {
          return 0x00000001;
        }
      }
      return 0x00000000;
    } else {
      for (int pixel : pixels) {
        if (pixel != firstColor) {
          return 0x00000001;
        }
      }
      return firstColor;
    }
  }

  private void validateBitmap() throws Exception
  {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();

    if (w < 3) {
      throw new Exception("9patch bitmap width should be >= 3.");
    } else if (h < 3) {
      throw new Exception("9patch bitmap height should be >= 3.");
    }
  }

  private boolean isBlack(int pixelColor)
  {
    return 0xFF000000 == pixelColor;
  }

  private boolean isTransparent(int pixelColor)
  {
    // Only the alpha byte is tested, so any colour with alpha 0 counts as transparent. Black and
    // white, by contrast, need exact opaque values.
    return 0x00000000 == (pixelColor & 0xFF000000);
  }

  private boolean isWhite(int pixelColor)
  {
    return 0xFFFFFFFF == pixelColor;
  }

  private void computeColors()
  {
    int imageWidth = bitmap.getWidth();
    int imageHeight = bitmap.getHeight();

    // 257 slots fit up to 255 divisions plus a leading 0 and a trailing edge.
    int[] tempXDomains = new int[256 + 1];

    int tempXDomainsIndex = 0;
    // The boundaries 0 and width-2 are added when missing, so the segments cover the whole inner
    // width. For an inner width of 10 and divisions [3, 6], the domains are [0, 3, 6, 10], giving
    // three columns.
    if (0 < xDivisions[0]) {
      tempXDomains[tempXDomainsIndex] = 0;
      ++tempXDomainsIndex;
    }
    System.arraycopy(xDivisions, 0, tempXDomains, tempXDomainsIndex, xDivisions.length);
    tempXDomainsIndex += xDivisions.length;
    if (xDivisions[xDivisions.length - 1] < (imageWidth - 2)) {
      tempXDomains[tempXDomainsIndex] = imageWidth - 2;
      ++tempXDomainsIndex;
    }

    int[] xDomains = new int[tempXDomainsIndex];
    System.arraycopy(tempXDomains, 0, xDomains, 0, xDomains.length);

    int[] tempYDomains = new int[256 + 1];

    int tempYDomainsIndex = 0;
    if (0 < yDivisions[0]) {
      tempYDomains[tempYDomainsIndex] = 0;
      ++tempYDomainsIndex;
    }
    System.arraycopy(yDivisions, 0, tempYDomains, tempYDomainsIndex, yDivisions.length);
    tempYDomainsIndex += yDivisions.length;
    if (yDivisions[yDivisions.length - 1] < (imageHeight - 2)) {
      tempYDomains[tempYDomainsIndex] = imageHeight - 2;
      ++tempYDomainsIndex;
    }

    int[] yDomains = new int[tempYDomainsIndex];
    System.arraycopy(tempYDomains, 0, yDomains, 0, yDomains.length);

    colors = new int[(xDomains.length - 1) * (yDomains.length - 1)];

    for (int y = 0; y < yDomains.length - 1; ++y) {
      int segmentHeight = yDomains[y + 1] - yDomains[y];
      for (int x = 0; x < xDomains.length - 1; ++x) {
        int segmentWidth = xDomains[x + 1] - xDomains[x];
        int[] pixels = new int[segmentWidth * segmentHeight];
        // Offsets are shifted by 1 to skip the border row and column.
        bitmap.getPixels(pixels, 0, segmentWidth, xDomains[x] + 1, yDomains[y] + 1, segmentWidth, segmentHeight);
        int segmentColor = segmentColor(pixels);
        colors[((xDomains.length - 1) * y) + x] = segmentColor;
      }
    }
  }

  /**
   * Records the index where each black run starts and the index just after it ends, so the result
   * always has an even length. [white, black, black, white, black] gives [1, 3, 4, 5], with the
   * last run closed at the array length. The callers replace "___" in the messages with the border
   * name.
   */
  private int[] parseDivisions(int[] pixels) throws Exception
  {
    try {
      int[] temp = new int[255];

      boolean blackFound = false;
      int index = 0;

      for (int i = 0; i < pixels.length; ++i) {
        int pixel = pixels[i];
        if (isBlack(pixel)) {
          if (!blackFound) {
            temp[index] = i;
            ++index;
            blackFound = true;
          }
        } else if (isWhite(pixel) || isTransparent(pixel)) {
          if (blackFound) {
            temp[index] = i;
            ++index;
            blackFound = false;
          }
        } else {
          throw new Exception("9patch bitmap ___ should consist of black, white or transparent pixels only.");
        }
      }

      if (blackFound) {
        temp[index] = pixels.length;
        ++index;
      }

      if (0 == index) {
        throw new Exception("9 path ___ should contain one or more black pixels.");
      }

      int[] result = new int[index];
      System.arraycopy(temp, 0, result, 0, result.length);

      return result;
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new Exception("9 patch ___ exceeds 255 divs.");
    }
  }

  private void parsePaddingX()
  {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();

    int[] pixels = new int[width - 2];
    bitmap.getPixels(pixels, 0, width, 1, height - 1, pixels.length, 1);

    // If the bottom border has no black pixel, the padding falls back to the first stretch run of
    // the top border.
    padding.left = xDivisions[0];
    for (int i = 0; i < pixels.length; ++i) {
      if (isBlack(pixels[i])) {
        padding.left = i;
        break;
      }
    }

    padding.right = (width - 2) - xDivisions[1];
    for (int i = pixels.length - 1; i >= 0; --i) {
      if (isBlack(pixels[i])) {
        // Right padding counts the pixels after the last black one. With 10 inner pixels and black
        // at 2 to 6, left is 2 and right is 9 minus 6, which is 3.
        padding.right = (pixels.length - 1) - i;
        break;
      }
    }
  }

  private void parsePaddingY()
  {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();

    int[] pixels = new int[height - 2];
    // A stride of 1 and a width of 1 read the right-hand column from row 1 down to row height-2.
    bitmap.getPixels(pixels, 0, 1, width - 1, 1, 1, pixels.length);

    padding.top = yDivisions[0];
    for (int i = 0; i < pixels.length; ++i) {
      if (isBlack(pixels[i])) {
        padding.top = i;
        break;
      }
    }

    padding.bottom = (height - 2) - yDivisions[1];
    for (int i = pixels.length - 1; i >= 0; --i) {
      if (isBlack(pixels[i])) {
        padding.bottom = (pixels.length - 1) - i;
        break;
      }
    }
  }

  private void parseXDivisions() throws Exception
  {
    int width = bitmap.getWidth();
    int[] pixels = new int[width - 2];
    bitmap.getPixels(pixels, 0, width, 1, 0, pixels.length, 1);
    try {
      this.xDivisions = parseDivisions(pixels);
    } catch (Exception e) {
      throw new Exception(e.getMessage().replace("___", "top border"));
    }
  }

  private void parseYDivisions() throws Exception
  {
    int height = bitmap.getHeight();
    int[] pixels = new int[height - 2];
    bitmap.getPixels(pixels, 0, 1, 0, 1, 1, pixels.length);
    try {
      yDivisions = parseDivisions(pixels);
    } catch (Exception e) {
      throw new Exception(e.getMessage().replace("___", "left border"));
    }
  }

  public byte[] toByteArray() throws Exception
  {
    if (!parsed) {
      throw new Exception("9 patch bitmap was not parsed successfully.");
    }

    // The header is 32 bytes: four count bytes, then seven ints holding two zeros, the four
    // paddings and another zero. The divisions and colours follow as native-order ints.
    ByteBuffer buffer = ByteBuffer.allocate(32 + xDivisions.length * 4 + yDivisions.length * 4 + colors.length * 4)
      .order(ByteOrder.nativeOrder())
      .put((byte) 0x1)
      .put((byte) xDivisions.length)
      .put((byte) yDivisions.length)
      .put((byte) colors.length)
      .putInt(0)
      .putInt(0)
      .putInt(padding.left)
      .putInt(padding.right)
      .putInt(padding.top)
      .putInt(padding.bottom)
      .putInt(0);

    for (int xDivision : xDivisions) {
      buffer.putInt(xDivision);
    }

    for (int yDivision : yDivisions) {
      buffer.putInt(yDivision);
    }

    for (int color : colors) {
      buffer.putInt(color);
    }

    return buffer.array();
  }

  public Bitmap toBitmap()
  {
    int bitmapWidth = bitmap.getWidth();
    int bitmapHeight = bitmap.getHeight();
    if (3 <= bitmapWidth && 3 <= bitmapHeight) {
      Bitmap result = Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
      result.setDensity(targetDensity);
      return result;
    }

    return null;
  }

  public NinePatchChunk setTargetDensity(int targetDensity)
  {
    // Zero or negative values are ignored and keep the previous density. Call this before toBitmap
    // for it to take effect.
    if (0 < targetDensity) {
      this.targetDensity = targetDensity;
    }
    return this;
  }
}

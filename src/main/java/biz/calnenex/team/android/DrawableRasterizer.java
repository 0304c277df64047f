/*
 * Renders a Drawable into a fixed-size ARGB_8888 bitmap and wraps the result as a BitmapDrawable.
 * setSource picks a renderer by exact simple class name: a NinePatchDrawable fills the bitmap at
 * an adjusted density, a BitmapDrawable is scaled to cover the bitmap and centred, and any other
 * type draws nothing.
 */
package biz.calnenex.team.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableRasterizer
{
  private Resources resources;
  private Drawable source;
  private Bitmap bitmap;
  private int sourceWidth;
  private int sourceHeight;
  private int targetWidth;
  private int targetHeight;

  public DrawableRasterizer(Resources resources, int width, int height)
  {
    this.resources = resources;
    this.targetWidth = width;
    this.targetHeight = height;
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
  }

  private void renderScaledBitmap()
  {
    // Scales to cover the target. With a 100x100 target, a 200x100 source gives drawHeight 50,
    // which is too short, so it becomes 200 wide by 100 high at left -50, cropping 50 pixels on
    // each side.
    int drawHeight = targetWidth * sourceHeight / sourceWidth;

    int drawWidth;

    // scale to cover the whole target, keeping the aspect ratio
    if (drawHeight < targetHeight) {
      drawWidth = sourceWidth * targetHeight / sourceHeight;
      drawHeight = targetHeight;
    } else {
      drawWidth = targetWidth;
    }

    int left = targetWidth / 2 - drawWidth / 2;

    int top = targetHeight / 2 - drawHeight / 2;

    int srcDensity = resources.getDisplayMetrics().densityDpi;

    bitmap.setDensity(srcDensity);

    Canvas canvas = new Canvas(bitmap);

    source.setBounds(left, top, left + drawWidth, top + drawHeight);

    source.draw(canvas);
  }

  private void renderNinePatch()
  {
    int srcDensity = resources.getDisplayMetrics().densityDpi;

    int targetDensity;

    // A source that fits keeps the screen density; a larger one lowers it by the tighter ratio. At
    // 480 dpi, a 200x50 source into 100x50 gives min(240, 480) = 240, and two thirds of that is
    // 160.
    if (sourceWidth <= targetWidth && sourceHeight <= targetHeight) {
      targetDensity = srcDensity;
    } else {
      int densityByWidth = srcDensity * targetWidth / sourceWidth;
      int densityByHeight = srcDensity * targetHeight / sourceHeight;
      targetDensity = Math.min(densityByWidth, densityByHeight);
    }

    targetDensity = targetDensity * 2 / 3;

    bitmap.setDensity(targetDensity);

    Canvas canvas = new Canvas(bitmap);

    source.setBounds(canvas.getClipBounds());

    source.draw(canvas);
  }

  public Drawable toDrawable()
  {
    return new BitmapDrawable(resources, bitmap);
  }

  public DrawableRasterizer setSource(Drawable source)
  {
    this.source = source;

    sourceWidth = source.getIntrinsicWidth();
    sourceHeight = source.getIntrinsicHeight();

    String sourceType = source.getClass().getSimpleName();

    if ("NinePatchDrawable".equals(sourceType))
    {
      renderNinePatch();
    }
    else
    if ("BitmapDrawable".equals(sourceType))
    {
      renderScaledBitmap();
    }

    return this;
  }
}

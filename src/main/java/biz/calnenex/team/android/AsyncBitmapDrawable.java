/*
 * Shows its bitmap until the subclass's createDrawable, run on a background thread, produces a
 * replacement. The replacement is passed back through a Handler and stored, and the drawable then
 * invalidates itself so that draw switches to it.
 */
package biz.calnenex.team.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncBitmapDrawable extends BitmapDrawable
{
  /**
   * A single thread is shared by all instances, so createDrawable calls run one at a time in
   * submission order.
   */
  private static ExecutorService executor = Executors.newFixedThreadPool(1);

  /**
   * new Handler() binds to the looper of the thread that initializes this class, so setDrawable
   * and invalidateSelf run on that thread.
   */
  private static Handler handler = new Handler();

  private Drawable drawable;

  public AsyncBitmapDrawable(Bitmap bitmap)
  {
    super(bitmap);
  }

  public abstract Drawable createDrawable();

  public static Drawable setDrawable(AsyncBitmapDrawable asyncBitmapDrawable, Drawable drawable)
  {
    asyncBitmapDrawable.drawable = drawable;
    return drawable;
  }

  public static Handler getHandler()
  {
    return handler;
  }

  public synchronized AsyncBitmapDrawable load()
  {
    executor.submit(
      (Runnable) () -> {
        final Drawable created = createDrawable();
        getHandler().post(
          (Runnable) () -> {
            AsyncBitmapDrawable.setDrawable(AsyncBitmapDrawable.this, created);
            invalidateSelf();
          }
        );
      }
    );
    return this;
  }

  @Override
  public void draw(Canvas canvas)
  {
    if (null == drawable) {
      super.draw(canvas);
    } else {
      // The bounds are copied on every draw, so the replacement follows any size change.
      drawable.setBounds(getBounds());
      drawable.draw(canvas);
    }
  }
}

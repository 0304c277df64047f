/*
 * Index-addressed list of lock frame designs, each with a thumbnail, title and key.
 */
package app.veldavan;

import android.graphics.drawable.Drawable;

public interface DesignSource
{
    int getCount();

    Drawable getThumbnail(int idx);

    String getTitle(int idx);

    String getKey(int idx);
}

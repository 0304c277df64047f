/*
 * Exposes the lock frame designs bundled as drawable resources named lock_frame_0, lock_frame_1
 * and so on, with optional string resources for their titles. The count is fixed once, when the
 * singleton is built, and each lookup resolves resources by name when it is called.
 */
package app.veldavan;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import biz.calnenex.team.android.AppContext;

public class PresetDesignSource implements DesignSource
{
    private static PresetDesignSource theInstance;

    private int framesCount;
    private Resources res;
    private String pkgName;


    private PresetDesignSource()
    {
        loadFrames();
    }

    // Counts the consecutive lock_frame_N drawables bundled with the app
    private void loadFrames()
    {
        res = AppContext.getInstance().getResources();
        pkgName = AppContext.getInstance().getPackageName();

        framesCount = 0;
        // Counting stops at the first missing index, so frames after a gap are not counted; at
        // most 100 are checked.
        for (int i = 0; i < 100; i++)
        {
            final String name = "lock_frame_" + i;
            if (0 == res.getIdentifier(name, "drawable", pkgName))
                break;
            ++framesCount;
        }
    }

    @Override
    public int getCount()
    {
        return framesCount;
    }

    @Override
    public Drawable getThumbnail(int idx)
    {
        final String name = "lock_frame_" + idx;
        final int id = res.getIdentifier(name, "drawable", pkgName);
        //noinspection deprecation
        return id != 0 ? res.getDrawable(id).mutate() : null;
    }

    @Override
    public String getTitle(int idx)
    {
        final String name = "lock_frame_title_" + idx;
        final int id = res.getIdentifier(name, "string", pkgName);
        // A missing title resource falls back to the resource name itself, for example
        // "lock_frame_title_3".
        return id != 0 ? res.getString(id) : name;
    }

    @Override
    public String getKey(int idx)
    {
        // For example, index 3 gives the key "preset:3".
        return String.format("preset:%d", idx);
    }

    public static PresetDesignSource getInstance()
    {
        if (null == theInstance)
            theInstance = new PresetDesignSource();
        return theInstance;
    }
}

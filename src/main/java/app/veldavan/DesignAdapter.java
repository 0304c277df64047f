/*
 * Binds each grid cell to a DesignSource position: a thumbnail produced through
 * AsyncBitmapDrawable over a shared placeholder, the design's title, and a selected background
 * when the design's key matches PreviewSettings' current design key. Cells are reused through
 * convertView, and the source is queried again on every bind, so a reloaded source appears on the
 * next redraw.
 */
package app.veldavan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.android.AsyncBitmapDrawable;
import biz.calnenex.team.android.DrawableRasterizer;
import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.lfd.PreviewSettings;

/**
 * Grid adapter over a DesignSource. Rows are addressed by position only, so getItem and
 * getItemId carry nothing.
 */
public class DesignAdapter extends BaseAdapter
{
    /**
     * Decoded once and shared by all adapters and cells.
     */
    private static Bitmap placeholderBitmap;
    private DesignSource source;
    private Context context;
    private Resources resources;


    public DesignAdapter(DesignSource source)
    {
        this.source = source;
        context = AppContext.getInstance();
        resources = context.getResources();
    }

    private static Bitmap getPlaceholder()
    {
        if (null == placeholderBitmap)
        {
            // The first preset frame drawable doubles as the placeholder.
            placeholderBitmap = BitmapFactory.decodeResource(
                    AppContext.getInstance().getResources(), R.drawable.lock_frame_0);
        }
        return placeholderBitmap;
    }

    @Override
    public int getCount()
    {
        return source.getCount();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View row = convertView;

        // Inflates a new cell only when there is no recycled view.
        if (row == null)
        {
            row = LayoutInflater
                    .from(context)
                    .inflate(R.layout.lfd_gridview_item, parent, false);
        }

        final ImageView thumbnail = row.findViewById(R.id.lock_frame_design_image);
        final TextView title = row.findViewById(R.id.lock_frame_design_title);

        thumbnail.setImageDrawable(new AsyncBitmapDrawable(getPlaceholder())
        {
            @Override
            public Drawable createDrawable()
            {
                // Draws the source thumbnail into a square of the thumbnail dimension; position is
                // final, so the callback reads this bind's index.
                return new DrawableRasterizer(resources,
                        (int) resources.getDimension(R.dimen.lock_frame_design_thumbnail_size),
                        (int) resources.getDimension(R.dimen.lock_frame_design_thumbnail_size))
                        .setSource(source.getThumbnail(position))
                        .toDrawable();
            }
        }.load());

        title.setText(source.getTitle(position));
        // Selection is decided by comparing keys, so preset and custom designs are told apart by
        // their "preset:" or "custom:" prefix.
        title.setBackgroundResource(source.getKey(position).equals(PreviewSettings.getInstance().getDesignKey())
                ? R.drawable.gridviewitem_selected_bg
                : R.drawable.gridviewitem_bg);

        return row;
    }
}

/*
 * A preference row that shows a design preview image in its widget area. The drawable is kept in a
 * field and applied to the image view each time the row is bound. The widget frame is set to wrap
 * its content so the preview keeps its own size.
 */
package biz.calnenex.team.touchprotector.lfd;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import biz.calnenex.team.touchprotector.R;

public class CurrentDesignPreference extends Preference {
    private Drawable icon;

    public CurrentDesignPreference(Context context) {
        super(context);
        this.initLayout();
    }

    public CurrentDesignPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initLayout();
    }

    public CurrentDesignPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initLayout();
    }

    private void initLayout() {
        // Every constructor calls this, so the preview widget layout is used however the
        // preference is created.
        this.setWidgetLayoutResource(R.layout.lfd_current_design_pref_widget);
    }

    /**
     * Only stored here. The image view is set from this field in onBindViewHolder, so a row on screen
     * shows the new preview only after it runs again.
     */
    public void setPreviewDrawable(Drawable d) {
        icon = d;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // set the preview image ...
        ImageView imageView = (ImageView)holder.findViewById(R.id.lfd_pref_imageview);
        if (imageView != null) {
            // A null icon clears the image.
            imageView.setImageDrawable(icon);
        }

        // fix the widget layout size ...
        LinearLayout widgetFrameLayout = (LinearLayout)holder.findViewById(android.R.id.widget_frame);
        if (widgetFrameLayout != null) {
            // The cast requires the widget frame's parent to be a LinearLayout. Setting both
            // dimensions to wrap content lets the frame size itself to the preview.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)widgetFrameLayout.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            widgetFrameLayout.setLayoutParams(layoutParams);
        }
    }
}

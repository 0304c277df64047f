package app.lock

import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.widget.ImageView
import biz.calnenex.team.touchprotector.R
import biz.calnenex.team.touchprotector.lfd.PreviewSettings

/**
 * UI module that renders the background image of the protector view.
 *
 * Reads the current background drawable from [PreviewSettings] and applies it
 * to the [ImageView] in the protector layout.
 *
 * @property host The parent [ProtectorView] for child view lookups.
 */
class BackgroundPanel(host: ProtectorView) : ProtectorModule {

    private val imageView: ImageView = host.findViewById(R.id.imageView)

    /** @see ProtectorModule.onAttach */
    override fun onAttach() = super.onAttach()

    /** @see ProtectorModule.onHide */
    override fun onHide() = super.onHide()

    /** @see ProtectorModule.onShow */
    override fun onShow() {
        val drawable: Drawable? = PreviewSettings.getInstance().getBackground()
        imageView.setImageDrawable(drawable)

        // With a null background, the scale type from the previous show is kept.
        drawable?.let {
            // Nine-patch images are stretched to fill the view. Any other drawable is cropped and
            // keeps its aspect ratio.
            imageView.scaleType =
                if (it.javaClass.simpleName == "NinePatchDrawable") ImageView.ScaleType.FIT_XY else ImageView.ScaleType.CENTER_CROP
        }

        imageView.invalidate()
    }

    /** @see ProtectorModule.onPostLayout */
    override fun onPostLayout() = super.onPostLayout()

    /** @see ProtectorModule.onTouch */
    override fun onTouch(event: MotionEvent) = super.onTouch(event)
}

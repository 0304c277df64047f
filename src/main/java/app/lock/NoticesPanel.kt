package app.lock

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.TextView
import app.settings2.AppPrefs
import biz.calnenex.team.touchprotector.R
import biz.calnenex.team.touchprotector.notice.NoticeManager

/**
 * UI module that displays a notices alert to the user.
 *
 * On attach, shows an alert panel if notice messages are enabled, the view is not in
 * full-screen mode and at least one notice exists. Auto-hides after a delay with a
 * fade-out animation.
 *
 * @property host The parent [ProtectorView] for child view lookups.
 */
class NoticesPanel(private val host: ProtectorView) : ProtectorModule {

    private val noticesView: View = host.findViewById(R.id.noticesPanel)

    private val handler = Handler(Looper.getMainLooper())

    /** Schedules the delayed auto-hide of the notices panel. */
    private fun showNotices() {
        // Clearing first keeps a single auto-hide pending if the panel is shown again within 3
        // seconds.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ hideNotices() }, 3000)
    }

    /** Hides the notices panel with a fade-out animation. */
    private fun hideNotices() {
        AlphaAnimation(1.0f, 0.0f).let {
            it.duration = 250
            noticesView.startAnimation(it)
        }
        noticesView.visibility = View.GONE
    }

    /** @see ProtectorModule.onAttach */
    override fun onAttach() {
        // Hidden first so that when any condition below fails, the panel does not keep its
        // visibility from a previous attach.
        noticesView.visibility = View.GONE

        if (!AppPrefs.getBoolean("show_notices_message") || host.isFullScreen() || NoticeManager.getInstance().getCount() == 0) {
            return
        }

        noticesView.findViewById<TextView>(R.id.noticeAlertText).setText(R.string.pv_notices_alert)

        AlphaAnimation(0f, 1f).let {
            it.duration = 250
            noticesView.startAnimation(it)
            noticesView.visibility = View.VISIBLE
        }

        showNotices()
    }

    /** @see ProtectorModule.onHide */
    override fun onHide() {
        // Cancels a pending auto-hide so it cannot start a fade-out on a panel that is already
        // hidden.
        handler.removeCallbacksAndMessages(null)
        noticesView.visibility = View.GONE
    }

    /** @see ProtectorModule.onShow */
    override fun onShow() = super.onShow()

    /** @see ProtectorModule.onPostLayout */
    override fun onPostLayout() = super.onPostLayout()

    /** @see ProtectorModule.onTouch */
    override fun onTouch(event: MotionEvent) = super.onTouch(event)
}

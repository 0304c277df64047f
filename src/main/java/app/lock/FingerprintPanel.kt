package app.lock

import android.hardware.fingerprint.FingerprintManager
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView
import app.bridge.AndroidUtils
import biz.calnenex.team.touchprotector.R
import biz.calnenex.team.touchprotector.fingerprint.FingerprintActivity
import biz.calnenex.team.touchprotector.log.AppLog
import biz.calnenex.team.touchprotector.tpservice.TPService

/**
 * UI module that displays the fingerprint authentication status panel.
 *
 * Shows visual feedback for fingerprint scanning (listening, success, failure).
 * Communicates with [FingerprintActivity] via its [FingerprintActivity.Callback] interface.
 *
 * Hides itself after an error or a start timeout.
 * Stops offering fingerprint authentication after 2 failed attempts.
 *
 * @property host The parent [ProtectorView] for child view lookups.
 */
class FingerprintPanel(private val host: ProtectorView) : ProtectorModule {

    private val panel: ViewGroup = host.findViewById(R.id.fingerprintPanel)
    private val handler = Handler(Looper.getMainLooper())
    private var failedAttempts = 0
    private var listening = false

    /**
     * Posted when listening starts. onStart clears every pending callback, so this runs only if
     * the start callback has not arrived within 5 seconds.
     */
    private val timeoutTask = Runnable { reportStartFailure() }
    private val hideTask = Runnable { hidePanel() }

    private val stopTask = Runnable { stopFingerprint() }

    /** Callback implementation that updates the panel UI based on authentication events. */
    private val authCallback = object : FingerprintActivity.Callback {
        override fun onStart() {
            // Drops the pending start timeout and any earlier stop or hide task.
            handler.removeCallbacksAndMessages(null)
            AppLog.getInstance().debug("Fingerprint: On")
            panel.findViewById<TextView>(R.id.fingerprint_status).setText(R.string.panel_fingerprint_start)
            // Authentication is cancelled 3 seconds after start unless a later callback clears
            // this task first.
            handler.postDelayed(stopTask, 3000)
        }

        override fun onSucceeded() {
            handler.removeCallbacksAndMessages(null)
            listening = false

            AppLog.getInstance().debug("Fingerprint: Off, Succeeded")
            TPService.requestNormal("UnlockForce", "Fingerprint")
        }

        override fun onFailed() {
            handler.removeCallbacksAndMessages(null)
            panel.findViewById<ImageView>(R.id.fingerprint_icon).setImageResource(R.drawable.fingerprint_error)
            panel.findViewById<TextView>(R.id.fingerprint_status).setText(R.string.panel_fingerprint_failed)
            handler.postDelayed(stopTask, 3000)
        }

        override fun onHelp(helpCode: Int, message: CharSequence) {
            handler.removeCallbacksAndMessages(null)
            panel.findViewById<ImageView>(R.id.fingerprint_icon).setImageResource(R.drawable.fingerprint_error)
            panel.findViewById<TextView>(R.id.fingerprint_status).setText(message)
            handler.postDelayed(stopTask, 3000)
        }

        override fun onError(errorCode: Int, message: CharSequence) {
            handler.removeCallbacksAndMessages(null)

            // A cancel, including one triggered by stopTask, hides the panel at once and is not
            // counted as a failed attempt.
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                AppLog.getInstance().debug("Fingerprint: Off")
                hideTask.run()
            } else {
                // Every other error counts toward the limit of 2 checked in startListening,
                // including the start timeout reported with code 0.
                failedAttempts++
                AppLog.getInstance().debug("Fingerprint: Off, $message")
                panel.findViewById<ImageView>(R.id.fingerprint_icon).setImageResource(R.drawable.fingerprint_error)
                panel.findViewById<TextView>(R.id.fingerprint_status).setText(message)
                handler.postDelayed(hideTask, 3000)
            }
        }
    }

    /**
     * Starts the fingerprint listening mode.
     *
     * Shows the panel with a starting animation and begins the authentication process
     * with a timeout. No-op if already listening or if failed attempts reached the limit.
     *
     * @return `true` if the panel was shown or already listening; `false` if the attempt limit was reached.
     */
    fun startListening(): Boolean {
        // After two counted errors, fingerprint stays unavailable until onAttach resets the
        // counter.
        if (failedAttempts >= 2) {
            return false
        }
        // A repeat call while listening neither restarts authentication nor posts a second
        // timeout.
        if (listening) {
            return true
        }

        listening = true

        panel.findViewById<TextView>(R.id.fingerprint_title).setText(R.string.pref_require_fingerprint_title)
        panel.findViewById<ImageView>(R.id.fingerprint_icon).setImageResource(R.drawable.fingerprint_40px)
        panel.findViewById<TextView>(R.id.fingerprint_status).setText(R.string.panel_fingerprint_starting)

        AlphaAnimation(0f, 1f).let {
            it.duration = 250
            panel.startAnimation(it)
        }
        panel.visibility = View.VISIBLE

        FingerprintActivity.launch(authCallback)

        // onStart cancels this. Otherwise reportStartFailure runs.
        handler.postDelayed(timeoutTask, 5000)
        return true
    }

    /** Hides the fingerprint panel with a fade-out animation. */
    private fun hidePanel() {
        listening = false

        AlphaAnimation(1f, 0f).let {
            it.duration = 250
            panel.startAnimation(it)
        }
        panel.visibility = View.GONE
    }

    /** Dismisses the panel, cancels any pending callbacks and stops the authentication. */
    fun dismiss() {
        // Cleared first so a pending hide, stop or timeout cannot act after the panel is
        // dismissed.
        handler.removeCallbacksAndMessages(null)

        panel.visibility = View.GONE
        listening = false

        stopTask.run()
    }

    /** Cancels the active fingerprint authentication via [FingerprintActivity]. */
    private fun stopFingerprint() {
        FingerprintActivity.cancelAuthentication()
    }

    /** Reports a fingerprint start failure when the authentication process times out. */
    private fun reportStartFailure() {
        val errorMessage = AndroidUtils.getString(R.string.panel_fingerprint_failed_to_start)
        authCallback.onError(0, errorMessage)
    }

    /** @see ProtectorModule.onAttach */
    override fun onAttach() {
        // Each attach gives fingerprint a fresh two attempts.
        failedAttempts = 0
        listening = false
    }

    /** @see ProtectorModule.onHide */
    override fun onHide() = dismiss()

    /** @see ProtectorModule.onShow */
    override fun onShow() = super.onShow()

    /** @see ProtectorModule.onPostLayout */
    override fun onPostLayout() = super.onPostLayout()

    /** @see ProtectorModule.onTouch */
    override fun onTouch(event: MotionEvent): Boolean {
        return super.onTouch(event)
    }
}

package app.lock

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.Button
import app.bridge.AndroidUtils
import app.pin.PinSettings
import biz.calnenex.team.touchprotector.R
import biz.calnenex.team.touchprotector.tpservice.TPService

/**
 * UI module that displays a PIN entry keypad for unlocking the device.
 *
 * Every child of the panel is a button whose text is appended to the entered PIN.
 * Buttons provide haptic feedback on press. The panel auto-hides after 3 seconds
 * of inactivity. PIN verification triggers unlock via [TPService] when the correct
 * digits are entered.
 *
 * @property host The parent [ProtectorView] for child view lookups.
 */
class PinPanel(private val host: ProtectorView) : ProtectorModule {

    private val panel: ViewGroup = host.findViewById(R.id.pinPanel)

    private val handler = Handler(Looper.getMainLooper())

    private var pinBuffer: StringBuilder? = null

    /**
     * This runs before showTask and hideTask are initialized, since they are declared further
     * down. wireButtons must not use them.
     */
    init {
        wireButtons()
    }

    /**
     * Attaches click and touch listeners to all child buttons.
     *
     * Clicks feed the digit to [appendDigit]; touch events trigger haptic feedback.
     */
    private fun wireButtons() {
        val childCount: Int = panel.childCount
        if (childCount > 0) {
            var index = 0
            do {
                val child: View = panel.getChildAt(index)
                // Every child must be a Button. Any other view throws ClassCastException here.
                val btn = child as Button
                btn.setOnClickListener(View.OnClickListener { v: View ->
                    this.onDigitClick(v)
                })
                btn.setOnTouchListener(View.OnTouchListener { v: View, e: MotionEvent ->
                    return@OnTouchListener this.onDigitTouch(v, e)
                })
                index++
            } while (index < childCount)
        }
    }

    /** Extracts the digit text from the clicked button and forwards it to [appendDigit]. */
    private fun onDigitClick(view: View) = appendDigit((view as Button).text.toString())

    /** Triggers haptic feedback on ACTION_DOWN. */
    private fun onDigitTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            AndroidUtils.vibrateFeedback()
        }
        // Returning false lets the click listener still receive the tap.
        return false
    }

    /** Shows the panel with a fade-in animation and enables all buttons. */
    private fun showPanel() {
        AlphaAnimation(0f, 1f).let {
            it.duration = 250
            panel.startAnimation(it)
            panel.visibility = View.VISIBLE
        }

        setButtonsEnabled(true)
        host.refresh()
    }

    /** Hides the panel with a fade-out animation and disables all buttons. */
    private fun hidePanel() {
        AlphaAnimation(1f, 0f).let {
            it.duration = 250
            panel.startAnimation(it)
            panel.visibility = View.GONE
        }

        setButtonsEnabled(false)
        host.refresh()
    }

    /** Returns `true` if the panel is currently visible. */
    fun isVisible(): Boolean = panel.visibility == View.VISIBLE

    /**
     * Appends a digit to the PIN buffer and checks for a match.
     *
     * Resets the auto-hide timer on each digit. If the buffer matches the stored PIN,
     * triggers unlock via [TPService]. If the buffer reaches 8 characters without a match,
     * shows an error toast and hides the panel.
     */
    private fun appendDigit(digit: String) {
        // Each digit restarts the 3-second inactivity timer.
        handler.removeCallbacks(hideTask)
        handler.postDelayed(hideTask, 3000)

        // startPinEntry must have run first, because the buffer is null until then.
        pinBuffer!!.append(digit)
        val pinEntered = pinBuffer.toString()

        // Checked after every digit with no confirm key. For example, a stored PIN of "1234"
        // unlocks on the fourth digit.
        if (pinEntered == PinSettings.getPin()) {
            TPService.requestNormal("UnlockForce", "PinAuthentication")

            handler.removeCallbacks(hideTask)
            // Hidden immediately, without the fade-out that hideTask uses.
            panel.visibility = View.GONE
        } else if (pinEntered.length >= 8) {
            Toaster.show(R.string.toast_pin_incorrect)

            handler.removeCallbacks(hideTask)
            hideTask.run()
        }
    }

    /** Enables or disables all buttons in the panel. */
    private fun setButtonsEnabled(enabled: Boolean) {
        val childCount: Int = panel.childCount
        if (childCount > 0) {
            var index = 0
            do {
                val btn = panel.getChildAt(index) as Button
                btn.isEnabled = enabled
                index++
            } while (index < childCount)
        }
    }

    /**
     * Starts PIN entry mode: resets the buffer, shows the panel, and schedules auto-hide.
     *
     * @return `false` if no PIN is configured; `true` if PIN entry was started.
     */
    fun startPinEntry(): Boolean {
        if (!PinSettings.isPinSet()) {
            return false
        }

        // A fresh buffer per entry, so digits from an earlier attempt never carry over.
        pinBuffer = StringBuilder()
        showTask.run()

        handler.removeCallbacks(hideTask)
        // 3250 ms is the 3-second inactivity timeout plus the 250 ms fade-in.
        handler.postDelayed(hideTask, 3250)
        return true
    }

    /** Shows the panel and re-enables all buttons. */
    private val showTask = Runnable { showPanel() }

    /** Hides the panel. */
    private val hideTask = Runnable { hidePanel() }

    /** @see ProtectorModule.onAttach */
    override fun onAttach() = super.onAttach()

    /** @see ProtectorModule.onHide */
    override fun onHide() {
        // Cancels a pending hide so it cannot animate or refresh the host after the panel is gone.
        handler.removeCallbacksAndMessages(null)
        panel.visibility = View.GONE
        setButtonsEnabled(false)
    }

    /** @see ProtectorModule.onShow */
    override fun onShow() = super.onShow()

    /** @see ProtectorModule.onPostLayout */
    override fun onPostLayout() = super.onPostLayout()

    /** @see ProtectorModule.onTouch */
    override fun onTouch(event: MotionEvent): Boolean {
        return super.onTouch(event)
    }
}

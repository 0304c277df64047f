/*
 * Turns a hold-then-drag touch gesture into changes of the stored "backlight" preference. Touches
 * go through onTouch to a five-state machine (idle, press wait, panel show, drag adjust, release).
 * The states share the touch-down point, the level read at touch down and a main-thread handler,
 * and changeState runs the old state's onExit before the new state's onEnter. onAttach must run
 * before a gesture can show a panel, because it picks the card and label from the
 * "backlight_gesture_panel" preference. Each drag step writes the preference and refreshes the
 * label.
 */
package app.lock

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.bridge.AndroidUtils
import app.settings2.AppPrefs
import biz.calnenex.team.android.AppContext
import biz.calnenex.team.touchprotector.R

class BacklightGestureController(private val host: ProtectorView) : ProtectorModule {
	private var touchDownX = 0F
	private var touchDownY = 0F
	private var backlightLevel = 0

	private var backlightCard: CardView? = null
	private var backlightLabel: TextView? = null

	private val timeoutMillis = 1000L
	/**
	 * The paging slop is squared once so that isBeyondSlop can compare squared distances without a
	 * square root.
	 */
	private val touchSlop = ViewConfiguration.get(AppContext.getInstance()).scaledPagingTouchSlop
	private val touchSlopSquared = touchSlop * touchSlop
	private val handler = Handler(Looper.getMainLooper())

	private abstract inner class State {
		fun changeState(nextState: State) {
			// Asking for the current state does nothing, so onHide and onAttach can reset to idle
			// without running exit and enter hooks again.
			if (state != nextState) {
				state.onExit()
				state = nextState
				state.onEnter()
			}
		}

		open fun onEnter() {}
		open fun onExit() {}

		abstract fun onTouch(event: MotionEvent): Boolean
	}

	private inner class Idle : State() {
		override fun onTouch(event: MotionEvent): Boolean {
			if (MotionEvent.ACTION_DOWN == event.actionMasked) {
				recordTouchDown(event)
				changeState(pressWait)
			}
			return false
		}
	}

	private inner class PressWait : State() {
		override fun onEnter() {
			// After one second of holding, the panel appears. onExit cancels this post, so it
			// fires only while the touch is still in this state.
			handler.postDelayed({ changeState(panelShow) }, timeoutMillis)
		}

		override fun onExit() {
			// Passing null clears every pending post on this controller's own handler, which only
			// ever holds the timeout above.
			handler.removeCallbacksAndMessages(null)
		}

		override fun onTouch(event: MotionEvent): Boolean {
			when (event.actionMasked) {
				MotionEvent.ACTION_UP -> changeState(idle)
				// Moving past the slop before the timeout, or any other action such as a cancel,
				// abandons the gesture until the finger lifts.
				MotionEvent.ACTION_MOVE -> if (isBeyondSlop(event)) changeState(release)
				else -> changeState(release)
			}
			return false
		}
	}

	private inner class PanelShow : State() {
		override fun onEnter() {
			backlightCard?.visibility = View.VISIBLE
			AndroidUtils.vibrateFeedback()
		}

		override fun onExit() {
			backlightCard?.visibility = View.GONE
		}

		override fun onTouch(event: MotionEvent): Boolean {
			when (event.actionMasked) {
				// Dragging starts once the finger is farther than the slop from where it went
				// down. The card stays visible because this state's onExit hides it and
				// DragAdjust's onEnter shows it again.
				MotionEvent.ACTION_MOVE -> if (isBeyondSlop(event)) changeState(dragAdjust)
				MotionEvent.ACTION_UP -> changeState(idle)
				else -> changeState(release)
			}
			return false
		}
	}

	private inner class DragAdjust : State() {
		override fun onEnter() {
			backlightCard?.visibility = View.VISIBLE
		}

		override fun onExit() {
			backlightCard?.visibility = View.GONE
		}

		override fun onTouch(event: MotionEvent): Boolean {
			when (event.actionMasked) {
				MotionEvent.ACTION_MOVE -> {
					// Every move is measured from the level saved at touch down, so steps are not
					// cumulative. A stored level outside 0 to 100, such as -1, starts the drag
					// from 50.
					val backlightStartLevel = if (0 > backlightLevel || 100 < backlightLevel) {
						50
					} else {
						backlightLevel
					}

					// The horizontal distance in dp is scaled into level units, and toInt
					// truncates it toward zero. For example, a scaled value of 30.7 from a start
					// of 40 gives 70.
					val backlightNextLevelF = 50F * AndroidUtils.pxToDp(event.x - touchDownX) / 125.98425196850394

					val backlightNextLevel = backlightStartLevel + backlightNextLevelF.toInt()

					// The 110 test must come before the clamp to 100: 105 stores 100, 115 stores
					// -1 for no control, and negatives store 0.
					setBacklight(when {
						110 <= backlightNextLevel -> -1
						0 > backlightNextLevel -> 0
						100 <= backlightNextLevel -> 100
						else -> backlightNextLevel
					})
				}
				MotionEvent.ACTION_UP -> changeState(idle)
				else -> changeState(release)
			}
			return false
		}
	}

	private inner class Release : State() {
		override fun onTouch(event: MotionEvent): Boolean {
			// Swallows the rest of an abandoned gesture and returns to idle only on lift.
			if (MotionEvent.ACTION_UP == event.actionMasked) {
				changeState(idle)
			}
			return false
		}
	}

	init {
		// Both cards start hidden; the panel states later show only the card picked in
		// selectGestureCard.
		hideGestureCards()
	}

	private val idle = Idle()
	private val pressWait = PressWait()
	private val panelShow = PanelShow()
	private val dragAdjust = DragAdjust()
	private val release = Release()

	private var state: State = idle

	private fun hideGestureCards() {
		host.findViewById<CardView>(R.id.pv_backlight_gesture_white).visibility = View.GONE
		host.findViewById<CardView>(R.id.pv_backlight_gesture_dark).visibility = View.GONE
	}

	private fun isBeyondSlop(event: MotionEvent): Boolean {
		val dx = event.x - touchDownX
		val dy = event.y - touchDownY

		return touchSlopSquared < dx * dx + dy * dy
	}

	private fun recordTouchDown(event: MotionEvent) {
		touchDownX = event.x
		touchDownY = event.y
		backlightLevel = AppPrefs.getInt("backlight")
	}

	private fun selectGestureCard() {
		// Any other value leaves the card and label null, so the gesture still writes the
		// preference but shows nothing.
		backlightCard = when (AppPrefs.getString("backlight_gesture_panel")) {
			"white" -> host.findViewById(R.id.pv_backlight_gesture_white)
			"dark" -> host.findViewById(R.id.pv_backlight_gesture_dark)
			else -> null
		}

		backlightLabel = backlightCard?.findViewById(R.id.backlightLabel)

		updateBacklightLabel()
	}

	private fun updateBacklightLabel() {
		backlightLabel?.let {
			var label = AndroidUtils.getString(R.string.pv_backlight)

			val k = AppPrefs.getInt("backlight")

			// Levels from 0 to 100 show as a percentage; anything else, including -1 from an
			// over-drag, shows the no-control text.
			label = label.replace("{0}", when (k) {
				in 0..100 -> "$k%"
				else -> AndroidUtils.getString(R.string.pv_backlignt_no_control)
			})

			backlightLabel?.text = label
		}
	}

	private fun setBacklight(k: Int) {
		AppPrefs.putInt("backlight", k)
		updateBacklightLabel()
	}

	override fun onHide() {
		state.changeState(idle)
	}

	override fun onAttach() {
		selectGestureCard()

		state.changeState(idle)
	}

	override fun onTouch(event: MotionEvent): Boolean {
		// Without both flags, or while a preview is shown, the gesture resets to idle, which also
		// cancels a pending timeout and hides a shown card.
		if (!AppPrefs.getBoolean("donated") || !AppPrefs.getBoolean("backlight_gesture") || host.hasPreview()) {
			// Reset state
			state.changeState(idle)
		} else {
			// Every state returns false, so this method returns false on all paths.
			return state.onTouch(event)
		}

		return false
	}
}

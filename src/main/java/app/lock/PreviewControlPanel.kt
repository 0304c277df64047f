/*
 * Shows a control panel over a preview and moves it among three vertical positions as the touch
 * moves. bindListeners connects the close button to a service request and connects two seek bars
 * to the "lock_frame_opacity" and "backlight" preferences. onShow fills the panel from
 * host.previewMode and those preferences, then sets one RelativeLayout anchor rule. onTouch maps
 * the touch's Y to top, middle or bottom and calls onShow only when that band changes, so the two
 * methods share the anchor field.
 */
package app.lock

import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import app.bridge.AndroidUtils
import app.settings2.AppPrefs
import biz.calnenex.team.touchprotector.R
import biz.calnenex.team.touchprotector.lfd.PreviewSettings
import biz.calnenex.team.touchprotector.tpservice.TPService

class PreviewControlPanel(private val host: ProtectorView) : ProtectorModule {
	private val controlPanelView = host.findViewById<View>(R.id.controlPanel)

	private enum class PanelAnchor {
		Top, Middle, Bottom,
	}

	/**
	 * Starts in the middle. onTouch compares against this value so the panel is repositioned only
	 * when the band changes, not on every move.
	 */
	private var anchor: PanelAnchor = PanelAnchor.Middle

	init {
		bindListeners()
	}

	private fun bindListeners() {
		controlPanelView.findViewById<ImageButton>(R.id.closeButton).setOnClickListener(::onCloseClicked)

		controlPanelView.findViewById<SeekBar>(R.id.opacityBar)
			.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
				override fun onProgressChanged(opacityBar: SeekBar, progress: Int, fromUser: Boolean) {
					// Only user drags are stored, so the progress that onShow sets does not write
					// the opacity back.
					if (fromUser) applyOpacity(opacityBar, progress)
				}

				override fun onStartTrackingTouch(opacityBar: SeekBar) {} // stub

				override fun onStopTrackingTouch(opacityBar: SeekBar) {} // stub
			})

		controlPanelView.findViewById<SeekBar>(R.id.backlightBar)
			.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
				override fun onProgressChanged(backlightBar: SeekBar, progress: Int, fromUser: Boolean) {
					// This runs on programmatic changes too, so the progress that onShow sets also
					// passes through applyBacklight.
					applyBacklight(backlightBar, progress)
				}

				override fun onStartTrackingTouch(backlightBar: SeekBar) {} // stub

				override fun onStopTrackingTouch(backlightBar: SeekBar) {} // stub
			})
	}

	private fun onCloseClicked(view: View) {
		TPService.requestNormal("Unlock", "PreviewCloseButton")
	}

	private fun applyBacklight(backlight: SeekBar, progress: Int) {
		// The top bar position means no control, and values between 100 and the top snap to 100.
		// With a max of 120: 105 stores 100, 120 stores -1, and 60 stores 60.
		val targetBrightness = if (progress > 100 && progress < backlight.max) {
			100 // Snap
		} else if (progress > 100) {
			-1
		} else {
			progress
		}

		AppPrefs.putInt("backlight", targetBrightness)
	}

	private fun applyOpacity(opacityBar: SeekBar, progress: Int) {
		// Stores the progress as an integer percentage of the bar's range, truncated. With a max
		// of 255, progress 128 gives 12800 / 255 = 50.
		AppPrefs.putInt("lock_frame_opacity", progress * 100 / opacityBar.max)
	}

	override fun onTouch(event: MotionEvent): Boolean {
		if (!host.hasPreview()) return false

		// Limit to vertical space
		val minY = host.top
		val maxY = host.bottom
		// Y is clamped into the host's top-to-bottom range before it is banded.
		var eventY = event.y.toInt()

		if (eventY < minY) {
			eventY = minY
		}

		if (eventY > maxY) {
			eventY = maxY
		}

		// Divide touch space into three strata
		var offset = (maxY - minY) / 3
		val middleMiddle = minY + offset
		val middleBottom = maxY - offset

		// A point on a border belongs to the middle
		var nextAnchor = PanelAnchor.Middle

		if (eventY < middleMiddle) {
			nextAnchor = PanelAnchor.Top
		} else if (eventY > middleBottom) {
			nextAnchor = PanelAnchor.Bottom
		}

		// Returns true only when the band changes and the panel is repositioned.
		if (anchor != nextAnchor) {
			anchor = nextAnchor
			onShow()
			return true
		}

		return false
	}

	override fun onShow() {
		val titleLabel = controlPanelView.findViewById<TextView>(R.id.titleLabel)
		val barLabel = controlPanelView.findViewById<TextView>(R.id.barLabel)
		val opacityBar = controlPanelView.findViewById<SeekBar>(R.id.opacityBar)
		val backlightBar = controlPanelView.findViewById<SeekBar>(R.id.backlightBar)

		when (host.previewMode) {
			"design" -> {
				controlPanelView.visibility = View.VISIBLE

				// Show title
				titleLabel.visibility = View.VISIBLE
				titleLabel.text = AndroidUtils.getString(R.string.pv_design_title)
					?.replace("{0}", PreviewSettings.getInstance().designName())

				// Hide opacity settings for the "preset:0" design
				if ("preset:0" == PreviewSettings.getInstance().presetId()) {
					barLabel.visibility = View.GONE
					opacityBar.visibility = View.GONE
					backlightBar.visibility = View.GONE
				} else {
					barLabel.visibility = View.VISIBLE
					opacityBar.visibility = View.VISIBLE
					backlightBar.visibility = View.GONE

					barLabel.text = AndroidUtils.getString(R.string.pv_opacity)

					val opacity = AppPrefs.getInt("lock_frame_opacity")

					barLabel.text = AndroidUtils.getString(R.string.pv_opacity).replace("{0}", opacity.toString())

					// Setting progress here is not from the user, so the stored opacity is not
					// written back.
					opacityBar.progress = java.lang.Math.round(opacityBar.max * opacity / 100F)
				}
			}
			"backlight" -> {
				controlPanelView.visibility = View.VISIBLE

				titleLabel.visibility = View.GONE

				barLabel.visibility = View.VISIBLE
				opacityBar.visibility = View.GONE
				backlightBar.visibility = View.VISIBLE

				// Set up seek bar and label
				var brightness = AppPrefs.getInt("backlight")

				var label = AndroidUtils.getString(R.string.pv_backlight)

				// A stored value outside 0 to 100 puts the bar at max, which applyBacklight maps
				// to -1.
				if (brightness in 0..100) {
					label = label.replace("{0}", "$brightness%")
				} else {
					label = label.replace("{0}", AndroidUtils.getString(R.string.pv_backlignt_no_control))

					brightness = backlightBar.max
				}

				backlightBar.progress = brightness
				barLabel.text = label
			}
			else -> {
				controlPanelView.visibility = View.GONE
			}
		}

		val layoutParams = controlPanelView.layoutParams as RelativeLayout.LayoutParams

		// Unset anchor rules
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0)
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)

		// Set required anchor rule
		when (anchor) {
			PanelAnchor.Top -> layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
			PanelAnchor.Middle -> layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
			PanelAnchor.Bottom -> layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
		}
	}
}

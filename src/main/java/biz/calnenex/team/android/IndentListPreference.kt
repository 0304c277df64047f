/*
 * A list preference whose title and summary are indented by 32 dp at the start edge each time they
 * are bound.
 */
package biz.calnenex.team.android

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder
import app.bridge.AndroidUtils

class IndentListPreference : ListPreference {
	constructor(context: Context) : super(context)
	constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
	constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
	constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) :
		super(context, attrs, defStyleAttr, defStyleRes)

	override fun onBindViewHolder(view: PreferenceViewHolder) {
		super.onBindViewHolder(view)

		val title = view.findViewById(android.R.id.title) as TextView
		val summary = view.findViewById(android.R.id.summary) as TextView

		// The dp value is converted to pixels and truncated. setPaddingRelative puts it on the
		// start side, which is the right side in right-to-left layouts, and sets the other three
		// paddings to zero.
		val indent = AndroidUtils.dpToPx(32F).toInt()
		title.setPaddingRelative(indent, 0, 0, 0)
		summary.setPaddingRelative(indent, 0, 0, 0)
	}
}

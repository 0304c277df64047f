/*
 * Limits an inherited closable notice to Android 8.0 (API 26) and newer, reporting it neither
 * alerted nor visible on older devices.
 */
package biz.calnenex.team.touchprotector.notice;

import android.os.Build;

public class OreoNotice extends ClosableNotice {
	@Override
	public boolean isAlerted() {
		// Checked first so older devices return false without consulting the superclass state.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
		return super.isAlerted();
	}

	@Override
	public boolean isVisible() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
		return super.isVisible();
	}
}

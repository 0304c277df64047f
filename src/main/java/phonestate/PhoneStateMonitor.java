/*
 * Mirrors the telephony call state into the in-memory pref "Phone.State" as "Idle", "OffHook",
 * "Ringing" or "Off". A call-state listener is registered only while the service state is
 * "Locked", unlock_on_call is set and the device runs Android 6.0 or later. updateListening
 * re-evaluates these conditions on start and whenever either of those prefs changes. isCallActive
 * polls TelephonyManager directly, writes the result back to "Phone.State" when it differs, and
 * reports true for OffHook or Ringing. Stopping unregisters the listener and resets the pref to
 * "Off".
 */
package phonestate;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.log.AppLog;

import java.util.Map;
import java.util.Objects;

import service.BaseService;

// Monitors a "phone call" state.
//

public class PhoneStateMonitor extends BaseService {

	// Whether the call state listener is registered.
	private boolean listening = false;

	/**
	 * Snapshot of the prefs and platform level that decide whether to listen. Values are read once
	 * at construction, so build a new one for each decision.
	 */
	public class CallConditions {

		public boolean locked;
		public boolean unlockOnCall;

		public boolean isMarshmallowOrLater;

		private CallConditions() {
			// Pre-calculated fields.
			locked = "Locked".equals(RamPrefs.getString("TPService.State"));
			unlockOnCall = AppPrefs.getBoolean("unlock_on_call");

			isMarshmallowOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
		}

	}

	private PhoneStateListener phoneStateListener;

	public PhoneStateMonitor() {

		// The listener only translates the call-state code into a string and stores it in
		// "Phone.State".
		phoneStateListener = new PhoneStateListener() {

			@Override
			public void onCallStateChanged(int telephonyState, String phoneNumber) {

				String phoneState = null;

				switch (telephonyState) {
				case TelephonyManager.CALL_STATE_IDLE:
					AppLog.getInstance().debug("Phone: Idle");
					phoneState = "Idle";
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					AppLog.getInstance().debug("Phone: OffHook");
					phoneState = "OffHook";
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					AppLog.getInstance().debug("Phone: Ringing");
					phoneState = "Ringing";
					break;
				// Unknown codes return without writing, leaving the last stored value in place.
				default:
					return;
				}

				RamPrefs.setString("Phone.State", phoneState);

			}

		};

	}

	/**
	 * Seeds "Phone.State" with "Off", the same value stopListening writes and currentCallState
	 * falls back to.
	 */
	public static void putDefaults(final Map<String, String> defaultValues) {
		defaultValues.put("Phone.State", "Off");
	}

	private static String currentCallState() {

		String s;

		final TelephonyManager manager = (TelephonyManager) AppContext.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

		final int state = manager.getCallState();

		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			s = "Idle";
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			s = "OffHook";
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			s = "Ringing";
			break;
		// Fallback for codes outside the three known states; isCallActive treats "Off" as no call.
		default:
			// Any other call state.
			s = "Off";
			break;
		}

		return s;

	}

	public static boolean isCallActive() {

		// Call is waiting/busy?
		final String callState = currentCallState();

		// If the call status is changed...
		if (!RamPrefs.getString("Phone.State").equals(callState)) {
			// Update the state.
			RamPrefs.setString("Phone.State", callState);
		}

		// Is there a phone call?
		boolean isCall;
		// Example: a ringing phone maps to "Ringing" and returns true; "Idle" and "Off" return
		// false.
		switch (callState) {
		case "Idle":
			isCall = false;
			break;
		case "Off":
			isCall = false;
			break;
		case "OffHook":
			isCall = true;
			break;
		case "Ringing":
			isCall = true;
			break;
		default:
			isCall = false;
			break;
		}

		return isCall;

	}

	private void startListening() {

		// The guard makes registration idempotent, so repeated updateListening calls register the
		// listener only once.
		if (listening) {
			return;
		}
		listening = true;
		AppLog.getInstance().debug("Phone: On");

		final TelephonyManager telephonyManager = (TelephonyManager) AppContext.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	private void stopListening() {

		if (!listening) {
			return;
		}
		listening = false;
		AppLog.getInstance().debug("Phone: Off");

		final TelephonyManager telephonyManager = (TelephonyManager) AppContext.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// Resetting to "Off" keeps a stale "OffHook" or "Ringing" from outlasting the listener.
		RamPrefs.setString("Phone.State", "Off");

	}

	private void updateListening() {

		final CallConditions c = new CallConditions();

		// Example: locked with unlock_on_call set on API 22 still stops listening, because the
		// version check clears b.
		boolean b = c.locked && c.unlockOnCall;

		// For Android 6.0+ only.
		b &= c.isMarshmallowOrLater;

		if (b) {
			startListening();
		} else {
			stopListening();
		}

	}

	@Override
	public void onPrefChanged(String key) {

		// A null key throws NullPointerException here, before the switch.
		Objects.requireNonNull(key);

		switch (key) {

		case "TPService.State":
		case "unlock_on_call":
			updateListening();
			break;

		}

	}

	@Override
	public void start() {
		super.start();
		// Evaluates the conditions immediately, so a service started while already locked begins
		// listening without waiting for a pref change.
		updateListening();
	}

	@Override
	public void stop() {
		super.stop();
		// Runs after super.stop(). It unregisters the listener and resets Phone.State only if
		// listening was active.
		stopListening();
	}

}

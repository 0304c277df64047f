/*
 * Reads and clears the PIN stored under the "pin" key of AppPrefs and derives checks from it. A
 * PIN counts as set when its length is 4 to 8, and it is enforced only when the "donated" and
 * "require_pin" flags are also true.
 */
package app.pin;

import app.settings2.AppPrefs;

public class PinSettings {

	public static void clearPin() 
	{
		AppPrefs.putString("pin", "");
	}

	public static String getPin() 
	{
		return AppPrefs.getString("pin");
	}
	
	public static boolean isPinLengthValid()
	{
		int len = AppPrefs.getString("pin").length();

		return (4<=len) && (len<=8);
	}

	/**
	 * A PIN is set once it has a valid length; PIN entry is offered only then.
	 */
	public static boolean isPinSet()
	{
		return isPinLengthValid();
	}

	public static boolean isDigitsOnly()
	{
		String s = AppPrefs.getString("pin");

		int len = s.length();

		// An empty PIN, as left by clearPin, passes this check, and so does any PIN of 4 to 8
		// characters made only of '0' to '9'.
		if (len==0) {
			return true;
		}

		if ((len<4) || (8<len)) {
			return false;
		}

		for (int i=0; i<len; ++i) {

			char c = s.charAt(i);

			if ((c<'0') || ('9'<c)) {
				return false;
			}
		}

		return true;
	}

	public static boolean isPinEnforced()
	{
		if (!AppPrefs.getBoolean("donated")) {
			return false;
		}

		if (!isPinLengthValid()) {
			return false;
		}

		if (!AppPrefs.getBoolean("require_pin")) {
			return false;
		}

		return true;
	}
}

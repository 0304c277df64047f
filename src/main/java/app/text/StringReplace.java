/*
 * Replaces every occurrence of a substring, optionally ignoring case, by copying the text between
 * matches into a StringBuilder. Matches are found with StringSearch.indexOf2, and
 * replaceAllDefault can force a case-sensitive search through mask bit 4. For example, "a-b-c"
 * with "-" replaced by "+" gives "a+b+c".
 */
package app.text;

import ranges.Ranges;

class StringReplace extends StringFunctionsBase {

	public static final boolean regionMatchesAt(String text, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
		return !ignoreCase ? text.regionMatches(thisOffset, other, otherOffset, length) : text.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
	}

	public static final String replaceAll(String text, String oldValue, String newValue, boolean ignoreCase) {

		int occurrenceIndex = StringSearch.indexOf2(text, oldValue, 0, ignoreCase);

		if (occurrenceIndex < 0) {
			return text;
		}

		int oldValueLength = oldValue.length();
		// The search step is at least 1, so an empty oldValue cannot match the same index again.
		// "ab" with an empty oldValue and new value "-" gives "-a-b-".
		int i = Ranges.coerceAtLeast(oldValueLength, 1);

		int newValueLength = text.length() - oldValueLength;
		int newLengthHint = newValue.length() + newValueLength;

		// A negative hint means the int sum overflowed, so an error is thrown instead of passing a
		// negative capacity to StringBuilder.
		if (newLengthHint < 0) {
			throw new OutOfMemoryError();
		}

		StringBuilder stringBuilder = new StringBuilder(newLengthHint);

		int start = 0;

		do {
			stringBuilder.append(text, start, occurrenceIndex).append(newValue);
			start = occurrenceIndex + oldValueLength;
			// Only an empty oldValue can match at text.length(); when it does, the search ends and
			// the remaining text is appended.
			if (occurrenceIndex < text.length()) {
				occurrenceIndex = StringSearch.indexOf2(text, oldValue, occurrenceIndex + i, ignoreCase);
			} else {
				return stringBuilder.append(text, start, text.length()).toString();
			}
		} while (occurrenceIndex > 0);

		return stringBuilder.append(text, start, text.length()).toString();
	}

	public static String replaceAllDefault(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
		if ((mask & 4) != 0) {
			ignoreCase = false;
		}
		return StringReplace.replaceAll(text, oldValue, newValue, ignoreCase);
	}
}

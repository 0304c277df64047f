/*
 * Finds substrings and single chars in a CharSequence. When the search is case-sensitive and the
 * text is a String, it uses String's own indexOf and lastIndexOf; otherwise it scans index by
 * index with CharComparison.charsEqual. The Default variants read an int mask whose set bits swap
 * arguments for defaults: bit 2 sets the start to the last index or uses the text as the missing
 * value, bit 4 turns off ignoreCase, and bit 16 forces a forward search.
 */
package app.text;

import collections.CharArraysKt;
import ranges.IntProgression;
import ranges.IntRange;
import ranges.Ranges;

class StringSearch extends StringReplace {

	public static final int lastIndex(CharSequence text) {
		return text.length() - 1;
	}

	public static final int indexOf2(CharSequence text, String string, int startIndex, boolean ignoreCase) {
		return (!ignoreCase && (text instanceof String)) ? ((String) text).indexOf(string, startIndex) : indexOfDefault(text, string, startIndex, text.length(), ignoreCase, false, 16, (Object) null);
	}

	private static final int indexOfImpl(CharSequence text, CharSequence other, int startIndex, int endIndex, boolean ignoreCase, boolean last) {
		IntProgression indices;

		if (!last) {
			// On a forward search, startIndex is raised to 0 and endIndex is capped at
			// text.length(), so an empty pattern can still match at the very end.
			indices = new IntRange(Ranges.coerceAtLeast(startIndex, 0), Ranges.coerceAtMost(endIndex, text.length()));
		} else {
			indices = Ranges.downTo(Ranges.coerceAtMost(startIndex, lastIndex(text)), Ranges.coerceAtLeast(endIndex, 0));
		}

		if ((text instanceof String) && (other instanceof String)) {

			int index = indices.getFirst();
			int last2 = indices.getLast();
			int step = indices.getStep();

			// An empty progression, such as a start beyond the end, skips the loop and returns -1.
			if (step >= 0 ? index <= last2 : index >= last2) {
				// Both ends of the progression are tried. String.regionMatches returns false
				// instead of throwing when the pattern would run past the end of text.
				while (!regionMatchesAt((String) other, 0, (String) text, index, other.length(), ignoreCase)) {
					if (index != last2) {
						index += step;
					} else {
						return -1;
					}
				}
				return index;
			}

		} else {

			int index2 = indices.getFirst();
			int last3 = indices.getLast();
			int step2 = indices.getStep();

			if (step2 >= 0 ? index2 <= last3 : index2 >= last3) {
				while (!regionMatchesChars(other, 0, text, index2, other.length(), ignoreCase)) {
					if (index2 != last3) {
						index2 += step2;
					} else {
						return -1;
					}
				}
				return index2;
			}
		}

		return -1;
	}

	public static int indexOfDefault(CharSequence text, CharSequence other, int startIndex, int endIndex, boolean ignoreCase, boolean last, int mask, Object marker) {
		return indexOfImpl(text, other, startIndex, endIndex, ignoreCase, (mask & 16) != 0 ? false : last);
	}

	public static final int lastIndexOfChar(CharSequence text, char ch, int startIndex, boolean ignoreCase) {
		return (!ignoreCase && (text instanceof String)) ? ((String) text).lastIndexOf(ch, startIndex) : lastIndexOfAny(text, new char[]{ch}, startIndex, ignoreCase);
	}

	public static int lastIndexOfCharDefault(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
		if ((mask & 2) != 0) {
			startIndex = lastIndex(text);
		}
		if ((mask & 4) != 0) {
			ignoreCase = false;
		}
		return lastIndexOfChar(text, ch, startIndex, ignoreCase);
	}

	public static final int lastIndexOfAny(CharSequence text, char[] chars, int startIndex, boolean ignoreCase) {
		if (!ignoreCase && chars.length == 1 && (text instanceof String)) {
			return ((String) text).lastIndexOf(CharArraysKt.single(chars), startIndex);
		}

		// Walks backwards from startIndex, capped at the last index. A negative start or an empty
		// text returns -1 at once.
		for (int index = Ranges.coerceAtMost(startIndex, lastIndex(text)); index >= 0; index--) {

			char charAtIndex = text.charAt(index);

			boolean charInArray = false;

			for (char c : chars) {
				if (CharComparison.charsEqual(c, charAtIndex, ignoreCase)) {
					charInArray = true;
					break;
				}
			}

			if (charInArray) {
				return index;
			}
		}

		return -1;
	}

	public static final boolean regionMatchesChars(CharSequence text, int thisOffset, CharSequence other, int otherOffset, int length, boolean ignoreCase) {

		// A negative offset, or a region running past the end of its sequence, counts as a
		// mismatch instead of raising an exception.
		if (otherOffset < 0 || thisOffset < 0 || thisOffset > text.length() - length || otherOffset > other.length() - length) {
			return false;
		}

		for (int index = 0; index < length; index++) {
			if (!CharComparison.charsEqual(text.charAt(thisOffset + index), other.charAt(otherOffset + index), ignoreCase)) {
				return false;
			}
		}

		return true;
	}

	public static final String substringAfter(String text, char delimiter, String missingDelimiterValue) {

		// Mask 6 sets bits 2 and 4, so the 0 passed here is replaced by the last index and the
		// search is case-sensitive. For "a.b.c" and '.', the index is 3 and the result is "c".
		int index = lastIndexOfCharDefault(text, delimiter, 0, false, 6, (Object) null);

		return index != -1 ? text.substring(index + 1, text.length()) : missingDelimiterValue;
	}

	public static String substringAfterDefault(String text, char delimiter, String missingDelimiterValue, int mask, Object marker) {
		if ((mask & 2) != 0) {
			missingDelimiterValue = text;
		}
		return StringSearch.substringAfter(text, delimiter, missingDelimiterValue);
	}
}

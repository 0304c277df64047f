/*
 * Compares two chars either exactly or, when ignoreCase is set, by their uppercase forms and then
 * by the lowercase of those uppercase forms.
 */
package app.text;

class CharComparison {

	public static final boolean charsEqual(char ch, char other, boolean ignoreCase) {

		if (ch == other) {
			return true;
		}

		if (!ignoreCase) {
			return false;
		}

		char thisUpper = Character.toUpperCase(ch);
		char otherUpper = Character.toUpperCase(other);

		if (thisUpper == otherUpper) {
			return true;
		}

		return Character.toLowerCase(thisUpper) == Character.toLowerCase(otherUpper);
	}
}

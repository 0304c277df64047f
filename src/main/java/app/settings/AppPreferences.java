/*
 * Declares no members of its own, so it behaves exactly as PreferenceBase.
 */
package app.settings;

import pref.PreferenceBase;

public class AppPreferences extends PreferenceBase
{
}

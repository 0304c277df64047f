/*
 * Declares no members of its own, so it behaves exactly as SettingsBase.
 */
package app.settings;

import core.SettingsBase;

public class DefaultSettings extends SettingsBase
{
}

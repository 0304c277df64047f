package biz.calnenex.team.touchprotector.notice;

import app.bridge.AndroidUtils;
import app.settings2.AppPrefs;

import biz.calnenex.team.android.AppContext;

/**
 * A notice the user can close for good ("notice_NAME_closed"). Its text is the string resource
 * "notice_NAME", NAME being the class's simple name.
 */
public class ClosableNotice {

    public String getName() {
        return getClass().getSimpleName();
    }

    public boolean isVisible() {
        return !AppPrefs.getBoolean("notice_" + getName() + "_closed");
    }

    /**
     * Whether the notice counts for the notification's and the overlay's notices alert.
     */
    public boolean isAlerted() {
        return isVisible();
    }

    public String getMessage() {
        AppContext context = AppContext.getInstance();
        return AndroidUtils.getString(context.getResources().getIdentifier("notice_" + getName(), "string", context.getPackageName()));
    }

    public void close() {
        AppPrefs.putBoolean("notice_" + getName() + "_closed", true);
    }
}

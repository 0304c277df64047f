/*
 * Wraps one command string that is read from or written to a bundle under a single extra key. The
 * command maps to a blurb string resource, and it counts as valid only when such a resource
 * exists, so the switch in blurbId decides both validity and the text shown.
 */
package tasker;

import android.os.Bundle;

import app.bridge.AndroidUtils;

import biz.calnenex.team.touchprotector.R;

/**
 * A Tasker/Locale command ("lock.lock", "lock.unlock", "lock.toggle" or "app.quit") and the
 * bundle that carries it.
 */
public class TaskerAction {

    private static final String EXTRA_COMMAND = "biz.calnenex.team.touchprotector.extra.COMMAND";

    private final String command;

    public TaskerAction(String command) {
        this.command = command;
    }

    public TaskerAction(Bundle bundle) {
        // A bundle without the extra yields a null command, which isValid then reports as false.
        this(bundle.getString(EXTRA_COMMAND));
    }

    public String getCommand() {
        return command;
    }

    public boolean isValid() {
        return blurbId() != 0;
    }

    private int blurbId() {
        // This guard is needed because a switch on a null String throws NullPointerException.
        if (command == null) return 0;
        switch (command) {
            case "lock.lock": return R.string.tasker_lock_lock;
            case "lock.unlock": return R.string.tasker_lock_unlock;
            case "lock.toggle": return R.string.tasker_lock_toggle;
            case "app.quit": return R.string.tasker_app_quit;
            default: return 0;
        }
    }

    public String getBlurb() {
        return AndroidUtils.getString(blurbId());
    }

    public Bundle getResultBundle() {
        Bundle bundle = new Bundle();
        // The command is written back unchanged, invalid or null values included, so the bundle
        // rebuilds an equal TaskerAction.
        bundle.putString(EXTRA_COMMAND, command);
        return bundle;
    }
}

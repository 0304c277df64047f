package biz.calnenex.team.touchprotector.nolockapps;

import app.settings2.AppPrefs;

/**
 * The no-lock apps: package names in AppPrefs "no_lock_apps", separated by commas, spaces or
 * lines, as the settings screen stores them.
 */
public class NoLockApps {

    private static final NoLockApps instance = new NoLockApps();

    public static NoLockApps getInstance() {
        return instance;
    }

    /**
     * @return the listed app of this package, or null
     */
    public NoLockApp find(String packageName) {
        if (packageName == null) return null;
        for (String listed : AppPrefs.getString("no_lock_apps").split("[\\s,]+")) {
            if (listed.equals(packageName)) return new NoLockApp(listed);
        }
        return null;
    }
}

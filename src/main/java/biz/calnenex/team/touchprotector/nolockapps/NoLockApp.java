package biz.calnenex.team.touchprotector.nolockapps;

/**
 * An app in front of which no lock is taken or kept.
 */
public class NoLockApp {
    public final String packageName;
    public boolean enabled = true;

    NoLockApp(String packageName) {
        this.packageName = packageName;
    }
}

package biz.calnenex.team.touchprotector.lfd;

import app.billing.DonationManager;

/**
 * What runs app-wide in the main process, started once by CustomApplication.
 */
public class LockFeatures {

    private static final LockFeatures instance = new LockFeatures();

    public static LockFeatures getInstance() {
        return instance;
    }

    public void start() {
        DonationManager.getInstance().start();
    }
}

package biz.calnenex.team.touchprotector.log;

import android.util.Log;

/**
 * Debug log of states, requests and refusals. Goes through android.util.Log, which AppContext's
 * silencing of System.out leaves alone; safe from any thread.
 */
public class AppLog {

    private static final AppLog instance = new AppLog();

    public static AppLog getInstance() {
        return instance;
    }

    public void debug(String message) {
        Log.d("TouchProtector", message);
    }
}

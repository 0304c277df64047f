package biz.calnenex.team.touchprotector.lfd;

import app.settings2.AppPrefs;

/**
 * Makes a design current by its key (see PreviewSettings).
 */
public class CurrentDesign {

    private static final CurrentDesign instance = new CurrentDesign();

    public static CurrentDesign getInstance() {
        return instance;
    }

    public void setDesign(String key) {
        AppPrefs.putString("lock_frame_design", key);
        PreviewSettings.getInstance().refresh();
    }
}

/*
 * Keeps a fixed list of closable notices and reads each notice's closed flag on every call, so
 * counts and visible lists are never cached and always match the stored preferences. Closing
 * should go through close(...) here rather than on the notice itself, so that the RAM flag
 * "Notice.Updated" is set along with the stored flag.
 */
package biz.calnenex.team.touchprotector.notice;

import app.settings2.RamPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The app's notices. Closing one pulses RamPrefs "Notice.Updated".
 */
public class NoticeManager {

    public static void putDefaults(Map<String, String> defaults) {
        // Seeds the RAM flag as "false"; close() is what sets it to true.
        defaults.put("Notice.Updated", "false");
    }

    private static final NoticeManager instance = new NoticeManager();

    public static NoticeManager getInstance() {
        return instance;
    }

    /**
     * Arrays.asList gives a fixed-size list, so notices can only be added or removed by editing
     * this line, never at run time.
     */
    private final List<ClosableNotice> notices = Arrays.asList(new OreoNotice());

    /**
     * The number of alerted notices.
     */
    public int getCount() {
        int count = 0;
        for (ClosableNotice notice : notices) {
            if (notice.isAlerted()) count++;
        }
        return count;
    }

    public List<ClosableNotice> getVisibleNotices() {
        List<ClosableNotice> visible = new ArrayList<>();
        for (ClosableNotice notice : notices) {
            if (notice.isVisible()) visible.add(notice);
        }
        return visible;
    }

    public void close(ClosableNotice notice) {
        notice.close();
        RamPrefs.setBoolean("Notice.Updated", true);
    }
}

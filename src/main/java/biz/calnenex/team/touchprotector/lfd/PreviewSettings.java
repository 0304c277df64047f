package biz.calnenex.team.touchprotector.lfd;

import android.graphics.drawable.Drawable;

import app.settings2.AppPrefs;
import app.veldavan.CustomDesignSource;
import app.veldavan.PresetDesignSource;
import app.veldavan.DesignSource;

/**
 * The current design, resolved from its key in AppPrefs "lock_frame_design": "preset:N",
 * "custom:NAME" or "PACKAGE:DESIGN". A key whose design is gone falls back to the default.
 */
public class PreviewSettings {

    private static PreviewSettings instance;

    public static PreviewSettings getInstance() {
        if (instance == null) {
            instance = new PreviewSettings();
            instance.refresh();
        }
        return instance;
    }

    private String key;
    private String name;
    private Drawable background;

    /**
     * Reloads the design from the stored key.
     */
    public void refresh() {
        if (!load(AppPrefs.getString("lock_frame_design"))) {
            load(AppPrefs.getDefault("lock_frame_design"));
        }
    }

    private boolean load(String designKey) {
        DesignSource source;
        int index;
        try {
            if (designKey.startsWith("preset:")) {
                source = PresetDesignSource.getInstance();
                index = Integer.parseInt(designKey.substring(7));
            } else if (designKey.startsWith("custom:")) {
                CustomDesignSource custom = CustomDesignSource.getInstance();
                source = custom;
                index = custom.indexOfFrame(designKey);
            } else {
                int colon = designKey.indexOf(':');
                PackageDesignSource pkg = new PackageDesignSource(designKey.substring(0, colon));
                source = pkg;
                index = pkg.indexOfDesign(designKey.substring(colon + 1));
            }
        } catch (Exception e) {
            // unparsable key, or a design package that is gone or refused
            return false;
        }
        if (index < 0 || index >= source.getCount()) return false;
        key = designKey;
        name = source.getTitle(index);
        background = source.getThumbnail(index);
        return true;
    }

    public String getDesignKey() {
        return key;
    }

    public String presetId() {
        return key;
    }

    public String designName() {
        return name;
    }

    /**
     * The design's image at the stored opacity ("lock_frame_opacity", percent), or null.
     */
    public Drawable getBackground() {
        if (background != null) background.setAlpha(AppPrefs.getInt("lock_frame_opacity") * 255 / 100);
        return background;
    }
}

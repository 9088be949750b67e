/*
 * Application class that also holds app-wide definitions and lookups as statics. Package questions
 * go through the Context's PackageManager, and failures come back as false, -1 or an empty string
 * rather than exceptions. The LGPref enum lists every setting with its display name, value type,
 * defaults, inclusive min/max and pro and holiday flags. LGImportData looks prefs up by ordinal,
 * so the order of the constants is part of the share format. A process-wide recent theme title is
 * kept in a static field with get, set and clear methods.
 */
package com.allarix.photile;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PhotileApp extends Application {

    public static final String
        TAG = "TAG",
        STORAGE_DIR = "PhotilePics";

    public static String
        PACKAGE_PHOTILE_PRO = "com.allarix.photilepro",
        PACKAGE_LIGHT_GRID_HOLIDAY_THEMES = "com.allarix.lightgrid.icons";

    public static boolean isIconPackageInstalled(Context c) {
        return false;
    }

    /**
     * Pro is decided by this app's own package name, not by checking for another installed
     * package. If the name can't be read it is empty, and the result is false.
     */
    public static boolean isPro(Context c) {
        return getPackageName(c).equals(PACKAGE_PHOTILE_PRO);
    }

    /**
     * Looks the package up with no extra flags; NameNotFoundException means the package is not
     * installed.
     */
    public static boolean isPackageInstalled(Context context, String packagePath) {
        PackageManager pm = context.getPackageManager();
         try {
             PackageInfo packageInfo = pm.getPackageInfo(packagePath, 0);
             return packageInfo != null;
        } catch (PackageManager.NameNotFoundException exception) {
             return false;
         }
    }

    /**
     * Returns -1 when any step of the lookup throws.
     */
    public static int getVersionCode(Context c) {
        int result = -1;
        try {
            String app_package = c.getApplicationInfo().packageName;
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(app_package, PackageManager.GET_META_DATA);
            result = pInfo.versionCode;
        } catch (Exception e) { e.printStackTrace(); }

        return result;
    }

    /**
     * Returns an empty string when the application info can't be read.
     */
    public static String getPackageName(Context c) {
        String result = "";
        try {
            result = c.getApplicationInfo().packageName;
        } catch (Exception e) { e.printStackTrace(); }

        return result;
    }

    /**
     * Each icon carries a rotate flag, a display name used in import summaries, and its float[][]
     * data.
     */
    public enum LGIcon {
        ;

        LGIcon(boolean rotate, String name, float[][] data) {
            this.rotate = rotate;
            this.data = data;
            this.name = name;
        }

        public boolean rotate;
        public float[][] data;
        public String name;
    }

    /**
     * Value type codes for LGPref.type. LGImportData decodes the first four, reading three bytes
     * for a colour and one for an int, list or bool, and reading none for PREF_TYPE_STRING.
     */
    public static final int
        PREF_TYPE_INT = 0,
        PREF_TYPE_STRING_LIST = 1,
        PREF_TYPE_STRING_COLOR = 2,
        PREF_TYPE_BOOL = 3,
        PREF_TYPE_STRING = 4;

    /**
     * Import data addresses these constants by ordinal, so inserting or reordering them changes
     * which setting an encoded index means. Every entry has holiday set to false, so of the two
     * flags only pro can mark an imported entry as ignored.
     */
    public enum LGPref {
        SHARED_PREFS_TILE_IMAGE ("Tile Image", PREF_TYPE_STRING, 999, "", false, 0, 100, false, false, true),
        SHARED_PREFS_SHAPE_TYPE ("Tile Shape", PREF_TYPE_STRING_LIST, 999, "1", false, 0, 6, true, false, true),
        /**
         * Example: Tile Size is an int pref with default 100 and inclusive range 40..200, and it
         * is not pro-only. An imported value outside that range is reported and dropped.
         */
        SHARED_PREFS_SQUARE_WIDTH ("Tile Size", PREF_TYPE_INT, 100, "", false, 40, 200, false, false, true),
        SHARED_PREFS_ROUND_RECT_RADIUS ("Corner Radius", PREF_TYPE_INT, 10, "", true, 0, 100, true, false, true),
        SHARED_PREFS_SQUARE_SPACE ("Gap Size", PREF_TYPE_INT, 10, "", false, 0, 100, false, false, true),
        SHARED_PREFS_SHOW_SHADOWS ("Show Shadows", PREF_TYPE_BOOL, 999, "", true, 0, 100, false, false, true),
        SHARED_PREFS_COLOR_BACK ("Background Color", PREF_TYPE_STRING_COLOR, 999, "#ffffff", false, 0, 100, false, false, true),
        SHARED_PREFS_OFFER_CROP ("Offer Crop", PREF_TYPE_BOOL, 999, "", true, 0, 100, true, false, false),
        SHARED_PREFS_CROP_SCALE ("Crop Scale", PREF_TYPE_INT, 100, "", true, 0, 100, true, false, true),
        SHARED_PREFS_CROP_OFFSET_X ("Crop Offset X", PREF_TYPE_INT, 50, "", true, 0, 100, true, false, true),
        SHARED_PREFS_CROP_OFFSET_Y ("Crop Offset Y", PREF_TYPE_INT, 50, "", true, 0, 100, true, false, true),
        SHARED_PREFS_SHIFT_AMOUNT ("Screen Shift", PREF_TYPE_INT, 1, "", false, 0, 4, false, false, true),
        SHARED_PREFS_FADE_TILES ("Fade Tiles", PREF_TYPE_BOOL, 999, "", true, 0, 100, false, false, true),
        SHARED_PREFS_FADE_LIMIT ("Fade Limit", PREF_TYPE_INT, 50, "", false, 0, 100, false, false, true),
        SHARED_PREFS_FPC_BASE ("Fade Speed", PREF_TYPE_INT, 10, "", false, 1, 180, false, false, true),
        SHARED_PREFS_FPC_RANGE ("Fade Randomness", PREF_TYPE_INT, 90, "", false, 0, 180, false, false, true),
        SHARED_PREFS_SLIDE_SHAPES ("Slide Tiles", PREF_TYPE_BOOL, 999, "", false, 0, 100, false, false, true),
        SHARED_PREFS_SLIDE_FREQUENCY ("Slide Frequency", PREF_TYPE_INT, 20, "", false, 0, 100, false, false, true),
        SHARED_PREFS_SLIDE_TIME ("Slide Speed", PREF_TYPE_INT, 30, "", false, 2, 100, false, false, true),
        SHARED_PREFS_TOUCH_ENABLED ("Touch Enabled", PREF_TYPE_BOOL, 999, "", true, 0, 100, false, false, true),
        SHARED_PREFS_TOUCH_AMOUNT ("Touch Effect Amount", PREF_TYPE_INT, 30, "", true, 0, 100, false, false, true),
        SHARED_PREFS_TOUCH_LIGHT_UP ("Brighten", PREF_TYPE_BOOL, 999, "", true, 0, 100, false, false, true),
        SHARED_PREFS_TOUCH_EFFECT_TIME ("Effect Time", PREF_TYPE_INT, 20, "", false, 4, 60, false, false, true),
        SHARED_PREFS_TOUCH_WAVES_ENABLED ("Touch Waves", PREF_TYPE_BOOL, 999, "", true, 0, 100, false, false, true),
        SHARED_PREFS_TOUCH_RAIN_FREQ ("Raindrop Frequency", PREF_TYPE_INT, 0, "", false, 0, 100, false, false, true),
        SHARED_PREFS_TOUCH_WAVE_SPEED ("Wave Speed", PREF_TYPE_INT, 5, "", false, 1, 30, false, false, true),
        SHARED_PREFS_TOUCH_WAVE_DISTANCE ("Wave Distance", PREF_TYPE_INT, 3, "", false, 1, 100, false, false, true),
        SHARED_PREFS_FPS ("FPS", PREF_TYPE_INT, 60, "", false, 10, 100, false, false, false),
        SHARED_PREFS_SLIDE_JUMBLE ("Slider Jumble", PREF_TYPE_BOOL, 999, "", false, 0, 100, true, false, true),
        SHARED_PREFS_SLIDE_PUZZLE ("Slider Puzzle", PREF_TYPE_BOOL, 999, "", false, 0, 100, true, false, true),
        SHARED_PREFS_SLIDE_PUZZLE_FREQUENCY ("Missing Tiles", PREF_TYPE_INT, 5, "", false, 1, 50, false, false, true),
        SHARED_PREFS_SLIDE_SHOW ("Slide Show", PREF_TYPE_BOOL, 999, "", false, 0, 100, false, false, false),
        SHARED_PREFS_SLIDE_SHOW_INTERVAL ("Slide Show Interval", PREF_TYPE_STRING_LIST, 999, "2", false, 0, 100, false, false, false),
        SHARED_PREFS_SLIDE_SHOW_RANDOM_COLOR ("Random Color", PREF_TYPE_BOOL, 999, "", true, 0, 100, false, false, false);

        /**
         * Argument order matters: defInt, defString and defBool each apply only to the type that
         * uses them. During import, min and max are checked only for int and list prefs.
         */
        LGPref(String name, int type, int defInt, String defString, boolean defBool, int min, int max, boolean pro, boolean holiday, boolean randomizable) {
            this.name = name;
            this.type = type;
            this.defInt = defInt;
            this.defString = defString;
            this.defBool = defBool;
            this.min = min;
            this.max = max;
            this.pro = pro;
            this.holiday = holiday;
            this.randomizable = randomizable;
        }

        public String name;
        public int type;
        public int defInt;
        public String defString;
        public boolean defBool;
        public int min;
        public int max;
        public boolean pro;
        public boolean holiday;
        public boolean randomizable;
    }

    /**
     * Process-wide static state shared by every caller. It starts empty, and clearRecentThemeTitle
     * restores that empty value.
     */
    private static String RECENT_THEME_TITLE = "";

    public static String getRecentThemeTitle() {
        return RECENT_THEME_TITLE;
    }

    public static void setRecentThemeTitle(String t) {
        RECENT_THEME_TITLE = t;
    }

    public static void clearRecentThemeTitle() {
        RECENT_THEME_TITLE = "";
    }
}

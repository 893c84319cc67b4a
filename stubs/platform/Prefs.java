// Stand-in for the maker's platform library (not the real package): game preferences kept in
// libGDX Preferences, so values persist between runs.
package platform;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

public class Prefs {
    public static final String name = "app.solitaire";

    static Preferences get() {
        return Gdx.app.getPreferences(name);
    }

    public static int getInteger(String key, int defaultValue) {
        return get().getInteger(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return get().getLong(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return get().getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return get().getBoolean(key, defaultValue);
    }

    public static void putInteger(String key, int value) {
        get().putInteger(key, value);
    }

    public static void putLong(String key, long value) {
        get().putLong(key, value);
    }

    public static void putString(String key, String value) {
        get().putString(key, value);
    }

    public static void putBoolean(String key, boolean value) {
        get().putBoolean(key, value);
    }

    public static void flush() {
        get().flush();
    }
}

// Stand-in for the maker's platform library (not the real package): library settings kept in
// the same libGDX Preferences as Prefs.
package platform;

public class Settings {
    public static int getInt(String key, int defaultValue) {
        return Prefs.getInteger(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        Prefs.putInteger(key, value);
    }

    public static void flush() {
        Prefs.flush();
    }
}

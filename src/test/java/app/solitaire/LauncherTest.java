/*
 * Checks that the desktop configuration from DesktopLauncher.createConfig keeps preferences in a
 * local ".prefs/" folder, reading the backend's private settings through reflection.
 */
package app.solitaire;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

public class LauncherTest {
    /** Preferences must sit in the working directory with the saves, not in the user's home. **/
    @Test
    public void preferencesGoBesideTheSaves() throws Exception {
        Lwjgl3ApplicationConfiguration config = DesktopLauncher.createConfig("Klondike");
        // The folder alone is not enough: with another file type the same ".prefs/" would resolve
        // somewhere else, so both settings are checked.
        assertEquals(".prefs/", read(config, "preferencesDirectory"));
        assertEquals(FileType.Local, read(config, "preferencesFileType"));
    }

    private static Object read(Lwjgl3ApplicationConfiguration config, String name) throws Exception {
        // The backend keeps these package-private; it reads them when it opens the preferences
        Field field = Lwjgl3ApplicationConfiguration.class.getDeclaredField(name);
        // getDeclaredField finds the field but leaves the access check in place; without
        // setAccessible the get below throws IllegalAccessException.
        field.setAccessible(true);
        return field.get(config);
    }
}

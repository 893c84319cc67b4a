// Stand-in for the maker's platform library (not the real package): answers for a desktop
// run, read from libGDX.
package platform;

import common.Dialogs;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class Device {
    public static boolean isDesktop() {
        return Gdx.app.getType() == Application.ApplicationType.Desktop
                || Gdx.app.getType() == Application.ApplicationType.HeadlessDesktop;
    }

    public static boolean isMobile() {
        return Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS;
    }

    public static boolean isAndroid() {
        return Gdx.app.getType() == Application.ApplicationType.Android;
    }

    // Only an Android build can come from a store; the desktop build is not from Google Play.
    public static boolean isGooglePlay() {
        return isAndroid();
    }

    public static String getPlatform() {
        return Gdx.app.getType().name();
    }

    public static boolean isDebug() {
        return Boolean.getBoolean("solitaire.debug");
    }

    public static boolean prefersSmallFont() {
        return isDesktop();
    }

    public static int getWidth() {
        return Gdx.graphics.getWidth();
    }

    public static int getHeight() {
        return Gdx.graphics.getHeight();
    }

    public static int getScreenWidth() {
        return Gdx.graphics.getWidth();
    }

    public static int getScreenHeight() {
        return Gdx.graphics.getHeight();
    }

    // The sizes above are read from Gdx.graphics on every call, so there is nothing to refresh.
    public static void updateScreenSize() {
    }

    public static void log(String message) {
        System.out.println(message);
    }

    public static void logException(Throwable e) {
        e.printStackTrace();
    }

    public static String readFile(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    public static void runOnUiThread(Runnable runnable) {
        Gdx.app.postRunnable(runnable);
    }

    public static void requestReview() {
        log("Review requested");
    }

    public static void showOptionsDialog(ArrayList<String> labels, ArrayList<Callback> callbacks) {
        Dialogs.show(Dialogs.options(labels, callbacks));
    }

    public static void showOptionsMenu(ArrayList<String> labels, ArrayList<Callback> callbacks, Object controller) {
        showOptionsDialog(labels, callbacks);
    }
}

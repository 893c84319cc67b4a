/*
 * Collects static helpers for the game: downloading a URL to a file, formatting times, timing in
 * debug builds, menus, dialogs and sharing. Most calls forward to the Platform stored by
 * setBackend, and those without a null check need setBackend to have run first or they throw
 * NullPointerException; trackEvent, trackScreen and getDefaultOffset tolerate a missing backend.
 * Sharing records an analytics event, then copies the text to the clipboard and shows it in a
 * dialog.
 */
package app.solitaire;

import analytics.Analytics;
import assets.Assets;
import common.Dialogs;
import platform.Callback;
import platform.Device;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.apache.commons.io.FileUtils;

public class Util extends Assets {
    public static Hashtable<String, Long> timers = new Hashtable<>();
    public static Hashtable<String, Object> cache = new Hashtable<>();
    public static Platform backend = null;

    /**
     * Any response other than 200 disconnects and throws an IOException naming the code, which
     * loadMoreApps catches to fall back to cached data; on 200 the body is streamed into the file.
     */
    public static void downloadToFile(URL sourceUrl, File targetFile) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) sourceUrl.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("apikey", "YOUR_API_KEY".replace("d", ""));
        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream inputStream = connection.getInputStream();
            FileUtils.copyInputStreamToFile(inputStream, targetFile);
        } else {
            connection.disconnect();
            throw new IOException("Error reading from URL. Response code " + responseCode);
        }
    }

    public static Vector2 getBoardOffset() {
        return backend.getBoardOffset();
    }

    public static Vector2 getSlotOffset() {
        return backend.getSlotOffset();
    }

    public static Object getCachedValue(String key) {
        return cache.get(key);
    }

    public static Vector2 getDefaultOffset() {
        // Returns Vector2.Zero when no backend is set; that constant is shared, so callers must
        // not modify it.
        return backend != null ? backend.getDefaultOffset() : Vector2.Zero;
    }

    /**
     * Takes seconds: 125 gives "2:05", with seconds padded to two digits and minutes unpadded.
     */
    public static String formatTime(long time) {
        long mins = time / 60;
        long seconds = time % 60;
        return mins + ":" + String.format("%02d", seconds);
    }

    public static Vector2 getDragOffset() {
        return backend.getDragOffset();
    }

    public static void pauseGame() {
        backend.pauseGame();
    }

    public static void resumeGame() {
        backend.resumeGame();
    }

    public static void setBackend(Platform backend) {
        Util.backend = backend;
    }

    public static boolean isReady() {
        return backend.isReady();
    }

    public static void trackEvent(String event) {
        if (backend != null) {
            backend.trackEvent(event);
        }
    }

    public static void trackScreen(String name) {
        if (backend != null) {
            backend.trackScreen(name);
        }
    }

    public static void showAd() {
        backend.showAd();
    }

    public static void hideAd() {
        backend.hideAd();
    }

    // first call starts a timer for the key, the second logs the elapsed time
    public static void logTiming(String key) {
        // Outside debug builds nothing is recorded, so no timer starts and no log is written.
        if (Device.isDebug()) {
            if (timers.containsKey(key)) {
                long startTime = timers.get(key);
                long endTime = System.currentTimeMillis();
                // The log divides by 1000, so 1500 ms prints "1.5s".
                long elapsedMillis = endTime - startTime;
                Device.log(key + ": " + (elapsedMillis / 1000f) + "s");
                // Removing the key lets the next call with it start a new timer.
                timers.remove(key);
            } else {
                timers.put(key, System.currentTimeMillis());
            }
        }
    }

    public static void saveState() {
        backend.saveState();
    }

    public static final String[] menuItems = {"New Game", "Undo", "Hint", "Tutorial", "Challenge Info",
            "Import Challenge Link", "Import Game File", "Card Style", "Touch Mode", "Touch Sensitivity", "Remove Ads",
            "Restore Purchases", "More Apps", "About"};

    /** Each menu choice runs through the game's handleAction. **/
    public static void showMenu() {
        ArrayList<String> labels = new ArrayList<>(Arrays.asList(menuItems));
        ArrayList<Callback> actions = new ArrayList<>();
        // Each action captures its own label, and labels and actions are built in the same order,
        // so index i of each belongs to the same menu item.
        for (String label : labels) {
            actions.add(SolitaireGame.instance.toCallback(() -> SolitaireGame.instance.handleAction(label)));
        }
        Device.showOptionsDialog(labels, actions);
    }

    /**
     * Same call as closeDialogs.
     */
    public static void hideMenu() {
        Dialogs.closeAll();
    }

    public static void closeDialogs() {
        Dialogs.closeAll();
    }

    public static void showWinScreen() {
        SolitaireGame.instance.showWinOptions();
    }

    /**
     * Records the stats-share event with the text before sharing it; shareChallengeLink does the
     * same with its own event and title.
     */
    public static void shareText(String text) {
        Analytics.record(AnalyticsEvents.shareStats, text);
        share("Share Stats", text);
    }

    public static void shareChallengeLink(String link) {
        Analytics.record(AnalyticsEvents.shareChallengeGame, link);
        share("Challenge a Friend", link);
    }

    /** On the desktop, sharing copies the text to the clipboard and shows it. **/
    public static void share(String title, String text) {
        Gdx.app.getClipboard().setContents(text);
        Dialogs.show(Dialogs.message(title, "Copied to the clipboard:\n" + text));
    }

    /**
     * Looks the name up in the shared cache, returning null when absent.
     */
    public static Object getController(String name) {
        return getCachedValue(name);
    }
}

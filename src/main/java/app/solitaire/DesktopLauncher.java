/*
 * Starts the desktop game. It can point the more-apps downloads elsewhere from a system property,
 * registers itself with Util as the platform backend, builds SolitaireGame with hasMouse true, and
 * opens a 960 x 720 window titled with the game's name. The Platform calls then go straight to the
 * game, to analytics or to the ad manager. On desktop every offset is zero.
 */
package app.solitaire;

import ads.AdManager;
import ads.AdType;
import analytics.Analytics;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;

/**
 * The desktop start: opens the game window, run with assets/ as the working directory, and
 * answers the game's platform calls.
 */
public class DesktopLauncher implements Platform {
    public SolitaireGame game;

    public static void main(String[] args) {
        // An empty property, the default, leaves the more-apps URLs unchanged.
        String server = System.getProperty("solitaire.moreApps", "");
        if (!server.isEmpty()) {
            pointMoreAppsAt(server);
        }
        DesktopLauncher launcher = new DesktopLauncher();
        // The backend is registered before the game is built and before the window opens.
        Util.setBackend(launcher);
        // Assigned before the window opens, since the Platform methods here all read game.
        launcher.game = new SolitaireGame(true);
        new Lwjgl3Application(launcher.game, createConfig(launcher.game.appName));
    }

    /** Points the more-apps downloads at another server, such as the stand-in in stubs/. **/
    static void pointMoreAppsAt(String server) {
        // server is used as a plain prefix, so it needs its trailing slash: "x/" gives
        // "x/moreApps.txt".
        MoreApps.moreAppsUrl = server + "moreApps.txt";
        MoreApps.versionUrl = server + "moreAppsVersion.txt";
        MoreApps.iconsUrl = server + "icons/";
        MoreApps.houseAdsUrl = server + "house_ads/";
    }

    static Lwjgl3ApplicationConfiguration createConfig(String title) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle(title);
        config.setWindowedMode(960, 720);
        // Preferences live in the working directory, beside the saves they describe
        config.setPreferencesConfig(".prefs/", Files.FileType.Local);
        return config;
    }

    @Override
    public Vector2 getBoardOffset() {
        // Each offset call returns a new zero vector, so callers may change it freely.
        return new Vector2();
    }

    @Override
    public Vector2 getSlotOffset() {
        return new Vector2();
    }

    @Override
    public Vector2 getDefaultOffset() {
        return new Vector2();
    }

    @Override
    public Vector2 getDragOffset() {
        return new Vector2();
    }

    @Override
    public void pauseGame() {
        game.pause();
    }

    @Override
    public void resumeGame() {
        game.resumeGame();
    }

    @Override
    public boolean isReady() {
        // True only once create has run all its start-up steps.
        return game.initialized;
    }

    @Override
    public void trackEvent(String event) {
        Analytics.record(new Analytics.Event(event));
    }

    @Override
    public void trackScreen(String name) {
        // The screen name is recorded as the event's value.
        Analytics.record(new Analytics.Event("screen"), name);
    }

    @Override
    public void showAd() {
        AdManager.show(AdType.BANNER);
    }

    @Override
    public void hideAd() {
        AdManager.hide(AdType.BANNER);
    }

    @Override
    public void saveState() {
        game.saveGame();
    }
}

/*
 * Lists what the game asks its platform backend for: four layout offsets, pausing and resuming,
 * readiness, analytics, ads and saving. DesktopLauncher answers these calls on desktop.
 */
package app.solitaire;

import com.badlogic.gdx.math.Vector2;

/**
 * What the platform backend answers for Util.
 */
public interface Platform {
    Vector2 getBoardOffset();

    Vector2 getSlotOffset();

    Vector2 getDefaultOffset();

    Vector2 getDragOffset();

    void pauseGame();

    void resumeGame();

    boolean isReady();

    void trackEvent(String event);

    void trackScreen(String name);

    void showAd();

    void hideAd();

    void saveState();
}

/*
 * Turns each game event into an analytics record. Every public method passes a fixed event name
 * and its own arguments, in order, to record, which builds the Analytics.Event. The enums name how
 * a game ended and where an imported game came from, and they reach analytics as values.
 */
package app.solitaire;

import analytics.Analytics;

/**
 * Game events, each recorded with its values through analytics.
 */
public class GameEvents {
    public enum EndReason {
        QUIT, WIN, LOSE
    }

    public enum InputSource {
        FILE, LINK
    }

    /**
     * values keep call order, so each event's value positions follow its method's parameters.
     */
    static void record(String name, Object... values) {
        Analytics.record(new Analytics.Event(name), values);
    }

    public static void gameStarted(EndReason previousEnd, boolean imported) {
        record("game_started", previousEnd, imported);
    }

    public static void gameEnded(EndReason reason, boolean imported) {
        record("game_ended", reason, imported);
    }

    public static void gameWon(int score, int moves, long time, int undoCount, int hintCount) {
        record("game_won", score, moves, time, undoCount, hintCount);
    }

    public static void gameLost(int score, int moves, long time, int undoCount, int hintCount) {
        record("game_lost", score, moves, time, undoCount, hintCount);
    }

    public static void gameImported(InputSource source) {
        record("game_imported", source);
    }

    public static void cardStyleChanged(String previousStyle, String style) {
        record("card_style_changed", previousStyle, style);
    }

    public static void touchModeChanged(InputMode previousMode, InputMode mode) {
        record("touch_mode_changed", previousMode, mode);
    }

    public static void tutorialStarted(boolean fromSettings) {
        record("tutorial_started", fromSettings);
    }

    public static void tutorialCompleted(boolean fromSettings) {
        record("tutorial_completed", fromSettings);
    }

    /**
     * stepIndex records the tutorial step at which the skip came.
     */
    public static void tutorialSkipped(boolean fromSettings, int stepIndex) {
        record("tutorial_skipped", fromSettings, stepIndex);
    }

    /**
     * Takes no values, so only the event name is recorded.
     */
    public static void tutorialDeclined() {
        record("tutorial_declined");
    }
}

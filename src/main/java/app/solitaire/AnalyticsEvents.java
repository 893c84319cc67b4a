/*
 * Holds the app's analytics events as static constants, built when the class is first initialized;
 * calling the empty init() forces that initialization early.
 */
package app.solitaire;

import analytics.Analytics;

public class AnalyticsEvents extends Analytics.Event {
    public static Analytics.Event newGame = new Analytics.Event("new_game");
    public static Analytics.Event shareChallengeGame = new Analytics.Event("share_challenge_game");
    public static Analytics.Event shareStats = new Analytics.Event("share_stats");

    public static void init() {}

    protected AnalyticsEvents() {
        super(null);
    }
}

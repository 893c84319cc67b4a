// Stand-in for the maker's ad library (not the real package): no ad network is reached. Ads are
// enabled until removeAds(), preload makes an interstitial ready, and show only logs the ad.
package ads;

import platform.Device;

public class AdManager {
    static boolean enabled = true;
    static boolean gameReady = false;
    static boolean interstitialReady = false;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void removeAds() {
        enabled = false;
        Device.log("Ads removed");
    }

    public static void setGameReady(boolean ready) {
        gameReady = ready;
    }

    public static void preload() {
        interstitialReady = true;
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void show(AdType type) {
        if (!enabled) {
            return;
        }
        if (type == AdType.INTERSTITIAL) {
            interstitialReady = false;
        }
        Device.log("Ad shown: " + type);
    }

    public static void hide(AdType type) {
        Device.log("Ad hidden: " + type);
    }
}

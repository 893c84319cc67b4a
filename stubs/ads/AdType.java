// Stand-in for the maker's ad library (not the real package).
package ads;

public enum AdType {
    BANNER, INTERSTITIAL
}

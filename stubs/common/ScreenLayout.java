// Stand-in for the maker's layout library (not the real package).
package common;

public class ScreenLayout {
    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }
}

/*
 * Two public fields with no checks; either one may be null.
 */
package app.solitaire;

/**
 * One entry of the more-apps list; id names its icon and house ad folders.
 */
public class MoreApp {
    public String id;
    public String name;
}

/*
 * A width and height pair, as returned by UiFactory.measureText.
 */
package app.solitaire;

public class Size {
    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float width;
    public float height;
}

package app.solitaire;

/**
 * Plain width and height pair; measureText returns a new one on each call.
 */
public class Size {
    public Size(float x, float y) {
        this.width = x;
        this.height = y;
    }

    public float width;
    public float height;
}

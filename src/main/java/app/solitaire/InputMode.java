/*
 * Lists the three ways cards can be moved by touch, each with a display label that setLabel may
 * replace.
 */
package app.solitaire;

public enum InputMode {
    TAP_OR_DRAG("Tap or Drag"),
    TAP_ONLY("Tap only"),
    DRAG_ONLY("Drag only");

    public String label;

    private InputMode(String label) {
        setLabel(label);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}

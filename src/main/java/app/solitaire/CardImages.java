/*
 * Maps card names to face drawables. CardTextures.setStyle fills the map, and getDrawable returns
 * null for a name it lacks.
 */
package app.solitaire;

import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.HashMap;

/**
 * Card face drawables of the current style, by names like "Queen of Hearts".
 */
public class CardImages {
    public static HashMap<String, TextureRegionDrawable> drawables = new HashMap<>();

    public static TextureRegionDrawable getDrawable(String name) {
        return drawables.get(name);
    }
}

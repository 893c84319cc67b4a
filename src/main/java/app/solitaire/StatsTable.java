/*
 * A Table taking its styles from the given skin, with no members of its own.
 */
package app.solitaire;

import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

/**
 * The Moves / Time / Score bar and its cells.
 */
public class StatsTable extends Table {
    public StatsTable(Skin skin) {
        super(skin);
    }
}

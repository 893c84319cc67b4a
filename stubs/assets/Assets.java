// Stand-in for the maker's asset library (not the real package).
package assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

public class Assets {
    public static FileHandle get(String path) {
        return Gdx.files.internal(path);
    }
}

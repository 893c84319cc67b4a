// Stand-in for the maker's file library (not the real package): libGDX file handles, local
// files relative to the working directory and internal ones to the assets.
package common;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class FileUtil {
    public static FileHandle local(String path) {
        return Gdx.files.local(path);
    }

    public static FileHandle internal(String path) {
        return Gdx.files.internal(path);
    }

    public static String readLocal(String path) {
        return local(path).readString("UTF-8");
    }

    public static void writeLocal(String data, String path) {
        local(path).writeString(data, false, "UTF-8");
    }

    public static String readInternal(String path) {
        return internal(path).readString("UTF-8");
    }

    public static TextureRegionDrawable toDrawable(TextureRegion region) {
        return new TextureRegionDrawable(region);
    }

    /** Screen pixels to inches, from the screen's pixels per inch. **/
    public static Vector2 toInches(Vector2 pixels) {
        return new Vector2(pixels.x / Gdx.graphics.getPpiX(), pixels.y / Gdx.graphics.getPpiY());
    }
}

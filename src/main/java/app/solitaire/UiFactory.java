/*
 * Builds labels, color drawables and fonts sized as a percentage of the screen. init must run
 * first: it stores the screen, takes its skin and generates the fonts, and later label creation
 * reads the static skin and fonts it leaves behind. Fonts are generated once from a TrueType file
 * at pixel sizes found by scaling a test label, and styled labels carry their font as user object
 * so measureText can lay out their text with the shared GlyphLayout.
 */
package app.solitaire;

import assets.Assets;
import platform.Device;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.ArrayList;

public class UiFactory {
    public static final Color white = Color.valueOf("ffffff");
    public static final Color lightText = Color.valueOf("ffffff");
    public static Skin skin;

    public static BaseScreen game;
    /**
     * Shared by every measureText call; its width and height are copied into a new Size, so later
     * calls do not change earlier results.
     */
    public static GlyphLayout glyphLayout = new GlyphLayout();
    public static BitmapFont fontTiny;
    public static BitmapFont fontSmall;
    public static BitmapFont fontMedium;
    public static BitmapFont fontLarge;
    public static BitmapFont fontXLarge;
    public static BitmapFont fontXXLarge;
    public static Label label = null;
    /**
     * When false, percentages are of the screen height alone instead of the larger screen side.
     */
    public static boolean useMaxDimension = true;

    public static float getMarginLarge() {
        return toScreenPercent(2);
    }

    public static float getMarginSmall() {
        return toScreenPercent(1);
    }

    public static Label createTextLabel(String text, boolean light) {
        return createStyledLabel(text, 5, light, fontMedium);
    }

    /**
     * The 1x1 texture goes into the caller's list, and the caller is responsible for disposing it.
     */
    public static TextureRegionDrawable createColorDrawable(Color color, ArrayList<Texture> textures) {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA4444);
        pixmap.setColor(color);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        textures.add(texture);
        pixmap.dispose();
        return new TextureRegionDrawable(new TextureRegion(texture));
    }

    public static int getFontSize(Label label) {
        // Multiplies the vertical font scale by 72 and rounds up: 0.5 gives 36, 0.51 gives 37.
        return (int) Math.ceil(label.getFontScaleY() * 72f);
    }

    public static float toScreenPercent(float percent) {
        Vector2 size = new Vector2(Device.getScreenWidth(), Device.getScreenHeight());
        // The result is cut to a whole number before return: 2 percent of a 1920 by 1080 screen is
        // 38.4, returned as 38.
        return (int)(((useMaxDimension ? Math.max(size.x, size.y) : size.y) * percent) / 100);
    }

    public static Skin getSkin() {
        return game.getSkin();
    }

    /**
     * Needs a label from createStyledLabel, whose user object is its font. When wrap is true,
     * the text wraps at the label's width.
     */
    public static Size measureText(Label label, boolean wrap) {
        BitmapFont font = (BitmapFont)label.getUserObject();
        if (wrap) {
            glyphLayout.setText(font, label.getText(), Color.BLACK, label.getWidth(), label.getLabelAlign(), wrap);
        } else {
            glyphLayout.setText(font, label.getText());
        }
        return new Size(glyphLayout.width, glyphLayout.height);
    }

    /**
     * game must be set before getSkin, which reads it, and the skin before loadFonts, whose test
     * labels use it.
     */
    public static void init(BaseScreen screen) {
        game = screen;
        skin = UiFactory.getSkin();
        loadFonts();
    }

    public static Label createScaledLabel(String text, float percent) {
        Label label = new Label(text, skin, "default");
        // A target of 40 pixels on a label naturally 20 high gives scale 2, doubling its size and
        // font scale.
        float scale = toScreenPercent(percent) / label.getHeight();
        label.setHeight(label.getHeight() * scale);
        label.setWidth(label.getWidth() * scale);
        label.setFontScale(scale);
        return label;
    }

    public static Label createStyledLabel(String text, float percent, boolean light, BitmapFont font) {
        Label label;
        Color color;
        if (light) {
            label = new Label(text, skin, "white");
            color = Color.WHITE;
        } else {
            label = new Label(text, skin, "default");
            color = Color.BLACK;
        }
        float scale = toScreenPercent(percent) / label.getHeight();
        label.setHeight(label.getHeight() * scale);
        label.setWidth(label.getWidth() * scale);
        // The style is copied so the new font and color do not alter the skin's shared style used
        // by other labels.
        Label.LabelStyle style = new Label.LabelStyle(label.getStyle());
        style.font = font;
        style.fontColor = color;
        label.setStyle(style);
        label.setUserObject(font);
        return label;
    }

    public static void loadFonts() {
        fontTiny = null;
        fontSmall = null;
        fontMedium = null;
        fontLarge = null;
        fontXLarge = null;
        fontXXLarge = null;
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Assets.get("shared_assets/FiraSans-Regular.ttf"));
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        // Six extra characters are appended to the generated character set so these fonts can draw
        // them.
        parameter.characters += "\u2022";
        parameter.characters += "\u03A9";
        parameter.characters += "\u03B2";
        parameter.characters += "\u03B1";
        parameter.characters += "\u2191";
        parameter.characters += "\u2193";
        parameter.minFilter = parameter.magFilter = Texture.TextureFilter.Linear;
        // Each size comes from a test label scaled to 4, 5 and 6 percent of the screen, converted
        // by getFontSize.
        parameter.size = getFontSize(UiFactory.createScaledLabel("Test String", 4));
        fontSmall = generator.generateFont(parameter);
        fontSmall.setColor(Color.BLACK);
        parameter.size = getFontSize(UiFactory.createScaledLabel("Test String", 5));
        fontMedium = generator.generateFont(parameter);
        fontMedium.setColor(Color.BLACK);
        // With this preference fontMedium becomes the same object as fontSmall, so disposing
        // either one disposes both.
        if (Device.prefersSmallFont()) {
            fontMedium.dispose();
            fontMedium = fontSmall;
        }
        parameter.size = getFontSize(UiFactory.createScaledLabel("Test String", 6));
        fontLarge = generator.generateFont(parameter);
        fontLarge.setColor(Color.BLACK);
        generator.dispose();
    }
}

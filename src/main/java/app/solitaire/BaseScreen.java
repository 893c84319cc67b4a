/*
 * Runs the libGDX lifecycle for the game. create builds one shared stage with a screen viewport, a
 * skin with a 72-px base font and a group for the table. It then calls the subclass hooks in a
 * fixed order: sounds, stage listener, game start, tutorial offer, and last onGameShown(false).
 * The stage, skin, game group and pixel textures are static, so other classes reach them through
 * BaseScreen. render clears to a fixed colour and advances the stage each frame, resume reports a
 * return through onGameShown(true), and dispose frees the stage and every loaded sound.
 */
package app.solitaire;

import assets.Assets;
import common.ScreenLayout;
import platform.Device;
import platform.Prefs;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application shell: stage, skin, sounds and the start-up order, with hooks the game fills.
 */
public abstract class BaseScreen implements ApplicationListener {
    /**
     * Static, so UiFactory, the test harness and other classes reach the one stage without a
     * reference to the screen; each create replaces it.
     */
    public static Stage stage;
    public static Skin skin;
    // Holds the piles and cards
    public static Group gameGroup;
    /**
     * Passed to every UiFactory.createColorDrawable call made here, so all those drawables share
     * this one list.
     */
    public static ArrayList<Texture> whitePixel = new ArrayList<>();
    /**
     * Filled from preferences in loadPreferences; while it is false, create offers the tutorial
     * right after the game starts.
     */
    public static boolean tutorialDone = false;
    public boolean hasMouse;
    public boolean sizeChanged = false;
    /**
     * Set only after all start-up steps and the tutorial offer, just before onGameShown;
     * DesktopLauncher.isReady reports it.
     */
    public boolean initialized = false;
    /**
     * Filled by loadSounds; onQuit disposes every value in it.
     */
    public HashMap<String, Sound> sounds = new HashMap<>();
    // Set by the game's layout; the game area is the window below the stats bar
    public float statsBarHeight = 0;

    public BaseScreen(boolean hasMouse) {
        this.hasMouse = hasMouse;
    }

    public abstract void startGame();

    public abstract void loadSounds();

    public abstract void offerTutorial();

    public abstract void requestRelayout();

    /**
     * resumed is false for the first showing from create and true for every call from resume.
     */
    public abstract void onGameShown(boolean resumed);

    public abstract void addStageListener();

    @Override
    public void create() {
        stage = new Stage(new ScreenViewport());
        // The true centres the camera, so stage coordinates start at the window's bottom-left
        // corner with one unit per pixel.
        stage.getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
        // The stage takes all input, so the listeners that addStageListener adds later receive it.
        Gdx.input.setInputProcessor(stage);
        skin = createSkin();
        gameGroup = new Group();
        stage.addActor(gameGroup);
        // UiFactory must be ready before addDialogStyles, which reads its small font and margin.
        UiFactory.init(this);
        addDialogStyles();
        // Preferences load before startGame, so tutorialDone is known by the check below.
        loadPreferences();
        loadSounds();
        addStageListener();
        startGame();
        if (!tutorialDone) {
            offerTutorial();
        }
        initialized = true;
        onGameShown(false);
    }

    /**
     * UiFactory turns a label's font scale into a point size as scale * 72, so the skin's base
     * font is 72 px.
     */
    public Skin createSkin() {
        Skin newSkin = new Skin();
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Assets.get("shared_assets/FiraSans-Regular.ttf"));
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = 72;
        BitmapFont font = generator.generateFont(parameter);
        // The generator is freed as soon as the one font is made; both label styles then share
        // that font and differ only in colour.
        generator.dispose();
        // addDialogStyles later adds more "default" entries, which the skin keeps apart because
        // they are of other style types.
        newSkin.add("default", new Label.LabelStyle(font, Color.BLACK));
        newSkin.add("white", new Label.LabelStyle(font, Color.WHITE));
        return newSkin;
    }

    /** Dialog styles use UiFactory's small font, so they are added once UiFactory is ready. **/
    public void addDialogStyles() {
        BitmapFont font = UiFactory.fontSmall;
        float pad = UiFactory.getMarginSmall();
        TextureRegionDrawable field = UiFactory.createColorDrawable(Color.WHITE, whitePixel);
        TextureRegionDrawable button = UiFactory.createColorDrawable(Color.valueOf("3a6ea5"), whitePixel);
        // Padding on both drawables gives text fields and buttons their inner margin: the small
        // margin left and right, half of it above and below. Example: a margin of 10 gives 10-px
        // sides and 5 px top and bottom.
        for (TextureRegionDrawable drawable : new TextureRegionDrawable[] {field, button}) {
            drawable.setLeftWidth(pad);
            drawable.setRightWidth(pad);
            drawable.setTopHeight(pad / 2);
            drawable.setBottomHeight(pad / 2);
        }
        skin.add("dialog", new Label.LabelStyle(font, Color.BLACK));
        skin.add("default", new Window.WindowStyle(font, Color.BLACK, UiFactory.createColorDrawable(Color.valueOf("e0e0e0"), whitePixel)));
        // The pressed look is the button colour tinted gray; the checked state is left null.
        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle(button, button.tint(Color.GRAY), null, font);
        buttonStyle.fontColor = Color.WHITE;
        skin.add("default", buttonStyle);
        // Arguments in order: font, text colour, a black cursor, the selection drawable, and the
        // white field as background.
        skin.add("default", new TextField.TextFieldStyle(font, Color.BLACK, UiFactory.createColorDrawable(Color.BLACK, whitePixel),
                UiFactory.createColorDrawable(Color.valueOf("a0c0ff"), whitePixel), field));
    }

    public void loadPreferences() {
        // A missing key counts as not done, so a first start offers the tutorial.
        tutorialDone = Prefs.getBoolean("TutorialDone", false);
    }

    @Override
    public void render() {
        Gdx.gl.glClearColor(0.1f, 0.4f, 0.2f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // act runs actions before draw, so each frame shows their latest state.
        stage.act();
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Recentres the camera so the stage stays one unit per pixel at the new size.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        onGameShown(true);
    }

    @Override
    public void dispose() {
        onQuit();
    }

    public void onQuit() {
        stage.dispose();
        for (Sound sound : sounds.values()) {
            sound.dispose();
        }
    }

    public Skin getSkin() {
        return skin;
    }

    public boolean soundEnabled() {
        return true;
    }

    /**
     * Example: a 960 x 720 device area with a 60-px stats bar gives a 960 x 660 game area.
     */
    public Vector2 getGameAreaSize() {
        return new Vector2(Device.getWidth(), Device.getHeight() - statsBarHeight);
    }

    public ScreenLayout.Orientation getOrientation() {
        // A square area counts as portrait, since only a strictly greater width gives landscape.
        return Device.getWidth() > Device.getHeight() ? ScreenLayout.Orientation.LANDSCAPE : ScreenLayout.Orientation.PORTRAIT;
    }
}

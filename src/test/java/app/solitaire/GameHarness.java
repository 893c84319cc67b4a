/*
 * Replaces the libGDX backend so tests drive the real SolitaireGame on one thread. The constructor
 * installs mocks and headless parts into Gdx. start creates the game and waits for the more-apps
 * loader. The gesture methods feed touches to the stage in screen pixels. Runnables posted through
 * Gdx.app wait in posted until flush or waitFor runs them, so work from timers and threads happens
 * only at those points. deal and run build save data that saveGame writes before start. pile,
 * card, dialog and button find actors to check.
 */
package app.solitaire;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import platform.Prefs;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessFileHandle;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.GdxNativesLoader;

import java.nio.IntBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Runs the real game with the test thread as its render thread: libGDX's headless files, audio
 * and preferences kept under one folder, a 960 x 720 window, and a GL that answers every call.
 * Gestures go through the stage as a user's would.
 */
public class GameHarness {
    /**
     * Internal files resolve under this absolute folder, so tests read the real assets from the
     * working directory.
     */
    public static final String assets = Paths.get("assets").toAbsolutePath() + "/";
    public final Path dir;
    /**
     * Filled from any thread by postRunnable and emptied by flush, both under this object's lock.
     */
    public final ArrayDeque<Runnable> posted = new ArrayDeque<>();
    /**
     * One preferences object per name, so repeated getPreferences calls share state, as on a real
     * backend.
     */
    public final HashMap<String, Preferences> preferences = new HashMap<>();
    /**
     * Holds the last text the game put on the clipboard.
     */
    public String clipboard;
    /**
     * Read by the mocked graphics and input answers; volatile so that a change made on one thread
     * is seen on another.
     */
    public volatile int width = 960;
    public volatile int height = 720;
    public volatile boolean touched;
    public volatile Vector2 touch = new Vector2();
    public SolitaireGame game;

    public GameHarness(Path dir) {
        this.dir = dir;
        // The gdx native library loads before anything that uses it, such as textures.
        GdxNativesLoader.load();
        Application app = mock(Application.class);
        when(app.getType()).thenReturn(Application.ApplicationType.HeadlessDesktop);
        // postRunnable only queues the runnable, so the test decides when the game's posted work
        // runs.
        doAnswer(call -> {
            synchronized (posted) {
                posted.add(call.getArgument(0));
            }
            return null;
        }).when(app).postRunnable(any());
        when(app.getPreferences(anyString())).thenAnswer(call -> {
            synchronized (preferences) {
                // Gdx.files is read only when a name is first asked for, by which time it is set
                // below; files go under prefs/ in the test folder.
                return preferences.computeIfAbsent(call.getArgument(0), name -> new HeadlessPreferences(Gdx.files.local("prefs/" + name)));
            }
        });
        Clipboard board = mock(Clipboard.class);
        // setContents only records the text; reading the clipboard back gives the mock's default.
        doAnswer(call -> clipboard = call.getArgument(0)).when(board).setContents(anyString());
        when(app.getClipboard()).thenReturn(board);
        Gdx.app = app;
        Files files = mock(Files.class);
        // Internal paths go under the assets folder and local paths under dir, both as absolute
        // handles. Example: internal "shared_assets/FiraSans-Regular.ttf" becomes assets plus that
        // path.
        when(files.absolute(anyString())).thenAnswer(call -> new HeadlessFileHandle(call.<String>getArgument(0), Files.FileType.Absolute));
        when(files.internal(anyString())).thenAnswer(call -> files.absolute(assets + call.getArgument(0)));
        when(files.local(anyString())).thenAnswer(call -> files.absolute(dir + "/" + call.getArgument(0)));
        Gdx.files = files;
        Gdx.graphics = new MockGraphics() {
            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public float getDeltaTime() {
                // A fixed step per frame, so timed actions advance by frames rendered, not by wall
                // time.
                return 1 / 30f;
            }

            @Override
            public float getPpiX() {
                // A fixed density keeps any size derived from pixels per inch the same on every
                // machine.
                return 100;
            }

            @Override
            public float getPpiY() {
                return 100;
            }
        };
        // Every GL call succeeds. Shader and program status queries write 1 only for compile and
        // link status, so shaders build. Any other call returning an int gives 1, so created
        // objects get a non-zero handle.
        Gdx.gl = Gdx.gl20 = mock(GL20.class, call -> {
            String name = call.getMethod().getName();
            if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
                int parameter = call.getArgument(1);
                call.<IntBuffer>getArgument(2).put(0, parameter == GL20.GL_COMPILE_STATUS || parameter == GL20.GL_LINK_STATUS ? 1 : 0);
            }
            return call.getMethod().getReturnType() == int.class ? 1 : RETURNS_DEFAULTS.answer(call);
        });
        Gdx.audio = new MockAudio();
        Input input = mock(Input.class);
        // Input polls read the touch fields, so press and release also change what Gdx.input
        // reports.
        when(input.getX(anyInt())).thenAnswer(call -> (int) touch.x);
        when(input.getY(anyInt())).thenAnswer(call -> (int) touch.y);
        when(input.isTouched(anyInt())).thenAnswer(call -> touched);
        Gdx.input = input;
        Gdx.net = mock(Net.class);
        // No more-apps server unless a test starts one
        MoreApps.moreAppsUrl = MoreApps.versionUrl = MoreApps.iconsUrl = MoreApps.houseAdsUrl = "http://127.0.0.1:9/";
    }

    /** A harness whose first start skips the tutorial offer. **/
    public static GameHarness withTutorialDone(Path dir) {
        GameHarness harness = new GameHarness(dir);
        // Flushed at once, so the flag is stored before any game reads its preferences.
        Prefs.putBoolean("TutorialDone", true);
        Prefs.flush();
        return harness;
    }

    public SolitaireGame start() {
        // hasMouse is true, as the desktop launcher builds the game.
        game = new SolitaireGame(true);
        game.create();
        // The start loads the more-apps list on a thread of its own
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MoreApps")) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        flush();
        return game;
    }

    /** Quits the game as the window's close would. **/
    public void quit() {
        // pause comes before dispose, the order a window close gives.
        game.pause();
        game.dispose();
    }

    /** Runs what was posted to the render thread, and what that posts in turn. **/
    public void flush() {
        // The lock covers only the poll, so a runnable may post more work, which this loop then
        // runs too; it returns once the queue is empty.
        while (true) {
            Runnable runnable;
            synchronized (posted) {
                runnable = posted.poll();
            }
            if (runnable == null) {
                return;
            }
            runnable.run();
        }
    }

    /** Renders frames until the condition holds, as timers and threads post their work. **/
    public void waitFor(BooleanSupplier condition) {
        // Gives up with an AssertionError after five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass runs posted work, renders one frame and sleeps 20 ms so other threads get
            // time. A condition that already holds renders nothing.
            flush();
            game.render();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A started game, from this saved game when one is given, past the tutorial offer. **/
    public static GameHarness started(Path dir, String gameData) {
        GameHarness harness = withTutorialDone(dir);
        if (gameData != null) {
            // Written after the tutorial flag and before start, so the save is on disk when start
            // builds the game.
            harness.saveGame(gameData);
        }
        harness.start();
        return harness;
    }

    /** Each pile in the save format. **/
    public static ArrayList<String> table(SolitaireGame game) {
        ArrayList<String> piles = new ArrayList<>();
        for (Pile pile : game.piles) {
            // Uses the game's own serializer, so tests compare against exactly what the game
            // writes.
            piles.add(game.serializeCards(pile.cards));
        }
        return piles;
    }

    /** Card codes of one suit from the Ace up, for deal. **/
    public static String run(String suit, int count) {
        // Example: run("H", 3) gives "AH 2H 3H".
        return IntStream.range(0, count).mapToObj(i -> "A23456789TJQK".charAt(i) + suit).collect(Collectors.joining(" "));
    }

    /** Writes a saved game for the next start, with its pile strings in pile order. **/
    public void saveGame(String gameData) {
        // Before start the file is saved_game.sol; once a game exists, its saveGameFileName is
        // used. The flag and the zeroed score, moves and time are written with it.
        Gdx.files.local(game == null ? "saved_game.sol" : game.saveGameFileName).writeString(gameData, false);
        Prefs.putBoolean("SavedGameExists", true);
        Prefs.putInteger("SavedScore", 0);
        Prefs.putInteger("SavedMoves", 0);
        Prefs.putLong("SavedTime", 0);
        Prefs.flush();
    }

    /**
     * The save format from card codes: one string per pile in pile order (stock, waste, four
     * foundations, seven tableaus), cards bottom first such as "QH", face down with a leading "-".
     */
    public static String deal(String... piles) {
        StringBuilder data = new StringBuilder();
        int order = 0;
        // Cards are joined by "c" and piles by "s". Each card is its rank index, suit index, 1 for
        // face up or 0 for face down, a running order across all piles and the pile index, joined
        // by "i". Example: deal("", "QH") gives "s11i2i1i0i1" followed by eleven more "s".
        for (int pile = 0; pile < 13; pile++) {
            data.append(pile == 0 ? "" : "s");
            // Missing or empty pile strings give an empty pile, and strings past the thirteenth
            // are ignored.
            String[] codes = pile < piles.length && !piles[pile].isEmpty() ? piles[pile].split(" ") : new String[0];
            for (int i = 0; i < codes.length; i++) {
                // The "-" only marks face down, so it is stripped before the code's two characters
                // are read; an unknown letter is written as -1.
                String code = codes[i].replace("-", "");
                data.append(i == 0 ? "" : "c").append("A23456789TJQK".indexOf(code.charAt(0))).append("i")
                        .append("CDHS".indexOf(code.charAt(1))).append("i").append(codes[i].startsWith("-") ? 0 : 1)
                        .append("i").append(order++).append("i").append(pile);
            }
        }
        return data.toString();
    }

    public Pile pile(String name) {
        for (Pile pile : game.piles) {
            if (pile.getName().equals(name)) {
                return pile;
            }
        }
        // An unknown name fails the test at once, naming the pile.
        throw new AssertionError(name);
    }

    public CardActor card(String code) {
        return game.findCard(code);
    }

    /** The actor's middle in screen pixels, y from the top as input gives it. **/
    public Vector2 screenMiddle(Actor actor) {
        // Stage y grows upward and input y downward, so y is flipped against the window height;
        // this holds while one stage unit is one pixel, as ScreenViewport gives.
        Vector2 middle = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        return new Vector2(middle.x, height - middle.y);
    }

    /** A point near the actor's top edge, which stays in sight when cards are fanned over it. **/
    public Vector2 grabPoint(Actor actor) {
        // Example: a 100-px card at stage y 300 gives stage y 396, which is screen y 720 - 396 =
        // 324 in a 720-px window.
        Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() - 4));
        return new Vector2(point.x, height - point.y);
    }

    public void tap(Actor actor) {
        Vector2 point = grabPoint(actor);
        // Down and up at one point with no move between, so the stage sees a tap and not a drag;
        // touched stays false, so polling sees no press.
        BaseScreen.stage.touchDown((int) point.x, (int) point.y, 0, 0);
        BaseScreen.stage.touchUp((int) point.x, (int) point.y, 0, 0);
        flush();
    }

    public void drag(Actor card, Actor target) {
        press(card, target);
        release();
    }

    /** Presses on the card and moves past the drag threshold, then on until the card's middle is over the target's. **/
    public void press(Actor card, Actor target) {
        Vector2 start = grabPoint(card);
        // end keeps the grab point's offset from the card's middle, so a pointer at end puts the
        // card's middle over the target's.
        Vector2 end = screenMiddle(target).add(start).sub(screenMiddle(card));
        touched = true;
        touch = start;
        BaseScreen.stage.touchDown((int) start.x, (int) start.y, 0, 0);
        // The first 30-px move crosses the drag threshold, and the last move keeps the same 30-px
        // shift, so the pointer travels exactly end minus start after the first move.
        touch = new Vector2(start.x + 30, start.y);
        BaseScreen.stage.touchDragged((int) touch.x, (int) touch.y, 0);
        touch = new Vector2(end.x + 30, end.y);
        BaseScreen.stage.touchDragged((int) touch.x, (int) touch.y, 0);
        // One frame lets the game act on the drag before any release.
        game.render();
    }

    public void release() {
        // touched goes false and a frame renders before touchUp, so input polling sees the pointer
        // up before the stage gets the release.
        touched = false;
        game.render();
        BaseScreen.stage.touchUp((int) touch.x, (int) touch.y, 0, 0);
        flush();
    }

    /** The newest open dialog with this title, or null. **/
    public Dialog dialog(String title) {
        // flush first, so dialogs posted to the render thread are already on the stage.
        flush();
        Dialog found = null;
        // Later stage actors replace earlier matches, so the last one added wins.
        for (Actor actor : BaseScreen.stage.getActors()) {
            if (actor instanceof Dialog && ((Dialog) actor).getTitleLabel().getText().toString().equals(title)) {
                found = (Dialog) actor;
            }
        }
        return found;
    }

    /** The text of the dialog's message. **/
    public static String text(Dialog dialog) {
        // Expects the message label to be the content table's first child; any other first child
        // throws a ClassCastException.
        return ((Label) dialog.getContentTable().getChildren().get(0)).getText().toString();
    }

    public static TextButton button(Dialog dialog, String text) {
        for (Actor actor : dialog.getButtonTable().getChildren()) {
            if (actor instanceof TextButton && ((TextButton) actor).getText().toString().equals(text)) {
                return (TextButton) actor;
            }
        }
        // null when no button has that text; tap would then fail inside choose.
        return null;
    }

    /** Taps the dialog's button with this text, and lets the dialog fade out and leave the stage. **/
    public void choose(Dialog dialog, String text) {
        tap(button(dialog, text));
        // 15 frames at the fixed 1/30 s step give half a second of actions for the fade.
        for (int i = 0; i < 15; i++) {
            game.render();
        }
        flush();
    }
}

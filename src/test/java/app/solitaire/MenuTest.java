/*
 * Drives the in-game menu actions through GameHarness and checks their effect on the table,
 * preferences, saved files, dialogs and console output. Each test starts a game on a fixed deal,
 * or on a random one when the data is null, then triggers actions with handleAction or by choosing
 * dialog buttons. The enter helper fills a text prompt and confirms it, and recorded captures what
 * an action prints so analytics and ad lines can be matched as text. Tests that need two games
 * give each a subfolder of the temporary folder so their saves stay apart.
 */
package app.solitaire;

import static app.solitaire.GameHarness.deal;
import static app.solitaire.GameHarness.run;
import static app.solitaire.GameHarness.started;
import static app.solitaire.GameHarness.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import ads.AdManager;
import platform.Prefs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MenuTest {
    /**
     * A fresh folder per test; Gdx.files.local paths and paths under dir name the same files,
     * which the corrupt-file test relies on.
     */
    @TempDir
    Path dir;

    /** Types into the dialog's text field and taps OK. **/
    static void enter(GameHarness harness, String title, String text) {
        // The dialog is looked up by title, and its text field must carry the actor name "input"
        // or findActor returns null and setText throws.
        Dialog dialog = harness.dialog(title);
        dialog.<TextField>findActor("input").setText(text);
        harness.choose(dialog, "OK");
    }

    /**
     * Swaps System.out for an in-memory stream so printed analytics and ad lines can be searched.
     * The finally block puts the console back even when the action throws, and autoflush makes
     * every println reach the buffer before toString.
     */
    static String recorded(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return log.toString();
    }

    @Test
    void newGameDropsTheSavedAndImportedGamesAndDealsFresh() {
        // The tiny starting deal makes the fresh one easy to tell apart: afterwards all 52 cards
        // are in play with 24 in the stock.
        GameHarness harness = started(dir, deal("-5C", "", "", "", "", "", "KS", "QH"));
        Prefs.putBoolean("ImportedGameExists", true);
        // The field and the preference are both set, so the test can tell that New Game clears
        // each of them.
        harness.game.hasImportedGame = true;
        Gdx.files.local("imported_game.sol").writeString("0`0`0`~#", false);
        String log = recorded(() -> harness.game.handleAction("New Game"));
        assertEquals(52, harness.game.cards.size());
        assertEquals(24, harness.pile("DRAW").cards.size());
        // The preference is read with a default of true, so a removed key fails this check just as
        // a kept true would.
        assertFalse(harness.game.hasImportedGame || Prefs.getBoolean("ImportedGameExists", true));
        assertFalse(Gdx.files.local("imported_game.sol").exists());
        // The old game is closed with a QUIT end before the new one starts.
        assertTrue(log.contains("Analytics: game_ended [QUIT, true]"));
        assertTrue(log.contains("Analytics: game_started [QUIT, false]"));
        assertTrue(log.contains("Analytics: new_game []"));
    }

    @Test
    void undoPutsTheLastMoveBackUnlessThereIsNoneOrTheGameIsOver() {
        // A leading minus marks a face-down card, and the last card named in a pile is its top;
        // here QH sits on the face-down 9C and can go onto KS.
        GameHarness harness = started(dir, deal("-5C -6C", "", "", "", "", "", "-9C QH", "KS"));
        SolitaireGame game = harness.game;
        harness.tap(harness.card("QH"));
        game.handleAction("Undo");
        // flush runs the pending actions so the card has reached its restored spot before its y is
        // compared.
        harness.flush();
        assertSame(harness.pile("TABLEAU1"), harness.card("QH").getPile());
        // The tap and the undo each count, giving 2 moves; the second undo finds nothing left to
        // take back and the count stays at 2.
        assertEquals(2, game.moves);
        assertEquals(harness.pile("TABLEAU1").positionOf(1).y, harness.card("QH").getY());
        game.handleAction("Undo");
        harness.flush();
        assertEquals(2, game.moves);

        // Drawing 5C leaves KS and 9H with nowhere to go, so the game is lost and the undo after
        // it must not return 5C to the stock.
        GameHarness lost = started(dir.resolve("lost"), deal("-5C", "", "", "", "", "", "KS", "9H"));
        lost.tap(lost.card("5C"));
        lost.game.handleAction("Undo");
        lost.flush();
        assertSame(lost.pile("DISCARD"), lost.card("5C").getPile());
    }

    @Test
    void hintHighlightsTheFirstAvailableMoveAndPlaysItsSound() {
        GameHarness harness = started(dir, deal("-5C", "", "", "", "", "", "KS", "QH"));
        // A mock replaces the loaded sound so the test can verify it was played.
        Sound hint = mock(Sound.class);
        harness.game.sounds.put("hint.wav", hint);
        harness.game.handleAction("Hint");
        // Drawing the stock's 5C comes before moving QH onto KS in the list of moves, so 5C is the
        // card lit.
        assertEquals(Card.highlightColor, harness.card("5C").getColor());
        assertEquals(1, harness.game.hintCount);
        verify(hint).play();
    }

    @Test
    void theWinScreenSharesStatsAndAChallengeLink() {
        // The foundations hold 12, 12, 11 and 12 cards and the four kings plus QH lie face up in
        // the tableau, so one tap on the queen lets the rest go home on their own.
        GameHarness harness = started(dir, deal("", "", run("C", 12), run("D", 12), run("H", 11),
                run("S", 12), "KC", "KD", "KH QH", "KS"));
        harness.tap(harness.card("QH"));
        harness.waitFor(() -> harness.dialog("") != null);
        String log = recorded(() -> harness.choose(harness.dialog(""), "Share Stats"));
        // Worked numbers: the queen and the four kings make 5 moves, each worth 10 points to a
        // foundation, giving 50 with no time passed.
        assertEquals("I won a game of Klondike! Score: 50, Moves: 5, Time: 0:00", harness.clipboard);
        assertTrue(GameHarness.text(harness.dialog("Share Stats")).endsWith(harness.clipboard));
        assertTrue(log.contains("Analytics: share_stats"));

        // The win screen is shown again so its Challenge a Friend button is on screen.
        Util.showWinScreen();
        harness.choose(harness.dialog(""), "Challenge a Friend");
        // The name is too long, so the prompt answers with Invalid Name and the export written at
        // the win is left as it was, still holding "`~#" after its numbers.
        enter(harness, "Enter Your Name", "A name that is much too long");
        assertNotNull(harness.dialog("Invalid Name"));
        assertTrue(Gdx.files.local("exports/klondike_game.sol").readString().contains("`~#"));
        harness.game.promptChallengerName();
        // An empty name is taken as "Unknown", both in the export header of score, moves, time and
        // name and in the copied link.
        log = recorded(() -> enter(harness, "Enter Your Name", ""));
        assertTrue(Gdx.files.local("exports/klondike_game.sol").readString().startsWith("50`5`0`Unknown#"));
        assertTrue(harness.clipboard.startsWith(SolitaireGame.challengeUrl + "game="));
        assertTrue(harness.clipboard.endsWith("&name=Unknown&version=2"));
        assertTrue(log.contains("Analytics: share_challenge_game"));
    }

    @Test
    void aChallengeLinkDealsTheSameGameWithItsChallengerUnlessBrokenOrNewer() {
        // A random deal in its own subfolder; score, moves and time are then set by hand so the
        // link carries known values.
        SolitaireGame challenger = started(dir.resolve("challenger"), null).game;
        ArrayList<String> dealt = table(challenger);
        challenger.score = 120;
        challenger.moves = 85;
        challenger.elapsedTime = 300;
        String link = challenger.buildChallengeLink("Bob Smith");

        GameHarness harness = started(dir, null);
        ArrayList<String> before = table(harness.game);
        harness.game.handleAction("Import Challenge Link");
        // A percent sign after "game=" spoils the encoded deal; the link is refused with Link
        // Error and the table stays as dealt.
        enter(harness, "Import Challenge Link", link.replace("game=", "game=%"));
        assertNotNull(harness.dialog("Link Error"));
        assertEquals(before, table(harness.game));
        harness.game.handleAction("Import Challenge Link");
        // A link claiming version 3 is refused with Incompatible App Version, again leaving the
        // table alone.
        enter(harness, "Import Challenge Link", link.replace("version=2", "version=3"));
        assertNotNull(harness.dialog("Incompatible App Version"));
        assertEquals(before, table(harness.game));

        harness.game.handleAction("Import Challenge Link");
        enter(harness, "Import Challenge Link", link);
        assertEquals(dealt, table(harness.game));
        // The 300 seconds set on the challenger show as 5:00.
        assertEquals("Challenger: Bob Smith\nScore: 120\nMoves: 85\nTime: 5:00", GameHarness.text(harness.dialog("Challenge Game")));
    }

    @Test
    void versionOneLinksHoldFourOrderBitsPerCard() {
        GameHarness harness = started(dir, null);
        SolitaireGame game = harness.game;
        // Each suit in a tableau of its own, Ace to King
        StringBuilder bits = new StringBuilder();
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 0; rank < 13; rank++) {
                // Each card takes 12 bits: its rank as a 4-bit order from Ace 0 to King 12, a
                // single 1 bit, then 6 + suit in 7 bits, which is the index in game.piles of
                // TABLEAU1 to TABLEAU4. Clubs, suit 0, thus go to index 6; 52 cards make 624 bits.
                bits.append(game.padBinary(Integer.toBinaryString(rank), 4)).append("1").append(game.padBinary(Integer.toBinaryString(6 + suit), 7));
            }
        }
        // A 60-bit field ending in a single 1 follows the cards, and the test reads it back as
        // importedTime 1.
        bits.append(game.padBinary("1", 60));
        // binaryToChars then rotateChars turn the bits into the link's game value, and version=1
        // selects the layout with four order bits per card.
        game.importChallengeLinkAsFile(SolitaireGame.challengeUrl + "game=" + game.rotateChars(game.binaryToChars(bits.toString())) + "&name=Ann&version=1");
        ArrayList<String> clubs = new ArrayList<>();
        for (CardActor.Rank rank : CardActor.Rank.values()) {
            clubs.add(rank.getLabel() + " of Clubs");
        }
        // The thirteen clubs land in TABLEAU1 in rank order, Ace to King.
        assertEquals(clubs.subList(0, 13).toString(), harness.pile("TABLEAU1").cards.toString());
        assertEquals(1, game.importedTime);
        assertEquals("Ann", game.challengerName);
    }

    @Test
    void anExportedGameFileStartsThatDealOrIsReportedCorrupt() {
        // The exporter writes exports/klondike_game.sol under its own subfolder, so the path typed
        // below is a full path outside the importing game's folder.
        SolitaireGame exporter = started(dir.resolve("exporter"), null).game;
        ArrayList<String> dealt = table(exporter);
        exporter.exportGame();
        String exported = dir.resolve("exporter/exports/klondike_game.sol").toString();

        GameHarness harness = started(dir, null);
        harness.game.handleAction("Import Game File");
        enter(harness, "Import Game File", exported);
        assertEquals(dealt, table(harness.game));
        // An imported file opens the same Challenge Game dialog as a link does.
        assertNotNull(harness.dialog("Challenge Game"));

        ArrayList<String> before = table(harness.game);
        harness.game.handleAction("Import Game File");
        enter(harness, "Import Game File", dir.resolve("none.sol").toString());
        assertNotNull(harness.dialog("File Not Found"));
        // Written into the game's local folder, which is dir, so the path typed below finds it.
        Gdx.files.local("corrupt.sol").writeString("-1`x#", false);
        harness.game.handleAction("Import Game File");
        enter(harness, "Import Game File", dir.resolve("corrupt.sol").toString());
        assertNotNull(harness.dialog("Corrupt Game File"));
        // Neither the missing file nor the corrupt one changes the table.
        assertEquals(before, table(harness.game));
    }

    @Test
    void cardStyleTouchModeAndSensitivityTakeEffectAndAreKept() {
        GameHarness harness = started(dir, null);
        SolitaireGame game = harness.game;
        game.handleAction("Touch Mode");
        // Each setting is picked from an untitled list dialog.
        harness.choose(harness.dialog(""), "Drag only");
        game.handleAction("Touch Sensitivity");
        harness.choose(harness.dialog(""), "10");
        // A different style is stored first, so the later check shows that choosing default was
        // written back.
        Prefs.putString("CardStyle", "other.png");
        game.handleAction("Card Style");
        harness.choose(harness.dialog(""), "default");
        assertEquals(InputMode.DRAG_ONLY, game.touchMode);
        // Expected scale 720 × 0.0075 × 2 = 10.8, compared within 0.01.
        assertEquals(720 * 0.0075F * 2, game.cardScale, 0.01);
        harness.quit();

        // A new harness on the same folder shows the three settings were stored, not only held in
        // memory.
        SolitaireGame again = new GameHarness(dir).start();
        assertEquals(InputMode.DRAG_ONLY, again.touchMode);
        assertEquals(10, again.touchSensitivity);
        assertEquals("shared_assets/card_styles/default.png", again.cardStyle);
    }

    @Test
    void purchasesAnswerUnpaidAndAdsStayOn() {
        GameHarness harness = started(dir, deal("-5C", "", "", "", "", "", "KS"));
        harness.game.handleAction("Remove Ads");
        // The purchase answer comes after a delay, hence the wait; it reports that nothing was
        // bought and ads stay enabled.
        harness.waitFor(() -> harness.dialog("Purchase") != null);
        assertTrue(GameHarness.text(harness.dialog("Purchase")).contains("nothing was bought"));
        harness.game.handleAction("Restore Purchases");
        assertNotNull(harness.dialog("Restore Purchases"));
        assertTrue(AdManager.isEnabled());
        assertTrue(AdManager.isInterstitialReady());
        // resume is where the ready interstitial is shown, and the ad manager reports it on the
        // console.
        String log = recorded(() -> harness.game.resume());
        assertTrue(log.contains("Ad shown: INTERSTITIAL"));
    }

    @Test
    void moreAppsComeFromTheServerThenFromTheCache() throws Exception {
        Path root = Paths.get("stubs/more_apps_server");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // substring(1) drops the leading slash so the request path resolves inside the stub
            // folder.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing file gets 404 with length -1, meaning no body, so the empty write that
            // follows sends nothing.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        GameHarness harness = GameHarness.withTutorialDone(dir);
        // The address must be set before start, since the checks below expect start to have
        // fetched the list and pictures.
        DesktopLauncher.pointMoreAppsAt("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            harness.start();
        } finally {
            // Stopped in finally so a failing start does not leave the server running; the checks
            // after it show the downloads finished during start.
            server.stop(0);
        }
        assertTrue(Files.exists(dir.resolve("moreApps/pics/Spider.png")));
        assertTrue(Files.exists(dir.resolve("moreApps/house_ads/FreeCell.png")));
        harness.game.handleAction("More Apps");
        assertNotNull(GameHarness.button(harness.dialog(""), "FreeCell Solitaire"));
        assertEquals("[FreeCell Solitaire, Spider Solitaire]", names());
        harness.quit();

        // Clearing the static list forces the second start, with no server, to fill it from the
        // files cached in dir.
        MoreApps.appList.clear();
        new GameHarness(dir).start();
        assertEquals("[FreeCell Solitaire, Spider Solitaire]", names());
    }

    /**
     * Lists app names in the order MoreApps.appList holds them, as one bracketed string for
     * comparison.
     */
    static String names() {
        ArrayList<String> names = new ArrayList<>();
        for (MoreApp app : MoreApps.appList) {
            names.add(app.name);
        }
        return names.toString();
    }

    @Test
    void aboutShowsTheGameNameAndThisYear() {
        GameHarness harness = started(dir, null);
        harness.game.handleAction("About");
        String about = GameHarness.text(harness.dialog("About"));
        // The year comes from the running clock, so the dialog must work it out at run time as
        // well.
        assertTrue(about.contains("Klondike") && about.contains(Integer.toString(Calendar.getInstance().get(Calendar.YEAR))));
        assertFalse(about.contains("["));
    }
}

/*
 * Plays Klondike through GameHarness and checks the rules and their effects: how cards are dealt,
 * tapped, dragged and drawn, how moves, score and time are counted, what is saved and restored,
 * and how a game ends. Deals are given per pile in the order of game.piles, stock, waste, four
 * foundations, then seven tableaus, each card as rank and suit with a leading minus when face down
 * and the top card named last. Taps, drags and presses go through the harness as touch input, and
 * tests check each card's pile and place afterwards. Every test gets its own temporary folder for
 * saves and preferences.
 */
package app.solitaire;

import static app.solitaire.GameHarness.deal;
import static app.solitaire.GameHarness.run;
import static app.solitaire.GameHarness.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import platform.Prefs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PlayTest {
    @TempDir
    Path dir;

    /**
     * Binds GameHarness.started to this test's folder; null game data gives a random deal.
     */
    GameHarness started(String gameData) {
        return GameHarness.started(dir, gameData);
    }

    @Test
    void startShowsAFreshDealAndTheStatsBar() {
        SolitaireGame game = started(null).game;
        HashSet<String> distinct = new HashSet<>();
        for (int i = 0; i < 13; i++) {
            Pile pile = game.piles.get(i);
            // Index 0 is the stock with 24 cards, 1 to 5 the waste and foundations with none, and
            // 6 to 12 the tableaus with 1 to 7: index 6 holds 1, index 12 holds 7, and 24 + 28 =
            // 52.
            int expected = i == 0 ? 24 : i < 6 ? 0 : i - 5;
            assertEquals(expected, pile.cards.size(), pile.getName());
            for (CardActor card : pile.cards) {
                // Only the top card of each tableau is face up; stock cards stay face down.
                assertEquals(pile.is("TABLEAU") && card == pile.getTopCard(), card.isFaceUp());
                assertSame(pile, card.getPile());
                // Card and pile must point at each other, and every card must be on the stage.
                assertTrue(card.hasParent());
                distinct.add(card.toString());
            }
        }
        // A set of names catches duplicates: 52 distinct names means a whole deck.
        assertEquals(52, distinct.size());
        assertTrue(BaseScreen.stage.getActors().contains(game.statsTable, true));
        assertEquals("Moves: ", game.movesTitleLabel.getText().toString());
        assertEquals("0:00", game.timeLabel.getText().toString());
        // Each label gets a style of its own, so the skin's shared style keeps its font
        assertNotSame(UiFactory.fontMedium, BaseScreen.skin.get("white", Label.LabelStyle.class).font);
    }

    @Test
    void tapMovesACardToTheBestPileOrPlaysTheBadMoveSound() {
        // AH lies on the waste and goes to the first foundation; nothing on the table takes 5D, so
        // its tap is refused.
        GameHarness harness = started(deal("-9C", "AH", "", "", "", "", "2S", "5D"));
        Sound badMove = mock(Sound.class);
        harness.game.sounds.put("bad_move.wav", badMove);
        harness.tap(harness.card("AH"));
        assertSame(harness.pile("FOUNDATION1"), harness.card("AH").getPile());
        Vector2 before = new Vector2(harness.card("5D").getX(), harness.card("5D").getY());
        harness.tap(harness.card("5D"));
        verify(badMove).play();
        assertSame(harness.pile("TABLEAU2"), harness.card("5D").getPile());
        // A refused tap leaves the card in its pile and on the very same spot.
        assertEquals(before, new Vector2(harness.card("5D").getX(), harness.card("5D").getY()));
    }

    @Test
    void dragLandsARunWhereLegalAndSnapsBackWhereNot() {
        // QS carries JH on top of it, and the pair fits on the King of Hearts in TABLEAU1.
        GameHarness harness = started(deal("-9C", "", "", "", "", "", "-3C KH", "-4C QS JH", "9D"));
        harness.drag(harness.card("QS"), harness.pile("TABLEAU1"));
        Pile first = harness.pile("TABLEAU1");
        assertEquals("[3 of Clubs, King of Hearts, Queen of Spades, Jack of Hearts]", first.cards.toString());
        // JH lands in slot 3 of TABLEAU1, above 3C, KH and QS, and 4C left behind is turned up.
        assertEquals(first.positionOf(3), new Vector2(harness.card("JH").getX(), harness.card("JH").getY()));
        assertTrue(harness.card("4C").isFaceUp());
        // 9D does not follow JH, so it snaps back to slot 0 of TABLEAU3 and the failed drag is not
        // counted.
        harness.drag(harness.card("9D"), harness.pile("TABLEAU1"));
        Pile third = harness.pile("TABLEAU3");
        assertSame(third, harness.card("9D").getPile());
        assertEquals(third.positionOf(0), new Vector2(harness.card("9D").getX(), harness.card("9D").getY()));
        assertEquals(1, harness.game.moves);
    }

    @Test
    void theStockGivesItsTopCardToTheWasteFaceUp() {
        // The stock's top is 4C; a tap sends it to the waste, and 3C, now on top, can be dragged
        // there too.
        GameHarness harness = started(deal("-2C -3C -4C", "", "", "", "", "", "KD"));
        harness.tap(harness.card("4C"));
        harness.drag(harness.card("3C"), harness.pile("DISCARD"));
        assertEquals("[4 of Clubs, 3 of Clubs]", harness.pile("DISCARD").cards.toString());
        assertTrue(harness.card("3C").isFaceUp() && harness.card("4C").isFaceUp());
        // Tapping the waste's 3C finds no pile to take it, KD being the only tableau card.
        harness.tap(harness.card("3C"));
        assertSame(harness.pile("DISCARD"), harness.card("3C").getPile());
    }

    @Test
    void eachMoveCountsStartsTheClockScoresAndRevealsTheTableau() {
        // Worked score: AS to an empty foundation gives 10, QH from the waste onto KS adds 5 for
        // 15, taking 2D back off its foundation onto 3S drops it to 0, and moving AS between
        // foundations leaves 0. The first move also starts the clock and turns up 9C.
        GameHarness harness = started(deal("-4H", "QH", "AD 2D", "", "", "", "-9C AS", "KS", "3S"));
        SolitaireGame game = harness.game;
        harness.tap(harness.card("AS"));
        assertEquals(10, game.score);
        assertTrue(game.timerRunning);
        assertTrue(harness.card("9C").isFaceUp());
        harness.tap(harness.card("QH"));
        assertEquals(15, game.score);
        harness.drag(harness.card("2D"), harness.pile("TABLEAU3"));
        assertEquals(0, game.score);
        harness.drag(harness.card("AS"), harness.pile("FOUNDATION3"));
        assertEquals(0, game.score);
        // The labels show the four counted moves and the score after them.
        assertEquals("4", game.movesLabel.getText().toString());
        assertEquals("0", game.scoreLabel.getText().toString());
        harness.waitFor(() -> game.elapsedTime > 0);
        // The first whole second shows as 0:01.
        assertEquals("0:01", game.timeLabel.getText().toString());
    }

    @Test
    void quittingAndStartingAgainContinuesTheGameOrItsBackup() {
        GameHarness harness = started(null);
        // One draw, then a wait so some time is saved along with the game.
        harness.tap(harness.pile("DRAW").getTopCard());
        harness.waitFor(() -> harness.game.elapsedTime > 0);
        ArrayList<String> table = table(harness.game);
        int score = harness.game.score;
        long time = harness.game.elapsedTime;
        // Quitting saves; the next start on the same folder must bring back the table, move count,
        // score and time.
        harness.quit();

        GameHarness again = new GameHarness(dir);
        SolitaireGame game = again.start();
        assertEquals(table, table(game));
        assertEquals(1, game.moves);
        assertEquals(score, game.score);
        assertEquals(time, game.elapsedTime);
        // A second move and quit overwrite the save, leaving the game before it in the backup.
        again.tap(again.pile("DRAW").getTopCard());
        again.quit();

        // The save is replaced with text that cannot be read, so the next start must fall back on
        // the backup, which matches the table after the first draw.
        Gdx.files.local("saved_game.sol").writeString("corrupt", false);
        // The backup holds the game one move back
        SolitaireGame restored = new GameHarness(dir).start();
        assertEquals(table, table(restored));
    }

    @Test
    void theLastCardsGoHomeByThemselvesAndTheWinIsRecorded() {
        // Foundations hold Ace to Queen of clubs, diamonds and spades and Ace to Jack of hearts;
        // tapping QH lets the four kings follow without further input.
        GameHarness harness = started(deal("", "", run("C", 12), run("D", 12), run("H", 11), run("S", 12), "KC", "KD", "KH QH", "KS"));
        SolitaireGame game = harness.game;
        harness.tap(harness.card("QH"));
        for (Pile pile : game.piles.subList(2, 6)) {
            assertEquals(13, pile.cards.size());
        }
        assertTrue(game.gameOver);
        assertEquals(GameEvents.EndReason.WIN, game.endReason);
        // Best score, moves and time are kept in preferences as 50, 5 and 0; each default differs
        // from the expected value, so a missing key fails.
        assertEquals(50, Prefs.getInteger("BestScore", 0));
        assertEquals(5, Prefs.getInteger("BestMoves", 0));
        assertEquals(0, Prefs.getLong("BestTime", -1));
        // The win writes an export whose header starts with score, moves and time, and removes the
        // running save.
        assertTrue(Gdx.files.local("exports/klondike_game.sol").readString().startsWith("50`5`0`~#"));
        assertFalse(Gdx.files.local("saved_game.sol").exists());
        harness.waitFor(() -> harness.dialog("") != null);
        assertNotNull(GameHarness.button(harness.dialog(""), "Share Stats"));
    }

    @Test
    void whenNoMoveIsLeftTheGameIsLostAndTheSaveRemoved() {
        // Drawing the only stock card leaves KS and 9H with nowhere to go, which ends the game as
        // lost.
        GameHarness harness = started(deal("-5C", "", "", "", "", "", "KS", "9H"));
        harness.tap(harness.card("5C"));
        assertTrue(harness.game.gameOver);
        assertEquals(GameEvents.EndReason.LOSE, harness.game.endReason);
        assertFalse(Gdx.files.local("saved_game.sol").exists());
        // Read with a default of true, so the flag must be stored as false.
        assertFalse(Prefs.getBoolean("SavedGameExists", true));
    }

    @Test
    void eachPileTakesAndGivesCardsByItsRules() {
        // TABLEAU1 shows KS over a face-down 9C, TABLEAU3 holds JS on QD, and TABLEAU4 holds only
        // the face-down 8D.
        GameHarness harness = started(deal("-2C -3C", "4D", "AH", "", "", "", "-9C KS", "", "QD JS", "-8D"));
        SolitaireGame game = harness.game;
        Pile stock = harness.pile("DRAW");
        Pile waste = harness.pile("DISCARD");
        Pile hearts = harness.pile("FOUNDATION1");
        Pile emptyFoundation = harness.pile("FOUNDATION2");
        Pile tableau = harness.pile("TABLEAU1");
        Pile emptyTableau = harness.pile("TABLEAU2");
        Pile run = harness.pile("TABLEAU3");
        // A tableau takes the next lower rank of the other colour: QH is taken, QC has the same
        // colour, JH skips a rank.
        assertTrue(tableau.acceptsCard(game.parseCard("QH")));
        assertFalse(tableau.acceptsCard(game.parseCard("QC")));
        assertFalse(tableau.acceptsCard(game.parseCard("JH")));
        // An empty tableau takes only a king.
        assertTrue(emptyTableau.acceptsCard(game.parseCard("KD")));
        assertFalse(emptyTableau.acceptsCard(game.parseCard("QD")));
        // A face-down top card takes nothing.
        assertFalse(harness.pile("TABLEAU4").acceptsCard(game.parseCard("7C")));
        assertFalse(tableau.canPickUp(harness.card("9C")));
        Card group = new Card();
        // pickUp gathers QD and every card above it into the group.
        run.pickUp(harness.card("QD"), group);
        assertTrue(run.canPickUp(harness.card("QD")));
        assertEquals("[Queen of Diamonds, Jack of Spades]", group.getCards().toString());
        assertTrue(tableau.acceptsGroup(group));
        // A foundation takes no group of two, and the waste takes no group at all.
        assertFalse(hearts.acceptsGroup(group));
        assertFalse(waste.acceptsGroup(group));

        // A foundation builds up by one in its own suit, and an empty one starts only with an ace.
        assertTrue(hearts.acceptsCard(game.parseCard("2H")));
        assertFalse(hearts.acceptsCard(game.parseCard("2D")));
        assertFalse(hearts.acceptsCard(game.parseCard("3H")));
        assertTrue(emptyFoundation.acceptsCard(game.parseCard("AC")));
        assertFalse(emptyFoundation.acceptsCard(game.parseCard("2C")));
        assertFalse(hearts.isTappable());
        // getPriority ranks foundation above tableau above waste.
        assertTrue(hearts.getPriority() > tableau.getPriority() && tableau.getPriority() > waste.getPriority());

        assertFalse(stock.acceptsCard(game.parseCard("AS")));
        // Only the stock's top card can be taken.
        assertTrue(stock.canPickUp(harness.card("3C")));
        assertFalse(stock.canPickUp(harness.card("2C")));
        Card fromStock = new Card();
        stock.pickUp(harness.card("3C"), fromStock);
        // canDropOn also weighs where cards come from: a stock card may go only to the waste, a
        // two-card group never to the waste, and the waste's 4D may go to a tableau though it does
        // not follow KS there.
        assertTrue(game.canDropOn(fromStock, waste));
        assertFalse(game.canDropOn(fromStock, tableau));
        assertFalse(game.canDropOn(group, waste));
        Card fromWaste = new Card();
        waste.pickUp(harness.card("4D"), fromWaste);
        assertTrue(game.canDropOn(fromWaste, tableau));
        // Cards put back on the stock are turned face down.
        stock.addCards(fromWaste);
        assertFalse(harness.card("4D").isFaceUp());
    }

    @Test
    void availableMovesCountTheStockButNotAKingAlreadyAtTheBottom() {
        // Expected moves are drawing 5C and sending AH to a foundation; KS already lies at the
        // bottom of its tableau, so moving it to an empty one gains nothing and is left out.
        GameHarness harness = started(deal("-5C", "", "", "", "", "", "KS", "AH"));
        ArrayList<String> table = table(harness.game);
        ArrayList<String> leads = new ArrayList<>();
        for (Card group : harness.game.getAvailableMoves()) {
            leads.add(group.getCards().get(0).toString());
        }
        assertEquals("[5 of Clubs, Ace of Hearts]", leads.toString());
        // Finding moves must not move any card.
        assertEquals(table, table(harness.game));
    }

    @Test
    void touchModeAndSensitivityFromPrefsChangeHowTouchesAreTaken() {
        GameHarness harness = GameHarness.withTutorialDone(dir);
        // The deal is saved before start so the game loads it together with the touch preferences
        // written just after.
        harness.saveGame(deal("-2C", "", "", "", "", "", "KH", "QS", "QC"));
        Prefs.putInteger("TouchMode", InputMode.TAP_ONLY.ordinal());
        Prefs.putInteger("TouchSensitivity", 10);
        Prefs.flush();
        harness.start();
        Vector2 place = new Vector2(harness.card("QS").getX(), harness.card("QS").getY());
        // press holds QS over TABLEAU3 without letting go; in tap-only mode no drag session starts
        // and the card stays put.
        harness.press(harness.card("QS"), harness.pile("TABLEAU3"));
        assertEquals(place, new Vector2(harness.card("QS").getX(), harness.card("QS").getY()));
        assertNull(harness.game.dragSession);
        // Letting go ends the touch as a tap
        harness.release();
        // The tap sends QS onto the King of Hearts in TABLEAU1.
        assertSame(harness.pile("TABLEAU1"), harness.card("QS").getPile());
        CardActor queen = harness.card("QC");
        // With sensitivity 10 a touch 8 units below and left of the queen's corner still hits it;
        // after sensitivity 0 the same touch misses.
        assertSame(queen, queen.hit(-8, -8, true));

        harness.game.setTouchMode(InputMode.DRAG_ONLY);
        harness.game.setTouchSensitivity(0);
        harness.tap(harness.card("2C"));
        // In drag-only mode a tap on the stock draws nothing, while dragging its top card to the
        // waste does.
        assertSame(harness.pile("DRAW"), harness.card("2C").getPile());
        harness.drag(harness.card("2C"), harness.pile("DISCARD"));
        assertSame(harness.pile("DISCARD"), harness.card("2C").getPile());
        assertNull(queen.hit(-8, -8, true));
    }
}

/*
 * Checks the guided first game: how it is offered on a first start or from the menu, how it shades
 * the table and lets only the current step's card be touched, how each finished step leads to the
 * next, and how skipping, finishing and resizing leave the game. Each test starts a GameHarness on
 * an empty temporary folder, so the Tutorial? question appears unless TutorialDone is set first.
 */
package app.solitaire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import platform.Prefs;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Touchable;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TutorialTest {
    @TempDir
    Path dir;

    /** A first start where the offered tutorial is taken. **/
    GameHarness tutorial() {
        GameHarness harness = new GameHarness(dir);
        harness.start();
        harness.choose(harness.dialog("Tutorial?"), "Yes");
        return harness;
    }

    @Test
    void declinedOnTheFirstStartItIsNotOfferedAgainAndTheMenuOpens() {
        GameHarness harness = new GameHarness(dir);
        harness.start();
        harness.choose(harness.dialog("Tutorial?"), "No");
        // Declining stores TutorialDone at once and opens the menu, recognised by its New Game
        // button.
        assertTrue(Prefs.getBoolean("TutorialDone", false));
        assertNotNull(GameHarness.button(harness.dialog(""), "New Game"));
        harness.quit();
        GameHarness again = new GameHarness(dir);
        again.start();
        // A second start on the same folder asks nothing.
        assertNull(again.dialog("Tutorial?"));
    }

    @Test
    void takenItDealsTheTutorialUnderTheShadeWithOnlyTheStepsCardFree() {
        GameHarness harness = tutorial();
        SolitaireGame game = harness.game;
        assertTrue(game.tutorialActive);
        // The tutorial deal leaves KS alone in TABLEAU1, and the first step has QH moved onto it.
        assertEquals("[King of Spades]", harness.pile("TABLEAU1").cards.toString());
        assertEquals(3, game.tutorialSteps.size());
        assertTrue(game.tutorialLabel.getText().toString().startsWith("Drag the Queen of Hearts"));
        for (CardActor card : game.cards) {
            // Exactly one card, the queen, accepts touches.
            assertEquals(card == harness.card("QH"), card.getTouchable() == Touchable.enabled);
        }
        // The step's card is raised above the shade so it stays visible and reachable.
        assertTrue(harness.card("QH").getZIndex() > game.shadeImage.getZIndex());
        assertEquals(Card.highlightColor, harness.card("QH").getColor());
    }

    @Test
    void eachStepDoneLeadsToTheNextAndTheLastToGoodJob() {
        GameHarness harness = tutorial();
        SolitaireGame game = harness.game;
        // A tap finishes the first step just as a drag would.
        harness.tap(harness.card("QH"));
        assertTrue(game.tutorialLabel.getText().toString().startsWith("Move the Ace of Clubs"));
        // Only the step's target takes the card, though every empty foundation would
        harness.drag(harness.card("AC"), harness.pile("FOUNDATION3"));
        assertSame(harness.pile("TABLEAU2"), harness.card("AC").getPile());
        // isTutorialTarget is false for FOUNDATION3, so the drop is refused and the ace stays in
        // TABLEAU2.
        assertFalse(game.isTutorialTarget(harness.pile("FOUNDATION3")));
        // Tapping the ace sends it to the step's own target; 2C is then drawn to the waste and
        // tapped onto it in FOUNDATION1.
        harness.tap(harness.card("AC"));
        harness.tap(harness.card("2C"));
        assertSame(harness.pile("DISCARD"), harness.card("2C").getPile());
        harness.tap(harness.card("2C"));
        assertSame(harness.pile("FOUNDATION1"), harness.card("2C").getPile());
        // The closing dialog comes after a delay; by then the flag is stored, the tutorial has
        // ended and shade and dim are off the stage.
        harness.waitFor(() -> harness.dialog("Good Job!") != null);
        assertTrue(Prefs.getBoolean("TutorialDone", false));
        assertFalse(game.tutorialActive);
        assertFalse(game.shadeImage.hasParent() || game.dimImage.hasParent());
        // The game goes on from the tutorial deal once the menu shown after it is closed
        Util.closeDialogs();
        harness.tap(harness.card("KS"));
        // KS, now carrying QH, moves to TABLEAU2, which the ace left empty.
        assertSame(harness.pile("TABLEAU2"), harness.card("KS").getPile());
    }

    @Test
    void aTapOnTheTextBarOffersToSkipIt() {
        GameHarness harness = tutorial();
        // The tutorial's text bar itself takes taps.
        harness.tap(harness.game.tutorialLabel);
        harness.choose(harness.dialog("Skip Tutorial?"), "Yes");
        // The flag is stored after a delay; flush then runs what is left so the state below is
        // final.
        harness.waitFor(() -> Prefs.getBoolean("TutorialDone", false));
        harness.flush();
        assertFalse(harness.game.tutorialActive);
        assertNull(harness.dialog("Good Job!"));
        // Skipping ends without Good Job! and gives every card its touch back, shown here by KS.
        assertEquals(Touchable.enabled, harness.card("KS").getTouchable());
    }

    @Test
    void theMenuRestartsItOnTheTutorialDeal() {
        GameHarness harness = GameHarness.withTutorialDone(dir);
        SolitaireGame game = harness.start();
        game.handleAction("Tutorial");
        harness.choose(harness.dialog("Begin Tutorial?"), "Yes");
        // Started from the menu, the tutorial asks Begin Tutorial? first and marks
        // tutorialFromSettings.
        assertTrue(game.tutorialActive && game.tutorialFromSettings);
        // After this restart the index reads 1, TABLEAU2 again holds AC under QH, and the queen is
        // lit as the step's card.
        assertEquals(1, game.tutorialStepIndex);
        assertEquals("[Ace of Clubs, Queen of Hearts]", harness.pile("TABLEAU2").cards.toString());
        assertEquals(Card.highlightColor, harness.card("QH").getColor());
    }

    @Test
    void resizingKeepsTheShadeBarAndStepInPlace() {
        GameHarness harness = tutorial();
        SolitaireGame game = harness.game;
        harness.width = 720;
        harness.height = 960;
        game.resize(720, 960);
        Vector2 area = game.getGameAreaSize();
        // The shade covers the whole new game area and the dim bar its width; the text bar is
        // narrower by a small margin on each side.
        assertEquals(area, new Vector2(game.shadeImage.getWidth(), game.shadeImage.getHeight()));
        assertEquals(area.x, game.dimImage.getWidth());
        assertEquals(area.x - UiFactory.getMarginSmall() * 2, game.tutorialLabel.getWidth());
        // QH is placed again at slot 1 of TABLEAU2 in the new layout, and both it and KS stay
        // above the shade.
        assertEquals(harness.pile("TABLEAU2").positionOf(1), new Vector2(harness.card("QH").getX(), harness.card("QH").getY()));
        assertTrue(harness.card("QH").getZIndex() > game.shadeImage.getZIndex());
        assertTrue(harness.card("KS").getZIndex() > game.shadeImage.getZIndex());
    }
}

/*
 * Holds the cards being moved as one group, the picked card first and then those above it, as
 * Pile.pickUp adds them. It moves, measures and tints them together during a drag. Positions use
 * the lead card's pile fan step, and measurements are in stage coordinates. cancel and snapBack
 * end a move by sending the cards back to their places, and finishMove clears the highlight.
 */
package app.solitaire;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;

/**
 * The cards a pile's pickUp selects: a card and every card above it, moved together.
 */
public class Card {
    public static final Color highlightColor = new Color(1f, 1f, 0.5f, 1f);
    public ArrayList<CardActor> cards = new ArrayList<>();

    public ArrayList<CardActor> getCards() {
        return cards;
    }

    /** Puts the lead card's corner at (x, y) in gameGroup, the rest fanned below it, above everything. **/
    public void setDragPosition(float x, float y) {
        // Uses the lead card's pile step, so the group keeps the fan it had on that pile; an empty
        // list throws here.
        float fan = cards.get(0).getPile().fan;
        for (int i = 0; i < cards.size(); i++) {
            CardActor card = cards.get(i);
            card.setPosition(x, y - i * fan);
            // toFront in list order leaves the last card on top, as it was on the pile.
            card.toFront();
        }
    }

    public float getLeft() {
        return cards.get(0).localToStageCoordinates(new Vector2()).x;
    }

    public float getBottom() {
        // The last card is fanned furthest down, so its corner gives the group's bottom edge.
        return cards.get(cards.size() - 1).localToStageCoordinates(new Vector2()).y;
    }

    public float getGroupWidth() {
        return cards.get(0).getWidth();
    }

    public float getGroupHeight() {
        CardActor first = cards.get(0);
        // Example: a first card at stage y 400 and 100 tall, with the last card at y 340, gives a
        // height of 400 + 100 - 340 = 160.
        return first.localToStageCoordinates(new Vector2()).y + first.getHeight() - getBottom();
    }

    /** Puts the cards back in their places on their pile. **/
    public void cancel() {
        for (CardActor card : cards) {
            card.returnToPile();
        }
    }

    public void snapBack() {
        cancel();
    }

    public void highlight() {
        for (CardActor card : cards) {
            card.setColor(highlightColor);
        }
    }

    public void finishMove() {
        for (CardActor card : cards) {
            card.setColor(Color.WHITE);
        }
    }
}

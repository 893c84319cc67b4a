/*
 * Keeps a pile's cards in order, bottom first, and lays them out from its top edge downward.
 * positionOf steps down by the full fan for each face-up card and by a third of it for each
 * face-down one. relayout places every card and stretches the pile's own bounds over them. The
 * rule methods decide, by the kind in the name, what a pile gives and takes. addCards moves a
 * picked group here from its old pile, but only this pile is laid out again, so the old pile keeps
 * its bounds until its own relayout.
 */
package app.solitaire;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import java.util.ArrayList;

/**
 * A place that cards sit on. Its name tells its kind: TABLEAU, FOUNDATION, DRAW (the stock) or
 * DISCARD (the waste). Its cards are actors of gameGroup beside it, and its bounds cover its
 * fanned cards, so a drop anywhere on them counts.
 */
public class Pile extends Image {
    /**
     * Bottom card first; the last entry is the top card.
     */
    public ArrayList<CardActor> cards = new ArrayList<>();
    public float anchorX;
    public float anchorY;
    // Top edge of the first card, the card size, and the step between fanned face-up cards
    public float top;
    public float cardWidth;
    public float cardHeight;
    public float fan;

    public Pile(String name, Drawable drawable) {
        super(drawable);
        setName(name);
    }

    public boolean is(String kind) {
        // A substring test, so a name with more text after the kind still matches.
        return getName().contains(kind);
    }

    /** Only a tableau fans its cards. **/
    public void setLayout(float x, float top, float cardWidth, float cardHeight, float fan) {
        setX(x);
        this.top = top;
        this.cardWidth = cardWidth;
        this.cardHeight = cardHeight;
        // Other kinds get zero, so all their cards stack on one spot.
        this.fan = is("TABLEAU") ? fan : 0;
        relayout();
    }

    /** Where the card at index sits; face-down cards are fanned at a third of the step. **/
    public Vector2 positionOf(int index) {
        // Index 0 hangs from top, and each card before the index moves the spot down. Example: top
        // 500, height 100, fan 30, with cards down, down, up: index 3 is at 400 - 10 - 10 - 30 =
        // 350.
        float y = top - cardHeight;
        for (int i = 0; i < index; i++) {
            // index may be at most cards.size(); a larger index throws here.
            y -= cards.get(i).isFaceUp() ? fan : fan / 3;
        }
        return new Vector2(getX(), y);
    }

    /** The place the next card would take. **/
    public Rectangle getAnchor() {
        // positionOf(size) is the spot just below the current top card.
        Vector2 position = positionOf(cards.size());
        return new Rectangle(position.x, position.y, cardWidth, cardHeight);
    }

    public void placeCard(CardActor card) {
        // A card not in this list gives indexOf -1, which skips the loop and puts it at the first
        // card's spot.
        Vector2 position = positionOf(cards.indexOf(card));
        card.setBounds(position.x, position.y, cardWidth, cardHeight);
        // Called through relayout in list order, so the top card is drawn last.
        card.toFront();
    }

    public void relayout() {
        for (CardActor card : cards) {
            placeCard(card);
        }
        // Math.max keeps an empty pile at index 0, so its bounds cover one card. Example: fan 30
        // with three face-up cards gives bounds 100 + 60 tall for 100-px cards.
        float bottom = positionOf(Math.max(cards.size() - 1, 0)).y;
        setBounds(getX(), bottom, cardWidth, top - bottom);
    }

    public CardActor getTopCard() {
        return cards.isEmpty() ? null : cards.get(cards.size() - 1);
    }

    /** A tableau gives any face-up card with the run above it, the other piles their top card. **/
    public boolean canPickUp(CardActor card) {
        return is("TABLEAU") ? card.isFaceUp() : card == getTopCard();
    }

    /** Selects the card and every card above it; they stay here until another pile's addCards takes them. **/
    public void pickUp(CardActor card, Card group) {
        // card must be in this pile; indexOf would give -1, and subList would then throw.
        group.getCards().addAll(cards.subList(cards.indexOf(card), cards.size()));
    }

    /** The stock keeps its cards face down, every other pile shows them face up. **/
    public void addCards(Card group) {
        for (CardActor card : group.getCards()) {
            // Each card leaves the pile it came from before it joins this one, so a card is in
            // only one pile's list at a time.
            card.getPile().cards.remove(card);
            cards.add(card);
            card.setPile(this);
            // The face is set on every move, so a card sent back to the stock turns face down
            // again.
            card.setFaceUp(!is("DRAW"));
        }
        relayout();
    }

    /**
     * A tableau builds down in alternating colours and an empty one takes a King; a foundation
     * builds up by suit from the Ace; the waste takes any card; the stock takes none.
     */
    public boolean acceptsCard(CardActor card) {
        CardActor top = getTopCard();
        if (is("TABLEAU")) {
            // A face-down top takes nothing. Example: a red 8 goes on a face-up black 9, as 9 == 8
            // + 1.
            return top == null ? card.getRank() == CardActor.Rank.KING
                    : top.isFaceUp() && top.getCardColor() != card.getCardColor() && top.getRank().getValue() == card.getRank().getValue() + 1;
        }
        if (is("FOUNDATION")) {
            // Same suit and exactly one rank value higher than the current top.
            return top == null ? card.getRank() == CardActor.Rank.ACE
                    : top.getSuit() == card.getSuit() && top.getRank().getValue() + 1 == card.getRank().getValue();
        }
        // Any kind not named above, such as DRAW, takes nothing.
        return is("DISCARD");
    }

    /** Only a tableau takes more than one card at a time. **/
    public boolean acceptsGroup(Card group) {
        return is("TABLEAU") || group.getCards().size() == 1;
    }

    public int getPriority() {
        return is("FOUNDATION") ? 3 : is("TABLEAU") ? 1 : 0;
    }

    /** A tap never takes a card off a foundation; a drag can. **/
    public boolean isTappable() {
        return !is("FOUNDATION");
    }

    public void revealTopCard() {
        // Only a tableau turns its top card, and an empty one is skipped so getTopCard's null is
        // never used.
        if (is("TABLEAU") && !cards.isEmpty()) {
            getTopCard().setFaceUp(true);
        }
    }

    public Vector2 getStagePosition() {
        return localToStageCoordinates(new Vector2());
    }
}

/*
 * Draws one playing card as a scene2d Image that knows its rank, suit, color and current pile.
 * Each card keeps its face image in drawable and shows either that or the card back shared through
 * SolitaireGame.instance, switching between them in setFaceUp. Face images are looked up in
 * CardImages by a "Rank of Suit" key, and hit widens the touch area beyond the card's bounds.
 */
package app.solitaire;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class CardActor extends Image {

    public enum Rank {
        ACE("Ace", 1), TWO("2", 2), THREE("3", 3), FOUR("4", 4), FIVE("5", 5),
        SIX("6", 6), SEVEN("7", 7), EIGHT("8", 8), NINE("9", 9), TEN("10", 10),
        /**
         * ANY carries value 0, outside the 1 to 13 of the real ranks; labels feed the image key,
         * so TEN gives "10 of Hearts".
         */
        JACK("Jack", 11), QUEEN("Queen", 12), KING("King", 13), ANY("Any", 0);

        public String label;
        public int value;

        private Rank(String label, int value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public int getValue() {
            return value;
        }
    }

    public enum Suit {
        /**
         * Suit values run 1 to 4 with ANY at 0; the setters change a shared enum constant, so a
         * new label applies wherever that suit is used.
         */
        CLUBS("Clubs", 1), DIAMONDS("Diamonds", 2), HEARTS("Hearts", 3), SPADES("Spades", 4), ANY("Any", 0);

        public String label;
        public int value;

        private Suit(String label, int value) {
            setLabel(label);
            setValue(value);
        }

        public String getLabel() {
            return label;
        }

        public int getValue() {
            return value;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    public enum CardColor {
        BLACK("Black"), RED("Red"), ANY("Any");

        public String label;

        private CardColor(String label) {
            setLabel(label);
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    public Rank rank;
    /**
     * Kept equal to faceUp by the constructor and setFaceUp; refreshDrawable only puts the new
     * face on screen when it is true.
     */
    public boolean revealed;
    public Suit suit;
    public CardColor color;
    /**
     * The face image, held even while the back is shown so setFaceUp(true) can restore it.
     */
    public TextureRegionDrawable drawable;
    public boolean faceUp;

    public Pile pile;
    // Deal position and the index of the pile dealt to; they do not change as the card moves
    public int order;
    public int slot;

    public int originX = 0;
    public int originY = 0;

    public CardColor getCardColor() {
        return color;
    }

    public Pile getPile() {
        return pile;
    }

    public Suit getSuit() {
        return suit;
    }

    public Rank getRank() {
        return rank;
    }

    public boolean isFaceUp() {
        return faceUp;
    }

    /**
     * A face-down card keeps showing its back until it is turned up.
     */
    public void refreshDrawable() {
        this.drawable = CardImages.getDrawable(rank.getLabel() + " of " + suit.getLabel());
        if (revealed) {
            setDrawable(drawable);
        }
    }

    /**
     * Disposes the previous back's texture before storing the new one; when no back is set yet,
     * nothing is disposed.
     */
    public static void setCardBack(TextureRegionDrawable newDrawable) {
        TextureRegionDrawable oldDrawable = SolitaireGame.instance.cardBackDrawable;
        if (oldDrawable != null) {
            oldDrawable.getRegion().getTexture().dispose();
        }
        SolitaireGame.instance.cardBackDrawable = newDrawable;
    }

    /**
     * Does nothing without a pile; otherwise the pile places the card, then the pile's anchor
     * position is copied into its anchorX and anchorY.
     */
    public void returnToPile() {
        if (pile != null) {
            pile.placeCard(this);
            pile.anchorX = pile.getAnchor().getX();
            pile.anchorY = pile.getAnchor().getY();
        }
    }


    public void setFaceUp(boolean faceUp) {
        this.faceUp = faceUp;
        this.revealed = faceUp;
        setDrawable(faceUp ? drawable : SolitaireGame.instance.cardBackDrawable);
    }

    /** Touch sensitivity widens a card's touch area by the game's cardScale pixels on each side. **/
    @Override
    public Actor hit(float x, float y, boolean touchable) {
        float margin = SolitaireGame.instance.cardScale;
        // Since && binds tighter, a disabled card is skipped only when touchable hits are
        // requested, while an invisible card is never hit. With margin 3 and width 100, x from -3
        // up to just under 103 counts.
        if (touchable && getTouchable() != Touchable.enabled || !isVisible()) {
            return null;
        }
        return x >= -margin && x < getWidth() + margin && y >= -margin && y < getHeight() + margin ? this : null;
    }

    public void setPile(Pile pile) {
        this.pile = pile;
    }

    @Override
    public String toString() {
        return rank.getLabel() + " of " + suit.getLabel();
    }

    public CardActor(Rank rank, Suit suit, boolean visible) {
        super(CardImages.getDrawable(rank.getLabel() + " of " + suit.getLabel()));
        this.revealed = visible;
        this.faceUp = visible;
        this.rank = rank;
        this.suit = suit;
        this.drawable = CardImages.getDrawable(rank.getLabel() + " of " + suit.getLabel());

        // Clubs and spades are black, diamonds and hearts red; Suit.ANY matches neither, so color
        // stays null unless the three-argument constructor sets it.
        if (suit.equals(Suit.CLUBS) || suit.equals(Suit.SPADES)) {
            color = CardColor.BLACK;
        } else if (suit.equals(Suit.DIAMONDS) || suit.equals(Suit.HEARTS)) {
            color = CardColor.RED;
        }

        // The superclass was built showing the face, so a face-down card switches to the shared
        // back here.
        if (!visible) {
            this.setDrawable(SolitaireGame.instance.cardBackDrawable);
        }
    }

    public CardActor(Rank rank, Suit suit) {
        this(rank, suit, true);
    }

    /**
     * Color is first derived from the suit, then overridden by the given one.
     */
    public CardActor(CardActor.Rank rank, CardActor.Suit suit, CardActor.CardColor color) {
        this(rank, suit);
        this.color = color;
    }
}

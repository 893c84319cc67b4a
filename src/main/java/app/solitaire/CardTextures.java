/*
 * Cuts a style sheet into one drawable per rank and suit and stores them in CardImages. It keeps
 * the sheet texture so that the next style can free it. It also loads a card back and applies it
 * to every face-down card of the running game.
 */
package app.solitaire;

import assets.Assets;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Loads card style sheets and card backs.
 */
public class CardTextures {
    public static Texture sheet;

    /**
     * A style sheet has 13 columns of ranks, Ace to King, and 4 rows of suits in Suit order.
     */
    public static void setStyle(String path) {
        Texture texture = new Texture(Assets.get(path));
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // Each cell is a thirteenth of the width and a quarter of the height, and integer division
        // drops leftover pixels. Example: a 1300 x 400 sheet gives 100 x 100 cells.
        TextureRegion[][] regions = TextureRegion.split(texture, texture.getWidth() / 13, texture.getHeight() / 4);
        for (CardActor.Suit suit : CardActor.Suit.values()) {
            for (CardActor.Rank rank : CardActor.Rank.values()) {
                // ANY values are skipped, so they need no row or column; the row is the suit's
                // ordinal and the column the rank's.
                if (suit != CardActor.Suit.ANY && rank != CardActor.Rank.ANY) {
                    CardImages.drawables.put(rank.getLabel() + " of " + suit.getLabel(),
                            new TextureRegionDrawable(regions[suit.ordinal()][rank.ordinal()]));
                }
            }
        }
        // The old sheet is freed only after the new drawables have replaced its entries under the
        // same names.
        if (sheet != null) {
            sheet.dispose();
        }
        sheet = texture;
    }

    public static void setBack(String path) {
        Texture texture = new Texture(Assets.get(path));
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        CardActor.setCardBack(new TextureRegionDrawable(new TextureRegion(texture)));
        // Needs SolitaireGame.instance to exist; face-down cards are redrawn with the game's
        // cardBackDrawable.
        for (CardActor card : SolitaireGame.instance.cards) {
            if (!card.isFaceUp()) {
                card.setDrawable(SolitaireGame.instance.cardBackDrawable);
            }
        }
    }
}

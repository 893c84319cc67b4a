/*
 * Holds a text together with one group-card name and either one pile-card name or one target pile,
 * each wrapped in a one-element list.
 */
package app.solitaire;

import java.util.ArrayList;

/**
 * Each constructor fills either pileCards or targetPiles, never both; the other list and
 * cardGroups stay null.
 */
public class CardGroup {
    public String text;
    public ArrayList<Card> cardGroups;
    public ArrayList<Pile> targetPiles;
    public ArrayList<String> pileCards;
    public ArrayList<String> groupCards;
    /**
     * In both constructors groupCards gets exactly one entry, the given string, even when it is
     * null.
     */
    public CardGroup(String text, String pileCard, String groupCard) {
        this.text = text;
        pileCards = new ArrayList<String>();
        pileCards.add(pileCard);
        groupCards = new ArrayList<String>();
        groupCards.add(groupCard);
    }

    public CardGroup(String text, Pile pile, String groupCard) {
        this.text = text;
        targetPiles = new ArrayList<Pile>();
        targetPiles.add(pile);
        groupCards = new ArrayList<String>();
        groupCards.add(groupCard);
    }
}

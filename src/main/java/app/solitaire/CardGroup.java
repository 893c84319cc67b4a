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
    public CardGroup(String name, String description, String label) {
        this.text = name;
        pileCards = new ArrayList<String>();
        pileCards.add(description);
        groupCards = new ArrayList<String>();
        groupCards.add(label);
    }

    public CardGroup(String name, Pile pile, String label) {
        this.text = name;
        targetPiles = new ArrayList<Pile>();
        targetPiles.add(pile);
        groupCards = new ArrayList<String>();
        groupCards.add(label);
    }
}

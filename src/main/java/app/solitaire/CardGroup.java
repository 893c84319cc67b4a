package app.solitaire;

import java.util.ArrayList;

/**
 * Each constructor fills either descriptions or piles, never both; the other list and cards stay
 * null.
 */
public class CardGroup {
    public String name;
    public ArrayList<Card> cards;
    public ArrayList<Pile> piles;
    public ArrayList<String> descriptions;
    public ArrayList<String> labels;
    public CardGroup(String name, String description, String label) {
        this.name = name;
        descriptions = new ArrayList<String>();
        descriptions.add(description);
        labels = new ArrayList<String>();
        labels.add(label);
    }

    public CardGroup(String name, Pile pile, String label) {
        this.name = name;
        piles = new ArrayList<Pile>();
        piles.add(pile);
        labels = new ArrayList<String>();
        labels.add(label);
    }
}

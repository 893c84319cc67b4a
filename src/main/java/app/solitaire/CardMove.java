/*
 * Records one card moving from its source pile to its target pile.
 */
package app.solitaire;

public class CardMove {

    public CardActor card;
    public Pile source;
    public Pile target;
    public CardMove(CardActor card, Pile source, Pile target) {
        this.card = card;
        this.source = source;
        this.target = target;
    }
}

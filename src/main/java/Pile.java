/*
 * Holds a stack of cards in an array whose slot 0 is an empty placeholder owned by the pile, so
 * count is one more than the real cards and the top card is cards[count-1]. Cards move between
 * piles through splitAt, detachFrom, detachTop and appendPile; detached cards are kept as child so
 * drawing shows them below the pile. drawFanned, fanHeight and offsetOf use the same spacing: 2
 * pixels per face-down card, 7 for the first face-up one, then 7 or 2 for each further face-up
 * card depending on fanned, and 14 for the top card.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 
 * Represents a pile of cards. Index 0 always holds an empty card,
 * and count includes it. A detached child pile is drawn below
 * this pile.
 *
 */
public class Pile {
    /**
     * Fixed capacity of 30 slots, the placeholder included.
     */
    Card[] cards;
    int count;
    /**
     * When set, every face-up card below the top shows a 7-pixel band; otherwise only the first
     * does and the rest shrink to 2-pixel strips.
     */
    boolean fanned;
    public Pile child;

    public Pile() {
        cards = new Card[30];
        cards[0] = new Card(this);
        count = 1;
        child = null;
        fanned = false;
    }
    

    public void addCard(Card c) {
        if (c == null) {
            return;
        }
        // Setting the owner lets the card's next and previous find it in this pile.
        c.pile = this;
        cards[count++] = c;
    }
    

    public void appendPile(Pile p) {
        if (p == null) {
            return;
        }
        // Starts at 1 to skip p's placeholder; the moved cards now report this pile as their
        // owner.
        for (int i = 1; i < p.count; ++i) {
            this.addCard(p.cards[i]);
        }
    }

    public Card pop() {
        int oldCount = count;
        // Never goes below 1, so popping a pile that holds only the placeholder returns the
        // placeholder and leaves count at 1.
        count = Math.max(1, --count);
        return cards[oldCount - 1];
    }

    /**
     * Return the first visible (face-up) card, or null if none
     */
    public Card firstVisible() {
        for (int i = 1; i < count; ++i) {
            if (!cards[i].faceDown) {
                return cards[i];
            }
        }
        return null;
    }

    public int countVisible() {
        int visible = 0;
        for (int i = 1; i < count; ++i) {
            if (!cards[i].faceDown) {
                ++visible;
            }
        }
        return visible;
    }

    /**
     * Find index of card in pile. Returns -1 if not found
     */
    public int indexOf(Card c) {
        // Starts at 1 and matches by suit and rank through Card.equals, so the placeholder is
        // never reported.
        for (int i = 1; i < count; ++i) {
            if (cards[i].equals(c)) {
                return i;
            }
        }
        return -1;
    }
    

    /**
     * Resulting pile includes the card specified
     */
    public Pile splitAt(Card card) {
        int ind = indexOf(card);
        Pile p = new Pile();
        // Example: with count 5 and the card at index 3, the new pile gets the cards at indexes 3
        // and 4, and this pile keeps count 3.
        for (int i = ind; i < count; ++i) {
            p.addCard(this.cards[i]);
        }
        count = ind;
        return p;
    }
    

    private void drawFanned(int start, Graphics g, int x, int y) {
        int offset = 0;
        if (count > 1) {
            boolean foundVisibleFan = false;
            // Example: two face-down cards, two face-up cards and a top card, not fanned: strips
            // at 0 and 2, a short card at 4, a strip at 11, and the full top card at 13.
            for (int i = start; i < count - 1; ++i) {
                Card c = cards[i];

                if (c.faceDown) {
                    c.draw(g, x, y + offset, Card.DRAW_STRIP);
                    offset += 2;
                } else if (fanned) {
                    c.draw(g, x, y + offset, Card.DRAW_SHORT);
                    offset += 7;
                } else if (!foundVisibleFan) {
                    foundVisibleFan = true;
                    c.draw(g, x, y + offset, Card.DRAW_SHORT);
                    offset += 7;
                } else {
                    c.draw(g, x, y + offset, Card.DRAW_STRIP);
                    offset += 2;
                }
            }

            cards[count-1].draw(g, x, y + offset, Card.DRAW_FULL);
        } else {
            cards[count-1].draw(g, x, y, Card.DRAW_FULL);
        }
        if (this.child != null){
            // The child starts 12 pixels below the top card's start, overlapping its lower part.
            this.child.drawCards(g, x, y + offset + 14 - 2);
        }
    }
    
    public void drawCards(Graphics g, int x, int y) {
        this.drawFanned(1, g, x, y);
    }
    
    public void drawTop(Graphics g, int fromX, int fromY) {
        if (this.child != null){
            this.cards[count-1].draw(g, fromX, fromY, Card.DRAW_FULL);
            // The child's top card is drawn 2 pixels lower, over this pile's top card, so both
            // show.
            this.child.cards[this.child.count-1].draw(g, fromX, fromY + 2, Card.DRAW_FULL);
        } else {
            this.cards[count-1].draw(g, fromX, fromY, Card.DRAW_FULL);
        }
    }

    public void setAllSelected(boolean selected) {
        for (int i = 0; i < count; ++i) {
            cards[i].selected = selected;
        }
    }
    

    public void setSelectedFrom(Card card, boolean selected) {
        for (int i = indexOf(card); i < count; ++i) {
            cards[i].selected = selected;
        }
        // also set the top card of the pile (possibly the empty card)
        // so it is drawn properly
        cards[count-1].selected = selected;
    }
    
    public void setTopSelected(boolean selected){
        cards[count-1].selected = selected;
    }

    public Pile detachFrom(Card card) {
        Pile removed = this.splitAt(card);
        // Keeping the removed cards as child makes drawCards draw them under this pile.
        this.child = removed;
        return removed;
    }

    public Pile detachTop() {
        Pile removed = new Pile();
        // On a pile holding only the placeholder, pop returns that placeholder, which is then
        // moved into the new pile with its owner changed.
        removed.addCard(this.pop());
        this.child = removed;
        return removed;
    }

    public int fanHeight() {
        int height = 0;
        if (count > 1) {
            int i = 1;
            for (; i < count - 1; ++i) {
                if (!this.cards[i].faceDown) {
                    break;
                }
                height += 2;
            }
            // One 7-pixel band for the first face-up card below the top, if there is one. With the
            // drawFanned example: 2+2+7+2+14 = 27.
            if (i != count - 1) {
                height += 7;
                ++i;
            }
            // Counting stops at a face-down card that follows the face-up run.
            for (; i < count - 1; ++i) {
                if (this.cards[i].faceDown) {
                    break;
                }
                height += fanned ? 7 : 2;
            }
            height += 14;
        } else {
            // A pile with only the placeholder still reports one card height, 14.
            height = 14;
        }
        return height;
    }
    
    public int offsetOf(Card card) {
        final int TOP_CARD_HEIGHT = 14;
        final int FACEUP_GAP = 7;
        final int FACEDOWN_GAP = 2;
        // Returns the distance from the pile's top to the end of the given card's band, which is
        // where the next card starts. In the drawFanned example the first face-up card gives 2+2+7
        // = 11; a card not matched in the loops, such as the top card, gets the same value as
        // fanHeight.
        int value = 0;
        if (count > 1) {
            int i = 1;
            for (; i < count - 1; ++i) {
                if (!cards[i].faceDown) {
                    break;
                }
                value += FACEDOWN_GAP;
                if (cards[i].equals(card)) {
                    return value;
                }
            }
            if (i != count - 1) {
                value += FACEUP_GAP;
                if (cards[i].equals(card)) return value;
                ++i;
            }
            for (; i < count - 1; ++i) {
                if (cards[i].faceDown) {
                    break;
                }
                value += fanned ? FACEUP_GAP : FACEDOWN_GAP;
                if (cards[i].equals(card)) {
                    return value;
                }
            }
            value += TOP_CARD_HEIGHT;
        } else {
            value = TOP_CARD_HEIGHT;
        }
        return value;
    }
}

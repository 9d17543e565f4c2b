import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 
 * Represents a playing card with a suit, a rank, a face-down flag
 * and a selection flag. The empty card has suit and rank -1 and
 * lies at the bottom of every pile.
 *
 */
public class Card {
	public Pile pile;
	public boolean selected;
	
	public static final int SUIT_0         =        0;
	public static final int SUIT_1         =        1;
	public static final int SUIT_2         =        2;
	public static final int SUIT_3         =        3;
	public static final int RANK_0         =        0;
	public static final int RANK_1         =        1;
	public static final int RANK_2         =        2;
	public static final int RANK_3         =        3;
	public static final int RANK_4         =        4;
	public static final int RANK_5         =        5;
	public static final int RANK_6         =        6;
	public static final int RANK_7         =        7;
	public static final int RANK_8         =        8;
	public static final int RANK_9         =        9;
	public static final int RANK_10        =       10;
	public static final int RANK_11        =       11;
	public static final int RANK_12        =       12;
	public static final int RANK_13        =       13;
	public static final int RANK_14        =       14;
	public static final int RANK_16        =       16;
	public static final int ALT_RANK_12    =       12;
	public static final int ALT_RANK_7     =        7;
	public static final int ALT_RANK_14    =       14;
	public static final int ALT_RANK_2     =        2;
	
	public int suit = -1;
	public int rank = -1;
	public boolean faceDown;
	
	/**
	 * A placeholder for the bottom of a pile; suit and rank stay -1.
	 */
	public Card(Pile pile) {
		this.pile = pile;
		selected = false;
	}
	
	/**
	 * New cards are face down unless stated otherwise.
	 */
	public Card(int suit, int rank) {
		this(suit, rank, true);
	}
	
	public Card(int suit, int rank, boolean faceDown) {
		this.suit = suit;
		this.rank = rank;
		this.selected = false;
		this.faceDown = faceDown;
	}
	
	public boolean isBase(){
		return this.suit == SUIT_0 || this.suit == SUIT_1;
	}
	
	
	/**
	 * suits, ranks, back
	 */
	public static Image[] suitIcons;
	public static Image[] rankIcons;
	public static Image backIcon;

	/**
	 * Each icon is cut from a sheet by drawing the sheet shifted left into a small image; for
	 * example suit 2 is drawn at x = -10. A missing sheet returns early and leaves the later arrays
	 * null.
	 */
	public static void loadImages() {
		// load suit drawing resources
		Image suitImage = null;
		try {
			suitImage = Image.createImage("/o1.png");
		} catch (IOException ioe) {
			return;
		}
		suitIcons = new Image[4];
		for (int i = 0; i < suitIcons.length; ++i) {
			
			suitIcons[i] = Image.createImage(5, 5);
			suitIcons[i].getGraphics().drawImage(suitImage, -i * 5, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		// load rank drawing resources
		Image faceImage = null;
		try {
			faceImage = Image.createImage("/o2.png");
		} catch (IOException ioe) {
			return;
		}
		// There are 15 rank icons, indexed directly by rank, so a face-up card needs a rank from 0
		// to 14.
		rankIcons = new Image[15];
		for (int i = 0; i < rankIcons.length; ++i) {
			
			rankIcons[i] = Image.createImage(4, 5);
			rankIcons[i].getGraphics().drawImage(faceImage, -i * 4, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		// load back of the card
		try {
			backIcon = Image.createImage("/o3.png");
		} catch (IOException ioe) {
			return;
		}
	}
	
	/**
	 * Drawing modes: the whole card, a short face-up strip
	 * and a thin strip.
	 */
	public static final int DRAW_FULL = 1;
	public static final int DRAW_SHORT = 2;
	public static final int DRAW_STRIP = 3;
	
	/**
	 * Draw the card at the given position in the given mode
	 */
	public void draw(Graphics g, int atX, int atY, int drawMode) {
		// An empty slot is drawn as a grey box. The edges are inset by one pixel, as on real
		// cards, so the corners look rounded.
		if (this.equals(EMPTY)){
			g.setStrokeStyle(Graphics.SOLID);
			g.setColor(0xAAAAAA);
			// A full card spans x..x+12 and y..y+14; its height is 15 px.
			g.fillRect(atX + 1, atY + 1, 12 - 1, 15 - 1 - 1);
			
			g.setColor(selected ? 0xFF0000 : 0x000000);
			g.drawLine(atX + 1, atY,              atX + 12 - 1, atY);
			g.drawLine(atX + 1, atY + 15 - 1,     atX + 12 - 1, atY + 15 - 1);
			g.drawLine(atX,     atY + 1,          atX,          atY + 15 - 1 - 1);
			g.drawLine(atX + 12,atY + 1,          atX + 12,     atY + 15 - 1 - 1);
			g.setColor(0x000000);
			return;
		}
		int x = atX, y = atY;
		switch (drawMode) {
		case DRAW_FULL: {
			g.setColor(0xFFFFFF);
			g.fillRect(x + 1, y + 1, 12 - 1, 15 - 1 - 1);
			
			g.setColor(selected ? 0xFF0000 : 0x000000);
			g.drawLine(x,     y + 1,          x,          y + 15 - 1 - 1);
			g.drawLine(x + 12,y + 1,          x + 12,     y + 15 - 1 - 1);
			g.drawLine(x + 1, y,              x + 12 - 1, y);
			g.drawLine(x + 1, y + 15 - 1,     x + 12 - 1, y + 15 - 1);
			g.setColor(0x000000);
			
			if (faceDown) {
				g.drawImage(backIcon, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(rankIcons[rank], x + 5, y + 2, Graphics.TOP | Graphics.LEFT);
				g.drawImage(suitIcons[suit], x + 4, y + 8, Graphics.TOP | Graphics.LEFT);
			}
			break;
		}
		case DRAW_SHORT: {
			g.setColor(0xFFFFFF);
			// The short strip is 7 px tall and has no bottom edge, because the next card in the
			// fan covers it. This matches the 7 px gap used in Pile.
			g.fillRect(x + 1, y + 1, 12 - 2, 7);
			
			g.setColor(selected ? 0xFF0000 : 0x000000);
			g.drawLine(x,     y + 1,          x,          y + 7 - 1);
			g.drawLine(x + 12,y + 1,          x + 12,     y + 7 - 1);
			g.drawLine(x + 1, y,              x + 12 - 1, y);
			
			g.drawImage(rankIcons[rank], x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
			g.drawImage(suitIcons[suit], x + 6, y + 2, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);

			break;
		}
		case DRAW_STRIP: {
			int oldClipWidth = g.getClipWidth();
			int oldClipHeight = g.getClipHeight();
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			
			// The clip keeps the back image and the fill within a 2 px strip. The caller's clip is
			// restored afterwards.
			g.setClip(x, y, 12 + 1, 2);
			g.setColor(0xFFFFFF);
			g.fillRect(x + 1, y + 1, 12 - 2, 2);
			
			g.setColor(selected ? 0xFF0000 : 0x000000);
			g.drawLine(x,     y + 1,          x,          y + 1);
			g.drawLine(x + 12,y + 1,          x + 12,     y + 1);
			g.drawLine(x + 1, y,              x + 12 - 1, y);
			if (faceDown) {
				g.drawImage(backIcon, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawLine(x + 4,     y + 1,          x + 12 - 4, y + 1);
			}
			g.setColor(0x000000);
			
			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			
			break;
		}
		}
	}
	
	/**
	 * Test equality of each card fields
	 */
	public boolean equals(Object compare) {
		// Only suit and rank are compared, so every placeholder with suit and rank -1 equals
		// EMPTY. Any argument that is not a Card throws ClassCastException.
		return ((Card)compare).suit == this.suit && ((Card)compare).rank == this.rank;
	}             
	                                                             
	/**
	 * Get the card after this one in its pile. Consider last card.
	 * @return this card's next card in its pile or the same card 
	 * if it has no next card 
	 */
	public Card next() {
		// Returns this card for the empty card or the pile's top card. The checks run before pile
		// is used, so EMPTY, which has no pile, is safe here.
		if (this.equals(EMPTY) || this.equals(pile.cards[pile.count - 1])) { 
			return this;
		}
		return pile.cards[pile.indexOf(this) + 1];
	}
	
	/**
	 * Also returns itself for the first real card at index 1, so a move never reaches the
	 * placeholder below it.
	 */
	public Card previous() {
		// if card is empty or is first card in the pile or the previous
		// is face-down, do nothing
		if (this.equals(EMPTY) || 
				pile.count > 1 && this.equals(pile.cards[1]) ||
				pile.cards[pile.indexOf(this) - 1].faceDown) { 
			return this;
		}
		return pile.cards[pile.indexOf(this) - 1];
	}
	
	/**
	 * EMPTY has a null pile, so only next() and previous() may be called on it.
	 */
	public static Card EMPTY = new Card(null);

}

/*
 * Runs a Klondike solitaire game on a Nokia full-screen canvas: it deals, draws and scores the
 * game and turns key presses into cursor moves, card drags and drops. A background thread from
 * run() repaints only the score bar once a second. keyPressed is the hub: it moves cards between
 * the stock, waste, four foundations and seven tableau columns through the shared
 * draggedPile/dragSource pair, then checks for auto-finish and for a win. saveState and loadState
 * write and read the same byte layout. MessageForm, WinScreen and AutoPlayer reach back into this
 * canvas's fields to show messages, play the win animation and finish the game.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Piles keep a placeholder at index 0, so a count of 1 is treated as an empty pile, and real cards
 * sit at indices 1 to count-1.
 */
public class SolitaireCanvas extends FullCanvas implements Runnable
{
	/**
	 * The three icons are 12x5 pieces cut from one image by loadResources; they stay null if that
	 * image cannot be read.
	 */
	static Image moneyIcon = null;
	static Image timeIcon = null;
	static Image pointsIcon = null;
	MainMenu menu = null;

	/**
	 * Starts at -52 in Vegas mode and 0 otherwise. It changes with each scoring move in keyPressed
	 * and AutoPlayer.
	 */
	public int score;
	/**
	 * Seconds played before the current startTime. Each quit or finish adds the time since
	 * startTime, capped at 5999 (99:59).
	 */
	public long elapsedSeconds ;
	long startTime ;
	public int mode ;
	public boolean ranked ;
	/**
	 * Set once per canvas, when canAutoFinish first holds. After that, '*' starts AutoPlayer.
	 */
	boolean autoFinishOffered ;

	/**
	 * True while the clock thread repaints, so paint redraws only the score bar and not the table.
	 */
	public boolean repainting;

	private Pile stock = new Pile();
	private Pile waste = new Pile();
	private Pile[] foundations = new Pile[4];
	private Pile[] tableau = new Pile[7];

	/**
	 * Cards lifted by the player, held with the same index-0 placeholder as other piles, so a
	 * count of 2 means a single card.
	 */
	private Pile draggedPile = null;
	/**
	 * Pile the dragged cards came from. Dropping back onto it is always allowed, and saveState and
	 * AutoPlayer return the cards to it.
	 */
	private Pile dragSource = null;

	/**
	 * Card highlighted by the cursor. It is null while cards are dragged from the waste or a
	 * foundation.
	 */
	private Card selectedCard = new Card(null);
	/**
	 * Pile the cursor was on when the key press began. keyPressed picks its handling group from it
	 * and only replaces it with cursorPile at the end.
	 */
	private Pile currentPile;
	private Pile cursorPile;

	public static final int RANK_ACE = 1;
	public static final int RANK_TWO = 2;
	public static final int RANK_THREE = 3;
	public static final int RANK_FOUR = 4;
	public static final int RANK_FIVE = 5;
	public static final int RANK_SIX = 6;
	public static final int RANK_SEVEN = 7;
	public static final int RANK_EIGHT = 8;
	public static final int RANK_NINE = 9;
	public static final int RANK_TEN = 10;
	public static final int RANK_JACK = 11;
	public static final int RANK_QUEEN = 12;
	public static final int RANK_KING = 13;

	/** 7 - 13 */
	public static final int[] HIGH_RANKS = new int[] {
		RANK_SEVEN, RANK_EIGHT, RANK_NINE, RANK_TEN, RANK_JACK, RANK_QUEEN,
		RANK_KING
	};

	/** 3 - 6 */
	public static final int[] MID_RANKS = new int[] {
		RANK_THREE, RANK_FOUR, RANK_FIVE, RANK_SIX
	};

	public static String[] messages;

	/**
	 * Cards not yet dealt. drawCard removes from the first deckSize entries.
	 */
	Card[] deck;

	int deckSize;
	Random random;

	/**
	 * Vertical space above the table: 5 pixels for the 6-pixel score bar, or 0 in relax mode,
	 * which has no bar.
	 */
	public int topMargin ;
	/**
	 * Manual scroll set by keys -1 and -2. Any other key resets it to 0.
	 */
	int scrollOffset;
	/**
	 * Automatic scroll computed in each full paint to keep the selected card or the dragged cards
	 * on screen, with scrollOffset added. Never above 0 before that addition.
	 */
	int cardScroll;
	
	/** Flaga przechowująca informację czy user podjął juz próbe ruchu kartą ( 1x5 ) */
	boolean pendingMove;
	int gameState;

	public static final int STATE_PLAYING = 1;
	public static final int STATE_BUSY = 2;
	public static final int STATE_FINISHED = 3;
	public static final int STATE_QUIT = 4;

	
	/**
	 * Clock loop: once a second it repaints the score bar until the game is quit or finished. Both
	 * states are set elsewhere, which ends this thread.
	 */
	public void run()
	{
		gameState = STATE_PLAYING;
		// The time mode display adds the time since this moment to elapsedSeconds.
		startTime = new Date().getTime();
			
		while (gameState != STATE_QUIT && gameState != STATE_FINISHED)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
			
			// The flag makes paint skip the table. paint clears it again, and the assignment after
			// serviceRepaints clears it too.
			repainting = true;
			repaint();
			serviceRepaints();
			repainting = false;
		}
		
	}
	
	public SolitaireCanvas(MainMenu menu)
	{
		this.menu = menu;
		pendingMove = false;
		gameState = STATE_PLAYING;
		scrollOffset = 0;
		cardScroll = 0;
		repainting = false;
		elapsedSeconds = 0;
		mode = menu.activeMode ;
		// Relax mode has no score bar, so the table starts at the top edge.
		topMargin = mode == MainMenu.MODE_RELAX ? 0 : 5;
		score = mode == MainMenu.MODE_VEGAS ? -52 : 0 ;
		autoFinishOffered = false ;
		ranked = false ;
	}

	/**
	 * Must run before any error message or score icon is used. The message indexes match the ids
	 * passed to showError.
	 */
	public static void loadResources()
	{
		messages = new String[11];
		messages[0] = "Pierwszą kartą musi być AS";
		messages[1] = "Karta musi być tego samego koloru";
		messages[2] = "Karta musi być tego samego koloru";
		messages[3] = "Karta musi być jeden stopień wyższa";
		messages[4] = "Możesz tu położyć wyłącznie KRÓLA";
		messages[5] = "Nie można kłaść na kartę zakrytą";
		messages[6] = "Karta musi mieć przeciwny kolor";
		messages[7] = "Karta musi mieć przeciwny kolor";
		messages[8] = "Karta musi być jeden stopień niższa";
		messages[9] = "Nie można tutaj dokładać kart";
		messages[10] = "Włączony tryb Vegas";
		
		Image i = null ;
		try
		{
			// One strip image holds all three icons side by side. Drawing it at x offsets 0, -12
			// and -24 into 12-pixel-wide images copies out each icon.
			i = Image.createImage( "/o4.png" );
			moneyIcon = Image.createImage(12, 5) ;
			moneyIcon.getGraphics().drawImage(i, 0, 0, Graphics.TOP | Graphics.LEFT ) ;
			timeIcon = Image.createImage(12, 5) ;
			timeIcon.getGraphics().drawImage(i, -12, 0, Graphics.TOP | Graphics.LEFT ) ;
			pointsIcon = Image.createImage(12, 5) ;
			pointsIcon.getGraphics().drawImage(i, -24, 0, Graphics.TOP | Graphics.LEFT ) ;
		}
		catch (IOException e)
        {
        }
	}
	
	/**
	 * Builds the 52 cards in suit-then-rank order and seeds the generator. The shuffling happens
	 * one card at a time in drawCard.
	 */
	private void shuffleDeck(long seed)
	{
		random = new Random(seed);

		deck = new Card[52];
		deckSize = 0;
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 13; j++)
			{
				deck[deckSize++] = new Card(i, j, true);
			}
		}
	}

	private Card drawCard()
	{
		if (deckSize == 0) return null;
		// Picks a random card among those left, then moves the last live card into its slot. Each
		// card is drawn once without shifting the array. For example, with deckSize 5 and n = 2,
		// deck[4] moves to deck[2] and deckSize becomes 4.
		int n = Math.abs(random.nextInt()) % deckSize;
		Card card = deck[n];
		deck[n] = deck[deckSize-1];
		deckSize--;
		return card;
	}

	/**
	 * Only games started here are ranked, so only they can set records. A game dealt with an
	 * explicit seed keeps the ranked value it already had.
	 */
	public void newGame()
	{
		ranked = true ;
		deal(new Random().nextLong());
	}
	
	/**
	 * The same seed always gives the same deal, because drawCard uses only the generator seeded
	 * here.
	 */
	public void deal(long seed)
	{
		pendingMove = false;
		gameState = STATE_PLAYING;
		scrollOffset = 0;
		cardScroll = 0;

		shuffleDeck(seed);

		for (int i=0; i<7; i++)
		{
			tableau[i] = new Pile();
		}
		for (int i=0; i<4; i++)
		{
			foundations[i] = new Pile();
		}

		
		// Column i gets i+1 cards, and only its last card is face up: 28 cards in all. The
		// remaining 24 go to the stock below.
		for (int i=0; i<7; i++)
		{
			for (int j=0; j<i+1; j++)
			{
				Card card = drawCard();
				card.faceDown = (j != i);
				tableau[i].addCard(card);
			}
		}

		Card card;
		while ((card = drawCard()) != null)
			stock.addCard(card);

		// The cursor starts on the stock with its top card highlighted.
		currentPile = stock;
		cursorPile = stock;
		stock.setTopSelected(true);
		
		draggedPile = null ;
		dragSource = null ;
	}

	/**
	 * A clock repaint draws only the score bar, and does nothing in relax mode. Every other
	 * repaint clears the screen, recomputes cardScroll and draws all piles.
	 */
	protected void paint(Graphics g)
	{
		//Bez paska wyniku odświeżanie zegara jest zbędne
		if ( repainting && mode == MainMenu.MODE_RELAX ) return ;
		
		if (!repainting)
		{
			g.setColor(0xBF30);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0);
			cardScroll = 0;

			int i0; 
			// Finds which tableau column, if any, holds the cursor. i0 equals tableau.length when
			// the cursor is on the top row.
			for (i0=0; i0 < tableau.length && currentPile != tableau[i0]; i0++)
			{
			}
			
			if ( i0 != tableau.length )
			{
				if ( draggedPile == null )
				{
					// When the column fan plus card height does not fit, scrolls so the selected
					// card and up to 21 pixels below it stay visible. Example: height 128,
					// topMargin 5, fanHeight 120, offset of the selected card 100. The check gives
					// 128-5-139 = -16, y = 4, the remaining fan is 20 (not over 21), so cardScroll
					// = 4-20 = -16.
					if ( getHeight() - topMargin - ( currentPile.fanHeight() + 14 + 7 - 2 ) < 0)
					{
						int y = getHeight() - topMargin - (currentPile.offsetOf(selectedCard) + 14 + 7 - 2);
						cardScroll += y;
						
						//Ostatnia karta ?
						if ( currentPile.fanHeight() - currentPile.offsetOf(selectedCard) > 21 )
						{
							cardScroll -= 21 ;
						}							
						else
						{
							cardScroll -= currentPile.fanHeight() - currentPile.offsetOf(selectedCard);
						}
					}
				}
				else
				{
					// While dragging, y is where the dragged fan starts over this column. If that
					// fan would run off the bottom, scrolls so it fits or, when it is taller than
					// the screen, so its top is near the top.
					int y = 22 + currentPile.fanHeight() - 5 ;
					if ( y + ( currentPile.child.fanHeight() + 14 ) > getHeight() - topMargin)
					{
						if ( currentPile.child.fanHeight() + 14 > getHeight() - topMargin)
						{
							cardScroll += - y + 14 + 7 ;							
						}
						else
						{
							cardScroll += - ( y + ( currentPile.child.fanHeight() - ( getHeight() - topMargin ) ) ) ;
						}
					}
				}
			}

			// Never scrolls below the top, then adds the user's manual offset.
			cardScroll = Math.min (cardScroll, 0) ;
			cardScroll += scrollOffset;
			
			stock.drawTop(g, 0, cardScroll + 1 + topMargin );
			waste.drawTop(g, 13, cardScroll + 1 + topMargin );
			for (int i = 0; i < 4; i++)
			{
				// Foundations are drawn at x 39, 52, 65 and 78, to the right of the stock (0) and
				// waste (13), using 13-pixel columns.
				foundations[i].drawTop(g, 91 - (4 - i) * 13, cardScroll + 1 + topMargin );
			}
			for (int i = 0; i < 7; i++)
			{
				// Columns start 18 pixels below the top row, 13 pixels apart.
				tableau[i].drawCards(g, i * 13, cardScroll + 1 + 14 + 3 + topMargin );
			}
		}

		// Clears the clock flag, so a repaint requested by the clock thread but served later does
		// a full redraw.
		repainting = false;

		if ( mode != MainMenu.MODE_RELAX ) drawScore(g);
	}
	
	/**
	 * Draws up to four score digits right to left from x 16 with the minus sign just left of the
	 * highest digit, then the unit icon. In time mode it also draws mm:ss at the right edge. Digit
	 * d maps to rankIcons index 13+d for 0 and 1 and d-1 otherwise, so 0→13, 1→14, 2→1 and 9→8.
	 */
	public void drawScore(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), 6 );
		g.setColor(0);
		g.setStrokeStyle(Graphics.SOLID);
		
		// Draws the magnitude only. The sign is drawn as a short line. Scores above 9999 show only
		// their low four digits.
		int temp = Math.abs(score);

		// Rysowanie wyniku
		g.drawImage( Card.rankIcons[temp % 10 < 2 ? 13 + temp % 10 : 1 + temp % 10 - 2], 16, 0, Graphics.TOP | Graphics.LEFT );
		if (temp > 9)
		{
			temp /= 10;
			g.drawImage( Card.rankIcons[temp % 10 < 2 ? 13 + temp % 10 : 1 + temp % 10 - 2], 12, 0, Graphics.TOP | Graphics.LEFT );
			if (temp > 9)
			{
				temp /= 10;
				g.drawImage( Card.rankIcons[temp % 10 < 2 ? 13 + temp % 10 : 1 + temp % 10 - 2], 8, 0, Graphics.TOP | Graphics.LEFT );
				if (temp > 9)
				{
					temp /= 10;
					g.drawImage( Card.rankIcons[temp % 10 < 2 ? 13 + temp % 10 : 1 + temp % 10 - 2], 4, 0, Graphics.TOP | Graphics.LEFT ) ;
					if ( score < 0 ) g.drawLine(0, 2, 2, 2 ) ;
				}
				else if ( score < 0 ) g.drawLine(4, 2, 6, 2 ) ;

			}
			else if ( score < 0 ) g.drawLine(8, 2, 10, 2 ) ;
			
		}
		else if ( score < 0 ) g.drawLine(12, 2, 14, 2 ) ;
			
		// Ikonka jednostki wyniku
		int offset = 22 ;
		g.drawImage( mode == MainMenu.MODE_VEGAS ? moneyIcon : pointsIcon, offset, 0, Graphics.TOP | Graphics.LEFT );
		
		if ( mode == MainMenu.MODE_TIME )
		{
			// Capped at 5999 seconds, so the minutes never need more than two digits.
			long userTime = Math.min( elapsedSeconds + ( new Date().getTime() - startTime ) / 1000, 99*60+59 ) ;

			int seconds = ( int ) ( userTime% 60) ;
			g.drawImage( Card.rankIcons[seconds % 10 < 2 ? 13 + seconds % 10 : 1 + seconds % 10 - 2], getWidth() - 4, 0, Graphics.TOP | Graphics.LEFT );
			seconds /= 10 ;
			g.drawImage( Card.rankIcons[seconds % 10 < 2 ? 13 + seconds % 10 : 1 + seconds % 10 - 2], getWidth() - 8, 0, Graphics.TOP | Graphics.LEFT );
			// These two single pixels form the colon between minutes and seconds.
			g.drawLine(getWidth() - 10, 1, getWidth() - 10, 1 ) ;
			g.drawLine(getWidth() - 10, 3, getWidth() - 10, 3 ) ;

			
			int minutes = ( int ) userTime / 60 ;
			g.drawImage( Card.rankIcons[minutes % 10 < 2 ? 13 + minutes % 10 : 1 + minutes % 10 - 2], getWidth() - 14, 0, Graphics.TOP | Graphics.LEFT );
			if ( minutes > 9 )
			{
				minutes /= 10 ;
				g.drawImage( Card.rankIcons[minutes % 10 < 2 ? 13 + minutes % 10 : 1 + minutes % 10 - 2], getWidth() - 18, 0, Graphics.TOP | Graphics.LEFT );
			}
			
			g.drawImage( timeIcon, getWidth() - 32, 0, Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * Handles one key press in several stages: global keys (quit, scroll), then the handler group
	 * for the pile under the cursor, then moving the cursor, and last the auto-finish and win
	 * checks. Because currentPile changes only at the end, at most one pile group acts per press.
	 */
	public void keyPressed(int keyCode)
	{
		
		// Key code -10 is handled exactly like the 5 key.
		if ( keyCode == -10 ) keyCode = Canvas.KEY_NUM5 ;

		// STATE_BUSY is set while AutoPlayer runs, so all input is ignored until it finishes.
		if (gameState == STATE_BUSY)
		{
			return;
		}

		//Jesli jest mozliwosc wykonywania autodokanczania ukladania
		if ( mode != MainMenu.MODE_TIME && gameState != STATE_BUSY && autoFinishOffered && keyCode == Canvas.KEY_STAR )
		{
			gameState = STATE_BUSY;
			new Thread(new AutoPlayer()).start();
			return;
		}

		switch (keyCode)
		{
		// klawisze funkcyjne
		case -7:
		case -6:
			// Adds the play time since startTime before leaving. showQuitScreen uses this total
			// for the time penalty, and setting STATE_QUIT ends the clock thread.
			elapsedSeconds += ( new Date().getTime() - startTime ) / 1000 ;
			elapsedSeconds = Math.min( elapsedSeconds, 99*60+59 );
			gameState = STATE_QUIT ;
			if ( mode == MainMenu.MODE_RELAX ) menu.show();
			else showQuitScreen();
			break;

		// przewijanie w dół
		case -2:
		{
			// tallest is the height of the tallest column, including any cards dragged over it,
			// plus 7.
			int tallest = 0;
			for (int i = 0; i < tableau.length; i++)
			{
				int height = tableau[i].fanHeight();
				if (tableau[i].child != null)
				{ 
					height += tableau[i].child.fanHeight() - 2;
				}
				height += 7;
				tallest = Math.max(tallest, height);
			}
	
			// Each press of key -2 scrolls down by at most menu.scrollStep pixels, and never below
			// the tallest column.
			scrollOffset += -Math.max( 0, Math.min (menu.scrollStep, ( tallest - (getHeight() - topMargin - 12) + cardScroll)));
			break;
		}

		// przewijanie w górę
		case -1:
		{
			// Scrolls up by at most menu.scrollStep and never past the top. For example,
			// cardScroll -30 with step 20 adds 20, and a second press adds only 10.
			if (cardScroll <= 0)
			{
				scrollOffset += Math.min (menu.scrollStep, -cardScroll);
			}
			break;
		}

		default:
			// Any other key snaps the view back to the automatic scroll.
			scrollOffset = 0;
			break;
		}

		// Clears the highlights of the old pile. The new selection is highlighted after the cursor
		// has moved.
		currentPile.setAllSelected(false);

		// Sprawdzenie czy user wykonał ponownie ruch karta 1x5 i
		// w razie braku poprawnego ruchu wróć do przeciągnięcia normalnego
		if ( keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 )
		{
			pendingMove = false;
		}
		
		//Czy kursor znajduje się na stosie kart ?
		if (currentPile == stock)
		{
			// The 5 key on the stock turns one card onto the waste. When the stock is empty, it
			// moves every waste card back face down for a 100-point penalty, which Vegas mode
			// refuses. The loop runs count-1 times because the waste's count includes the
			// placeholder.
			switch (keyCode)
			{
			case Canvas.KEY_NUM6:
				cursorPile = waste;
				break;
			case Canvas.KEY_NUM8:
				cursorPile = tableau[0];
				break;
			case Canvas.KEY_NUM4:

				cursorPile = this.foundations[3];
				break;
			case Canvas.KEY_NUM5:
				//Jeśli stos zawiera więcej niż jedną kartę (czyli stos ma jeszcze karty do porozdawania)
				if ( stock.count > 1  )
				{
					Card card = stock.pop();
					card.faceDown = false;
					waste.addCard(card);
				}
				else if (mode != MainMenu.MODE_VEGAS)
				{
					//Ile kart jest w stosie odrzuconych ?
					int count = waste.count;
					//Przenieś karty z powrotem na stos
					for (int i = 0; i < count - 1; i++)
					{
						Card card = waste.pop();
						card.faceDown = true;
						stock.addCard(card);
					}
					
					//Kara 100 punktów za ponowne przejście talii
					if ( count > 1 ) this.score += -100;
				}
				else
					showError(10);
				break;
			}

			// After any key, the stock group highlights the top card of the pile the cursor lands
			// on.
			selectedCard = cursorPile.cards[cursorPile.count - 1];
		}

		//Czy kursor znajduje się na stosie otwartych kart ?
		if (currentPile == waste)
		{
			// On the waste, the 5 key has four cases. The first press lifts the top card and arms
			// pendingMove. A second press on the same single card sends it to a foundation that
			// accepts it. A later press drops the card back on the waste. A drag that started
			// elsewhere is refused.
			switch (keyCode)
			{
				case Canvas.KEY_NUM8:
					cursorPile = tableau[1];
					break;
				case Canvas.KEY_NUM6:
					cursorPile = this.foundations[0];
					break;
				case Canvas.KEY_NUM4:
					if ( draggedPile == null ) cursorPile = stock ;
					else cursorPile = this.foundations[3];
					break;
				case Canvas.KEY_NUM5:
					//Czy zamierzamy zacząć ciągnąc kartę ?
					if (draggedPile == null && !waste.cards[waste.count - 1].equals(Card.EMPTY))
					{
						pendingMove = true ;
						dragSource = waste ;
						draggedPile = waste.detachTop();
						draggedPile.setAllSelected(true) ;
					}
					else if ( pendingMove && draggedPile.count == 2 && dragSource == waste && findTargetPile(draggedPile.cards[draggedPile.count-1]) != null )
					{
						// This quick move scores like a normal waste-to-foundation move: 10
						// points, or 5 in Vegas.
						pendingMove = false ;
						waste.child = null ;
						draggedPile.setAllSelected(false);
						findTargetPile(draggedPile.cards[draggedPile.count-1]).appendPile(draggedPile) ;
						draggedPile = null ;
						dragSource = null ;
						selectedCard = waste.cards[waste.count - 1] ;
						score += mode == MainMenu.MODE_VEGAS ? 5 : 10 ;
					}
					else if ( draggedPile != null && dragSource == waste )
					{
						waste.child = null ;
						waste.appendPile(draggedPile) ;
						waste.setAllSelected(false) ;
						draggedPile = null ;
						dragSource = null ;
					}
					else if ( draggedPile != null && dragSource != waste )
					{
						showError(9);
					}
			}
			//Jesli przeciagamy karty		
			if ( draggedPile != null )
			{
				currentPile.child = null ;
				// Attaching the dragged pile as the cursor pile's child makes it display on top of
				// that pile as the cursor moves.
				cursorPile.child = draggedPile ;
				selectedCard = null ;
			}
			else
				selectedCard = cursorPile.cards[cursorPile.count - 1];
		}

		//Czy kursor znajduje się na stosach Asów ?
		int index;
		for (index = 0; index < foundations.length && currentPile != foundations[index]; index++)
		{
		}
		// index is the foundation under the cursor. Moving left and right wraps across the top
		// row, and during a drag the wrap skips the stock because cards cannot be dropped there.
		if ( index != foundations.length )
		{
			switch (keyCode)
			{
				case Canvas.KEY_NUM8:
					cursorPile = tableau[3 + index];
					break;
				case Canvas.KEY_NUM6:
					if ( draggedPile == null ) cursorPile = index == 3 ? stock : foundations[index + 1]; 
					else cursorPile = index == 3 ? waste : foundations[index + 1] ;
					break;
				case Canvas.KEY_NUM4:
					cursorPile = index == 0 ? waste : foundations[index - 1];
					//Grafika jest sterowana na podstawie zmiennej currentPile
					break;
				case Canvas.KEY_NUM5:

					Pile foundationPile = foundations[index] ;
					//Czy zamierzamy zacząć ciągnąc kartę ?
					if (draggedPile == null && !foundationPile.cards[foundationPile.count - 1].equals(Card.EMPTY))
					{
						dragSource = foundations[index] ;
						draggedPile = foundations[index].detachTop();
						draggedPile.setAllSelected(true);
					}
					else if (draggedPile != null && ( dragSource == foundations[index] || canMoveTo(currentPile, draggedPile) ) )
					{
						// fromFoundation is set when the card came from another foundation, so
						// shifting a card between foundations earns no points.
						boolean fromFoundation = false ;
						for ( int i2 = 0 ; i2 < foundations.length ; i2++ )
						{
							if ( dragSource == foundations[i2] )
								fromFoundation = true ;
						}
						
						// Moving a card between foundations, or back onto the same one, earns
						// nothing. Any other drop scores 10, or 5 in Vegas.
						if ( !fromFoundation ) this.score += mode == MainMenu.MODE_VEGAS ? 5 : 10 ;  
						
						foundations[index].child = null ;
						foundations[index].appendPile(draggedPile) ;
						waste.setAllSelected(false);
						draggedPile = null;
						dragSource = null ;
					}
					break;
			}
			if ( draggedPile != null )
			{
				currentPile.child = null ;
				cursorPile.child = draggedPile ;
				selectedCard = null ;
			}
			else
				selectedCard = cursorPile.cards[cursorPile.count - 1];

		}

		// Tableau group. The 2 and 8 keys step through a column's face-up cards. When the column
		// is not fanned and has more than two face-up cards, they jump between its top card and
		// its first face-up card.
		for (index = 0; index < tableau.length && currentPile != tableau[index]; index++)
		{
		}
		if ( index != tableau.length )
		{
			switch (keyCode)
			{
			case Canvas.KEY_NUM2:
				if ( draggedPile == null )
				{
					// From the column's top card, the 2 key jumps to the first face-up card
					// instead of stepping one card at a time.
					if ( !currentPile.fanned && currentPile.countVisible() > 2 && selectedCard.equals(currentPile.cards[currentPile.count - 1] ) )
					{
						selectedCard = currentPile.firstVisible();
					}
					else
					{
						// previous() returning the same card means the selection is already at the
						// top of the column, so the cursor leaves for the top row: column 0 to the
						// stock, columns 1-2 to the waste, columns 3-6 to foundations 0-3.
						Card previous = selectedCard.previous();
						if ( previous == selectedCard )
						{
							currentPile.fanned = false ;
							switch (index)
							{
							case 0:
								cursorPile = stock;
								break;
							case 1:
							case 2:
								cursorPile = waste;
								break;
							case 3:
							case 4:
							case 5:
							case 6:
								cursorPile = foundations[index - 3];
								break;
							}
							selectedCard = cursorPile.cards[cursorPile.count - 1];
						}
						else
							selectedCard = previous;
					}
				}
				else if ( draggedPile.count == 2 )
				{
					// Only a single dragged card can be moved up to the top row. A longer run
					// stays on the tableau.
					currentPile.fanned = false ;
					if ( index >= 0 && index <= 2 ) cursorPile = waste ;
					else cursorPile = foundations[index - 3] ;
					
					currentPile.child = null ;
					cursorPile.child = draggedPile ;
				}
				break;
			case Canvas.KEY_NUM6:
				currentPile.fanned = false ;
				cursorPile = index == 6 ? tableau[0] : tableau[index + 1];
				if ( draggedPile == null )
				{
					selectedCard = cursorPile.cards[cursorPile.count - 1];
				}
				else
				{
					currentPile.child = null ;
					cursorPile.child = draggedPile ;
				}
				
				break;
			case Canvas.KEY_NUM4:
				currentPile.fanned = false ;
				cursorPile = index == 0 ? tableau[6] : tableau[index - 1];
				if ( draggedPile == null )
				{
					selectedCard = cursorPile.cards[cursorPile.count - 1];
				}
				else
				{
					currentPile.child = null ;
					cursorPile.child = draggedPile ;
				}
				
				break;
			case Canvas.KEY_NUM5:
				if (draggedPile == null)
				{
					if (!selectedCard.equals(Card.EMPTY))
					{
						// Selecting a face-down card turns it face up, which scores 5 outside
						// Vegas mode.
						if (selectedCard.faceDown)
						{
							selectedCard.faceDown = false;

							//W trybie Vegas jest stala cena za talię
							if ( mode != MainMenu.MODE_VEGAS ) this.score += 5 ;

						}
						else
						{
							// When the first face-up card is selected in a column with at least
							// three face-up cards, the first press only fans the column. Otherwise
							// the press lifts the selected card and every card above it.
							Card firstvisible = currentPile.firstVisible() ;
							if ( selectedCard.equals( firstvisible ) &&
								 !firstvisible.equals(currentPile.cards[currentPile.count - 1]) &&
								 !firstvisible.next().equals( currentPile.cards[currentPile.count - 1] ) &&
								 !currentPile.fanned	 
							   )
							{
								currentPile.fanned = true ;
							}
							else
							{
								pendingMove = true ;
								currentPile.fanned = false ;
								dragSource = tableau[index] ;
								draggedPile = tableau[index].detachFrom(selectedCard);
								draggedPile.setAllSelected(true);
							}
						}
							
					}
				}
				else if ( pendingMove && draggedPile.count == 2 && dragSource == tableau[index] && findTargetPile(draggedPile.cards[draggedPile.count-1]) != null )
				{
					// Pressing 5 again on a lone card just lifted from this column sends it to the
					// first foundation that accepts it, for 10 points or 5 in Vegas.
					pendingMove = false ;
					tableau[index].child = null ;
					draggedPile.setAllSelected(false);
					findTargetPile(draggedPile.cards[draggedPile.count-1]).appendPile(draggedPile) ;
					draggedPile = null ;
					dragSource = null ;
					selectedCard = tableau[index].cards[tableau[index].count - 1] ;
					this.score += mode == MainMenu.MODE_VEGAS ? 5 : 10 ;
				}
				else if (dragSource == tableau[index] || canMoveTo(tableau[index], draggedPile))
				{
					// Waste to tableau scores 5 outside Vegas. Foundation to tableau costs 15, or
					// 5 in Vegas. A move between columns scores nothing.
					if ( dragSource == waste && mode != MainMenu.MODE_VEGAS ) this.score += 5 ;
					else if ( dragSource == foundations[0] ||
							  dragSource == foundations[1] ||
							  dragSource == foundations[2] ||
							  dragSource == foundations[3] ) this.score += mode == MainMenu.MODE_VEGAS ? -5 : -15 ;
					
					tableau[index].child = null ;
					tableau[index].appendPile(draggedPile) ;
					draggedPile = null ;
					dragSource = null ;
					selectedCard = tableau[index].cards[tableau[index].count - 1] ;
					tableau[index].setAllSelected(false);
				}
				break;
			case Canvas.KEY_NUM8:
				if ( draggedPile == null )
				{
					if ( !currentPile.fanned && currentPile.countVisible() > 2 && selectedCard.equals( currentPile.firstVisible() ) )
					{
						selectedCard = currentPile.cards[currentPile.count - 1];
						break;
					}
					selectedCard = selectedCard.next();
				}
				break;
			default:
				break;
			}
		}

		// The cursor now lands on its new pile, and the next key press uses that pile's handler
		// group.
		currentPile = cursorPile;

		if (draggedPile == null)
			selectedCard.selected = true;

	
		// autoFinishOffered is set once, so the auto-finish message shows only once per game.
		// After it, '*' starts AutoPlayer. Mode 2 never offers auto-finish.
		if ( mode != MainMenu.MODE_TIME && gameState == STATE_PLAYING && !autoFinishOffered && canAutoFinish() )
		{

			// The message form returns to this canvas when closed, and the flag keeps it from
			// showing again in this game.
			menu.display.setCurrent(new MessageForm(this, this, "Gratulacje", "Pasjans można uznać za zakończony. Wciśnięcie gwiazdki (*) spowoduje automatyczne dokończenie układania"));
			autoFinishOffered = true ;
		}

		// Relax mode ends with the animated win screen. The scored modes show the score summary.
		if ( isWon() )
		{
			if ( mode == MainMenu.MODE_RELAX )
			{
				WinScreen winScreen = new WinScreen(this);
				menu.display.setCurrent(winScreen);
				new Thread(winScreen).start();
			}
			else showEndScreen();
		}
		
		repaint();
		serviceRepaints();
	}

	/**
	 * Stops the clock, totals the play time and works out the final score. Standard and time modes
	 * get a 100-point bonus, and time mode loses 2 points per full 10 seconds. Example: score 500
	 * after 125 s in time mode gives 500+100-24 = 576. A ranked game that beats the record for its
	 * mode replaces that record.
	 */
	private void showEndScreen()
	{
		gameState = STATE_FINISHED;
		elapsedSeconds += ( new Date().getTime() - startTime ) / 1000 ;
		elapsedSeconds = Math.min( elapsedSeconds, 99*60+59 );

		int finalscore = score ;
		if ( mode == MainMenu.MODE_STANDARD || mode == MainMenu.MODE_TIME ) finalscore += 100 ;
		if ( mode == MainMenu.MODE_TIME ) finalscore += -2*( (int) elapsedSeconds / 10 ) ;
		

		String msg = "Udało Ci się ukończyć pasjansa !\nRazem: " + score + ( mode == MainMenu.MODE_VEGAS ? " PLN" : " pkt" ) ; 
		if ( mode == MainMenu.MODE_TIME || mode == MainMenu.MODE_STANDARD ) msg += " + bonus za zakończenie (100 pkt)" ; 
		// Formats the time as m:ss. The seconds' tens and units are appended separately, so 125 s
		// shows as 2:05.
		if ( mode == MainMenu.MODE_TIME ) msg += " - pkt karne za czas " + elapsedSeconds / 60 + ":" + ( elapsedSeconds % 60 ) / 10 + ( elapsedSeconds % 60 ) % 10 + " (-" + ( 2 * ( elapsedSeconds / 10 ) ) + "pkt)" ; 
		msg += " = " + finalscore + ( mode == MainMenu.MODE_VEGAS ? " PLN." : " pkt." ) ;
		
		if ( mode == MainMenu.MODE_VEGAS )
		{
			if ( finalscore > 0 )
			{
				msg += "\nUdało Ci się wygrać zakład :)" ;
				
				if ( finalscore > menu.vegasRecord && ranked )
				{
					msg += "\nDodatkowo pobiłeś dotychczasowy rekord !!!" ;
					menu.vegasRecord = finalscore ;
				}
			}
			else 
				msg += "Niestety nie udało Ci się wygrać zakładu :(" ;
		}
		else if ( mode == MainMenu.MODE_STANDARD && finalscore > menu.standardRecord && ranked )
		{
			msg += "\nPobiłeś dotychczasowy rekord !!!" ;
			menu.standardRecord = finalscore ;
		}
		else if ( mode == MainMenu.MODE_TIME && finalscore > menu.standardTimeRecord && ranked )
		{
			msg += "\nPobiłeś dotychczasowy rekord !!!" ;
			menu.standardTimeRecord = finalscore ;
		}
		
    	//Wyświetlenie wiadomości o wyniku
    	menu.display.setCurrent(new MessageForm(this, menu, "Gratulacje [" + finalscore + "]", msg));
	}
	
	
	/**
	 * On quitting, no finishing bonus is added, but a positive ranked score can still beat the
	 * mode's record. elapsedSeconds must already include this session, which keyPressed adds
	 * before calling.
	 */
	private void showQuitScreen()
	{
		int finalscore = score ;
		if ( mode == MainMenu.MODE_TIME ) finalscore += -2*( (int) elapsedSeconds / 10 ) ;				
		
		if ( finalscore > 0 )
		{
			boolean isRecord = false ;
			
			if ( mode == MainMenu.MODE_STANDARD && finalscore > menu.standardRecord && ranked )
			{
				menu.standardRecord = finalscore ;
				isRecord = true ;
			}
			else if ( mode == MainMenu.MODE_TIME && finalscore > menu.standardTimeRecord && ranked )
			{
				menu.standardTimeRecord = finalscore ;
				isRecord = true ;
			}
			else if ( mode == MainMenu.MODE_VEGAS && finalscore > menu.vegasRecord && ranked )
			{
				menu.vegasRecord = finalscore ;
				isRecord = true ;
			}
			
			if ( isRecord && ranked )
			{
				String msg = "Mimo że nie ukończono pasjansa, udało się pobić rekord !!!\nRazem: " + score + ( mode == MainMenu.MODE_VEGAS ? " PLN." : " pkt" ) ; 
				if ( mode == MainMenu.MODE_TIME ) msg += " - pkt karne za czas " + elapsedSeconds / 60 + ":" + ( elapsedSeconds % 60 ) / 10 + ( elapsedSeconds % 60 ) % 10 + " (-" + ( 2 * ( elapsedSeconds / 10 ) ) + "pkt)\n" + " = " + finalscore + " pkt." ;

				menu.display.setCurrent(new MessageForm(this, menu, "Gratulacje [" + finalscore + "]",	msg ));
			}
			else
			{
				menu.show();
			}
				
		}
		else
			menu.show();

		
	}
	
	/**
	 * target is the pile dropped on and dragged the lifted cards. A refused move also calls
	 * showError with the matching message.
	 */
	private boolean canMoveTo(Pile target, Pile dragged)
	{
		// dragged.cards[1] is the lowest lifted card, the one that must fit on the target's top
		// card.
		Card targetTop = target.cards[target.count - 1];
		Card movedCard = dragged.cards[1];
		int index;

		for (index = 0; index < foundations.length && target != foundations[index]; index++) { }
		if ( index != foundations.length )
		{
			// An empty foundation takes only rank 0. Otherwise the card needs the same suit and
			// one rank higher. The three error ids separate which of the two rules failed.
			if (targetTop.equals(Card.EMPTY))
			{
				if ( movedCard.rank != 0 ) showError(0);
				return movedCard.rank == 0;
			}
			else
			{
				if ( movedCard.suit != targetTop.suit && movedCard.rank != targetTop.rank + 1 ) showError(1);
				else if ( movedCard.suit != targetTop.suit ) showError(2);
				else if ( movedCard.rank != targetTop.rank + 1) showError(3);

				return movedCard.suit == targetTop.suit && movedCard.rank == targetTop.rank + 1;
			}
		}
		else
		{
			// An empty column takes only rank 12. Otherwise the target must be face up, have a
			// different isBase() result and be one rank higher than the moved card.
			if (targetTop.equals(Card.EMPTY))
			{
				if ( movedCard.rank != 12 ) showError(4);
				return movedCard.rank == 12;
			}
			else
			{
				if ( targetTop.faceDown) showError(5);
				
				else if ( movedCard.isBase() == targetTop.isBase() && movedCard.rank != targetTop.rank - 1 ) showError(6);
				else if ( movedCard.isBase() == targetTop.isBase() ) showError(7);
				else if ( movedCard.rank != targetTop.rank - 1) showError(8);
				
				return !targetTop.faceDown && movedCard.isBase() != targetTop.isBase() && movedCard.rank == targetTop.rank - 1;
			}
		}

	}

	/**
	 * Any cards still being dragged are first put back on their source, so a saved game never has
	 * cards in flight. Layout: 3 marker bytes, game state, flag bits (1 sound, 2 vibration, 4
	 * messages, 8 ranked), mode, three records, score, seconds, then 13 piles in the order stock,
	 * waste, foundations 0-3, columns 0-6.
	 */
	public byte[] saveState() {
		if ( draggedPile != null && dragSource != null )
		{
			dragSource.appendPile(draggedPile);
			dragSource = null ;
			draggedPile = null ;
		}
		
		ByteArrayOutputStream byteos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(byteos);

		try
		{
			os.writeByte('M');
			os.writeByte('A');
			os.writeByte('C');
			os.writeByte(gameState);
			byte flags = 0 ;
			if ( menu.soundEnabled ) flags += 1 ;
			if ( menu.vibrationEnabled ) flags += 2 ;
			if ( menu.messagesEnabled ) flags += 4 ;
			if ( ranked ) flags += 8 ;
			os.writeByte(flags) ;
			os.writeByte(mode) ;
			os.writeInt(menu.standardRecord) ;
			os.writeInt(menu.standardTimeRecord) ;
			os.writeInt(menu.vegasRecord) ;
			os.writeInt(score) ;
			os.writeInt((int) elapsedSeconds) ;
		}
		catch (IOException e)
		{
		}

		// Each pile is written as a count byte excluding the placeholder, then 3 bytes per card,
		// so the file grows by 3 bytes for each of the 52 cards.
		writePile(os, stock);
		writePile(os, waste);
		for (int i = 0; i < foundations.length; i++)
		{
			writePile(os, foundations[i]);
		}
		for (int i = 0; i < tableau.length; i++)
		{
			writePile(os, tableau[i]);
		}
	

		return byteos.toByteArray();
	}

	/**
	 * Reads the layout written by saveState in the same order and rebuilds all piles from scratch.
	 * It also restores the menu's settings, mode and records. The marker bytes are skipped without
	 * checking, and any IOException returns false.
	 */
	public boolean loadState(byte[] recstore)
	{
		stock = new Pile() ;
		waste = new Pile() ;
		foundations = new Pile[4] ;
		tableau = new Pile[7] ;
		draggedPile = null ;
		dragSource = null ;
		currentPile = stock ;
		cursorPile = stock ;


		ByteArrayInputStream byteis = new ByteArrayInputStream(recstore);
		DataInputStream is = new DataInputStream(byteis);
		try{
			is.skipBytes(3);
			gameState = is.readByte();
			byte flags = is.readByte() ;
			menu.soundEnabled = ( flags & 1 ) == 0 ? false : true ;
			menu.vibrationEnabled = ( flags & 2 ) == 0 ? false : true ;
			menu.messagesEnabled = ( flags & 4 ) == 0 ? false : true ;
			ranked = ( flags & 8 ) == 0 ? false : true ;
			// Keeps the menu's selected and active mode in step with the loaded game.
			menu.selectedMode = menu.activeMode = mode = is.readByte() ;
			topMargin = mode == MainMenu.MODE_RELAX ? 0 : 5 ; 
			menu.standardRecord = is.readInt() ;
			menu.standardTimeRecord = is.readInt() ;
			menu.vegasRecord = is.readInt() ;
			score = is.readInt() ;
			elapsedSeconds = is.readInt() ;

			readPile(is, stock);
			readPile(is, waste);

			for (int i = 0; i < foundations.length; i++)
			{
				foundations[i] = new Pile() ; 
				readPile(is, foundations[i]);
			}
			for (int i = 0; i < tableau.length; i++)
			{
				tableau[i] = new Pile() ;
				readPile(is, tableau[i]);
			}

			stock.setTopSelected(true);

			return true;
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads a count and that many 3-byte cards, adding each to the pile after its placeholder.
	 */
	public void readPile(DataInputStream is, Pile pile) throws IOException
	{
		int count = is.readByte();
		
		while (count-- > 0)
		{
			Card card = new Card( pile );
			card.suit = is.readByte();
			card.rank = is.readByte();
			// saveState writes 1 for face down and 2 for face up, so only 1 reads back as face
			// down.
			card.faceDown = is.readByte() == 1;
			pile.addCard(card);
		}
	}
	
	public void writeCard(DataOutputStream os, Card card) throws IOException
	{
		os.writeByte(card.suit);
		os.writeByte(card.rank);
		os.writeByte(card.faceDown ? 1 : 2);
	}

	public void writePile(DataOutputStream os, Pile pile)
	{
		try
		{
			// count-1 leaves out the placeholder at index 0, and the loop starts at 1 for the same
			// reason.
			os.writeByte(pile.count - 1) ;
			for (int i = 1; i < pile.count; i++)
				writeCard(os, pile.cards[i]);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first foundation that will take the card: an empty one for rank 0, or one whose
	 * top card has the same suit and is one rank lower. It returns null if no foundation fits or
	 * if the card is null or the placeholder.
	 */
	private Pile findTargetPile(Card card)
	{
		if ( card == null || card.equals(Card.EMPTY) ) return null ;
		
		for (int i = 0; i < foundations.length; i++)
		{
			// A count of 1 means the foundation holds only its placeholder.
			if (foundations[i].count == 1)
			{
				if (card.rank == 0)
					return foundations[i];
			}
			else
			{
				Pile foundation = this.foundations[i];
				Card top = foundation.cards[foundation.count - 1];
				if (top.rank + 1 == card.rank && top.suit == card.suit)
				{
					return foundation;
				}
			}
		}
		return null;
	}

	/**
	 * Auto-finish is possible once nothing is being dragged, the stock and waste are empty and no
	 * column holds a face-down card.
	 */
	public boolean canAutoFinish()
	{
		if ( draggedPile == null &&	stock.count == 1 && waste.count == 1 )
		{
			for (int i = 0; i < tableau.length; i++)
			{
				Pile pile = this.tableau[i];
				for (int j = 1; j < pile.count; j++)
				{
					if (pile.cards[j].faceDown)
						return false;
				}
			}
			return true;
		}
		return false ;
	}
	
	public boolean isWon()
	{
		//Kiedy nic nie jest przeciągane
		if ( draggedPile != null ) return false ;
		
		// A game counts as won once all columns, the stock and the waste are empty and nothing is
		// being dragged.
		for (int i = 0; i < tableau.length; i++)
		{
			Pile pile = this.tableau[i];
			if (!pile.cards[pile.count - 1].equals(Card.EMPTY))
				return false;
		}
		// Counts above 1 mean real cards remain in the stock or waste.
		if ( stock.count > 1 || waste.count > 1 ) return false ;
		
		return true;
	}

	/**
	 * Shows a titled text with one OK command. OK switches to nextDisplay and forces a full
	 * repaint of the game canvas.
	 */
	public static class MessageForm extends Form implements CommandListener
	{
		Displayable nextDisplay;
		private final SolitaireCanvas outer;

		public MessageForm(SolitaireCanvas outer,Displayable nextDisplay, String title, String msg)
		{
			super(title);
			this.outer = outer;
			append(msg);
			this.nextDisplay = nextDisplay;
			addCommand(new Command("OK", Command.OK, 1));
			setCommandListener(this);
		}

		public void commandAction(Command c, Displayable d)
		{
			outer.menu.display.setCurrent(this.nextDisplay);
			// Clearing the flag makes the repaint redraw the whole table, not only the score bar.
			outer.repainting = false;
			outer.repaint();
			outer.serviceRepaints();
		}
	}

	/**
	 * Gives feedback for a refused move: a tone if sound is on and vibration if it is on, each in
	 * its own try so a device failure is ignored. If messages are on, it also shows the text for
	 * id, or a generic text for an id out of range.
	 */
	public void showError(int id)
	{
		try
        {
			if ( menu.soundEnabled )
			{
	            Sound sound;
				sound = new Sound(2000, 300);
				sound.play(1);
			}
        }
        catch (Exception e)
        {
        }

        try
		{
			if ( menu.vibrationEnabled ) DeviceControl.startVibra(10, 50);
		}
        catch (Exception e1)
        {
        }
        
        //Jesli sa aktywowane wiadomosci bledow to pokaz wiadomosc
        if ( !menu.messagesEnabled ) return ;
        
        String msg = "Nieznany błąd" ;
		if ( id >= 0 && id < messages.length )
		{
			msg = messages[id] ;
		}
		MessageForm mf = new MessageForm(this, this, "Niepoprawny ruch", msg);
		menu.display.setCurrent(mf);
	}

	
	/**
	 * Win animation: every 500 ms it paints one more card from each foundation travelling along a
	 * screen edge. The background is cleared only once, so earlier cards stay as a trail. A key
	 * press ends it and returns to the menu.
	 */
	static class WinScreen extends FullCanvas implements Runnable
	{
		boolean done;
		int frame;
		boolean needsBackground;
		private final SolitaireCanvas outer;

		public WinScreen(SolitaireCanvas outer)
		{
			this.outer = outer;
			// Marking the game finished stops the outer canvas's clock thread.
			outer.gameState = STATE_FINISHED;
			needsBackground = true;
			done = false;
			frame = 0;
			DeviceControl.setLights(0, 100);
		}

		protected void paint(Graphics g)
		{
			if (needsBackground)
			{
				g.setColor(0xBF30);
				g.fillRect(0, 0, getWidth(), getHeight());
				needsBackground = false;
			}

			g.setColor(0);

			// Each foundation's card for this frame is drawn a fraction frame/13 along its edge.
			// For example, at width 96, dist is 82, so frame 7 is drawn at x = 1 + 574/13 = 45.
			int dist = (getWidth() - 12 - 2);
			int maxframe = 13;
			int dist2 = (getHeight() - 14 - 2);
			outer.foundations[0].cards[frame].draw(g,
				1 + (frame * dist / maxframe),
				1, Card.DRAW_FULL);
			outer.foundations[1].cards[frame].draw(g,
				getWidth() - 12 - (1 + (frame * dist / maxframe)),
				getHeight() - 14 - 1, Card.DRAW_FULL);
			outer.foundations[2].cards[frame].draw(g,
				1,
				getHeight() - 14 - (1 + (frame * dist2 / maxframe)), Card.DRAW_FULL);
			outer.foundations[3].cards[frame].draw(g,
				getWidth() - 12 - 1,
				1 + (frame * dist2 / maxframe), Card.DRAW_FULL);

			if (outer.menu.vibrationEnabled)
			{
				try
				{
					DeviceControl.startVibra(50, 20);
				}
				catch (Exception e1)
				{
				}
			}
			

			// After frame 13 the animation holds its last position and draws the text over the
			// centre on each repaint.
			if (frame < maxframe)
			{
				frame++;
			}
			else
			{
				g.drawString("BRAWO !", getWidth()/2, (getHeight()/2) - g.getFont().getHeight()/2, Graphics.TOP|Graphics.HCENTER);
			}
		}

		public void run()
		{
			while (!done)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
				}
				repaint();
				serviceRepaints();
			}
			// The light level set in the constructor is turned back off before returning to the
			// menu.
			DeviceControl.setLights(0, 0);
			outer.menu.show();
		}

		protected void keyPressed(int keyCode)
		{
			done = true;
		}
	}

	/**
	 * Finishes the game automatically on its own thread while gameState is STATE_BUSY. It moves
	 * one column card to a foundation per pass, pausing 250 ms so each move is drawn.
	 */
	class AutoPlayer implements Runnable
	{

		/**
		 * Runs on the key handler's thread before the worker starts. It puts any lifted cards back
		 * and clears the selection and scrolling, so painting during auto-play shows a static
		 * table.
		 */
		public AutoPlayer()
		{
			currentPile.child = null ;

			if ( draggedPile != null )
			{
				draggedPile.setAllSelected(false) ;
				dragSource.appendPile(draggedPile) ;
			}
			draggedPile = null ;
			dragSource = null ;

			if ( selectedCard != null )
				selectedCard.selected = false ;
			
			selectedCard = null ;
			cardScroll = 0;
			scrollOffset = 0;
		}
		
		public void run()
		{
			boolean moved = true;
			while (moved)
			{
				moved = false;
				// Stops the scan at the first move, so each pass moves at most one card. The loop
				// ends after a pass in which no column top fits a foundation.
				for (int i = 0; i < tableau.length && !moved; i++)
				{
					Pile pile = tableau[i];
					Pile target = findTargetPile(pile.cards[pile.count - 1]);
					if (target != null)
					{
						moved = true;
						Card card = tableau[i].pop();
						findTargetPile(card).addCard(card);
						
						// Each card moved scores 10 in standard mode and 5 in Vegas. Other modes
						// score nothing here.
						switch ( mode )
						{
							case MainMenu.MODE_STANDARD : score += 10 ;
								break ;
							case MainMenu.MODE_VEGAS : score += 5 ;
								break ;
						}
					}
				}

				try
				{
					Thread.sleep(250);
				}
				catch (InterruptedException e)
				{
				}
				repaint();
				serviceRepaints();
			}
			
			// Ends like a manual win: relax mode shows the animation, and the other modes show the
			// score summary.
			if ( mode == MainMenu.MODE_RELAX )
			{
				WinScreen winScreen = new WinScreen(SolitaireCanvas.this);
				menu.display.setCurrent(winScreen);
				new Thread(winScreen).start();
			}
			else showEndScreen();
		}
	}
}

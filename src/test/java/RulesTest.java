/*
 * Checks the rules the jobs rest on, each from a board loaded through Phone in the pile notation:
 * which drops are refused and with what message, how 5 pressed twice finds a foundation, when a
 * game is finishable or won, how a Pile splits and measures its fan, and that a saved game reloads
 * byte for byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** The rules that the jobs rest on: moves, finishing, piles and the saved game. */
public class RulesTest {
	/** The keys start on the stock: 8 goes to column 0, each 6 one column further. */
	static final String BOARD = "S5/h9/dA////CK/hT//h2/d3/s9/d2";

	@Test
	public void dropsAreJudgedWithTheMessageOfTheBrokenRule() throws Exception {
		// Each row gives keys and then either the broken rule's message or, when it holds a '/',
		// the piles after an accepted move; for example d2 from the last column goes onto dA, same
		// suit and one higher.
		String[][] cases = {
			{"8666" + "525", "Karta musi być tego samego koloru"},
			{"866666" + "52445", "Karta musi być tego samego koloru"},
			{"86666" + "5245", "Karta musi być jeden stopień wyższa"},
			{"86666" + "525", "Pierwszą kartą musi być AS"},
			{"8666666" + "524445", "S5/h9/dAd2////CK/hT//h2/d3/s9/"},
			{"866666" + "5444445", "Nie można kłaść na kartę zakrytą"},
			{"8666" + "5445", "Karta musi mieć przeciwny kolor"},
			{"6585", "Karta musi mieć przeciwny kolor"},
			{"866666" + "545", "Karta musi być jeden stopień niższa"},
			{"866666" + "544445", "S5/h9/dA////CK/hTs9//h2/d3//d2"},
			{"8666" + "5245", "Nie można tutaj dokładać kart"},
		};
		for (String[] move : cases) {
			SolitaireCanvas game = Phone.game(MainMenu.MODE_STANDARD, 0, BOARD);
			Phone.keys(game, move[0]);
			Displayable shown = Phone.shown();
			// The game still being shown means the move was taken, so its piles are compared;
			// otherwise the refusal form's title and text are compared.
			String seen = shown == game ? Phone.piles(game) : shown.getTitle() + ": " + Phone.text(shown);
			assertEquals(move[0], move[1].contains("/") ? move[1] : "Niepoprawny ruch: " + move[1] + "\n", seen);
		}
	}

	@Test
	public void fiveTwiceSendsACardToTheFoundationThatTakesIt() throws Exception {
		SolitaireCanvas game = Phone.game(MainMenu.MODE_STANDARD, 0, "S5/d2/dA/hA///h2/cA/s5////");
		// d2 from the waste and h2 join their suits, cA takes the first empty foundation, and s5
		// finds none and stays; three cards at 10 each make 30.
		Phone.keys(game, "655" + "855" + "455" + "6655");
		assertEquals("S5//dAd2/hAh2/cA////s5////", Phone.piles(game));
		assertEquals(30, game.score);
	}

	@Test
	public void finishingNeedsEveryCardUpAndNothingLeftToDeal() throws Exception {
		assertTrue(Phone.game(1, 0, "//////hK//////").canAutoFinish());
		assertFalse(Phone.game(1, 0, "S5//////hK//////").canAutoFinish());
		assertFalse(Phone.game(1, 0, "/s5/////hK//////").canAutoFinish());
		assertFalse(Phone.game(1, 0, "//////HK//////").canAutoFinish());
		assertFalse(Phone.game(1, 0, "//////hK//////").isWon());
		assertFalse(Phone.game(1, 0, "S5/////////////").isWon());
		assertFalse(Phone.game(1, 0, "/s5///////////").isWon());
		assertTrue(Phone.game(1, 0, "//hA////////////").isWon());
		SolitaireCanvas lifted = Phone.game(1, 0, "//////hK//////");
		// 8 and 5 lift the king, and while it is held neither check holds.
		Phone.keys(lifted, "85");
		assertFalse(lifted.canAutoFinish());
		assertFalse(lifted.isWon());
	}

	@Test
	public void pileSplitsDetachesAndMeasuresItsFan() {
		Pile pile = new Pile();
		Card[] cards = new Card[5];
		for (int i = 0; i < cards.length; i++) {
			cards[i] = new Card(i % 4, i, i < 2);
			pile.addCard(cards[i]);
		}
		assertEquals(2 + 2 + 7 + 2 + 14, pile.fanHeight());
		assertEquals(2 + 2 + 7, pile.offsetOf(cards[2]));
		// Face-up card 3 steps 2 below card 2 when unfanned and 7 when fanned: 13, then 18.
		assertEquals(2 + 2 + 7 + 2, pile.offsetOf(cards[3]));
		assertEquals(pile.fanHeight(), pile.offsetOf(cards[4]));
		pile.fanned = true;
		assertEquals(2 + 2 + 7 + 7 + 14, pile.fanHeight());
		assertEquals(2 + 2 + 7 + 7, pile.offsetOf(cards[3]));
		Pile top = pile.detachFrom(cards[3]);
		assertSame(top, pile.child);
		// Counts run one above the cards held, as cards start at index 1: three left give 4, none
		// give 1.
		assertEquals(4, pile.count);
		assertSame(cards[3], top.cards[1]);
		assertSame(top, cards[4].pile);
		Pile rest = pile.splitAt(cards[0]);
		assertEquals(1, pile.count);
		assertEquals(4, rest.count);
		assertTrue(pile.detachTop().cards[1].equals(Card.EMPTY));
		assertEquals(1, pile.count);
	}

	@Test
	public void aSavedGameLoadsBackWholeEvenWhileCardsAreLifted() throws Exception {
		MainMenu menu = Phone.menu();
		SolitaireCanvas game = new SolitaireCanvas(menu);
		game.deal(7);
		Phone.keys(game, "5");
		String piles = Phone.piles(game);
		// The piles are read before 65 lifts a card; piles() puts lifted cards back, so the loaded
		// game must match them.
		Phone.keys(game, "65");
		game.score = 25;
		menu.vibrationEnabled = false;
		byte[] saved = game.saveState();
		assertEquals(GameCanvas.SAVE_RECORD_SIZE, saved.length);
		// Reading false after loading shows that the vibration setting travels in the saved game.
		menu.vibrationEnabled = true;
		SolitaireCanvas loaded = new SolitaireCanvas(menu);
		assertTrue(loaded.loadState(saved));
		assertArrayEquals(saved, loaded.saveState());
		assertEquals(piles, Phone.piles(loaded));
		assertEquals(25, loaded.score);
		assertFalse(menu.vibrationEnabled);
	}
}

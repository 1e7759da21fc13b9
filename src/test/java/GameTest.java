/*
 * Tests a TapGame run under the menu: scoring keys, pausing and resuming, leaving, a game that
 * ends by itself, the high score kept in the save_game store and a game saved on pause. newGame
 * reaches the game from the menu and fetches it by reflection from the canvas's screen field.
 * highScore reads the int at the start of the first record that save_game enumerates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** New game, pause, resume, leaving, the end of a game, the high score and a saved game. */
public class GameTest {

	private static TapGame newGame() throws Exception {
		Phone.toMenu();
		Phone.choose("new game");
		assertEquals(107, Phone.mode());
		return (TapGame) Phone.field(EngineCanvas.instance, "screen");
	}

	private static int highScore() throws Exception {
		final RecordStore store = RecordStore.openRecordStore("save_game", false);
		// DataInputStream reads the score as a big-endian int from the record's first four bytes.
		final int score = new DataInputStream(new ByteArrayInputStream(store.getRecord(
				store.enumerateRecords(null, null, false).nextRecordId()))).readInt();
		store.closeRecordStore();
		return score;
	}

	@Test
	public void keysScoreInANewGame() throws Exception {
		newGame();
		assertNotNull(Phone.find("score: 0"));
		Phone.key('5');
		Phone.key(Phone.FIRE);
		assertNotNull("a press and its release score", Phone.find("score: 2"));
	}

	@Test
	public void pauseShowsTheMenuOverTheGameAndContinueResumesIt() throws Exception {
		final TapGame game = newGame();
		// '7' scores 1 and '0' pauses, which opens the menu above the still-drawn game.
		Phone.key('7');
		Phone.key('0');
		assertEquals("continue game", Phone.shown().get(Phone.shown().size() - 1));
		assertEquals("the game stays under the menu", "score: 1", Phone.shown().get(0));
		assertFalse("the paused game does not run", game.isActive());
		Phone.key(Phone.FIRE);
		assertEquals(107, Phone.mode());
		assertTrue(game.isActive());
		assertEquals(1, game.getScore());

		// The tap lands in the top-left corner, where it pauses like '0'.
		Phone.tap(3, 3);
		assertEquals("a tap in the top-left corner pauses", 111, Phone.mode());
		Phone.key(Phone.FIRE);
		// The phone's pauseApp is called while holding the canvas's monitor.
		synchronized (EngineCanvas.instance) {
			MIDletBridge.getMIDletAccess().pauseApp();
		}
		assertEquals("the phone pausing the MIDlet pauses the game", 111, Phone.mode());
		assertNotNull(Phone.find("continue game"));
	}

	@Test
	public void leavingAPausedGameSubmitsItsScore() throws Exception {
		newGame();
		Phone.key('1');
		Phone.key('2');
		Phone.key('0');
		Phone.choose("exit game");
		// Two frames let the exit go through before the checks.
		Phone.frames(2);
		assertNull("the game is gone", Phone.field(EngineCanvas.instance, "keepScreen"));
		assertEquals(111, Phone.mode());
		assertTrue(Phone.menuTo("new game"));
		assertEquals(2, highScore());
	}

	@Test
	public void theGameEndsByItselfAndKeepsOnlyAHigherScore() throws Exception {
		TapGame game = newGame();
		Phone.key('9');
		// Forcing the private time field down to 2 lets the game end by itself within the next 4
		// frames.
		final java.lang.reflect.Field time = TapGame.class.getDeclaredField("time");
		time.setAccessible(true);
		time.setInt(game, 2);
		Phone.frames(4);
		assertEquals(111, Phone.mode());
		assertFalse("a finished game leaves no saved game", Phone.menuTo("continue game"));
		assertEquals(1, highScore());

		final GameMenuCanvas canvas = (GameMenuCanvas) EngineCanvas.instance;
		// submitScore answers whether the score beats the kept high score of 1: 0 does not, while
		// 5 does and replaces it.
		assertFalse("a lower score is not kept", canvas.submitScore(0));
		assertTrue(canvas.submitScore(5));
		Phone.start(true);
		assertFalse("the high score is read again at the next start", ((GameMenuCanvas) EngineCanvas.instance).submitScore(4));
		assertEquals(5, highScore());
	}

	@Test
	public void aGameSavedWhenPausedContinuesAtTheNextStart() throws Exception {
		newGame();
		Phone.key('3');
		Phone.key('0');
		// The restart finds the save that the pause left, and continue game loads it.
		Phone.start(true);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		Phone.choose("continue game");
		assertEquals(109, Phone.mode());
		assertNotNull("loadGame", Phone.find("score: 1"));

		// Overwriting the TAP_ save with two bytes leaves a save that loadGame fails on, so a new
		// game starts instead.
		GameMenuCanvas.writeRecord("TAP_", new byte[] { 1, 2 });
		Phone.start(true);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		Phone.choose("continue game");
		assertNotNull("a save that does not load gives a new game", Phone.find("score: 0"));
	}
}

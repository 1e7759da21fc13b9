/*
 * Drives the instructions and about screens through the headless phone, each test starting afresh
 * at the main menu with a new record store. The instructions test flips pages by key and by tap
 * with wrap-around, holds DOWN to scroll a long page and taps the centre to leave. The paused-game
 * test checks that leaving instructions returns to a menu that can resume the game. The about test
 * overrides the manifest version and checks that the screen shows it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The instructions and about screens. */
public class InfoTest {

	/**
	 * Reads the second bounds value of the private screen element; the scroll check expects it to
	 * fall as the page moves.
	 */
	private static int pageTop() throws Exception {
		return ((Element) Phone.field(EngineCanvas.instance, "screen")).getBounds()[1];
	}

	private static boolean scrollArrowsShown() throws Exception {
		// The arrows count as shown only while their first attribute is Overlay.BLINK.
		return ((Element) Phone.field(EngineCanvas.instance, "scrollArrows")).attributes[0] == Overlay.BLINK;
	}

	@Test
	public void instructionsFlipScrollAndReturn() throws Exception {
		Phone.toMenu();
		Phone.choose("instructions");
		assertEquals("instructions (1/3)", Phone.shown().get(0));
		assertNotNull(Phone.find("Score as many points"));
		Phone.key(Phone.LEFT);
		assertEquals("wraps to the last page", "instructions (3/3)", Phone.shown().get(0));
		assertNotNull("the version follows", Phone.find("Version: 1.0.0"));
		assertTrue(!scrollArrowsShown());
		// Two forward flips from page 3 wrap through page 1 to page 2.
		Phone.key('6');
		Phone.key('6');
		assertEquals("instructions (2/3)", Phone.shown().get(0));
		assertTrue("a long page shows its scroll arrows", scrollArrowsShown());
		final int top = pageTop();
		// Pressed and released apart, unlike Phone.key, so DOWN stays held across frames; the lock
		// on the canvas matches Phone's key handling.
		synchronized (EngineCanvas.instance) {
			EngineCanvas.instance.keyPressed(Phone.DOWN);
		}
		Phone.frames(3);
		synchronized (EngineCanvas.instance) {
			EngineCanvas.instance.keyReleased(Phone.DOWN);
		}
		assertTrue("holding DOWN scrolls", pageTop() < top);
		// On page 2, this left-edge tap should flip back to page 1.
		Phone.tap(5, 100);
		assertEquals("a tap on the left edge flips back", "instructions (1/3)", Phone.shown().get(0));
		Phone.tap(88, 110);
		assertEquals("a tap in the centre returns to the menu", 111, Phone.mode());
		assertNotNull(Phone.find("instructions"));
	}

	@Test
	public void instructionsFromAPausedGameReturnToThePauseMenu() throws Exception {
		Phone.toMenu();
		Phone.choose("new game");
		// The final assertion expects these keys to leave a score of 1 and the game paused.
		Phone.key('5');
		Phone.key('0');
		Phone.choose("instructions");
		assertEquals(104, Phone.mode());
		// FIRE leaves instructions for a menu that must offer continue game.
		Phone.key(Phone.FIRE);
		assertTrue(Phone.menuTo("continue game"));
		Phone.key(Phone.FIRE);
		assertEquals("the game is still there", "score: 1", Phone.shown().get(0));
	}

	@Test
	public void aboutShowsTheVersionAndReturns() throws Exception {
		Phone.toMenu("MIDlet-Version: 2.3.4");
		Phone.choose("about game");
		assertEquals(108, Phone.mode());
		assertNotNull(Phone.find("Version 2.3.4"));
		Phone.tap(10, 210);
		assertEquals("the back arrow returns", 111, Phone.mode());
	}
}

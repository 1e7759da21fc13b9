/*
 * Covers the first start: the language list moved and picked by keys and taps, the choice saved in
 * the save_game store and restored at a restart that keeps it, the two splashes leaving by
 * timeout, key or tap, the six-item main menu with wrap, and Default-Language skipping the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start, language list, splashes and main menu. */
public class StartTest {

	/**
	 * Reads the private selectedLang index.
	 */
	private static int highlighted(final GameMenuCanvas canvas) throws Exception {
		return ((Integer) Phone.field(canvas, "selectedLang")).intValue();
	}

	@Test
	public void languageListMovesPicksAndIsRememberedAtTheNextStart() throws Exception {
		GameMenuCanvas canvas = Phone.start(false);
		assertEquals(Arrays.asList("English", "Français", "Italiano", "Deutsch", "Español"), Phone.shown());
		assertEquals(116, Phone.mode());
		assertEquals(0, highlighted(canvas));
		// With five languages, UP from 0 wraps to 4, and the two DOWNs then go 4, 0, 1.
		Phone.key(Phone.UP);
		assertEquals("wraps to the last", 4, highlighted(canvas));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		assertEquals(1, highlighted(canvas));
		Phone.tap(88, 2);
		assertEquals("a tap above the list moves up", 0, highlighted(canvas));
		// Two taps below the list move 0, then 1, to 2 (Italiano).
		Phone.tap(88, 218);
		Phone.tap(88, 218);
		assertEquals("a tap below moves down", 2, highlighted(canvas));
		Phone.key(Phone.FIRE);
		assertEquals("_IT", canvas.language);
		assertEquals("splash 1", 101, Phone.mode());
		// Picking a language stores one record.
		assertEquals(1, RecordStore.openRecordStore("save_game", false).getNumRecords());

		// start(true) reuses the last RecordStoreManager, so the saved choice comes back as the
		// highlighted index.
		canvas = Phone.start(true);
		assertEquals(2, highlighted(canvas));
		// This tap lands 34 pixels above y 110 and must pick Français outright, not just highlight
		// it.
		Phone.tap(88, 110 - 34);
		assertEquals("a tap on a language picks it", "_FR", canvas.language);
	}

	@Test
	public void splashesLeaveByTimeoutKeyOrTap() throws Exception {
		Phone.start(false);
		Phone.key(Phone.FIRE);
		assertEquals(101, Phone.mode());
		// 64 frames sleep 64*1000/24+20 = 2686 ms, long enough for the splash to time out.
		Phone.frames(64);
		assertEquals("splash 1 times out", 102, Phone.mode());
		Phone.tap(10, 100);
		assertEquals("a tap leaves splash 2", 111, Phone.mode());
		assertNotNull(Phone.find("new game"));

		Phone.start(false);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.RIGHT);
		assertEquals("a key leaves splash 1", 102, Phone.mode());
		Phone.frames(64);
		assertEquals("splash 2 times out to the menu", 111, Phone.mode());
	}

	@Test
	public void mainMenuOffersItsItemsAndChoosesThem() throws Exception {
		Phone.toMenu();
		final String[] items = new String[] { "new game", "instructions", "sound is on", "about game", "exit game",
				"get more games" };
		// The menu shows one item at a time, so six DOWNs step through every item and wrap to the
		// first.
		for (int i = 0; i < items.length; i++) {
			assertEquals(Arrays.asList(items[i]), Phone.shown());
			Phone.key(Phone.DOWN);
		}
		assertEquals("wraps", Arrays.asList(items[0]), Phone.shown());
		Phone.key(Phone.UP);
		assertEquals(Arrays.asList(items[5]), Phone.shown());
		Phone.choose("instructions");
		assertEquals("handleOption(2)", 104, Phone.mode());

		Phone.toMenu();
		Phone.tap(88, 202);
		assertEquals("a tap on new game starts it: handleOption(0)", 107, Phone.mode());
	}

	@Test
	public void defaultLanguageSkipsTheList() throws Exception {
		// The added property makes the start skip the list straight to splash 1, and two FIREs
		// then show the French menu.
		Phone.start(false, "Default-Language: FR");
		assertEquals(101, Phone.mode());
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		assertEquals(Arrays.asList("nouvelle partie"), Phone.shown());
	}
}

/*
 * Tests the sound toggle, the exit and get-more-games dialogs and the landscape notice. They drive
 * the phone through key presses, taps and frame steps, then check the texts on screen and the
 * canvas mode. The sound checks look up the canvas's clickSound id and read its player slot by
 * reflection, so null means the click is not playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Sound on/off, the exit and "get more games" dialogs, the landscape notice. */
public class DialogTest {

	private static Object click() throws Exception {
		final Vector<?> playing = (Vector<?>) Phone.field(EngineCanvas.sound, "playing");
		return playing.elementAt(((Integer) Phone.field(EngineCanvas.instance, "clickSound")).intValue());
	}

	@Test
	public void soundTogglesInPlaceAndIsRemembered() throws Exception {
		Phone.toMenu();
		// FIRE on the sound item swaps its label in place and leaves the click slot empty.
		Phone.menuTo("sound is on");
		Phone.key(Phone.FIRE);
		assertNotNull("relabelled in place", Phone.find("sound is off"));
		assertNull(click());
		((GameMenuCanvas) EngineCanvas.instance).playClickSound();
		assertNull("nothing plays while off", click());
		Phone.key(Phone.FIRE);
		assertNotNull(Phone.find("sound is on"));
		assertNotNull("the click plays", click());
		Phone.key(Phone.FIRE);
		// Three FIREs step from the restart to the menu.
		Phone.start(true);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		assertTrue("the next start remembers it", Phone.menuTo("sound is off"));
	}

	@Test
	public void exitAsksAndEndsOnYes() throws Exception {
		Phone.toMenu();
		// Three ways to answer no: the * key, the 1 key and the left soft key. Each one leads back
		// to mode 111 with the dialog gone.
		final int[] no = new int[] { '*', '1', Phone.SOFT_LEFT };
		for (int i = 0; i < no.length; i++) {
			Phone.choose("exit game");
			assertNotNull(Phone.find("Are you sure you want to quit?"));
			assertNotNull(Phone.find("* no"));
			assertNotNull(Phone.find("# yes"));
			assertNull("the menu leaves for the dialog", Phone.find("exit game"));
			Phone.key(no[i]);
			assertEquals(111, Phone.mode());
			assertNull(Phone.find("# yes"));
		}
		Phone.choose("exit game");
		// The taps sit at the bottom of the screen: the left point answers no and the right one,
		// below, answers yes.
		Phone.tap(5, 215);
		assertEquals("a tap on no", 111, Phone.mode());
		// FIRE opens the dialog again on the still-selected exit item, and # answers yes.
		Phone.key(Phone.FIRE);
		Phone.key('#');
		assertTrue(Phone.ended());

		Phone.toMenu();
		Phone.choose("exit game");
		Phone.key('*');
		Phone.choose("new game");
		assertEquals("the menu the dialog closed to goes with the game", 2, Phone.shown().size());

		Phone.toMenu();
		Phone.choose("exit game");
		Phone.tap(170, 215);
		assertTrue("a tap on yes", Phone.ended());
	}

	@Test
	public void getMoreGamesAsksThenHandsTheUrlToThePhone() throws Exception {
		Phone.toMenu();
		Phone.choose("get more games");
		assertNotNull(Phone.find("to get more games?"));
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(111, Phone.mode());
		final MicroEmulator phone = MIDletBridge.getMicroEmulator();
		// A proxy emulator throws ConnectionNotFoundException from platformRequest and passes
		// every other call to the real one, so the refused-URL path is taken.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						throw new ConnectionNotFoundException();
					}
					return method.invoke(phone, args);
				}));
		Phone.key(Phone.FIRE);
		Phone.key(Phone.SOFT_RIGHT);
		// The real emulator is put back before the checks, so the steps that follow use it.
		MIDletBridge.setMicroEmulator(phone);
		assertNotNull("the phone refused", Phone.find("Connection Error"));
		assertFalse(Phone.ended());
		// 38 frames outlast the error's timeout.
		Phone.frames(38);
		assertNull("the error goes after its timeout", Phone.find("Connection Error"));
		assertEquals(111, Phone.mode());
		Phone.key(Phone.FIRE);
		Phone.key('3');
		assertTrue(Phone.ended());

		// Started with GMG-Mode set to off, or with an empty GMG-URL, the menu lacks the item.
		Phone.toMenu("GMG-Mode: off");
		assertFalse(Phone.menuTo("get more games"));
		Phone.toMenu("GMG-URL:");
		assertFalse(Phone.menuTo("get more games"));
	}

	@Test
	public void landscapeCoversTheScreenUntilPortrait() throws Exception {
		final GameMenuCanvas canvas = Phone.start(false);
		Phone.key(Phone.FIRE);
		assertEquals(101, Phone.mode());
		// 220 by 176 is wider than tall, which brings up the notice; 176 by 220 takes it away.
		canvas.sizeChanged(220, 176);
		assertEquals("Landscape mode not supported.", Phone.shown().get(Phone.shown().size() - 1));
		Phone.key(Phone.FIRE);
		Phone.frames(64);
		assertEquals("keys and timeouts wait", 115, Phone.mode());
		canvas.sizeChanged(176, 220);
		assertNull(Phone.find("Landscape"));
		assertEquals("the splash goes on to the menu", 111, Phone.mode());
	}
}

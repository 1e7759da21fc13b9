import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: runs MenuMIDlet in MicroEmulator's headless phone, presses its keys, taps it, reads its scene. */
public class Phone {

	/**
	 * Key codes the tests send for the arrows, FIRE and the soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Kept across starts so start(true) can hand the last record stores to the next emulator.
	 */
	private static RecordStoreManager store;

	/**
	 * Starts the MIDlet with the app properties of the manifest, changed by "Key: value"
	 * lines ("Key:" alone drops the key); keepStore keeps the record stores of the last start.
	 */
	public static GameMenuCanvas start(final boolean keepStore, final String... properties) throws Exception {
		final List<String> lines = new ArrayList<String>();
		for (final String line : Files.readAllLines(Paths.get("src/main/resources/META-INF/MANIFEST.MF"))) {
			boolean changed = false;
			for (final String p : properties) {
				// A property replaces every manifest line starting with its key and colon:
				// "GMG-URL:" matches the GMG-URL line.
				changed |= line.startsWith(p.substring(0, p.indexOf(':') + 1));
			}
			if (!changed) {
				lines.add(line);
			}
		}
		for (final String p : properties) {
			// "Key:" alone is not added back, so that key is dropped.
			if (!p.endsWith(":")) {
				lines.add(p);
			}
		}
		final File jad = File.createTempFile("tapscore", ".jad");
		jad.deleteOnExit();
		final PrintWriter out = new PrintWriter(jad, "UTF-8");
		for (final String line : lines) {
			out.println(line);
		}
		out.close();
		// A start is over only once a new instance exists.
		final EngineCanvas before = EngineCanvas.instance;
		GameMenuCanvas.pendingSelection = -1; // a phone starts each MIDlet in a new VM

		final Headless headless = new Headless();
		final Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		final Common emulator = (Common) f.get(headless);
		emulator.initParams(new ArrayList<String>(Arrays.asList("MenuMIDlet", "--propertiesjad", jad.getPath(),
				"--usesystemclassloader", "--rms", "memory")), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// With keepStore the previous stores replace the new empty ones before the MIDlet starts;
		// either way the ones in use are remembered for the next start.
		if (keepStore && store != null) {
			emulator.setRecordStoreManager(store);
		}
		store = emulator.getRecordStoreManager();
		emulator.initMIDlet(true);
		// Waits up to 100 x 50 ms = 5 s for the new canvas and a nonzero mode.
		for (int i = 0; i < 100 && (EngineCanvas.instance == before || mode() == 0); i++) {
			Thread.sleep(50);
		}
		return (GameMenuCanvas) EngineCanvas.instance;
	}

	/** True once the MIDlet has ended (notifyDestroyed): the phone is back at its launcher. */
	public static boolean ended() {
		return MIDletBridge.getMIDletContext().isLauncher();
	}

	public static void frames(final int n) throws InterruptedException {
		// n frames at 24 a second plus 20 ms: n = 2 sleeps 83 + 20 = 103 ms.
		Thread.sleep(n * 1000 / 24 + 20);
	}

	/** Presses and releases a key, then waits two frames. */
	public static void key(final int code) throws Exception {
		final EngineCanvas c = EngineCanvas.instance;
		// Press and release go in under the canvas lock, so no frame runs between them.
		synchronized (c) {
			c.keyPressed(code);
			c.keyReleased(code);
		}
		frames(2);
	}

	public static void tap(final int x, final int y) throws Exception {
		final EngineCanvas c = EngineCanvas.instance;
		synchronized (c) {
			c.pointerPressed(x, y);
			c.pointerReleased(x, y);
		}
		frames(2);
	}

	public static Object field(final Object o, final String name) throws Exception {
		Class<?> c = o.getClass();
		// Walks up the superclasses; a name no class declares ends in a NullPointerException once
		// the walk passes Object.
		while (true) {
			try {
				final Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (final NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	/** The texts the scene draws now, back to front (hidden elements left out). */
	public static List<String> shown() throws Exception {
		final List<String> texts = new ArrayList<String>();
		synchronized (EngineCanvas.instance) {
			collect(EngineCanvas.instance.getRoot(), texts);
		}
		return texts;
	}

	private static void collect(final Element e, final List<String> texts) throws Exception {
		// A hidden element hides its whole subtree.
		if (e.attributes[0] == Element.HIDDEN) {
			return;
		}
		if (e instanceof Container) {
			// Iterates over a copy of the children.
			for (final Object child : ((Vector<?>) field(e, "children")).toArray()) {
				collect((Element) child, texts);
			}
			return;
		}
		final Sprite sprite = (Sprite) field(e, "sprite");
		final Entry entry = sprite == null ? null : sprite.getEntry();
		if (entry instanceof TextBox) {
			texts.add(String.join(" ", ((Vector<String>) field(entry, "lines"))));
		} else if (entry instanceof TextLabel) {
			texts.add((String) field(entry, "text"));
		}
	}

	/** Starts with a new record store, picks English and skips both splashes: the main menu. */
	public static GameMenuCanvas toMenu(final String... properties) throws Exception {
		final GameMenuCanvas canvas = start(false, properties);
		key(FIRE);
		key(FIRE);
		key(FIRE);
		return canvas;
	}

	/** Moves down the menu until the item is shown (the menu shows one at a time); false when it has none. */
	public static boolean menuTo(final String item) throws Exception {
		// At most ten DOWN presses, more than a menu holds here.
		for (int i = 0; i < 10 && find(item) == null; i++) {
			key(DOWN);
		}
		return find(item) != null;
	}

	public static void choose(final String item) throws Exception {
		if (!menuTo(item)) {
			throw new AssertionError(item + " is not in the menu");
		}
		key(FIRE);
	}

	public static int mode() throws Exception {
		return ((Integer) field(EngineCanvas.instance, "mode")).intValue();
	}

	/** The text drawn last (in front) that contains the part, or null. */
	public static String find(final String part) throws Exception {
		// Keeps the last match: the frontmost, as shown() lists back to front.
		String found = null;
		for (final String s : shown()) {
			if (s.contains(part)) {
				found = s;
			}
		}
		return found;
	}
}

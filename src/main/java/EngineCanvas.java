/*
 * Owns the full-screen canvas and a frame loop on its own thread that runs the subclass's handler
 * about every frameTime milliseconds. The handler, paint and the key and pointer callbacks all
 * lock the canvas, so a frame's update never overlaps input or drawing. The scene is a root
 * container of the logical width and height. Keys are held as a list of pressed codes, and touches
 * go to the scene before the subclass's onTouch. Static fields share the current canvas, the
 * screen sizes, the clip and the loaded images with the rest of the engine.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The engine's canvas: the whole screen, a frame loop that runs the handler and
 * paints the scene, key state, and touches handed to the scene's listeners.
 */
public abstract class EngineCanvas extends Canvas implements Runnable {

	public static int width;

	public static int height;

	public static int screenWidth;

	public static int screenHeight;

	public static int[] clip;

	public static int[] defaultColor = new int[] { 0, 0, 0 };

	public static boolean soundOn = true;

	public static final Sound sound = new Sound();

	public static EngineCanvas instance;

	private static MIDlet midlet;

	private static Hashtable images = new Hashtable();

	public int[] dirtyArea;

	public boolean clipApplied;

	public int[] touchStart = new int[2];

	public String trace = "";

	public boolean frozen;

	public Class resourceClass = getClass();

	private final Container root;

	private final Vector keysDown = new Vector();

	private int frameTime = 1000 / 24;

	private volatile boolean running;

	public EngineCanvas(final MIDlet midlet, final int w, final int h) {
		setFullScreenMode(true);
		EngineCanvas.instance = this;
		EngineCanvas.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// A negative size takes the screen's size.
		width = w < 0 ? screenWidth : w;
		height = h < 0 ? screenHeight : h;
		clip = new int[] { 0, 0, width, height };
		this.dirtyArea = new int[] { 0, 0, screenWidth, screenHeight };
		this.root = new Container(0, 0, width, height);
	}

	/** Starts the frame loop on its own thread. */
	public void start() {
		this.running = true;
		new Thread(this).start();
	}

	public void run() {
		// Only logs; the game still starts.
		if (Runtime.getRuntime().totalMemory() < getRequiredMemory()) {
			System.out.println("Less memory than the game needs: " + Runtime.getRuntime().totalMemory());
		}
		final Handler handler;
		synchronized (this) {
			handler = createHandler();
			initialize();
		}
		// Also stops once a newer canvas has replaced instance.
		while (this.running && instance == this) {
			final long start = System.currentTimeMillis();
			synchronized (this) {
				if (!this.frozen) {
					handler.run();
				}
			}
			try {
				// Sleeps what is left of the frame, at least 1 ms; with frameTime 41, a 30 ms
				// frame sleeps 11.
				Thread.sleep(Math.max(1, this.frameTime - (System.currentTimeMillis() - start)));
			} catch (final InterruptedException e) {
			}
		}
	}

	public static int scaled(final int value) {
		// Scales against a 240-pixel-wide screen, e.g. 10 on a 360-wide screen gives 15; before
		// the screen size is known the value is unchanged.
		return screenWidth == 0 ? value : value * screenWidth / 240;
	}

	public static Vector split(final String s, final char separator) {
		final Vector parts = new Vector();
		int start = 0;
		int end;
		// Empty parts are kept: "a,,b" gives "a", "" and "b".
		while ((end = s.indexOf(separator, start)) != -1) {
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		parts.addElement(s.substring(start));
		return parts;
	}

	/** The picture, loaded once until releaseImage; throws when there is none. */
	public static Image createImage(final String name) {
		Image image = (Image) images.get(name);
		if (image == null) {
			try {
				image = Image.createImage("/" + name);
			} catch (final IOException e) {
				// A failed load caches nothing, so a later call tries again.
				throw new RuntimeException(name + ": " + e.getMessage());
			}
			images.put(name, image);
		}
		return image;
	}

	public static void releaseImage(final String name) {
		images.remove(name);
	}

	public static MIDlet getMIDlet() {
		return midlet;
	}

	public void setBackgroundColor(final int[] rgb) {
		this.root.setFill(rgb);
	}

	public Container getRoot() {
		return this.root;
	}

	public void addToScene(final Element e) {
		this.root.add(e);
	}

	public void removeFromScene(final Element e) {
		this.root.remove(e);
	}

	/** Runs the scene's timeouts for this frame and paints it. */
	public void updateScene() {
		this.root.tick();
		if (!this.clipApplied) {
			this.clipApplied = true;
			// The first frame repaints the whole canvas and later frames repaint only the clip,
			// whose array dirtyArea then shares.
			this.dirtyArea = new int[] { 0, 0, getWidth(), getHeight() };
		} else {
			this.dirtyArea = clip;
		}
		invalidate();
	}

	public void invalidate() {
		repaint(this.dirtyArea[0], this.dirtyArea[1], this.dirtyArea[2], this.dirtyArea[3]);
	}

	protected synchronized void paint(final Graphics g) {
		g.clipRect(clip[0], clip[1], clip[2], clip[3]);
		this.root.paint(g, 0, 0);
	}

	public void setFrameRate(final int fps) {
		// Whole milliseconds, so 24 fps gives 41; fps must not be 0.
		this.frameTime = 1000 / fps;
	}

	public boolean isKeyDown(final int key) {
		for (int i = 0; i < this.keysDown.size(); i++) {
			final int code = ((Integer) this.keysDown.elementAt(i)).intValue();
			// key may be a raw key code or a game action.
			if (code == key || getGameAction(code) == key) {
				return true;
			}
		}
		return false;
	}

	public void resetInput() {
		this.keysDown.removeAllElements();
	}

	public void exit() {
		this.running = false;
		midlet.notifyDestroyed();
	}

	/** The key's game action; the soft keys give 15 (left) and 17 (right), a key with none gives its code. */
	public int getGameAction(final int keyCode) {
		if (keyCode == -6) {
			return 15;
		}
		if (keyCode == -7) {
			return 17;
		}
		int action = 0;
		try {
			// A code the platform rejects throws IllegalArgumentException, and such a code is
			// returned as itself.
			action = super.getGameAction(keyCode);
		} catch (final IllegalArgumentException e) {
		}
		return action == 0 ? keyCode : action;
	}

	protected synchronized void keyPressed(final int keyCode) {
		// Each press adds an entry and each release removes one equal entry, since Integer
		// compares by value.
		this.keysDown.addElement(new Integer(keyCode));
		handleKeyAction(keyCode);
	}

	protected synchronized void keyReleased(final int keyCode) {
		this.keysDown.removeElement(new Integer(keyCode));
		handleKeyRelease(keyCode);
	}

	protected synchronized void pointerPressed(final int x, final int y) {
		// Stored before dispatch so a listener can read where the touch began.
		this.touchStart[0] = x;
		this.touchStart[1] = y;
		touch(408033, x, y);
	}

	protected synchronized void pointerReleased(final int x, final int y) {
		touch(408031, x, y);
	}

	private void touch(final int motion, final int x, final int y) {
		// The subclass hears only the touches that no scene element took.
		if (!this.root.touch(motion, x, y, 0, 0)) {
			onTouch(motion, x, y);
		}
	}

	protected void hideNotify() {
		// While hidden, the loop keeps running but skips the handler.
		this.frozen = true;
	}

	protected void showNotify() {
		this.frozen = false;
	}

	public abstract void initialize();

	public abstract void update();

	public abstract void pause();

	public abstract void resume();

	public abstract void handleKeyAction(int keyCode);

	public abstract void handleKeyRelease(int keyCode);

	public abstract boolean onTouch(int motion, int x, int y);

	public abstract Handler createHandler();

	public abstract int getRequiredMemory();
}

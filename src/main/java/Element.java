import javax.microedition.lcdui.Graphics;

/**
 * A thing in the scene: a Sprite at a position in its parent's space.
 * attributes: 0 the state (0 shown, Overlay.BLINK, HIDDEN), 1 the flags (1024: active,
 * it counts its timeout and takes touches), 2 the id that listeners switch on.
 */
public class Element {

	public static final int HIDDEN = 3;

	public int[] position = new int[2];

	public short[] attributes = new short[] { 0, 1024, 0 };

	public ElementListener listener;

	public Object tag;

	/** Lower layers are drawn in front. */
	public int layer;

	Container parent;

	private final Sprite sprite;

	private short timeout;

	private int animationDelay;

	private int animationFrames;

	private int ticks;

	public Element(final Sprite sprite) {
		this.sprite = sprite;
	}

	public Element(final int x, final int y, final Sprite sprite) {
		this(sprite);
		this.position[0] = x;
		this.position[1] = y;
	}

	/** {x, y, w, h} from the position. */
	public int[] getArea() {
		return this.sprite == null ? new int[4] : this.sprite.getArea();
	}

	/** {x, y, w, h} in the parent's space. */
	public int[] getBounds() {
		final int[] a = getArea();
		return new int[] { this.position[0] + a[0], this.position[1] + a[1], a[2], a[3] };
	}

	public int getBottom() {
		final int[] b = getBounds();
		return b[1] + b[3];
	}

	public int getRight() {
		final int[] b = getBounds();
		return b[0] + b[2];
	}

	public void setTop(final int y) {
		this.position[1] += y - getBounds()[1];
	}

	public void setBottom(final int y) {
		this.position[1] += y - getBottom();
	}

	public void setLeft(final int x) {
		this.position[0] += x - getBounds()[0];
	}

	public void setRight(final int x) {
		this.position[0] += x - getRight();
	}

	public void setState(final int state) {
		this.attributes[0] = (short) state;
	}

	/** Not drawn, still touched. */
	public void hide() {
		setState(HIDDEN);
	}

	public void show() {
		setState(0);
	}

	public void setFlag(final int flag, final boolean on) {
		this.attributes[1] = (short) (on ? this.attributes[1] | flag : this.attributes[1] & ~flag);
	}

	/** Shows the sprite's frames in turn, one every delay frames. */
	public void animate(final int delay, final byte frames) {
		this.animationDelay = delay;
		this.animationFrames = frames;
	}

	/** After this many frames the listener's onElementTimeout, once; without a listener the element goes. */
	public void setTimeout(final short frames) {
		this.timeout = frames;
	}

	public void handleKey(final int keyCode) {
	}

	public void handleKeyRelease(final int keyCode) {
	}

	public void dispose() {
		if (this.parent != null) {
			this.parent.remove(this);
		}
	}

	boolean isActive() {
		return (this.attributes[1] & 1024) != 0;
	}

	boolean isVisible() {
		return this.attributes[0] != HIDDEN
				&& (this.attributes[0] != Overlay.BLINK || System.currentTimeMillis() / 250 % 2 == 0);
	}

	/** One frame: the timeout and the animation. */
	void tick() {
		if (!isActive()) {
			return;
		}
		if (this.animationDelay > 0 && ++this.ticks % this.animationDelay == 0) {
			this.sprite.setFrame((this.sprite.getFrame() + 1) % this.animationFrames);
		}
		if (this.timeout > 0 && --this.timeout == 0) {
			if (this.listener != null) {
				this.listener.onElementTimeout(this);
			} else {
				dispose();
			}
		}
	}

	void paint(final Graphics g, final int x, final int y) {
		if (this.sprite != null && isVisible()) {
			this.sprite.paint(g, x + this.position[0], y + this.position[1]);
		}
	}

	/** Hands a touch at x, y (the parent's origin at ox, oy) to the listener when the bounds hold it. */
	boolean touch(final int motion, final int x, final int y, final int ox, final int oy) {
		if (!isActive() || this.listener == null) {
			return false;
		}
		final int[] b = getBounds();
		if (x < ox + b[0] || y < oy + b[1] || x >= ox + b[0] + b[2] || y >= oy + b[1] + b[3]) {
			return false;
		}
		return this.listener.onElementTouch(this, motion, x, y);
	}
}

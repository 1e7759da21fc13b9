/*
 * Draws a rectangle, given relative to the element's position, in one packed colour.
 */
import javax.microedition.lcdui.Graphics;

/** A rectangle, filled or outlined. */
public class RectShape extends Entry {

	public boolean filled = true;

	private final int[] bounds;

	private int color;

	public RectShape(final int x, final int y, final int w, final int h) {
		this.bounds = new int[] { x, y, w, h };
	}

	public void setColor(final int[] rgb) {
		// Packs 0 to 255 parts as 0xRRGGBB, e.g. {255,128,0} gives 0xFF8000.
		this.color = rgb[0] << 16 | rgb[1] << 8 | rgb[2];
	}

	public int[] getBounds() {
		return this.bounds;
	}

	public void paint(final Graphics g, final int x, final int y) {
		g.setColor(this.color);
		if (this.filled) {
			g.fillRect(x + this.bounds[0], y + this.bounds[1], this.bounds[2], this.bounds[3]);
		} else {
			// drawRect covers one pixel more than the size it is given, so the outline stays
			// inside the bounds.
			g.drawRect(x + this.bounds[0], y + this.bounds[1], this.bounds[2] - 1, this.bounds[3] - 1);
		}
	}
}

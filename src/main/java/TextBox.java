/*
 * Draws lines that are laid out once at construction, each centred on the element's x, inside a
 * box centred on the element's position.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Text in a BitmapFont, laid out by a TextLayout, centred in a box with padding and an optional fill. */
public class TextBox extends Entry {

	private final BitmapFont font;

	private final TextLayout layout;

	private final Vector lines;

	private final int[] bounds;

	private final int top;

	private int[] color;

	public TextBox(final BitmapFont font, final TextLayout layout, final String text, int[] padding) {
		if (padding == null) {
			padding = new int[4];
		}
		this.font = font;
		this.layout = layout;
		this.lines = layout.layout(font, text);
		final int w = TextLayout.widest(font, this.lines) + padding[1] + padding[3];
		// padding[0] and [2] add to the height and [1] and [3] to the width; e.g. 3 lines,
		// lineStep 12, lineHeight 10 and padding 2 all round give 2*12+10+4 = 38.
		final int h = (this.lines.size() - 1) * layout.lineStep + font.lineHeight + padding[0] + padding[2];
		this.bounds = new int[] { -w / 2, -h / 2, w, h };
		// The first line's top, as an offset from the position.
		this.top = this.bounds[1] + padding[0];
	}

	/** The box's fill; null leaves it clear. */
	public void setColor(final int[] rgb) {
		this.color = rgb;
	}

	public int[] getBounds() {
		return this.bounds;
	}

	public void paint(final Graphics g, final int x, final int y) {
		if (this.color != null) {
			g.setColor(this.color[0], this.color[1], this.color[2]);
			g.fillRect(x + this.bounds[0], y + this.bounds[1], this.bounds[2], this.bounds[3]);
		}
		for (int i = 0; i < this.lines.size(); i++) {
			final String line = this.lines.elementAt(i).toString();
			// Starting half the line's width left of x centres the line.
			this.font.drawString(g, line, x - this.font.stringWidth(line) / 2, y + this.top + i * this.layout.lineStep);
		}
	}
}

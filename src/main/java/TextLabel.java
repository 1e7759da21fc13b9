/*
 * Draws text in a system font as lines that are wrapped once and cached, with the block centred on
 * the element's position both ways.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Text in a system font, wrapped at a width, each line centred on its element's position. */
public class TextLabel extends Entry {

	private final String text;

	private Font font = Font.getDefaultFont();

	/**
	 * Packed 0xRRGGBB; it stays black until setColor is called.
	 */
	private int color;

	/**
	 * 0 leaves the text unwrapped except at newlines.
	 */
	private int wrapWidth;

	private Vector lines;

	public TextLabel(final String text) {
		this.text = text;
	}

	public void setFont(final Font font) {
		this.font = font;
		// Clearing the cache makes the next use rewrap the text with the new font.
		this.lines = null;
	}

	public void setColor(final int[] rgb) {
		this.color = rgb[0] << 16 | rgb[1] << 8 | rgb[2];
	}

	public void setWrapWidth(final int width) {
		this.wrapWidth = width;
		this.lines = null;
	}

	private Vector getLines() {
		if (this.lines == null) {
			this.lines = TextLayout.wrap(this.font, this.text, this.wrapWidth);
		}
		return this.lines;
	}

	public int[] getBounds() {
		final int w = TextLayout.widest(this.font, getLines());
		final int h = getLines().size() * this.font.getHeight();
		return new int[] { -w / 2, -h / 2, w, h };
	}

	public void paint(final Graphics g, final int x, final int y) {
		g.setColor(this.color);
		g.setFont(this.font);
		// Starts half the block's height above y.
		final int top = y + getBounds()[1];
		for (int i = 0; i < getLines().size(); i++) {
			g.drawString(getLines().elementAt(i).toString(), x, top + i * this.font.getHeight(),
					Graphics.TOP | Graphics.HCENTER);
		}
	}
}

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from a strip of glyphs. The resource holds the line height, the
 * glyph count, each glyph's char, x in the strip and width, then the strip as a PNG.
 */
public class BitmapFont {

	public final int lineHeight;

	private final int[] glyphX = new int[256];

	private final int[] glyphWidth = new int[256];

	private final Image strip;

	public BitmapFont(final String resource) throws IOException {
		final DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
		this.lineHeight = in.readShort();
		for (int i = in.readShort(); i > 0; i--) {
			final char c = in.readChar();
			final int x = in.readShort();
			final int w = in.readByte();
			if (c < 256) {
				this.glyphX[c] = x;
				this.glyphWidth[c] = w;
			}
		}
		this.strip = Image.createImage(in);
		in.close();
	}

	private int glyph(final char c) {
		return c < 256 && this.glyphWidth[c] > 0 ? c : ' ';
	}

	public int stringWidth(final String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += this.glyphWidth[glyph(s.charAt(i))];
		}
		return w;
	}

	public void drawString(final Graphics g, final String s, int x, final int y) {
		for (int i = 0; i < s.length(); i++) {
			final int c = glyph(s.charAt(i));
			g.drawRegion(this.strip, this.glyphX[c], 0, this.glyphWidth[c], this.lineHeight, 0, x, y,
					Graphics.TOP | Graphics.LEFT);
			x += this.glyphWidth[c];
		}
	}
}

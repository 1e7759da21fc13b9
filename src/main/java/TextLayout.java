import java.util.Vector;

import javax.microedition.lcdui.Font;

/** Breaks text into lines no wider than a width, for TextBox and TextLabel. */
public class TextLayout {

	public final int lineStep;

	private final int maxLines;

	private final int maxWidth;

	public TextLayout(final int lineHeight, final int lineGap, final int maxLines, final int maxWidth) {
		this.lineStep = lineHeight + lineGap;
		this.maxLines = maxLines;
		this.maxWidth = maxWidth;
	}

	public Vector layout(final BitmapFont font, final String text) {
		final Vector lines = wrap(font, text, this.maxWidth);
		lines.setSize(Math.min(lines.size(), this.maxLines));
		return lines;
	}

	private static int width(final Object font, final String s) {
		return font instanceof Font ? ((Font) font).stringWidth(s) : ((BitmapFont) font).stringWidth(s);
	}

	public static int widest(final Object font, final Vector lines) {
		int w = 0;
		for (int i = 0; i < lines.size(); i++) {
			w = Math.max(w, width(font, lines.elementAt(i).toString()));
		}
		return w;
	}

	/** The lines of the text: one at each '\n' (a '\r' before it dropped), and where a word would pass maxWidth. */
	public static Vector wrap(final Object font, final String text, final int maxWidth) {
		final Vector lines = new Vector();
		final Vector paragraphs = EngineCanvas.split(text, '\n');
		for (int p = 0; p < paragraphs.size(); p++) {
			final Vector words = EngineCanvas.split(paragraphs.elementAt(p).toString().replace('\r', ' ').trim(), ' ');
			String line = words.elementAt(0).toString();
			for (int i = 1; i < words.size(); i++) {
				final String longer = line + " " + words.elementAt(i);
				if (maxWidth > 0 && width(font, longer) > maxWidth) {
					lines.addElement(line);
					line = words.elementAt(i).toString();
				} else {
					line = longer;
				}
			}
			lines.addElement(line);
		}
		return lines;
	}
}

import javax.microedition.lcdui.Graphics;

/** What a Sprite shows: a picture, a rectangle or a text, drawn around its element's position. */
public abstract class Entry {

	/** {x, y, w, h} from the element's position. */
	public abstract int[] getBounds();

	public abstract void paint(Graphics g, int x, int y);
}

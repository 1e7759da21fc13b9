/*
 * Draws an image centred on the given point; getBounds gives that same rectangle with halves
 * rounded toward zero, e.g. width 5 spans -2 to 3.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A picture centred on its element's position. */
public class ImageGraphic extends Entry {

	private final Image image;

	public ImageGraphic(final Image image) {
		this.image = image;
	}

	public int[] getBounds() {
		return new int[] { -this.image.getWidth() / 2, -this.image.getHeight() / 2, this.image.getWidth(),
				this.image.getHeight() };
	}

	public void paint(final Graphics g, final int x, final int y) {
		g.drawImage(this.image, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
}

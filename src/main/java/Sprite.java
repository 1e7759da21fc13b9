import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** What an Element draws: an Entry, or frames cut from a picture (stacked top to bottom), or nothing. */
public class Sprite {

	private Entry entry;

	private Image[] frames;

	private int frame;

	private int[] area = new int[4];

	public Sprite() {
	}

	public Sprite(final Entry entry) {
		this.entry = entry;
	}

	public Sprite(final Image image, final int x, final int y, final int w, final int h, final int frames) {
		this(image, x, y, w, h, frames, Graphics.HCENTER | Graphics.VCENTER, 255);
	}

	/** anchor: the Graphics anchor of the frame at the element's position; alpha: 0 to 255. */
	public Sprite(final Image image, final int x, final int y, final int w, final int h, final int frames,
			final int anchor, final int alpha) {
		this.frames = new Image[frames];
		final int[] rgb = new int[w * h];
		for (int i = 0; i < frames; i++) {
			image.getRGB(rgb, 0, w, x, y + i * h, w, h);
			for (int p = 0; p < rgb.length; p++) {
				rgb[p] = (rgb[p] >>> 24) * alpha / 255 << 24 | rgb[p] & 0xffffff;
			}
			this.frames[i] = Image.createRGBImage(rgb, w, h, true);
		}
		this.area[0] = (anchor & Graphics.LEFT) != 0 ? 0 : (anchor & Graphics.RIGHT) != 0 ? -w : -w / 2;
		this.area[1] = (anchor & Graphics.TOP) != 0 ? 0 : (anchor & Graphics.BOTTOM) != 0 ? -h : -h / 2;
		this.area[2] = w;
		this.area[3] = h;
	}

	public void setFrame(final int frame) {
		this.frame = frame;
	}

	public int getFrame() {
		return this.frame;
	}

	public Image[] getFrames() {
		return this.frames;
	}

	public Entry getEntry() {
		return this.entry;
	}

	/** {x, y, w, h} from the element's position. */
	public int[] getArea() {
		return this.entry != null ? this.entry.getBounds() : this.area;
	}

	public void paint(final Graphics g, final int x, final int y) {
		if (this.entry != null) {
			this.entry.paint(g, x, y);
		} else if (this.frames != null) {
			g.drawImage(this.frames[this.frame], x + this.area[0], y + this.area[1], Graphics.TOP | Graphics.LEFT);
		}
	}
}

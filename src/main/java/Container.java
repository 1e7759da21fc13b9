/*
 * Groups elements that tick, paint and take touches together, with each child placed relative to
 * the container's position. Children are kept in a Vector ordered by layer. They are painted first
 * to last, so later ones cover earlier ones, and touched last to first. The area is either fixed
 * at construction or the union of the children's bounds, and the fill paints that area behind
 * them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Elements drawn and touched together, with an optional fill over its area. */
public class Container extends Element {

	private final Vector children = new Vector();

	private int[] area;

	private int[] fill;

	/** Its area is that of its children. */
	public Container() {
		super(null);
	}

	public Container(final int x, final int y, final int w, final int h) {
		super(null);
		this.area = new int[] { x, y, w, h };
	}

	/** Adds in front of the children of its layer and higher. */
	public void add(final Element e) {
		int i = this.children.size();
		// Steps back over trailing children with a lower layer; e.g. layers [5,3,1] plus a new 3
		// stop at index 2, giving [5,3,3,1].
		while (i > 0 && ((Element) this.children.elementAt(i - 1)).layer < e.layer) {
			i--;
		}
		insert(e, i);
	}

	public void insert(final Element e, final int index) {
		// Takes the element out of its previous container first, so it never sits in two.
		e.dispose();
		e.parent = this;
		this.children.insertElementAt(e, index);
	}

	public void remove(final Element e) {
		if (this.children.removeElement(e)) {
			e.parent = null;
		}
	}

	public void clear() {
		// Works on a copy because remove shrinks the Vector while it runs.
		final Element[] all = children();
		for (int i = 0; i < all.length; i++) {
			remove(all[i]);
		}
	}

	/** Lets go of the children and of a timeout still running. */
	public void flush() {
		clear();
		setTimeout((short) 0);
	}

	public void setFill(final int[] rgb) {
		this.fill = rgb;
	}

	public int[] getFill() {
		return this.fill;
	}

	public void layout() {
		final Element[] all = children();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof Container) {
				((Container) all[i]).layout();
			}
		}
	}

	private Element[] children() {
		final Element[] all = new Element[this.children.size()];
		this.children.copyInto(all);
		return all;
	}

	public int[] getArea() {
		if (this.area != null) {
			return this.area;
		}
		final Element[] all = children();
		if (all.length == 0) {
			return new int[4];
		}
		// Converts to right and bottom edges to take the union, then back to sizes; e.g.
		// {10,10,20,5} and {0,30,5,5} give {0,10,30,25}.
		final int[] u = all[0].getBounds();
		u[2] += u[0];
		u[3] += u[1];
		for (int i = 1; i < all.length; i++) {
			final int[] b = all[i].getBounds();
			u[0] = Math.min(u[0], b[0]);
			u[1] = Math.min(u[1], b[1]);
			u[2] = Math.max(u[2], b[0] + b[2]);
			u[3] = Math.max(u[3], b[1] + b[3]);
		}
		u[2] -= u[0];
		u[3] -= u[1];
		return u;
	}

	void tick() {
		if (!isActive()) {
			return;
		}
		super.tick();
		final Element[] all = children();
		for (int i = 0; i < all.length; i++) {
			// A child that an earlier child's tick has disposed is skipped.
			if (all[i].parent == this) {
				all[i].tick();
			}
		}
	}

	void paint(final Graphics g, final int x, final int y) {
		if (!isVisible()) {
			return;
		}
		final int ox = x + this.position[0];
		final int oy = y + this.position[1];
		if (this.fill != null) {
			final int[] a = getArea();
			g.setColor(this.fill[0], this.fill[1], this.fill[2]);
			g.fillRect(ox + a[0], oy + a[1], a[2], a[3]);
		}
		final Element[] all = children();
		for (int i = 0; i < all.length; i++) {
			all[i].paint(g, ox, oy);
		}
	}

	/** The children in front first, then the container itself. */
	boolean touch(final int motion, final int x, final int y, final int ox, final int oy) {
		if (!isActive()) {
			return false;
		}
		final Element[] all = children();
		for (int i = all.length - 1; i >= 0; i--) {
			// Children get this container's origin, and the first child that takes the touch ends
			// the search.
			if (all[i].touch(motion, x, y, ox + this.position[0], oy + this.position[1])) {
				return true;
			}
		}
		return super.touch(motion, x, y, ox, oy);
	}
}

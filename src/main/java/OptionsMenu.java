/*
 * Builds a paged list menu. Each layout() call clears the container and rebuilds one page of rows
 * from the items vector. Each row is a Container holding a background frame, a TextBox label and
 * the item's own element, and the page is then placed vertically by the anchor. Keys and taps
 * change the selected index through select(), which also publishes it in
 * GameMenuCanvas.pendingSelection and lays the page out again. Choosing an active item calls the
 * canvas's onSelection with the item's id. The menu listens to itself, so its idle timeout sets
 * the highlighted row blinking, and its per-frame tick paces held arrow keys.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * The menu: rows of items over the two frames of the options picture (normal,
 * highlighted), arrows at its sides when it holds more items than rows. UP/LEFT and
 * DOWN/RIGHT (or a tap on an arrow) move, FIRE or a tap on an item chooses it:
 * the canvas's onSelection(menu, item id).
 */
public class OptionsMenu extends Container implements ElementListener {

	/**
	 * Frames a held direction must wait before it moves the selection again; tick counts repeat
	 * down toward zero.
	 */
	private static final int REPEAT = 5;

	/**
	 * Frames of the menu's own timeout before onElementTimeout sets the highlighted row blinking.
	 */
	private static final short IDLE = 240;

	/**
	 * Shared by every menu: setItemCount writes it, isInitialized reads it, and a new menu sizes
	 * its items vector from it, so it must be set before the menu is made for that capacity to
	 * apply.
	 */
	private static int itemCount;

	private final GameMenuCanvas canvas;

	private final Sprite[] backgrounds;

	private final BitmapFont font;

	private final Vector items = new Vector(itemCount);

	private int selected;

	/**
	 * Must stay above zero, since layout takes selected modulo rows.
	 */
	private int rows = 1;

	private int spacing;

	private int margin;

	private int padding;

	private int gap;

	private int align;

	private int anchor;

	private int anchorY;

	private int[] colors;

	private int[] highlightColors;

	/**
	 * Zero means the next direction key moves at once; otherwise the frames left before it may.
	 */
	private int repeat;

	/**
	 * The row container of the selected item on the current page; it is replaced on every layout,
	 * and resetIdle and onElementTimeout switch its state.
	 */
	private Element current;

	public OptionsMenu(final GameMenuCanvas canvas, final Sprite background, final BitmapFont font) {
		this.canvas = canvas;
		this.font = font;
		// Frame 0 of the options picture backs the plain rows and frame 1 the selected row, each
		// as its own single-image sprite, so the picture needs at least two frames.
		this.backgrounds = new Sprite[] { new Sprite(new ImageGraphic(background.getFrames()[0])),
				new Sprite(new ImageGraphic(background.getFrames()[1])) };
		// Listening to itself is what routes the menu's own timeout to onElementTimeout; the idle
		// countdown starts at once.
		this.listener = this;
		setTimeout(IDLE);
	}

	public static boolean isInitialized() {
		return itemCount > 0;
	}

	/** How many items a menu is made for. */
	public void setItemCount(final int count) {
		itemCount = count;
	}

	public void addItem(final String text, final Sprite icon, final int id) {
		this.items.addElement(item(text, icon, id));
		layout();
	}

	/** An item that the canvas relabels in place; selected: highlight it, disabled: it can't be chosen. */
	public void addToggleItem(final String text, final Sprite icon, final int id, final boolean selected,
			final boolean disabled) {
		addItem(text, icon, id);
		((Element) this.items.lastElement()).setFlag(1024, !disabled);
		if (selected) {
			select(this.items.size() - 1);
		}
	}

	private Element item(final String text, final Sprite icon, final int id) {
		final Element item = new Element(icon);
		item.tag = text;
		item.attributes[2] = (short) id;
		return item;
	}

	public void setItemText(final int id, final Sprite icon, final String text) {
		for (int i = 0; i < this.items.size(); i++) {
			Element item = (Element) this.items.elementAt(i);
			if (item.attributes[2] == id) {
				// The element's sprite can't be swapped, so a new icon needs a new element; the
				// old flags carry over, so a disabled item stays disabled.
				if (icon != null) {
					final Element old = item;
					item = item(text, icon, id);
					item.attributes[1] = old.attributes[1];
					this.items.setElementAt(item, i);
				}
				// Every item with this id is updated, not just the first.
				item.tag = text;
			}
		}
		layout();
	}

	public void select(final int index) {
		// An index past the end selects the last item: select(9) with 4 items gives 3.
		this.selected = Math.min(index, this.items.size() - 1);
		GameMenuCanvas.pendingSelection = this.selected;
		layout();
	}

	/** edge 0: the top at y, 1: the bottom, 2: the middle. */
	public void alignTo(final int edge, final int y) {
		this.anchor = edge;
		this.anchorY = y;
		layout();
	}

	/** Where labels sit on their rows: 0 left, 1 right, 2 centre. */
	public void setAlign(final int align) {
		this.align = align;
		layout();
	}

	public void setSpacing(final int spacing) {
		this.spacing = spacing;
	}

	public void setMargin(final int margin) {
		this.margin = margin;
	}

	public void setPadding(final int padding) {
		this.padding = padding;
	}

	public void setRows(final int rows) {
		this.rows = rows;
	}

	public void setGap(final int gap) {
		this.gap = gap;
	}

	/** The label fill of the rows; null leaves them clear. */
	public void setColors(final int[] colors) {
		this.colors = colors;
	}

	public void setHighlightColors(final int[] colors) {
		this.highlightColors = colors;
	}

	/** The highlighted row blinks when no key came for a while. */
	public void resetIdle() {
		setTimeout(IDLE);
		if (this.current != null) {
			this.current.setState(0);
		}
	}

	public void layout() {
		clear();
		// The page holding the selection: with rows 3 and selected 4, first is 4 - 1 = 3, so items
		// 3 to 5 are shown.
		final int first = this.selected - this.selected % this.rows;
		int y = 0;
		for (int i = first; i < first + this.rows && i < this.items.size(); i++) {
			final Element item = (Element) this.items.elementAt(i);
			final Container row = new Container();
			row.add(new Element(this.backgrounds[i == this.selected ? 1 : 0]));
			final TextBox label = new TextBox(this.font, this.canvas.getTextRenderer(), item.tag.toString(),
					new int[] { this.padding, this.padding, this.padding, this.padding });
			label.setColor(i == this.selected ? this.highlightColors : this.colors);
			final Element text = new Element(new Sprite(label));
			// The row's bounds so far come from its background alone, so margins count from the
			// background's edges; centre alignment leaves the label where the TextBox put it.
			final int[] back = row.getBounds();
			if (this.align == 0) {
				text.setLeft(back[0] + this.margin);
			} else if (this.align == 1) {
				text.setRight(back[0] + back[2] - this.margin);
			}
			row.add(text);
			item.setLeft(back[0] + this.margin);
			row.add(item);
			// The row, not the item, takes touches: it carries the item's id and active flag and
			// reports to this menu, so choose reads the row's id.
			row.attributes[2] = item.attributes[2];
			row.setFlag(1024, item.isActive());
			row.listener = this;
			row.setTop(y);
			add(row);
			if (i == this.selected) {
				this.current = row;
			}
			// Rows stack down from y 0, each spacing pixels below the previous row's bottom.
			y = row.getBottom() + this.spacing;
		}
		// On overflow a blinking arrow goes on each side, gap pixels clear of the rows and at
		// their middle height; its tag holds the step that a tap passes to move.
		if (this.items.size() > this.rows) {
			final int[] a = getArea();
			arrow(this.canvas.navImages[1], -1, a).setRight(a[0] - this.gap);
			arrow(this.canvas.navImages[3], 1, a).setLeft(a[0] + a[2] + this.gap);
		}
		// Measured again after the arrows are added: with anchor 2, anchorY 100 and an area at y 0
		// of height 60, the menu's y becomes 100 - 0 - 30 = 70.
		final int[] a = getArea();
		this.position[1] = this.anchorY - a[1] - (this.anchor == 0 ? 0 : this.anchor == 1 ? a[3] : a[3] / 2);
	}

	private Element arrow(final Sprite image, final int step, final int[] area) {
		final Element arrow = new Element(0, area[1] + area[3] / 2, image);
		arrow.tag = new Integer(step);
		arrow.listener = this;
		arrow.setState(Overlay.BLINK);
		add(arrow);
		return arrow;
	}

	private void move(final int step) {
		// Wraps around: with 4 items, a step of -1 from 0 gives (0 - 1 + 4) % 4 = 3.
		select((this.selected + step + this.items.size()) % this.items.size());
	}

	private void choose(final Element item) {
		if (item.isActive()) {
			this.canvas.onSelection(this, item.attributes[2]);
		}
	}

	public void handleKey(final int keyCode) {
		// FIRE chooses the selected item; a direction moves only once repeat has run out, then
		// blocks further moves for REPEAT frames.
		final int action = this.canvas.getGameAction(keyCode);
		if (action == Canvas.FIRE) {
			choose((Element) this.items.elementAt(this.selected));
			return;
		}
		final int step = action == Canvas.UP || action == Canvas.LEFT ? -1
				: action == Canvas.DOWN || action == Canvas.RIGHT ? 1 : 0;
		if (step != 0 && this.repeat == 0) {
			this.repeat = REPEAT;
			move(step);
		}
	}

	void tick() {
		super.tick();
		// With both UP and DOWN released the wait clears; while either is held it drops by one a
		// frame.
		if (!this.canvas.isKeyDown(Canvas.UP) && !this.canvas.isKeyDown(Canvas.DOWN)) {
			this.repeat = 0;
		} else if (this.repeat > 0) {
			this.repeat--;
		}
	}

	public void onSelection(final Element target, final int id) {
		layout();
	}

	public boolean onElementTouch(final Element target, final int motion, final int x, final int y) {
		// Only this one motion value is handled, and touches on the menu itself are passed over,
		// so that rows and arrows get them.
		if (motion != 408033 || target == this) {
			return false;
		}
		// Arrows carry an Integer tag and rows none, which tells them apart.
		if (target.tag != null) {
			move(((Integer) target.tag).intValue());
		} else {
			choose(target);
		}
		return true;
	}

	public void onElementTimeout(final Element target) {
		// The timeout fires once, so the row keeps blinking until resetIdle shows it and restarts
		// the countdown.
		this.current.setState(Overlay.BLINK);
	}
}

/*
 * Runs the front end of a game as a state machine keyed on the integer field mode: a language
 * picker, two timed splash screens, an options menu, paged instruction and about screens, confirm
 * dialogs, a landscape warning, and the game screen that a subclass supplies. setMode builds the
 * screen for a mode and adds it to the scene. handleKeyAction and onElementTouch then route input
 * according to the current mode. onElementTimeout moves the splash and text screens on to the
 * menu. While the game is paused it is parked in keepScreen, and the options menu is built around
 * it. Localised strings come from a /properties.txt resource whose keys carry a language suffix,
 * and the best score, sound flag, volume and language id persist in the "save_game" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Subclasses provide the game screen through createGame, the resource and record-store key prefix
 * through getKeyPrefix, and cleanup through onDisposeGame. This class registers itself as the
 * listener of the elements it builds, so their touches, selections and timeouts come back here.
 */
public abstract class GameMenuCanvas extends EngineCanvas implements ElementListener {

	/**
	 * The base name of the first splash image; loadSplash1 inserts the language suffix before the
	 * extension, and onElementTimeout releases the image under this name once the splash ends.
	 */
	private static String splash1Path = "splash_1.png";

	public static String splash2Path = "splash_2.png";

	/**
	 * Set to 18 by the constructor, so the case 18 branch of each sizing switch is the one that
	 * runs; static initialisers below that read it see 0 instead.
	 */
	public static int unitSize;

	public static int hudSize;

	/**
	 * Stays -1 until sizeGameWidth assigns it; any unitSize without a case leaves it at -1.
	 */
	public static int gameWidth = -1;

	public static int gameHeight = -1;

	private static int arrowWidth;

	private static int arrowHeight;

	private static boolean initialized = false;

	/**
	 * When above -1 in mode 111, update repeats UP or DOWN every frame while those keys are held;
	 * when above 0, showOptionsMenu preselects that menu item.
	 */
	public static int pendingSelection = -1;

	public static int[] colors = null;

	private static int[] foregroundColors = null;

	private static int gap = 1;

	// unitSize is still 0 here; the constructor recomputes menuY
	private static int menuY = EngineCanvas.height - GameMenuCanvas.unitSize;

	public static int rows = 1;

	private static int padding = 3;

	/**
	 * Evaluates to 0, because unitSize still holds its default 0 when the class is initialised;
	 * the constructor does not recompute it.
	 */
	public static int margin = GameMenuCanvas.unitSize / 4;

	private static int flags = 0;

	private static int indent = 2;

	private static boolean debugSkipSplash = false;

	public static boolean showKeyLabels = true;

	public static boolean alignRight = true;

	private static boolean showSecondRow = true;

	public static boolean showMoreGames = false;

	private static boolean showInstructions = true;

	private boolean upTouched = false;

	private boolean downTouched = false;

	private static int itemWidth;

	private static int itemBorder;

	private static int touchRangeX;

	private static int touchRangeY;

	private static int itemPadding;

	public static final byte arrowState = Overlay.BLINK;

	private Overlay commandBar;

	private Container currentMenu;

	private Overlay secondaryOverlay;

	private Sprite[] optionImages;

	public Sprite arrowIcon;

	/**
	 * Set by endGame and consumed on the next update, which finishes the game, records its score
	 * and returns to the menu.
	 */
	private boolean gameEnded;

	/**
	 * Chooses between mode 110 and mode 111 after a game ends; it is set only by option 4 while a
	 * game is kept.
	 */
	private boolean restartRequested;

	/**
	 * Counts update calls left before the click sound plays; resume sets it to 72, and stopping
	 * sounds or pausing resets it to 0.
	 */
	private int countdown;

	private String moreGamesURL = "";

	private boolean propertiesLoaded = false;

	/**
	 * The clip that was active before a landscape warning or a pause; it is restored when that
	 * state ends.
	 */
	private int[] keepClip;

	/**
	 * Caches sound name to loaded sound id, so each entry of /audio.dat is loaded at most once
	 * after a successful load.
	 */
	private Hashtable sfx = new Hashtable();

	private static int clickSound = -1;

	/**
	 * Holds the paused game screen while the menu or an info screen is shown; null means no game
	 * is suspended.
	 */
	public Container keepScreen;

	private static int[] bgColor = new int[] { 0, 0, 24 };

	/**
	 * The root fill captured when an info screen opens, so closeInfoScreen can put the previous
	 * background back.
	 */
	private static int[] savedPalette;

	private Font plainFont;

	private Font boldFont;

	/**
	 * Index of the page shown on the info screens; createElement also reuses it for event type
	 * 12048.
	 */
	private int selectedIndex;

	private int pages;

	private Vector texts;

	private Container scrollArrows;

	private Element upArrow;

	private Element downArrow;

	private Element leftArrow;

	private Element rightArrow;

	/**
	 * The y below the last line laid out by buildPage, including the trailing gap; update and
	 * updateScrollArrows compare it with the screen height to decide whether scrolling is
	 * possible.
	 */
	private int contentHeight;

	private static int[] fillColor;

	private static int[] textColor;

	private static int fontStyle = EngineCanvas.scaled(18);

	private static int optionCount = 8;

	private static int lineSpacing = unitSize + unitSize / 2;

	private static int textMargin = unitSize;

	private int frameIndex = 0;

	private int slotIndex = 0;

	/**
	 * Best scores, one int per slot; loadSettings and saveGame read and write only index 0.
	 */
	private int[] saveData = new int[1];

	private Hashtable properties = null;

	public Sprite[] navImages;

	public Container screen;

	private Container popupScreen;

	private Container infoScreen;

	private Container infoBackground;

	private Container confirmScreen;

	private Container landscapeScreen;

	/**
	 * The current mode code. 101 and 102 are the splashes, 103 means the menu is being built, 111
	 * means the menu is active, 104 is instructions, 108 is about, 107 and 109 are a new or loaded
	 * game, 112 and 117 are confirm dialogs, 115 is the landscape warning and 116 is the language
	 * picker.
	 */
	private int mode;

	private int keepMode;

	public static boolean showAbout = false;

	public static int volume = 100;

	private Element languageHighlight;

	private Vector langs;

	public String language;

	private int selectedLang;

	/**
	 * Matches the id given to the English item in the language picker, so English is preselected
	 * unless loadSettings reads another id.
	 */
	private short languageId = 12041;

	private static Image optionsImage;

	private static int[] highlightColor = new int[] { 255, 230, 82 };

	private static int[] brownColor = new int[] { 162, 126, 75 };

	private static int[] lightBrownColor = new int[] { 210, 168, 109 };

	private static int[] darkBrownColor = new int[] { 91, 28, 0 };

	public BitmapFont gameFont;

	private TextLayout textRenderer;

	private static int[] infoFillColor = new int[] { 162, 126, 75 };

	private static int[] infoTextColor = new int[] { 255, 230, 82 };

	/**
	 * Ignores the w and h arguments and passes -1, -1 to the superclass. With unitSize fixed at
	 * 18, the tables below yield itemWidth 120, itemBorder 4, 12-pixel arrows, itemPadding 6 and
	 * medium system fonts.
	 */
	public GameMenuCanvas(MIDlet midlet, int w, int h) {
		super(midlet, -1, -1);
		unitSize = 18;
		hudSize = 0;
		// The sizing hooks run after unitSize is set because their switches read it; at 18 they
		// give 240 by 320 before the clamps below.
		sizeGameWidth();
		sizeGameHeight();
		// Clamps the game area to the canvas, so a 176 by 208 canvas would turn 240 by 320 into
		// 176 by 208.
		if (gameWidth > EngineCanvas.width)
			gameWidth = EngineCanvas.width;
		if (gameHeight > EngineCanvas.height)
			gameHeight = EngineCanvas.height;
		System.out.println("***********************************************");
		System.out.println("Movie Width is:" + EngineCanvas.width);
		System.out.println("Movie Height is:" + EngineCanvas.height);
		System.out.println("Game Width is:" + gameWidth);
		System.out.println("Game Height is:" + gameHeight);
		System.out.println("HUD Size is:" + hudSize);
		System.out.println("***********************************************");
		switch (unitSize) {
		case 8:
			itemWidth = 60;
			itemBorder = 2;
			touchRangeX = EngineCanvas.screenWidth / 4;
			touchRangeY = EngineCanvas.screenHeight / 4;
			arrowWidth = 8;
			arrowHeight = 8;
			itemPadding = 4;
			break;
		case 12:
			itemWidth = 80;
			itemBorder = 3;
			touchRangeX = EngineCanvas.screenWidth / 4;
			touchRangeY = EngineCanvas.screenHeight / 4;
			arrowWidth = 10;
			arrowHeight = 10;
			itemPadding = 4;
			break;
		case 18:
			itemWidth = 120;
			itemBorder = 4;
			touchRangeX = EngineCanvas.screenWidth / 4;
			touchRangeY = EngineCanvas.screenHeight / 4;
			arrowWidth = 12;
			arrowHeight = 12;
			itemPadding = 6;
			break;
		case 36:
			itemWidth = 240;
			itemBorder = 8;
			touchRangeX = EngineCanvas.screenWidth / 4;
			touchRangeY = EngineCanvas.screenHeight / 4;
			arrowWidth = 24;
			arrowHeight = 24;
			itemPadding = 12;
			break;
		case 48:
			itemWidth = 360;
			itemBorder = 8;
			touchRangeX = EngineCanvas.screenWidth / 4;
			touchRangeY = EngineCanvas.screenHeight / 4;
			arrowWidth = 32;
			arrowHeight = 32;
			itemPadding = 16;
			break;
		default:
			itemWidth = 180;
			itemBorder = 4;
			touchRangeX = EngineCanvas.screenWidth / 4;
			touchRangeY = EngineCanvas.screenHeight / 4;
			arrowWidth = 16;
			arrowHeight = 16;
			itemPadding = 8;
			break;
		}
		switch (unitSize) {
		case 8:
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			break;
		case 12:
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			break;
		case 18:
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			break;
		case 24:
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			break;
		default:
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			break;
		}
		// Recomputed here because the static initialiser ran while unitSize was still 0; the menu
		// is aligned on this y.
		menuY = EngineCanvas.height - unitSize;
	}

	/**
	 * Protected so a subclass can pick its own width; for unknown sizes the field is left as it
	 * was.
	 */
	protected void sizeGameWidth() {
		switch (unitSize) {
		case 8:
			gameWidth = 128;
			return;
		case 12:
			gameWidth = 176;
			return;
		case 18:
			gameWidth = 240;
			return;
		case 24:
			gameWidth = 360;
			return;
		case 36:
			gameWidth = 480;
			return;
		case 48:
			gameWidth = 720;
			break;
		default:
			break;
		}
	}

	protected void sizeGameHeight() {
		switch (unitSize) {
		case 8:
			gameHeight = 160;
			break;
		case 12:
			gameHeight = 220;
			break;
		case 18:
			gameHeight = 320;
			break;
		case 24:
			gameHeight = 416;
			break;
		case 36:
			gameHeight = 640;
			break;
		case 48:
			gameHeight = 832;
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the background, stops all sounds and resets the click countdown before asking the
	 * subclass for a fresh game screen. setMode then adds the screen to the scene and starts or
	 * loads the game on it.
	 */
	private void prepareGame() {
		setBackgroundColor(null);
		EngineCanvas.sound.stopAll();
		countdown = 0;
		this.screen = createGame();
	}

	public final void endGame() {
		gameEnded = true;
	}

	/**
	 * Scans the picker items in order and takes the first whose attributes[2] equals id. It copies
	 * that item's tag as the language code, moves the highlight onto it and remembers its index.
	 * With the order en, fr, it, de, es, id 12043 selects "_IT" at index 2. An id with no match
	 * leaves every field unchanged.
	 */
	private final void selectLanguage(final short id) {
		Enumeration e = this.langs.elements();
		int idx = 0;
		while (e.hasMoreElements()) {
			Element t = (Element) e.nextElement();
			if (t.attributes[2] == id) {
				this.language = t.tag.toString();
				this.languageId = id;
				this.languageHighlight.position[0] = t.position[0];
				this.languageHighlight.position[1] = t.position[1];
				this.selectedLang = idx;
				return;
			}
			idx++;
		}
	}

	private final void selectLanguageAt(final int idx) {
		final Element t = (Element) this.langs.elementAt(idx);
		selectLanguage(t.attributes[2]);
	}

	/**
	 * Builds a localised file name for any language other than English and falls back to the plain
	 * name on any exception. That covers a missing image, and also a null language, which throws
	 * on toLowerCase.
	 */
	private Image loadSplash1() {
		try {
			final String suff = this.language.toLowerCase();
			if (!suff.equals("_en")) {
				// Splitting "splash_1.png" on '.' gives "splash_1" and "png", so the language
				// "_FR" yields "splash_1_fr.png".
				final Vector fileNameParts = EngineCanvas.split(splash1Path, '.');
				final String fileN = fileNameParts.elementAt(0) + suff + "." + fileNameParts.elementAt(1);
				return EngineCanvas.createImage(fileN);
			}
		} catch (final Exception e) {
		}
		return EngineCanvas.createImage(splash1Path);
	}

	private Image loadSplash2() {
		try {
			final String suff = this.language.toLowerCase();
			if (!suff.equals("_en")) {
				final Vector fileNameParts = EngineCanvas.split(splash2Path, '.');
				final String fileN = fileNameParts.elementAt(0) + suff + "." + fileNameParts.elementAt(1);
				return EngineCanvas.createImage(fileN);
			}
		} catch (final Exception e) {
		}
		return EngineCanvas.createImage(splash2Path);
	}

	/**
	 * Page 1 draws the image on a black fill. Any other page draws it with no fill at the top and
	 * narrows the clip to the image bounds. Load failures leave the screen with just its fill.
	 */
	private void showSplash(final int page) {
		this.screen = new Container(0, 0, EngineCanvas.width, EngineCanvas.height);
		Image i = null;
		int[] bg;
		int y;
		switch (page) {
		case 1:
			bg = new int[] { 0, 0, 0 };
			try {
				i = loadSplash1();
			} catch (final Exception e) {
			}
			y = 2;
			break;
		default:
			bg = new int[] { -1, -1, -1 };
			try {
				i = loadSplash2();
			} catch (final Exception e) {
			}
			y = 16;
			break;
		}
		if (bg[0] == -1) {
			this.screen.setFill(null);
		} else {
			this.screen.setFill(bg);
		}
		if (i != null) {
			final ImageGraphic img = new ImageGraphic(i);
			final Element ii = new Element(new Sprite(img));
			ii.position[0] = EngineCanvas.width / 2;
			if (y == 2) {
				// Places the image a third of the way into the free space: on a 320-high canvas
				// with a 200-high image the top lands at 40.
				ii.setTop((EngineCanvas.height - ii.getBounds()[3]) / 3);
			} else if (y == 32) {
				ii.setBottom(EngineCanvas.height);
			} else if (y == 16) {
				ii.setTop(0);
			} else {
				ii.setTop(y);
			}
			this.screen.add(ii);
			// With no fill, only the image region is repainted; clearing clipApplied makes the new
			// clip take effect.
			if (bg[0] == -1) {
				EngineCanvas.clip[0] = ii.getBounds()[0];
				EngineCanvas.clip[1] = ii.getBounds()[1];
				EngineCanvas.clip[2] = ii.getBounds()[2];
				EngineCanvas.clip[3] = ii.getBounds()[3];
				this.clipApplied = false;
			}
		}
		// When this timeout expires, onElementTimeout receives the screen, and setMode has tagged
		// it with mode 101 or 102 by then.
		this.screen.setTimeout((short) 60);
	}

	/**
	 * Answers element requests keyed by event type and returns null for any type it does not
	 * handle.
	 */
	public final Element createElement(final int eventType, final int withId, final int usingId) {
		switch (eventType) {
		case 12046: {
			this.slotIndex = usingId + withId;
			final Container group = new Container();
			((Sprite) null).setFrame(this.slotIndex);
			final Element first = new Element(null);
			group.add(first);
			if (showSecondRow) {
				((Sprite) null).setFrame(this.slotIndex);
				final Element second = new Element(null);
				if (alignRight) {
					second.setBottom(first.getBottom());
					second.setLeft(first.getBounds()[0] + indent);
				} else {
					second.setBottom(first.getBottom());
					second.position[0] = 0;
				}
				group.add(second);
			}
			return group;
		}
		case 12047:
			this.frameIndex = withId;
			((Sprite) null).setFrame(this.frameIndex);
			return new Element(null);
		// Remembers the requested page and returns a freshly laid-out page for it, using the texts
		// already loaded by an info screen.
		case 12048:
			this.selectedIndex = withId;
			return buildPage(this.selectedIndex);
		default:
			return null;
		}
	}

	/**
	 * Tags the element with 14 or 16 and makes this class its listener. onSelection reacts to id
	 * 15 for tag 14 and id 18 for tag 16, the same values passed to animate here. Returns false
	 * for other event types so the caller can handle them.
	 */
	public final boolean initElement(final int eventType, final Element obj) {
		switch (eventType) {
		case 12046:
			obj.attributes[2] = 14;
			obj.listener = this;
			obj.setState(1);
			obj.animate(23, (byte) 15);
			return true;
		case 12047:
			obj.attributes[2] = 16;
			obj.listener = this;
			obj.setState(1);
			obj.animate(24, (byte) 18);
			return true;
		default:
			return false;
		}
	}

	public final void handleEvent(final int eventType) {
		switch (eventType) {
		case 12048:
			updateScrollArrows();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the screen for newMode and then applies shared setup to it. Modes 104, 108 and 113
	 * return before that shared setup because they manage their own containers.
	 */
	private void setMode(final byte newMode) {
		switch (newMode) {
		case 101:
			showSplash(1);
			break;
		case 102:
			showSplash(2);
			break;
		// The item count is 7 plus one each for the about and more-games options, so with both
		// enabled it is 9.
		case 103: {
			this.screen = new Container();
			if (!OptionsMenu.isInitialized()) {
				final Image img = getOptionsImage();
				final Sprite imageRegion = new Sprite(img, 0, 0, img.getWidth(), img.getHeight() / 2, 2, 16, 127);
				final OptionsMenu menu = new OptionsMenu(this, imageRegion, getGameFont());
				int c = 7;
				if (showAbout) {
					c++;
				}
				if (showMoreGames) {
					c++;
				}
				menu.setItemCount(c);
			}
			// Only a fresh menu, with no suspended game, resets the background and fires the
			// onMenuStart hook.
			if (this.keepScreen == null) {
				setBackgroundColor(bgColor);
				onMenuStart();
			}
			showOptionsMenu();
			break;
		}
		case 104:
			showInstructionsScreen();
			return;
		case 107:
			prepareGame();
			break;
		case 108:
			showAboutScreen();
			return;
		case 109:
			prepareGame();
			break;
		case 113:
			return;
		// Settings are loaded first so a saved language id preselects the matching item; a missing
		// store is ignored here.
		case 116: {
			try {
				loadSettings();
			} catch (final Exception e) {
			}
			this.screen = new Container(0, 0, EngineCanvas.width, EngineCanvas.height);
			this.screen.setFill(brownColor);
			final Vector codes = EngineCanvas.split("en,fr,it,de,es", ',');
			this.langs = new Vector();
			final Container g = new Container();
			final Enumeration e = codes.elements();
			int iy = 0;
			Element lastItem = null;
			while (e.hasMoreElements()) {
				final String code = e.nextElement().toString();
				this.language = "_XX";
				// The picker labels are looked up without a language suffix, which finds only the
				// keys that loadProperties stores from the multi-language "_ML" entries, such as
				// "M_FRENCH_ML" stored as "M_FRENCH".
				String itemText = lookupProperty("M_ENGLISH", false);
				int itemID = 12041;
				String languageCode = "_EN";
				if (code.equals("en")) {
					itemText = lookupProperty("M_ENGLISH", false);
					languageCode = "_EN";
					itemID = 12041;
				} else if (code.equals("fr")) {
					itemText = lookupProperty("M_FRENCH", false);
					languageCode = "_FR";
					itemID = 12042;
				} else if (code.equals("it")) {
					itemText = lookupProperty("M_ITALIAN", false);
					languageCode = "_IT";
					itemID = 12043;
				} else if (code.equals("de")) {
					itemText = lookupProperty("M_GERMAN", false);
					languageCode = "_DE";
					itemID = 12044;
				} else if (code.equals("es")) {
					itemText = lookupProperty("M_SPANISH", false);
					languageCode = "_ES";
					itemID = 12045;
				}
				final Container item = new Container();
				item.tag = languageCode;
				item.attributes[2] = (short) itemID;
				item.listener = this;
				System.out.println("Text Is " + this.gameFont + " " + this.textRenderer + " " + itemText);
				final TextBox td = new TextBox(getGameFont(), getTextRenderer(), itemText, null);
				td.setColor(brownColor);
				item.add(new Element(new Sprite(td)));
				final int[] bounds = td.getBounds();
				// Three rectangles go beneath the label, each centred on x 0: a fill at index 0, a
				// light outline at index 1, and a dark border one pixel larger on every side at
				// index 2. With itemWidth 120 they span x from -60 to 60, and their height is the
				// text height plus two borders.
				final RectShape bg = new RectShape(0 - itemWidth / 2, bounds[1] - itemBorder, itemWidth,
						bounds[3] + (itemBorder << 1));
				bg.filled = true;
				bg.setColor(brownColor);
				item.insert(new Element(new Sprite(bg)), 0);
				final RectShape bl = new RectShape(0 - itemWidth / 2, bounds[1] - itemBorder, itemWidth,
						bounds[3] + (itemBorder << 1));
				bl.filled = false;
				bl.setColor(lightBrownColor);
				item.insert(new Element(new Sprite(bl)), 1);
				final RectShape bd = new RectShape(0 - itemWidth / 2 - 1, bounds[1] - itemBorder - 1,
						itemWidth + 2, bounds[3] + (itemBorder << 1) + 2);
				bd.filled = false;
				bd.setColor(darkBrownColor);
				item.insert(new Element(new Sprite(bd)), 2);
				lastItem = item;
				item.setTop(iy);
				g.add(lastItem);
				this.langs.addElement(lastItem);
				// Stacks the items with itemBorder pixels between them; iy ends as the total
				// height used for placing the lower arrow.
				iy += lastItem.getBounds()[3] + itemBorder;
			}
			g.position[0] = EngineCanvas.width / 2;
			// Centres the list vertically: a 150-high group on a 320-high canvas gets its top at
			// 85.
			g.setTop((EngineCanvas.height - g.getBounds()[3]) / 2);
			this.screen.add(g);
			final int[] selBounds = lastItem.getBounds();
			// The highlight is built from the last item's bounds minus its position, so it is in
			// item-local coordinates. selectLanguage can then move it just by copying an item's
			// position. It is widened by itemBorder on each side and inserted at index 0, beneath
			// the items.
			final RectShape highlight = new RectShape(selBounds[0] - itemBorder - lastItem.position[0],
					selBounds[1] - itemBorder - lastItem.position[1], selBounds[2] + (itemBorder << 1),
					selBounds[3] + (itemBorder << 1));
			highlight.filled = true;
			highlight.setColor(highlightColor);
			this.languageHighlight = new Element(new Sprite(highlight));
			g.insert(this.languageHighlight, 0);
			selectLanguage(this.languageId);
			final Element leftArrow = new Element(this.navImages[0]);
			leftArrow.setBottom(0 - (itemBorder << 1));
			leftArrow.setState(arrowState);
			g.add(leftArrow);
			final Element rightArrow = new Element(this.navImages[2]);
			rightArrow.setTop(iy + itemBorder);
			rightArrow.setState(arrowState);
			g.add(rightArrow);
			// invisible touch areas above and below the language list
			final Container touchAreas = new Container();
			// The up area runs from y 0 to five borders below the list top, and the down area from
			// five borders above the list bottom to the canvas bottom. Taps there arrive as ids
			// 12034 and 12035, which onElementTouch maps to UP and DOWN.
			final int top = g.getBounds()[1] + itemBorder * 5;
			final int bottom = g.getBottom() - itemBorder * 5;
			final int left = g.getBounds()[0];
			final int right = g.getRight();
			final RectShape upArea = new RectShape(left, 0, right - left, top);
			final Element upElement = new Element(new Sprite(upArea));
			upElement.listener = this;
			upElement.attributes[2] = 12034;
			touchAreas.add(upElement);
			final RectShape downArea = new RectShape(left, bottom, right - left, EngineCanvas.height - bottom);
			final Element downElement = new Element(new Sprite(downArea));
			downElement.listener = this;
			downElement.attributes[2] = 12035;
			touchAreas.add(downElement);
			this.screen.add(touchAreas);
			touchAreas.hide();
			break;
		}
		// Shows the G_ADSELL text centred on a brown fill; after a timeout of 96, onElementTimeout
		// goes to the menu. Mode 120 does the same with G_UPSELL.
		case 119: {
			this.screen = new Container(0, 0, EngineCanvas.width, EngineCanvas.height);
			this.screen.setFill(new int[] { 162, 126, 75 });
			final TextBox box = new TextBox(this.gameFont, this.textRenderer, getProperty("G_ADSELL"), null);
			final Element boxElement = new Element(new Sprite(box));
			boxElement.position[0] = EngineCanvas.width / 2;
			boxElement.position[1] = EngineCanvas.height / 2;
			this.screen.add(boxElement);
			this.screen.listener = this;
			this.screen.attributes[2] = 119;
			this.screen.setTimeout((short) 96);
			break;
		}
		case 120: {
			this.screen = new Container(0, 0, EngineCanvas.width, EngineCanvas.height);
			this.screen.setFill(new int[] { 162, 126, 75 });
			final TextBox box = new TextBox(this.gameFont, this.textRenderer, getProperty("G_UPSELL"), null);
			final Element boxElement = new Element(new Sprite(box));
			boxElement.position[0] = EngineCanvas.width / 2;
			boxElement.position[1] = EngineCanvas.height / 2;
			this.screen.add(boxElement);
			this.screen.listener = this;
			this.screen.attributes[2] = 120;
			this.screen.setTimeout((short) 96);
			break;
		}
		default:
			break;
		}
		// showOptionsMenu already set mode 111, but the assignment above overwrote it with 103. It
		// is restored only when createOptionsMenu actually produced a menu.
		this.mode = newMode;
		if (this.mode == 103 && this.currentMenu != null) {
			this.mode = 111;
		}
		// attributes[2] carries the mode, so onElementTimeout and onSelection can tell which
		// screen fired.
		this.screen.layer = 10;
		this.screen.attributes[2] = newMode;
		if (this.screen.listener == null) {
			this.screen.listener = this;
		}
		addToScene(this.screen);
		// A saved game is loaded when possible, and any exception or error during loading starts a
		// new game instead.
		if (newMode == 109) {
			try {
				((GameScreen) this.screen).loadGame();
			} catch (final Exception e) {
				((GameScreen) this.screen).newGame();
			} catch (final Throwable t) {
				((GameScreen) this.screen).newGame();
				return;
			}
		} else if (newMode == 107) {
			((GameScreen) this.screen).newGame();
		}
	}

	/**
	 * Builds a single-page about screen. It first adds a full-screen background in the info
	 * colours, then hides any suspended game and finally adds the text page, arrows and back
	 * button. The previous root fill is saved for closeInfoScreen.
	 */
	private void showAboutScreen() {
		fillColor = infoFillColor;
		textColor = infoTextColor;
		savedPalette = getRoot().getFill();
		this.infoBackground = new Container(0, 0, EngineCanvas.width, EngineCanvas.height);
		this.infoBackground.setFill(fillColor);
		this.infoBackground.layer = 10;
		addToScene(this.infoBackground);
		this.infoScreen = new Container(0, 0, EngineCanvas.width, EngineCanvas.height);
		this.mode = 108;
		if (this.keepScreen != null) {
			this.keepScreen.hide();
		}
		this.texts = new Vector();
		this.selectedIndex = 0;
		this.pages = 1;
		this.mode = 108;
		setBackgroundColor(fillColor);
		final String k = getKeyPrefix();
		final String p = getProperty(k + "AboutText");
		final String version = EngineCanvas.getMIDlet().getAppProperty("MIDlet-Version");
		// a '*' in the about text is replaced by the MIDlet version
		final int index = p.indexOf('*');
		// Only the first '*' is replaced: "v*" becomes "v" followed by the MIDlet-Version
		// property, and a text without '*' is used unchanged.
		String msg = p;
		if (index != -1) {
			if (index > 0 && index < p.length()) {
				msg = p.substring(0, index) + version + p.substring(index + 1);
			} else if (index == 0) {
				msg = version + p.substring(index + 1);
			} else {
				msg = p.substring(0, index) + version;
			}
		}
		this.texts.addElement(msg);
		this.scrollArrows = new Container();
		this.upArrow = new Element(this.navImages[0]);
		this.upArrow.position[0] = EngineCanvas.width / 2;
		this.upArrow.position[1] = unitSize / 2;
		this.scrollArrows.add(this.upArrow);
		this.downArrow = new Element(this.navImages[2]);
		this.downArrow.position[0] = EngineCanvas.width / 2;
		this.downArrow.position[1] = EngineCanvas.height - unitSize / 2;
		this.scrollArrows.add(this.downArrow);
		// Two strips of the fill colour, each unitSize tall, sit at the top and bottom, where the
		// up and down arrows are placed; both share one sprite.
		final RectShape tbF = new RectShape(0, 0, EngineCanvas.width, unitSize);
		tbF.setColor(fillColor);
		final Sprite tb = new Sprite(tbF);
		final Element bar1 = new Element(tb);
		final Element bar2 = new Element(0, EngineCanvas.height - unitSize, tb);
		this.scrollArrows.setState(Overlay.BLINK);
		this.infoScreen.add(bar1);
		this.infoScreen.add(bar2);
		showPage(0);
		this.scrollArrows.setState(Overlay.BLINK);
		this.infoScreen.add(this.scrollArrows);
		updateScrollArrows();
		addToScene(this.infoScreen);
		final Element backButton = createBackButton();
		this.infoScreen.add(backButton);
		addTouchAreas(backButton);
	}

	/**
	 * Builds the paged instructions screen the same way as the about screen, but it reads one page
	 * per numbered property key and adds left and right arrows when there is more than one page.
	 */
	private void showInstructionsScreen() {
		fillColor = infoFillColor;
		textColor = infoTextColor;
		savedPalette = getRoot().getFill();
		this.infoBackground = new Container(0, 0, EngineCanvas.width, EngineCanvas.height);
		this.infoBackground.setFill(fillColor);
		this.infoBackground.layer = 10;
		addToScene(this.infoBackground);
		this.infoScreen = new Container(0, 0, EngineCanvas.width, EngineCanvas.height);
		if (this.keepScreen != null) {
			this.keepScreen.hide();
		}
		this.selectedIndex = 0;
		this.mode = 104;
		setBackgroundColor(fillColor);
		this.pages = 0;
		this.texts = new Vector();
		final String k = getKeyPrefix();
		String p;
		// Reads keys prefix+"0", prefix+"1" and so on until a lookup yields null or an empty
		// string. With the language appended, a prefix "X" and language "_EN" reads "X0_EN", then
		// "X1_EN". A missing key caches "" in lookupProperty, which ends the loop.
		while ((p = getProperty(k + this.pages)) != null && p.length() > 0) {
			String alt;
			// A non-empty "_TOUCH" variant of a page key replaces that page's text.
			if ((alt = getProperty(k + this.pages + "_TOUCH")) != null && alt.length() > 0) {
				p = alt;
			}
			if (p.endsWith("Version: ")) {
				p = p + EngineCanvas.getMIDlet().getAppProperty("MIDlet-Version");
			}
			this.texts.addElement(p);
			this.pages++;
		}
		this.scrollArrows = new Container();
		this.upArrow = new Element(this.navImages[0]);
		this.upArrow.position[0] = EngineCanvas.width / 2;
		this.upArrow.position[1] = unitSize / 2;
		this.scrollArrows.add(this.upArrow);
		this.downArrow = new Element(this.navImages[2]);
		this.downArrow.position[0] = EngineCanvas.width / 2;
		this.downArrow.position[1] = EngineCanvas.height - unitSize / 2;
		this.scrollArrows.add(this.downArrow);
		final RectShape tbF = new RectShape(0, 0, EngineCanvas.width, unitSize);
		tbF.setColor(fillColor);
		final Sprite tb = new Sprite(tbF);
		final Element bar1 = new Element(tb);
		final Element bar2 = new Element(0, EngineCanvas.height - unitSize, tb);
		this.scrollArrows.setState(Overlay.BLINK);
		this.infoScreen.add(bar1);
		this.infoScreen.add(bar2);
		// With one page the side arrows are not created, and handleKeyAction's wrap-around keeps
		// selectedIndex at 0.
		if (this.pages > 1) {
			this.leftArrow = new Element(this.navImages[1]);
			this.leftArrow.position[0] = unitSize;
			this.leftArrow.position[1] = EngineCanvas.height / 2;
			this.leftArrow.setState(Overlay.BLINK);
			this.infoScreen.add(this.leftArrow);
			this.rightArrow = new Element(this.navImages[3]);
			this.rightArrow.position[0] = EngineCanvas.width - unitSize;
			this.rightArrow.position[1] = EngineCanvas.height / 2;
			this.rightArrow.setState(Overlay.BLINK);
			this.infoScreen.add(this.rightArrow);
		}
		showPage(0);
		this.scrollArrows.setState(Overlay.BLINK);
		this.infoScreen.add(this.scrollArrows);
		updateScrollArrows();
		addToScene(this.infoScreen);
		final Element backButton = createBackButton();
		this.infoScreen.add(backButton);
		addTouchAreas(backButton);
	}

	// left, right, top, bottom and centre touch areas of the info screens
	private void addTouchAreas(final Element backButton) {
		// Splits the screen into a 3-unit left strip and right strip, a top band and a bottom band
		// between them, and a centre area. With unitSize 18 on a 240 by 320 canvas, the side
		// strips are 54 wide and 296 tall, stopping two arrow heights above the bottom. The ids
		// map to LEFT, RIGHT, UP, DOWN and FIRE in onElementTouch.
		final Container o = new Container();
		final int y1 = unitSize * 3;
		final int y2 = EngineCanvas.height - y1;
		final int x1 = unitSize * 3;
		final int x2 = EngineCanvas.width - x1;
		final RectShape bg = new RectShape(0, 0, x1, EngineCanvas.height - (arrowHeight << 1));
		final Element m = new Element(new Sprite(bg));
		m.listener = this;
		m.attributes[2] = 12032;
		o.add(m);
		final RectShape bg2 = new RectShape(x2, 0, EngineCanvas.width - x2, EngineCanvas.height - (arrowHeight << 1));
		final Element m2 = new Element(new Sprite(bg2));
		m2.listener = this;
		m2.attributes[2] = 12033;
		o.add(m2);
		final RectShape bg3 = new RectShape(x1, 0, x2 - x1, y1);
		final Element m3 = new Element(new Sprite(bg3));
		m3.listener = this;
		m3.attributes[2] = 12034;
		o.add(m3);
		final RectShape bg4 = new RectShape(x1, y2, x2 - x1, EngineCanvas.height - y2);
		final Element m4 = new Element(new Sprite(bg4));
		m4.listener = this;
		m4.attributes[2] = 12035;
		o.add(m4);
		final RectShape bg5 = new RectShape(x1, y1, x2 - x1, y2 - y1);
		final Element m5 = new Element(new Sprite(bg5));
		m5.listener = this;
		m5.attributes[2] = 12036;
		o.add(m5);
		// The areas are layered one below the back button and then hidden.
		o.layer = backButton.layer - 1;
		this.infoScreen.add(o);
		o.hide();
	}

	/**
	 * Pads the back-arrow sprite into a bottom-left tappable box: with unitSize 18 and a 12-pixel
	 * icon, the box is 12 + 4 + 9 = 25 pixels on each side. It is tagged 12037, which
	 * onElementTouch handles for modes 104, 108 and 113.
	 */
	private Element createBackButton() {
		final int[] ref = this.arrowIcon.getArea();
		final Container button = new Container(ref[0] - unitSize / 2, ref[1] - unitSize / 2,
				ref[2] + unitSize / 4 + unitSize / 2, ref[3] + unitSize / 4 + unitSize / 2);
		button.add(new Element(this.arrowIcon));
		button.attributes[2] = 12037;
		button.listener = this;
		button.setLeft(0);
		button.setBottom(EngineCanvas.height);
		return button;
	}

	/**
	 * Disposes the previous page before building the new one, so only one page is in the scene. It
	 * centres the page horizontally with its top one unit down, below the top strip.
	 */
	private void showPage(final int index) {
		if (this.screen != null) {
			this.screen.dispose();
		}
		this.screen = (Container) buildPage(index);
		this.screen.position[0] = EngineCanvas.width / 2;
		this.screen.setTop(unitSize);
		this.screen.layer = 10;
		addToScene(this.screen);
	}

	/**
	 * Splits the text on '\n' and keeps any trailing text without a final newline as the last
	 * line. Lines are stacked one unitSize apart, and an empty line is skipped without adding
	 * space. Every page except those in about mode gets an "instructions (n/pages)" title, so page
	 * index 1 of 3 reads "(2/3)".
	 */
	private Element buildPage(final int index) {
		final Container page = new Container();
		final String s = this.texts.elementAt(index).toString();
		Element title = null;
		if (this.mode != 108) {
			final TextLabel ht = new TextLabel(getString("G_INSTRUCTIONS", "instructions") + " (" + (index + 1)
					+ "/" + this.pages + ")");
			ht.setFont(this.boldFont);
			ht.setColor(textColor);
			title = new Element(new Sprite(ht));
			title.setTop(0);
			page.add(title);
		}
		final Vector lines = new Vector();
		int start = 0;
		int lineEnd;
		for (; start < s.length() && (lineEnd = s.indexOf("\n", start)) != -1; start = lineEnd + 1) {
			lines.addElement(s.substring(start, lineEnd));
		}
		if (start < s.length()) {
			lines.addElement(s.substring(start, s.length()));
		}
		final Enumeration ee = lines.elements();
		int y;
		if (title != null) {
			y = title.getBottom() + unitSize;
		} else {
			y = 0;
		}
		while (ee.hasMoreElements()) {
			final String line = ee.nextElement().toString();
			if (line.length() != 0) {
				Element t;
				// A line wrapped in angle brackets, such as "<x>", is handed to createSpecialLine
				// so subclasses can render it as a custom element.
				if (line.startsWith("<") && line.endsWith(">")) {
					t = createSpecialLine(line);
				} else {
					final TextLabel text = new TextLabel(line);
					text.setFont(this.plainFont);
					text.setColor(textColor);
					text.setWrapWidth(EngineCanvas.width - (textMargin << 1));
					t = new Element(new Sprite(text));
				}
				t.setTop(y);
				page.add(t);
				y = t.getBottom() + unitSize;
			}
		}
		// Includes the gap after the last line; update scrolls against this height.
		this.contentHeight = y;
		page.layout();
		page.layout();
		return page;
	}

	/**
	 * Hook for angle-bracket lines; subclasses override it, and this default returns a plain
	 * placeholder label.
	 */
	public Element createSpecialLine(final String t) {
		return new Element(new Sprite(new TextLabel("undefined")));
	}

	protected void onMenuStart() {
	}

	/**
	 * Marks the whole canvas dirty and redraws whichever game screen exists, the active one first,
	 * otherwise the suspended one.
	 */
	private void refreshScreen() {
		EngineCanvas.instance.dirtyArea = new int[] { 0, 0, EngineCanvas.width, EngineCanvas.height };
		if (this.screen instanceof GameScreen) {
			((GameScreen) this.screen).redraw();
		} else if (this.keepScreen != null) {
			((GameScreen) this.keepScreen).redraw();
		}
		invalidate();
	}

	/**
	 * Disposes the current page, puts back the background saved when the info screen opened, and
	 * releases the info screen and its arrows. The separate infoBackground container is disposed
	 * by the caller.
	 */
	public void closeInfoScreen() {
		if (this.screen != null) {
			this.screen.dispose();
		}
		setBackgroundColor(savedPalette);
		this.infoScreen.clear();
		this.infoScreen.dispose();
		this.scrollArrows.dispose();
		this.infoScreen = null;
		this.secondaryOverlay = null;
		System.gc();
	}

	/**
	 * Lets the subclass clean up first. The game screen is disposed only when it is not parked in
	 * keepScreen.
	 */
	private void disposeGame() {
		onDisposeGame();
		if (this.currentMenu != null) {
			this.currentMenu.dispose();
		}
		this.currentMenu = null;
		this.commandBar = null;
		if (this.keepScreen == null && this.screen != null) {
			this.screen.dispose();
		}
	}

	public abstract void onDisposeGame();

	/**
	 * Cuts arrows.png into a grid of arrowWidth by arrowHeight cells. Row 0 holds left, right and
	 * the back icon; row 1 holds up and down. The array order is up, left, down, right. If the
	 * image fails to load, four empty sprites are used and arrowIcon stays unset.
	 */
	public void loadArrows() {
		this.navImages = new Sprite[4];
		Image i;
		try {
			i = EngineCanvas.createImage("arrows.png");
		} catch (final Exception e) {
			this.navImages[3] = new Sprite();
			this.navImages[1] = new Sprite();
			this.navImages[0] = new Sprite();
			this.navImages[2] = new Sprite();
			return;
		}
		this.navImages[1] = new Sprite(i, 0, 0, arrowWidth, arrowHeight, 1);
		this.navImages[3] = new Sprite(i, arrowWidth, 0, arrowWidth, arrowHeight, 1);
		this.navImages[0] = new Sprite(i, 0, arrowHeight, arrowWidth, arrowHeight, 1);
		this.navImages[2] = new Sprite(i, arrowWidth, arrowHeight, arrowWidth, arrowHeight, 1);
		this.arrowIcon = new Sprite(i, arrowWidth << 1, 0, arrowWidth, arrowHeight, 1);
	}

	/**
	 * Loads options.png once and caches it; a failed load leaves null, and the next call tries
	 * again.
	 */
	private static Image getOptionsImage() {
		if (optionsImage == null) {
			try {
				optionsImage = EngineCanvas.createImage("options.png");
			} catch (final Exception e) {
			}
		}
		return optionsImage;
	}

	/**
	 * Uses the top half of options.png as the menu artwork. Tagging the menu 12050 makes
	 * onSelection route its choices to handleOption. Any exception is printed and leaves
	 * currentMenu as it was.
	 */
	private final void createOptionsMenu() {
		try {
			final Image imageObject = getOptionsImage();
			final Sprite imageRegion = new Sprite(imageObject, 0, 0, imageObject.getWidth(),
					imageObject.getHeight() / 2, 2, 16, 127);
			final OptionsMenu menu = new OptionsMenu(this, imageRegion, getGameFont());
			menu.attributes[2] = 12050;
			menu.setSpacing(unitSize / 3);
			menu.setMargin(margin);
			menu.setPadding(padding);
			menu.setRows(rows);
			menu.setGap(gap);
			menu.setColors(colors);
			menu.setHighlightColors(null);
			this.currentMenu = menu;
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the cached id when present; otherwise it loads the named entry from /audio.dat. On
	 * failure it returns -1 without caching, so a later call retries.
	 */
	public final int loadSound(final String withName) {
		if (this.sfx.containsKey(withName)) {
			return ((Integer) this.sfx.get(withName)).intValue();
		}
		int s = -1;
		try {
			s = EngineCanvas.sound.load(readEntry(resourceClass.getResourceAsStream("/audio.dat"), withName), 1);
			this.sfx.put(withName, new Integer(s));
		} catch (final Exception e) {
			System.out.println("Error Loading Sound '" + withName + "'");
		}
		return s;
	}

	/**
	 * Order matters: the text renderer needs the font's line height, and loadSettings overrides
	 * the sound flag, volume and language id set or defaulted before it.
	 */
	public void initialize() {
		setFrameRate(24);
		EngineCanvas.soundOn = true;
		EngineCanvas.sound.setVolume(volume);
		clickSound = loadSound("click");
		loadArrows();
		loadFont();
		createTextRenderer();
		loadSettings();
		// The more-games option survives only when both GMG-Mode and GMG-URL are present and the
		// mode is not "off" in any letter case.
		if (showMoreGames) {
			final String gmgMode = EngineCanvas.getMIDlet().getAppProperty("GMG-Mode");
			this.moreGamesURL = EngineCanvas.getMIDlet().getAppProperty("GMG-URL");
			if (gmgMode == null || this.moreGamesURL == null || gmgMode.toLowerCase().equals("off")) {
				showMoreGames = false;
			}
		}
		if (showMoreGames) {
			optionCount++;
		}
		// Without a Default-Language property the user picks a language first; otherwise the
		// language becomes "_" plus that value and the first splash starts. A landscape canvas is
		// warned about in both cases.
		if (EngineCanvas.getMIDlet().getAppProperty("Default-Language") == null) {
			setMode((byte) 116);
			if (isLandscape()) {
				enterLandscapeMode(getWidth(), getHeight());
			}
			return;
		}
		this.language = "_" + EngineCanvas.getMIDlet().getAppProperty("Default-Language");
		setMode((byte) 101);
		if (isLandscape()) {
			enterLandscapeMode(getWidth(), getHeight());
		}
	}

	/**
	 * Runs once per frame: it plays the delayed click, handles a game that has ended, repeats menu
	 * navigation or scrolls the info pages, and then updates the scene.
	 */
	public final void update() {
		if (this.countdown > 0) {
			this.countdown--;
			if (this.countdown == 0) {
				playClickSound();
				trace = trace + "s:";
			}
		}
		// Treats a game that ended during play and one ended while paused the same way, by working
		// on keepScreen. It records the score, finishes and removes the game, and rebuilds the
		// menu. The mode is then set to 111, or to 110 when a restart was requested.
		if (this.gameEnded) {
			if (this.keepScreen == null) {
				this.keepScreen = this.screen;
			}
			submitScore(((GameScreen) this.keepScreen).getScore());
			((GameScreen) this.keepScreen).finish();
			if (this.currentMenu != null) {
				this.currentMenu.dispose();
			}
			this.keepScreen.dispose();
			removeFromScene(this.keepScreen);
			this.keepScreen = null;
			this.screen = null;
			this.gameEnded = false;
			setMode((byte) 103);
			if (!this.restartRequested) {
				this.mode = 111;
			} else {
				this.mode = 110;
			}
			this.restartRequested = false;
		}
		if (this.mode != 104 && this.mode != 108) {
			// Held UP or DOWN keeps stepping the menu each frame, but only while pendingSelection
			// is enabled.
			if (this.mode == 111 && pendingSelection > -1) {
				if (isKeyDown(UP)) {
					handleKeyAction(UP);
				} else if (isKeyDown(DOWN)) {
					handleKeyAction(DOWN);
				}
			}
		} else {
			// Pages scroll one unitSize per frame, and only when the content is taller than the
			// canvas minus two units. With a 320 canvas, unitSize 18 and contentHeight 500, the
			// top can move from 18 down to 320 - 18 - 500 = -198 and back. Touch flags count as
			// held keys until the finger is lifted.
			final Element page = this.screen;
			if (!isKeyDown(UP) && !isKeyDown(KEY_NUM2) && !this.upTouched) {
				if ((isKeyDown(DOWN) || isKeyDown(KEY_NUM8) || this.downTouched)
						&& this.contentHeight > EngineCanvas.height - (unitSize << 1)) {
					if (page.getBounds()[1] + this.contentHeight > EngineCanvas.height - unitSize) {
						page.setTop(Math.max(page.getBounds()[1] - unitSize,
								EngineCanvas.height - unitSize - this.contentHeight));
					}
				}
			} else if (this.contentHeight > EngineCanvas.height - (unitSize << 1)) {
				if (page.getBounds()[1] < unitSize) {
					page.setTop(Math.min(page.getBounds()[1] + unitSize, unitSize));
				}
			}
		}
		updateScene();
	}

	/**
	 * Replaces the menu with a question box, a "yes" button at the bottom right (id 25071) and a
	 * "no" button at the bottom left (id 25072). The # and * prefixes mirror the keys that
	 * handleKeyAction accepts.
	 */
	private void showConfirmDialog(final String text) {
		this.currentMenu.dispose();
		this.mode = 112;
		this.confirmScreen = new Container(0, 0, EngineCanvas.width, EngineCanvas.height);
		// The shared colour arrays are replaced with new arrays holding the same values.
		highlightColor = new int[] { 255, 230, 82 };
		brownColor = new int[] { 162, 126, 75 };
		lightBrownColor = new int[] { 210, 168, 109 };
		createButton(this.confirmScreen, text, (short) 0, 0);
		final Element yes = createButton(this.confirmScreen,
				showKeyLabels ? "# " + getString("G_YES", "yes") : getString("G_YES", "yes"), (short) 0, 0);
		yes.setBottom(EngineCanvas.height);
		yes.setRight(EngineCanvas.width);
		yes.attributes[2] = 25071;
		yes.listener = this;
		final Element no = createButton(this.confirmScreen,
				showKeyLabels ? "* " + getString("G_NO", "no") : getString("G_NO", "no"), (short) 0, 0);
		no.setBottom(EngineCanvas.height);
		no.setLeft(0);
		no.attributes[2] = 25072;
		no.listener = this;
		addToScene(this.confirmScreen);
	}

	private boolean isLandscape() {
		return isLandscapeSize(getWidth(), getHeight());
	}

	/**
	 * Counts as landscape only when the width exceeds the height by more than 12 pixels: 320 by
	 * 240 is landscape, while 250 by 240 is not.
	 */
	private static boolean isLandscapeSize(final int w, final int h) {
		if (w > h + 12) {
			return true;
		}
		return false;
	}

	/**
	 * Saves the clip and the current mode, clears flag 1024 on the active screen and menu, and
	 * shows a message on a full-size container. Mode 115 makes handleKeyAction ignore every key
	 * until sizeChanged restores the saved mode.
	 */
	private void enterLandscapeMode(final int w, final int h) {
		this.keepClip = EngineCanvas.clip;
		EngineCanvas.clip = new int[] { 0, 0, w, h };
		EngineCanvas.instance.clipApplied = false;
		if (this.screen != null) {
			this.screen.setFlag(1024, false);
		}
		if (this.currentMenu != null) {
			this.currentMenu.setFlag(1024, false);
		}
		this.keepMode = this.mode;
		this.mode = 115;
		this.landscapeScreen = new Container(0, 0, w, h);
		this.landscapeScreen.setFill(EngineCanvas.defaultColor);
		createButton(this.landscapeScreen, getString("G_LANDSCAPE", "Landscape mode not supported."), (short) 0, 0);
		addToScene(this.landscapeScreen);
	}

	public final void quitGame() {
		EngineCanvas.sound.stopAll();
		this.countdown = 0;
		EngineCanvas.getMIDlet().notifyDestroyed();
	}

	/**
	 * Enters the warning on a landscape size and leaves it only once the height is at least the
	 * width. Sizes in between, such as 250 by 240, change nothing.
	 */
	public void sizeChanged(final int w, final int h) {
		if (isLandscapeSize(w, h) && this.mode != 115) {
			enterLandscapeMode(w, h);
			return;
		}
		if (h >= w && this.mode == 115) {
			EngineCanvas.clip = this.keepClip;
			EngineCanvas.instance.clipApplied = false;
			refreshScreen();
			this.mode = this.keepMode;
			if (this.screen != null) {
				this.screen.setFlag(1024, true);
			}
			if (this.currentMenu != null) {
				this.currentMenu.setFlag(1024, true);
			}
			this.landscapeScreen.dispose();
			this.landscapeScreen = null;
			// Splashes and the timed text screens are not resumed after the warning; they are
			// discarded and the menu is shown.
			if (this.mode == 101 || this.mode == 102 || this.mode == 120 || this.mode == 119) {
				this.screen.listener = null;
				this.screen.dispose();
				resetClip();
				this.screen.flush();
				setMode((byte) 103);
				return;
			}
			if (this.screen instanceof GameScreen) {
				((GameScreen) this.screen).relayout();
				((GameScreen) this.screen).redraw();
			}
		}
	}

	/**
	 * In menu-like modes with no suspended game, it only schedules the click sound to play after
	 * 72 updates. In the other modes it redraws and, unless a running game refuses to pause, stops
	 * all sounds.
	 */
	public final void resume() {
		trace = trace + "r:";
		resetInput();
		if (this.mode != 0 && this.mode != 116 && this.mode != 107 && this.mode != 109 && this.mode != 102
				&& this.mode != 101 && this.mode != 119 && this.mode != 120 && this.keepScreen == null) {
			this.countdown = 72;
			return;
		}
		refreshScreen();
		if (this.screen == null || !(this.screen instanceof GameScreen)
				|| ((GameScreen) this.screen).allowsPause()) {
			EngineCanvas.sound.stopAll();
			this.countdown = 0;
		}
	}

	/**
	 * Always silences sound, but a game screen whose allowsPause is false is left running and no
	 * menu appears.
	 */
	public final void pause() {
		trace = trace + "p:";
		resetInput();
		EngineCanvas.sound.stopAll();
		this.countdown = 0;
		if (this.screen instanceof GameScreen && !((GameScreen) this.screen).allowsPause()) {
			return;
		}
		setPaused(true);
	}

	/**
	 * Pausing parks an active game in keepScreen, widens the clip to the whole canvas and opens
	 * the menu over it; in other modes it only stops sound. Unpausing reverses this and sets mode
	 * 107, even if the game was started with 109.
	 */
	public final void setPaused(final boolean paused) {
		if (paused) {
			// A second pause while a game is already parked, or a pause outside game modes, takes
			// the quiet branch below.
			if (this.keepScreen == null && (this.mode == 107 || this.mode == 109)) {
				System.gc();
				this.keepClip = EngineCanvas.clip;
				EngineCanvas.clip = new int[] { 0, 0, EngineCanvas.width, EngineCanvas.height };
				EngineCanvas.instance.clipApplied = false;
				EngineCanvas.sound.stopAll();
				((GameScreen) this.screen).setPaused(true);
				this.screen.setFlag(1024, false);
				this.keepScreen = this.screen;
				this.screen = null;
				showOptionsMenu();
				return;
			}
			EngineCanvas.sound.stopAll();
			this.countdown = 0;
			return;
		}
		if (this.currentMenu != null) {
			this.currentMenu.dispose();
		}
		EngineCanvas.clip = this.keepClip;
		EngineCanvas.instance.clipApplied = false;
		this.keepScreen.setFlag(1024, true);
		this.screen = this.keepScreen;
		refreshScreen();
		frozen = false;
		((GameScreen) this.screen).setPaused(false);
		this.keepScreen = null;
		this.mode = 107;
	}

	/**
	 * Key releases matter only to a running game; every other mode ignores them.
	 */
	public final void handleKeyRelease(final int key) {
		switch (this.mode) {
		case 107:
		case 109:
			this.screen.handleKeyRelease(key);
			break;
		default:
			break;
		}
	}

	/**
	 * Dispatches on the mode, with the key translated to a game action where the mode needs one.
	 */
	public final void handleKeyAction(final int keyCode) {
		final int action = getGameAction(keyCode);
		switch (this.mode) {
		// Any key skips a splash by firing its timeout handler at once.
		case 101:
			removeFromScene(this.screen);
			resetClip();
			onElementTimeout(this.screen);
			return;
		case 102:
			removeFromScene(this.screen);
			resetClip();
			onElementTimeout(this.screen);
			return;
		case 103:
		case 110:
			((Overlay) null).handleKey(keyCode);
			break;
		case 104:
		case 108:
			// UP and DOWN return here because update polls them for scrolling. LEFT and RIGHT
			// wrap: with 3 pages, LEFT from page 0 goes to page 2. Any other key closes the
			// screen.
			switch (action) {
			case UP:
			case DOWN:
			case KEY_NUM2:
			case KEY_NUM8:
				return;
			case LEFT:
			case KEY_NUM4:
				if (this.selectedIndex == 0) {
					this.selectedIndex = this.pages - 1;
				} else {
					this.selectedIndex--;
				}
				showPage(this.selectedIndex);
				updateScrollArrows();
				return;
			case RIGHT:
			case KEY_NUM6:
				if (this.selectedIndex == this.pages - 1) {
					this.selectedIndex = 0;
				} else {
					this.selectedIndex++;
				}
				showPage(this.selectedIndex);
				updateScrollArrows();
				return;
			default:
				closeInfoAndReturn();
				return;
			}
		// The 0 key pauses the game; every other key goes to the game screen.
		case 107:
		case 109:
			if (keyCode != KEY_NUM0 && action != KEY_NUM0) {
				this.screen.handleKey(keyCode);
				return;
			}
			pause();
			return;
		case 111: {
			final OptionsMenu menu = (OptionsMenu) this.currentMenu;
			menu.resetIdle();
			this.currentMenu.handleKey(keyCode);
			return;
		}
		// Action 15, * or 1 cancels the dialog. Action 17, # or 3 confirms it: in mode 112 that
		// exits, and in mode 117 it opens the more-games link, falling back to the menu if the
		// link fails.
		case 112:
		case 117:
			if (action != 15 && keyCode != KEY_STAR && keyCode != KEY_NUM1) {
				if (action != 17 && keyCode != KEY_POUND && keyCode != KEY_NUM3) {
					break;
				}
				if (this.mode == 112) {
					exit();
					return;
				}
				if (openMoreGamesLink()) {
					exit();
					this.mode = 111;
					break;
				}
				closeConfirmDialog();
				return;
			}
			closeConfirmDialog();
			return;
		case 113:
			returnToOptions();
			return;
		case 114:
			return;
		case 115:
			return;
		case 116:
			// UP and DOWN wrap through the language list. FIRE persists the choice, tears down the
			// picker, loads the strings for the chosen language and starts the first splash.
			if (action == UP) {
				this.selectedLang--;
				if (this.selectedLang < 0) {
					this.selectedLang = this.langs.size() - 1;
				}
				selectLanguageAt(this.selectedLang);
				return;
			}
			if (action == DOWN) {
				this.selectedLang++;
				if (this.selectedLang == this.langs.size()) {
					this.selectedLang = 0;
				}
				selectLanguageAt(this.selectedLang);
				return;
			}
			if (action == FIRE) {
				saveGame();
				this.screen.dispose();
				getRoot().remove(this.screen);
				this.langs = null;
				this.languageHighlight = null;
				System.gc();
				// Loading with match set to true adds the keys for the chosen language suffix and
				// marks the properties as fully loaded.
				loadProperties(true);
				setMode((byte) 101);
				return;
			}
			break;
		case 118:
			if (action != KEY_POUND && action != 17) {
				break;
			}
			exit();
			return;
		default:
			break;
		}
	}

	/**
	 * Discards the dialog and rebuilds the options menu from scratch.
	 */
	private void closeConfirmDialog() {
		this.confirmScreen.dispose();
		showOptionsMenu();
	}

	private void returnToOptions() {
		((Container) null).flush();
		((Element) null).dispose();
		this.popupScreen = null;
		getRoot().clear();
		setMode((byte) 103);
		this.mode = 111;
	}

	/**
	 * Returns to a suspended game's menu when one is kept, otherwise to a freshly built main menu.
	 */
	private void closeInfoAndReturn() {
		closeInfoScreen();
		this.infoBackground.dispose();
		if (this.keepScreen == null) {
			setMode((byte) 103);
			return;
		}
		this.keepScreen.show();
		showOptionsMenu();
	}

	/**
	 * Resets the shared clip array to the whole canvas in place; clearing clipApplied forces it to
	 * be applied again on the next paint.
	 */
	private final void resetClip() {
		EngineCanvas.clip[0] = 0;
		EngineCanvas.clip[1] = 0;
		EngineCanvas.clip[2] = EngineCanvas.width;
		EngineCanvas.clip[3] = EngineCanvas.height;
		this.clipApplied = false;
	}

	/**
	 * Switches on the mode tag set by setMode. The first splash leads to the second, and the
	 * second splash and the two text screens lead to the menu. Each splash releases its image once
	 * it is done.
	 */
	public final void onElementTimeout(final Element target) {
		switch (target.attributes[2]) {
		case 101:
			resetClip();
			this.screen.setFill(null);
			this.screen.flush();
			EngineCanvas.releaseImage(splash1Path);
			setMode((byte) 102);
			return;
		case 102:
			resetClip();
			this.screen.flush();
			EngineCanvas.releaseImage(splash2Path);
			setMode((byte) 103);
			return;
		case 119:
			resetClip();
			this.screen.flush();
			setMode((byte) 103);
			return;
		case 120:
			resetClip();
			this.screen.flush();
			setMode((byte) 103);
			break;
		default:
			break;
		}
	}

	public final boolean allowElement(final Element target) {
		return true;
	}

	public boolean allowElementAt(final Element target, final int x, final int y) {
		return true;
	}

	/**
	 * Blinks the arrows when the page can scroll, meaning the content is taller than the canvas
	 * minus two units, and hides them otherwise.
	 */
	private final void updateScrollArrows() {
		if (this.contentHeight > EngineCanvas.height - (unitSize << 1)) {
			this.scrollArrows.setState(Overlay.BLINK);
			return;
		}
		this.scrollArrows.hide();
	}

	/**
	 * Routes selections by the tag of the element that raised them; for the options menu (12050),
	 * id is the value that was passed to addItem or addToggleItem.
	 */
	public void onSelection(final Element target, final int id) {
		switch (target.attributes[2]) {
		case 14:
			switch (id) {
			case 15:
				target.setState(0);
				showOptionsMenu();
				return;
			default:
				return;
			}
		case 16:
			switch (id) {
			case 18: {
				final Entry it = ((Sprite) null).getEntry();
				int selected;
				for (selected = 0; selected < ((Object[]) null).length && null != it; selected++) {
				}
				target.setState(0);
				handleOption(selected);
				break;
			}
			default:
				break;
			}
			return;
		case 101:
		case 102:
			handleKeyAction(FIRE);
			return;
		case 12050:
			handleOption(id);
			return;
		case 12052:
			returnToOptions();
			return;
		default:
			break;
		}
	}

	/**
	 * Each case is an option id assigned in showOptionsMenu, apart from the ids that are only
	 * handled here. Mode 18 is set first, and most branches replace it with their own mode.
	 */
	private void handleOption(final int selected) {
		this.mode = 18;
		switch (selected) {
		case 0:
			disposeGame();
			setMode((byte) 107);
			return;
		// Continue resumes the parked game when there is one; otherwise it discards the current
		// screen and loads the saved game through mode 109.
		case 1:
			if (this.keepScreen == null) {
				disposeGame();
				setMode((byte) 109);
				return;
			}
			this.restartRequested = false;
			setPaused(false);
			return;
		case 2:
			if (this.keepScreen == null) {
				disposeGame();
			} else {
				this.currentMenu.dispose();
			}
			setMode((byte) 104);
			return;
		case 3: {
			EngineCanvas.soundOn = false;
			EngineCanvas.sound.stopAll();
			this.countdown = 0;
			((Sprite) null).getFrames()[((Sprite) null).getFrame()] = null;
			((ElementListener) this.currentMenu).onSelection(null, 12051);
			this.mode = 111;
			saveGame();
			return;
		}
		case 4:
			if (this.keepScreen != null) {
				this.restartRequested = true;
				((GameScreen) this.keepScreen).abandon();
				final Element paused = this.keepScreen;
				setPaused(false);
				paused.setFlag(1024, false);
				return;
			}
			this.frameIndex = 0;
			this.currentMenu.dispose();
			this.mode = 110;
			((Overlay) null).open();
			return;
		// While a game is parked, exit abandons it and unpauses; from the main menu it asks for
		// confirmation first.
		case 5:
			this.restartRequested = false;
			if (this.keepScreen != null) {
				((GameScreen) this.keepScreen).abandon();
				final Element paused = this.keepScreen;
				setPaused(false);
				paused.setFlag(1024, false);
				return;
			}
			showConfirmDialog(getString("G_QUIT", "Are you sure you want to quit?"));
			break;
		case 6: {
			EngineCanvas.soundOn = true;
			((Sprite) null).getFrames()[((Sprite) null).getFrame()] = null;
			((ElementListener) this.currentMenu).onSelection(null, 12051);
			this.mode = 111;
			saveGame();
			if (this.screen instanceof GameScreen) {
				((GameScreen) this.screen).resumeMusic();
				return;
			}
			if (this.keepScreen == null) {
				playClickSound();
				return;
			}
			break;
		}
		case 7:
			if (this.keepScreen == null) {
				disposeGame();
			} else {
				this.currentMenu.dispose();
			}
			setMode((byte) 108);
			return;
		// Toggles the sound flag, relabels item 8 and saves the setting. Turning sound on plays a
		// click only when no game is parked.
		case 8: {
			if (EngineCanvas.soundOn) {
				((OptionsMenu) this.currentMenu).setItemText(8, null, getString("G_SOUND_IS_OFF", "sound is off"));
				EngineCanvas.soundOn = false;
				EngineCanvas.sound.stopAll();
				this.countdown = 0;
			} else {
				((OptionsMenu) this.currentMenu).setItemText(8, null, getString("G_SOUND_IS_ON", "sound is on"));
				EngineCanvas.soundOn = true;
				if (this.keepScreen == null) {
					playClickSound();
				}
			}
			saveGame();
			this.mode = 111;
			return;
		}
		case 9:
			disposeGame();
			setMode((byte) 113);
			return;
		// Asks before leaving for the more-games link; mode 117 makes a confirmation open the link
		// instead of exiting.
		case 10:
			showConfirmDialog(getString("G_GMG", "Are you sure you want to quit the application to get more games?"));
			this.mode = 117;
			return;
		default:
			break;
		}
	}

	/**
	 * Builds the menu fresh every time. New game appears only without a parked game, and continue
	 * appears with a parked game or when a saved record can be opened. The items are centred
	 * horizontally and aligned on menuY, and the mode is set to 111.
	 */
	private void showOptionsMenu() {
		System.out.println("Adding Options");
		createOptionsMenu();
		final Sprite[] images = getOptionImages();
		final OptionsMenu menu = (OptionsMenu) this.currentMenu;
		if (this.keepScreen == null) {
			menu.addItem(getString("G_NEW_GAME", "new game"), images[0], 0);
		}
		if (this.keepScreen == null) {
			try {
				// the continue option is only offered when a saved game exists
				openRecordStream(getKeyPrefix());
				menu.addItem(getString("G_CONTINUE_GAME", "continue game"), images[1], 1);
			} catch (final Exception e) {
			}
		} else if (this.keepScreen != null) {
			menu.addItem(getString("G_CONTINUE_GAME", "continue game"), images[1], 1);
		}
		// The instructions and about entries are left out while a game is parked, unless
		// showInstructions is set.
		if (showInstructions || this.keepScreen == null) {
			menu.addItem(getString("G_INSTRUCTIONS", "instructions"), images[2], 2);
		}
		if (EngineCanvas.soundOn) {
			menu.addToggleItem(getString("G_SOUND_IS_ON", "sound is on"), images[3], 8, false, false);
		} else {
			menu.addToggleItem(getString("G_SOUND_IS_OFF", "sound is off"), images[3], 8, false, false);
		}
		if (showAbout && (showInstructions || this.keepScreen == null)) {
			menu.addItem(getString("G_ABOUT_GAME", "about game"), images[4], 7);
		}
		menu.addItem(getString("G_EXIT_GAME", "exit game"), images[5], 5);
		if (showMoreGames) {
			menu.addItem(getString("G_GET_MORE_GAMES", "get more games"), images[5], 10);
		}
		if (pendingSelection > 0) {
			menu.select(pendingSelection);
		}
		menu.position[0] = EngineCanvas.width / 2;
		menu.alignTo(2, menuY);
		menu.setAlign(2);
		this.mode = 111;
		addToScene(this.currentMenu);
	}

	/**
	 * Created once with optionCount empty sprites, 8 or 9, which covers the indices 0 to 5 used by
	 * showOptionsMenu.
	 */
	private Sprite[] getOptionImages() {
		if (this.optionImages == null) {
			this.optionImages = new Sprite[optionCount];
			try {
				EngineCanvas.createImage("options.png");
				for (int i = 0; i < optionCount; i++) {
					this.optionImages[i] = new Sprite();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return this.optionImages;
	}

	/**
	 * Reacts only to motion 408031. A touch that starts and ends inside the top-left quarter sends
	 * KEY_NUM0, which pauses a running game. On a 240 by 320 screen that is x below 60 and y below
	 * 80.
	 */
	public final boolean onTouch(final int motion, final int x, final int y) {
		if (motion != 408031) {
			return false;
		}
		// a tap in the top-left corner pauses the game
		if (y < touchRangeY && x < touchRangeX && touchStart[1] < touchRangeY && touchStart[0] < touchRangeX) {
			handleKeyAction(KEY_NUM0);
			return true;
		}
		return false;
	}

	public final boolean onElementTouch(final Element target, final int motion, final int x, final int y) {
		// Motion 408031 clears the held up and down flags that update polls; only motion 408033
		// reaches the dispatch below.
		if (motion == 408031) {
			this.upTouched = false;
			this.downTouched = false;
			return false;
		}
		if (motion != 408033) {
			return false;
		}
		switch (target.attributes[2]) {
		case 101:
		case 102:
			handleKeyAction(FIRE);
			return true;
		case 12032:
			handleKeyAction(LEFT);
			return true;
		case 12033:
			handleKeyAction(RIGHT);
			return true;
		case 12034:
			this.upTouched = true;
			handleKeyAction(UP);
			return true;
		case 12035:
			this.downTouched = true;
			handleKeyAction(DOWN);
			return true;
		case 12036:
			handleKeyAction(FIRE);
			return true;
		case 12037:
			switch (this.mode) {
			case 104:
				closeInfoAndReturn();
				return true;
			case 108:
				closeInfoAndReturn();
				return true;
			case 113:
				returnToOptions();
				return true;
			default:
				return false;
			}
		// Tapping a language both selects it and confirms it, as FIRE does in the picker.
		case 12041:
		case 12042:
		case 12043:
		case 12044:
		case 12045:
			selectLanguage(target.attributes[2]);
			handleKeyAction(FIRE);
			return true;
		case 12052:
			returnToOptions();
			return true;
		// Modes 112 and 118 exit; any other mode treats yes as confirming the more-games dialog.
		case 25071:
			if (this.mode == 112) {
				exit();
			} else if (this.mode == 118) {
				exit();
			} else {
				if (openMoreGamesLink()) {
					exit();
					this.mode = 111;
				} else {
					closeConfirmDialog();
				}
			}
			return true;
		case 25072:
			closeConfirmDialog();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns true when the platform accepted the request, after silencing sound. On any failure
	 * it shows a "Connection Error" box with a timeout of 36 and returns false.
	 */
	private boolean openMoreGamesLink() {
		boolean error = false;
		try {
			EngineCanvas.getMIDlet().platformRequest(this.moreGamesURL);
			EngineCanvas.sound.stopAll();
			this.countdown = 0;
		} catch (final ConnectionNotFoundException e) {
			error = true;
		} catch (final Throwable t) {
			t.printStackTrace();
			error = true;
		}
		if (error) {
			createButton(getRoot(), getString("G_CONNECTION_ERROR", "Connection Error"), (short) 0, 36);
		}
		if (!error) {
			return true;
		}
		return false;
	}

	/**
	 * Reads one byte per character, with no character decoding, up to but not including '\n'. At
	 * end of stream a partial line is still returned. An empty line at end of stream rethrows the
	 * IOException unchecked.
	 */
	public static String readLine(final DataInputStream is) {
		try {
			final StringBuffer buff = new StringBuffer();
			try {
				char c;
				while ((c = (char) is.readByte()) != '\n') {
					buff.append(c);
				}
				return buff.toString();
			} catch (final IOException ioe) {
				final String s = buff.toString();
				if (s.length() > 0) {
					return s;
				}
				throw ioe;
			}
		} catch (final Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Each archive entry header is a short name length, the name bytes, and 8 more bytes that are
	 * skipped here. Reading stops on the first exception, normally end of stream, and returns the
	 * names gathered so far.
	 */
	public static Vector readEntryNames(final InputStream is) {
		final Vector tokens = new Vector();
		final DataInputStream dis = new DataInputStream(is);
		try {
			for (;;) {
				final byte[] b = new byte[dis.readShort()];
				readFully(is, b, b.length);
				tokens.addElement(new String(b));
				is.skip(8L);
			}
		} catch (final Exception e) {
			return tokens;
		}
	}

	/**
	 * Walks the headers until the name matches, then reads two ints, offset and size. It skips
	 * offset bytes from the end of that header and returns size bytes, closing the stream only on
	 * success. An unknown name runs off the end, and the exception is rethrown unchecked.
	 */
	public static byte[] readEntry(final InputStream is, final String name) {
		try {
			final DataInputStream dis = new DataInputStream(is);
			for (;;) {
				final byte[] b = new byte[dis.readShort()];
				readFully(is, b, b.length);
				if (name.equals(new String(b))) {
					final int offset = dis.readInt();
					final int size = dis.readInt();
					is.skip(offset);
					final byte[] data = new byte[size];
					readFully(is, data, data.length);
					is.close();
					return data;
				}
				is.skip(8L);
			}
		} catch (final Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Loops because read may return fewer bytes than asked. It returns the count actually read,
	 * which is short of len on end of stream or on an exception.
	 */
	private static int readFully(final InputStream is, final byte[] b, final int len) {
		int offset = 0;
		try {
			while (offset < len) {
				final int n = is.read(b, offset, len - offset);
				if (n >= 0) {
					offset += n;
				}
				if (n < 0) {
					break;
				}
			}
			return offset;
		} catch (final Exception e) {
			return offset;
		}
	}

	/**
	 * The resource is a sequence of writeUTF key and value pairs ended by an empty key or by the
	 * end of the stream. A pair is kept when match is true and the key ends with the current
	 * language, or when the key ends with "_ML"; otherwise its value is read and dropped.
	 * propertiesLoaded is set only on a matching load.
	 */
	private void loadProperties(final boolean match) {
		final String propName = "/properties.txt";
		final DataInputStream propStream = new DataInputStream(resourceClass.getResourceAsStream(propName));
		try {
			for (;;) {
				String key;
				if ((key = propStream.readUTF()).length() == 0) {
					propStream.close();
					if (match) {
						this.propertiesLoaded = true;
					}
					return;
				}
				if (match && key.endsWith(this.language) || key.endsWith("_ML")) {
					// Multi-language keys lose their three-character suffix, so "M_FRENCH_ML" is
					// stored as "M_FRENCH"; language keys keep their suffix, which is why lookups
					// append it.
					if (key.endsWith("ML")) {
						key = key.substring(0, key.length() - 3);
					}
					final String value = propStream.readUTF();
					this.properties.put(key, value);
					continue;
				}
				propStream.readUTF();
			}
		} catch (final Exception e) {
			if (match) {
				this.propertiesLoaded = true;
			}
			return;
		}
	}

	/**
	 * Falls back to def for both a missing and an empty value.
	 */
	public final String getString(final String key, final String def) {
		String value;
		if (this.language == null) {
			value = lookupProperty(key, false);
		} else {
			value = lookupProperty(key, true);
		}
		if (value != null && value.length() > 0) {
			return value;
		}
		return def;
	}

	/**
	 * Unlike getString, this can return null or an empty string, and the instructions loop relies
	 * on that to find the last page.
	 */
	public final String getProperty(final String key) {
		String value;
		if (this.language == null) {
			value = lookupProperty(key, false);
		} else {
			value = lookupProperty(key, true);
		}
		return value;
	}

	/**
	 * The first call creates the table, loads it and retries. A hit on the key, with the language
	 * appended when requested, is returned directly. Otherwise, a G_ key falls back to the M_ key
	 * with the suffix already present: "G_QUIT" with "_EN" tries "G_QUIT_EN", then "M_QUIT_EN".
	 * After a full load, a miss on any other key returns null.
	 */
	private String lookupProperty(final String key, final boolean appendLanguage) {
		String k = key;
		if (appendLanguage) {
			k = k + this.language;
		}
		if (this.properties == null) {
			this.properties = new Hashtable();
			loadProperties(appendLanguage);
			return lookupProperty(key, appendLanguage);
		}
		String msg;
		if ((msg = (String) this.properties.get(k)) != null) {
			return msg;
		}
		if (this.propertiesLoaded) {
			if (k.startsWith("G_")) {
				return lookupProperty("M_" + k.substring(2), false);
			}
			return null;
		}
		// A partial load, such as the first one made without a language, is retried with the
		// requested mode before giving up.
		loadProperties(appendLanguage);
		if ((msg = (String) this.properties.get(k)) != null) {
			return msg;
		}
		if (k.startsWith("G_")) {
			return lookupProperty("M_" + k.substring(2), false);
		}
		// Caches the miss as "" so later lookups for this key return at once without reading the
		// resource again.
		this.properties.put(k, "");
		return "";
	}

	public final Handler createHandler() {
		final MenuHandler handler = new MenuHandler(this);
		handler.setType(1);
		return handler;
	}

	/**
	 * 786432 bytes is 768 × 1024.
	 */
	public final int getRequiredMemory() {
		return 786432;
	}

	public static void playSound(final int id, final int loops) {
		EngineCanvas.sound.play(id, loops);
	}

	public abstract GameScreen createGame();

	public abstract String getKeyPrefix();

	/**
	 * Keeps only the best score: with 120 stored, a score of 90 returns false and writes nothing,
	 * while 150 replaces it and saves.
	 */
	public final boolean submitScore(final int score) {
		if (this.saveData[this.slotIndex] >= score) {
			return false;
		}
		this.saveData[this.slotIndex] = score;
		saveGame();
		return true;
	}

	/**
	 * Reads the first record as an int best score, a boolean sound flag, an int volume and a short
	 * language id, in that order. If the store is missing or the record cannot be read, sound is
	 * turned on and the other values keep their defaults. The score array is always reset to a
	 * single zero first.
	 */
	private void loadSettings() {
		RecordStore store = null;
		this.saveData = new int[1];
		try {
			store = RecordStore.openRecordStore("save_game", false);
			final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			final int nextRecordId = enumeration.nextRecordId();
			final byte[] record = store.getRecord(nextRecordId);
			final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
			for (int i = 0; i < 1; i++) {
				this.saveData[0] = stream.readInt();
			}
			EngineCanvas.soundOn = stream.readBoolean();
			volume = stream.readInt();
			EngineCanvas.sound.setVolume(volume);
			this.languageId = stream.readShort();
			store.closeRecordStore();
			stream.close();
			store = null;
			System.gc();
		} catch (final Exception e) {
			EngineCanvas.soundOn = true;
		}
		// The store is still open here only when reading failed after it was opened.
		if (store != null) {
			try {
				store.closeRecordStore();
				return;
			} catch (final Exception e) {
				return;
			}
		}
	}

	/**
	 * Writes the same field layout that loadSettings reads and replaces every record with a single
	 * new one. Returns false on any failure after trying to close the store.
	 */
	private boolean saveGame() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("save_game", true);
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(stream);
			for (int i = 0; i < 1; i++) {
				out.writeInt(this.saveData[0]);
			}
			out.writeBoolean(EngineCanvas.soundOn);
			out.writeInt(volume);
			out.writeShort(this.languageId);
			out.close();
			final byte[] bs = stream.toByteArray();
			final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				store.deleteRecord(enumeration.nextRecordId());
			}
			store.addRecord(bs, 0, bs.length);
			stream.close();
			store.closeRecordStore();
			store = null;
			return true;
		} catch (final Exception e) {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (final Exception e2) {
				}
			}
			return false;
		}
	}

	public void playClickSound() {
		playSound(clickSound, 1);
	}

	/**
	 * Centres a padded text box in the parent, keeping its top at least half a unit from the top
	 * edge. It adds a light outline and a dark border one pixel larger around it. A timeout of 0
	 * or less means the box stays until it is removed. The box gets the parent as its listener
	 * only when the parent is an ElementListener.
	 */
	public final Element createButton(final Container parent, final String text, final short id, final int timeout) {
		final Container box = new Container();
		final TextBox label = new TextBox(this.gameFont, this.textRenderer, text,
				new int[] { itemPadding, itemPadding, itemPadding, itemPadding });
		label.setColor(brownColor);
		box.add(new Element(new Sprite(label)));
		// Centres using the parent's width and height halves, which matches the parent's centre
		// when the parent starts at the origin.
		box.position[0] = parent.getBounds()[2] / 2;
		box.position[1] = parent.getBounds()[3] / 2;
		if (box.getBounds()[1] < unitSize / 2) {
			box.setTop(unitSize / 2);
		}
		final int[] bounds = label.getBounds();
		final RectShape fill = new RectShape(bounds[0], bounds[1], bounds[2], bounds[3]);
		fill.filled = false;
		fill.setColor(lightBrownColor);
		box.add(new Element(new Sprite(fill)));
		final RectShape border = new RectShape(bounds[0] - 1, bounds[1] - 1, bounds[2] + 2, bounds[3] + 2);
		border.filled = false;
		border.setColor(darkBrownColor);
		box.add(new Element(new Sprite(border)));
		if (timeout > 0) {
			box.setTimeout((short) timeout);
		}
		box.attributes[2] = id;
		if (parent instanceof ElementListener) {
			box.listener = (ElementListener) parent;
		}
		parent.add(box);
		return box;
	}

	/**
	 * Loads a bitmap font from the resource path; a failure is printed and leaves gameFont null.
	 */
	public void loadFont() {
		try {
			String s = "/MaxxiBold20px.gfnt";
			if ("/MaxxiBold20px.gfnt".equals("")) {
				switch (unitSize) {
				case 8:
					s = "/04b038px.gfnt";
					break;
				case 12:
					s = "/TeachersPetBold8px.gfnt";
					break;
				case 18:
					s = "/MaxxiBold20px.gfnt";
					break;
				case 36:
					s = "/MaxxiBold40px.gfnt";
					break;
				case 48:
					s = "/TeachersPetBold32px.gfnt";
					break;
				default:
					s = "/TeachersPetBold16px.gfnt";
					break;
				}
			}
			this.gameFont = new BitmapFont(s);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps text at four fifths of the canvas width: (240 / 5) << 2 = 192.
	 */
	private void createTextRenderer() {
		final int lineHeight = getFontHeight();
		this.textRenderer = new TextLayout(lineHeight, 3, 26, EngineCanvas.width / 5 << 2);
	}

	public final int getFontHeight() {
		return this.gameFont.lineHeight;
	}

	public final BitmapFont getGameFont() {
		if (this.gameFont == null) {
			loadFont();
		}
		return this.gameFont;
	}

	public final TextLayout getTextRenderer() {
		if (this.textRenderer == null) {
			createTextRenderer();
		}
		return this.textRenderer;
	}

	/**
	 * Stores data as record 1, adding the record when the store does not have one yet.
	 */
	public static void writeRecord(final String name, final byte[] data) throws RecordStoreException {
		final RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			store.setRecord(1, data, 0, data.length);
		} catch (final InvalidRecordIDException e) {
			store.addRecord(data, 0, data.length);
		}
		store.closeRecordStore();
	}

	public final DataInputStream openSaveStream() throws RecordStoreException {
		return openRecordStream(getKeyPrefix());
	}

	/**
	 * Opens an existing store only and reads record 1, so a missing store or record throws;
	 * showOptionsMenu uses that exception to hide the continue option.
	 */
	public static DataInputStream openRecordStream(final String name) throws RecordStoreException {
		final RecordStore store = RecordStore.openRecordStore(name, false);
		final byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(record));
	}

	// throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// Callers write "throw rethrow(t)", so the compiler sees the method end even though this
		// line always throws the original throwable.
		throw (T) thrown;
	}
}

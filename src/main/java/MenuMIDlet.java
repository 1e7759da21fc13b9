/*
 * Builds the menu canvas once, with a tap game as its game and "TAP_" as its key prefix, and
 * forwards pause and resume to it under its lock.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: the menu canvas with the tap game behind it. */
public class MenuMIDlet extends MIDlet {

	private GameMenuCanvas canvas;

	protected void startApp() {
		// A later start, after a pause, resumes the existing canvas instead of building another.
		if (this.canvas != null) {
			synchronized (this.canvas) {
				this.canvas.resume();
			}
			return;
		}
		GameMenuCanvas.showAbout = true;
		GameMenuCanvas.showMoreGames = true;
		this.canvas = new GameMenuCanvas(this, -1, -1) {

			public GameScreen createGame() {
				return new TapGame(this);
			}

			public String getKeyPrefix() {
				return "TAP_";
			}

			public void onDisposeGame() {
			}
		};
		Display.getDisplay(this).setCurrent(this.canvas);
		this.canvas.start();
	}

	protected void pauseApp() {
		synchronized (this.canvas) {
			this.canvas.pause();
		}
	}

	protected void destroyApp(final boolean unconditional) {
	}
}

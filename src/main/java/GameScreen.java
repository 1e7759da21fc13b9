/** The game under the menu, as GameMenuCanvas drives it. */
public abstract class GameScreen extends Container {

	public GameScreen(final int x, final int y, final int w, final int h) {
		super(x, y, w, h);
	}

	public abstract void newGame();

	/** Goes on with the game saved under the canvas's key prefix; throws when there is none. */
	public abstract void loadGame() throws Exception;

	public abstract int getScore();

	/** The game is over: what was saved of it goes. */
	public abstract void finish();

	/** The player leaves the game: it ends (GameMenuCanvas.endGame). */
	public abstract void abandon();

	public abstract void setPaused(boolean paused);

	public abstract boolean allowsPause();

	public abstract void redraw();

	public abstract void relayout();

	public abstract void resumeMusic();
}

/*
 * Counts key taps against a countdown. Each tick lowers the time, the score and seconds labels are
 * redrawn once a second, and running out of time ends the game through the canvas. Pausing writes
 * the score and the time as two ints to a record, which loadGame reads back in the same order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game: each key pressed and released scores a point until the time runs out.
 * A paused game is saved under the canvas's key prefix, for "continue game".
 */
public class TapGame extends GameScreen {

	/**
	 * 720 ticks, which is 30 seconds when ticked 24 times a second.
	 */
	private static final int TIME = 30 * 24;

	private static final int[] TEXT_COLOR = new int[] { 255, 230, 82 };

	private final GameMenuCanvas canvas;

	private int score;

	private int time;

	private int pressed;

	public TapGame(final GameMenuCanvas canvas) {
		super(0, 0, EngineCanvas.width, EngineCanvas.height);
		this.canvas = canvas;
		setFill(new int[] { 20, 60, 30 });
	}

	public void newGame() {
		this.score = 0;
		this.time = TIME;
		redraw();
	}

	public void loadGame() throws Exception {
		final DataInputStream in = this.canvas.openSaveStream();
		this.score = in.readInt();
		this.time = in.readInt();
		redraw();
	}

	public int getScore() {
		return this.score;
	}

	public void finish() {
		try {
			// Failures, such as there being no saved game, are ignored.
			RecordStore.deleteRecordStore(this.canvas.getKeyPrefix());
		} catch (final Exception e) {
		}
	}

	public void abandon() {
		this.canvas.endGame();
	}

	public void setPaused(final boolean paused) {
		if (!paused) {
			return;
		}
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(this.score);
			out.writeInt(this.time);
			GameMenuCanvas.writeRecord(this.canvas.getKeyPrefix(), bytes.toByteArray());
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public boolean allowsPause() {
		return true;
	}

	public void redraw() {
		clear();
		label("score: " + this.score, EngineCanvas.height / 2);
		// Rounds up to whole seconds: 25 ticks show 2 and 24 show 1.
		label("time: " + (this.time + 23) / 24, EngineCanvas.height / 2 + GameMenuCanvas.unitSize * 2);
	}

	private void label(final String text, final int y) {
		final TextLabel label = new TextLabel(text);
		label.setColor(TEXT_COLOR);
		add(new Element(EngineCanvas.width / 2, y, new Sprite(label)));
	}

	public void relayout() {
		redraw();
	}

	public void resumeMusic() {
		// the game has no music
	}

	public void handleKey(final int keyCode) {
		this.pressed = keyCode;
	}

	public void handleKeyRelease(final int keyCode) {
		// Only the release of the last pressed key scores, and clearing it makes each press score
		// once.
		if (keyCode == this.pressed) {
			this.pressed = 0;
			this.score++;
			redraw();
		}
	}

	void tick() {
		super.tick();
		// Example: 720 becomes 719 with no redraw; the label changes at 696, 672 and so on down to
		// 0.
		if (isActive() && this.time > 0 && --this.time % 24 == 0) {
			redraw();
			if (this.time == 0) {
				this.canvas.endGame();
			}
		}
	}
}

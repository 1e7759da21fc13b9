/** Runs the menu canvas's update once a frame, or setType times a frame. */
public class MenuHandler extends Handler {

	private final GameMenuCanvas canvas;

	private int type;

	public MenuHandler(final GameMenuCanvas canvas) {
		this.canvas = canvas;
	}

	public void setType(final int type) {
		this.type = type;
	}

	public void run() {
		for (int i = 0; i < this.type; i++) {
			this.canvas.update();
		}
	}
}

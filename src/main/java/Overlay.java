/** A container opened over the scene. */
public class Overlay extends Container {

	public static final byte BLINK = 2;

	public void open() {
		EngineCanvas.instance.addToScene(this);
	}
}

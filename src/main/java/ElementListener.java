/** Takes the choices, touches and timeouts of the elements it listens to. */
public interface ElementListener {

	void onSelection(Element target, int id);

	boolean onElementTouch(Element target, int motion, int x, int y);

	void onElementTimeout(Element target);
}

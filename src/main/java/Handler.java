/**
 * What an EngineCanvas runs once a frame on its loop's thread; the canvas asks
 * createHandler() for it.
 */
public abstract class Handler implements Runnable {
}

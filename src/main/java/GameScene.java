import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for all scenes in the MIDlet.
 *
 * A scene represents a distinct game state.
 * Scenes are managed in a stack by {@link GameScreen}, where only the top scene
 * receives input and all active scenes are rendered.
 *
 * Lifecycle:
 *   1. enter() -> pushes to stack and calls run()
 *   2. Scene receives keys and renders via render() while active
 *   3. When run() returns or throws, enter() pops the scene again
 */
public abstract class GameScene {

    // -------------------------------------------------------------------------
    // Protected Fields
    // -------------------------------------------------------------------------
    protected boolean active;   // Whether this scene is drawn and receives input

    /**
     * Enters this scene: pushes it onto the scene stack, calls run(),
     * and pops itself after run() completes (or throws).
     *
     * @throws Exception if run() fails
     */
    public final void enter() throws Exception {
        // Make this scene the top of the stack
        GameScreen.push(this);

        // push is outside the try, so a failed push skips the pop. Once the scene is pushed,
        // finally pops it even when run throws.
        try {
            // Start inactive
            active = false;
            // A pushed scene is neither drawn nor given keys until run sets active to true.
            run();
        } finally {
            // Ensure this scene is removed from the stack after entering
            GameScreen.pop();
        }
    }

    /**
     * Returns whether this scene is active.
     *
     * @return true if the scene is drawn and receives input
     */
    public final boolean isActive() {
        return active;
    }

    /**
     * Requests a redraw of the current screen.
     * Delegates to the global redraw logic in GameScreen.
     */
    protected final void repaint() {
        // Draws synchronously on the calling thread through GameScreen.redraw instead of queueing
        // a platform repaint, so GameScreen.show must have run first.
        GameScreen.redraw();
    }

    // -------------------------------------------------------------------------
    // Abstract / Protected Methods (to be implemented by subclasses)
    // -------------------------------------------------------------------------

    /**
     * Runs the scene.
     * Called once during enter().
     *
     * @throws Exception if the scene fails
     */
    protected abstract void run() throws Exception;

    /**
     * Renders the scene to the provided graphics context.
     * Called by GameScreen.paint() while the scene is active.
     *
     * @param g          MIDP Graphics object for drawing
     * @param needRedraw If true, scene must redraw background/static elements
     */
    protected abstract void render(Graphics g, boolean needRedraw);

    /**
     * Handles key press events.
     *
     * @param keyCode    Condensed key code
     * @param gameAction Action code
     */
    protected abstract void onKeyPressed(int keyCode, int gameAction);

    /**
     * Handles key release events.
     * Default implementation does nothing; override if needed.
     *
     * @param keyCode    Condensed key code
     * @param gameAction Action code
     */
    protected void onKeyReleased(int keyCode, int gameAction) {
        // No-op by default
    }
}

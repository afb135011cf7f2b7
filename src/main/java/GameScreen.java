import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Central display manager and scene router for the MIDlet.
 *
 * This canvas keeps a stack of {@link GameScene} instances.
 * Only the top scene receives keyboard input, and only while it is active.
 * Active scenes draw during paint() in stack order (bottom to top).
 *
 * Responsibilities:
 *  - Manages the MIDP Canvas lifecycle.
 *  - Pushes/pops scenes.
 *  - Redraws the screen on request.
 *  - Converts low-level MIDP key events into key and action codes.
 */
final public class GameScreen extends GameCanvas {

    // -------------------------------------------------------------------------
    // Static fields: single global instance and screen state
    // -------------------------------------------------------------------------

    private static GameScreen current;  // Singleton
    /**
     * Refreshed by sizeChanged. The centers use integer division, so a width of 241 gives centerX
     * 120.
     */
    public static int screenWidth,   // Actual MIDP-reported width
    screenHeight,  // Actual MIDP-reported height
    centerX,  // screenWidth / 2
    centerY; // screenHeight / 2

    private static GameScene[] sceneStack;   // Active scenes (bottom -> top)
    private static int stackSize;      // Current depth
    private static Image background;        // Simple background image

    /**
     * Set when the whole screen must be redrawn; passed to the scenes in paint().
     */
    private static boolean needsRedraw;

    // -------------------------------------------------------------------------
    // show() - Creates the singleton on first use and displays it
    // -------------------------------------------------------------------------
    public static final void show() {
        // Lazy initialization
        if (current == null) {
            current = new GameScreen();
            // Full screen is set before the size is read, so the stored sizes describe the
            // full-screen area.
            current.setFullScreenMode(true);

            screenWidth = current.getWidth();
            screenHeight = current.getHeight();
            centerX = screenWidth / 2;
            centerY = screenHeight / 2;

            // Fixed capacity. push does no bound check, so an eleventh nested scene throws
            // ArrayIndexOutOfBoundsException.
            sceneStack = new GameScene[10];  // Max 10 nested scenes
            stackSize = 0;

            background = null;
            needsRedraw = true;
        }

        // Always make the canvas current (required after app resume)
        Display.getDisplay(AppLink.app).setCurrent(current);
    }

    // -------------------------------------------------------------------------
    // push / pop / redraw - Public API for scenes
    // -------------------------------------------------------------------------
    public static final void push(GameScene scene) {
        // Each push must be paired with exactly one pop; GameScene.enter does this.
        sceneStack[stackSize++] = scene;
    }

    public static final void pop() {
        // Clearing the slot drops the reference so the popped scene can be collected. Popping an
        // empty stack throws.
        sceneStack[--stackSize] = null;
    }

    /**
     * Paints into the GameCanvas off-screen buffer on the calling thread and flushes it at once,
     * bypassing the platform repaint queue. Requires show() to have created current.
     */
    public static final void redraw() {
        // Triggers paint() -> total redraw
        current.paint(current.getGraphics());
        current.flushGraphics();
    }

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------
    public GameScreen() {
        super(false); // false = key events are not suppressed (we handle them)
    }

    // =========================================================================
    // Canvas Callbacks
    // =========================================================================

    /**
     * Handles screen rotation or resize.
     * Updates all static dimensions.
     */
    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        centerX = screenWidth / 2;
        screenHeight = height;
        centerY = screenHeight / 2;
    }

    /**
     * Called when the canvas is hidden. Flags a full redraw for the next paint.
     */
    protected final void hideNotify() {
        // The next paint passes needRedraw true, so every active scene redraws its static parts
        // after the canvas was covered.
        needsRedraw = true;
    }

    /**
     * Called when the canvas is shown again. Does nothing.
     */
    protected final void showNotify() {
    }

    /**
     * Draws background + all active scenes.
     *
     * @param g MIDP Graphics context
     */
    public final void paint(Graphics g) {
        try {
            // Optional: draw static background
            if (background != null) {
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            // Draw every active scene in stack order
            for (int i = 0; i < stackSize; i++) {
                // Inactive scenes are skipped, but active scenes below the top are still drawn,
                // back to front.
                if (sceneStack[i].isActive()) {
                    sceneStack[i].render(g, needsRedraw);
                }
            }

            // Cleared only after every active scene has rendered. If one throws, the flag stays
            // set and the next paint repeats the full redraw.
            needsRedraw = false;
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is swallowed so a failing scene does not propagate out of paint into
            // the platform or into the caller of redraw.
            return; // Suppress repaint errors
        }
    }

    // =========================================================================
    // Input Handling
    // =========================================================================

    /**
     * Raw MIDP key press.
     * Passes both the normalized key and the mapped action to the top scene.
     *
     * @param keyCode MIDP key code (low-level)
     */
    final public void keyPressed(int keyCode) {
        // Both codes are derived independently from the raw keyCode, and the scene receives both.
        int condensed = normalizeKey(keyCode);
        int mapped = mapGameAction(keyCode);
        // Only the top scene receives keys, and only while it is active. Scenes beneath it never
        // see input.
        if (stackSize > 0 && sceneStack[stackSize - 1].isActive()) {
            sceneStack[stackSize - 1].onKeyPressed(condensed, mapped);
        }
    }

    /**
     * Raw MIDP key release.
     * Same normalization as keyPressed().
     */
    final public void keyReleased(int keyCode) {
        int condensed = normalizeKey(keyCode);
        int mapped = mapGameAction(keyCode);
        if (stackSize > 0 && sceneStack[stackSize - 1].isActive()) {
            sceneStack[stackSize - 1].onKeyReleased(condensed, mapped);
        }
    }

    /**
     * Converts MIDP key code -> condensed code.
     * Supports KEY_NUM0-9, '*', '#', and the keys -5, -6, -7.
     *
     * @param keyCode MIDP key code
     * @return The key code itself for number, '*', '#', -5, -6 and -7 keys;
     *         the game action for UP, DOWN, LEFT and RIGHT; 0 otherwise
     */
    private int normalizeKey(int keyCode) {
        // The result codes never overlap. Number, '*' and '#' keys keep their positive character
        // codes, -5, -6 and -7 stay negative, and directions become the small Canvas constants UP,
        // DOWN, LEFT and RIGHT.
        switch (keyCode) {
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
                return keyCode;  // Already usable
            // These three are returned before getGameAction is consulted, so the raw code wins
            // even where a device also maps them to a game action.
            case -7:
                return -7;
            case -6:
                return -6;
            case -5:
                return -5;
            default:
                // Try GameAction mapping on the remaining keys
                int action = getGameAction(keyCode);
                switch (action) {
                    case Canvas.UP:
                        return Canvas.UP;
                    case Canvas.DOWN:
                        return Canvas.DOWN;
                    case Canvas.LEFT:
                        return Canvas.LEFT;
                    case Canvas.RIGHT:
                        return Canvas.RIGHT;
                    default:
                        if (keyCode == -5) {
                            return -5;
                        }
                        if (keyCode == -6) {
                            return -6;
                        }
                        if (keyCode == -7) {
                            return -7;
                        }
                        // 0 means the key has no condensed code, and scenes should treat it as no
                        // key.
                        return 0;  // Ignored
                }
        }
    }

    /**
     * Maps any key (raw or GameAction) -> action code.
     * 1 = up, 2 = down, 3 = left, 4 = right, 9 = fire,
     * 5..8 = keys 1, 3, 7, 9; 0 = none.
     *
     * @param keyCode MIDP key code
     * @return Action code
     */
    private int mapGameAction(int keyCode) {
        // Number keys follow the keypad layout: 2, 8, 4 and 6 move, 5 fires, and the corners 1, 3,
        // 7 and 9 give 5 to 8. These codes form their own scheme, not Canvas constants; down is 2
        // here but Canvas.DOWN is 6.
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
                // These keys yield no action, so scenes can only recognize them through the
                // condensed code.
                return 0;  // Not gameplay keys
            case Canvas.KEY_NUM0:
                return 0;
            case Canvas.KEY_NUM1:
                return 5;
            case Canvas.KEY_NUM2:
                return 1;
            case Canvas.KEY_NUM3:
                return 6;
            case Canvas.KEY_NUM4:
                return 3;
            case Canvas.KEY_NUM5:
                return 9;
            case Canvas.KEY_NUM6:
                return 4;
            case Canvas.KEY_NUM7:
                return 7;
            case Canvas.KEY_NUM8:
                return 2;
            case Canvas.KEY_NUM9:
                return 8;
            default:
                // Try GameAction
                int action = getGameAction(keyCode);
                switch (action) {
                    case Canvas.UP:
                        return 1;
                    case Canvas.LEFT:
                        return 3;
                    case Canvas.RIGHT:
                        return 4;
                    case Canvas.DOWN:
                        return 2;
                    case Canvas.FIRE:
                    // Game keys A to D are all treated the same as fire.
                    case Canvas.GAME_A:
                    case Canvas.GAME_B:
                    case Canvas.GAME_C:
                    case Canvas.GAME_D:
                        return 9;
                    default:
                        return 0;
                }
        }
    }
}

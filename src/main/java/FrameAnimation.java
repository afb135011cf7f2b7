import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base class for sprite-based frame animations.
 *
 * Plays a sequence of frame indices from a SpriteSheet at a fixed position.
 * Supports:
 *   - Advancing one frame per draw
 *   - Wrapping to the first frame or holding the last one at the end
 *   - Optional per-frame X/Y offsets
 *   - Negative frame indices drawn mirrored
 *
 * Subclasses set the frame and offset tables.
 */
public class FrameAnimation {

    // -------------------------------------------------------------------------
    // Public / Protected Fields
    // -------------------------------------------------------------------------
    public int x;              // Screen X position
    public int y;              // Screen Y position
    public int[] xOffsets;  // Optional per-frame horizontal offset
    public int[] yOffsets;  // Optional per-frame vertical offset
    protected int[] frames;   // Current sequence of frame indices
    public int frameIndex;  // Current position in frames[]
    public boolean animating;  // Advance one frame per draw
    public boolean repeating;  // Wrap to the first frame at the end
    public boolean finished;   // Set true when the end of the sequence is reached
    public boolean stopped = false;
    public boolean visible;    // Drawn only while true
    public SpriteSheet sheet;    // Reference to shared sprite sheet

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------
    public FrameAnimation() {
        // Default to single frame (index 0)
        frames = new int[1];
    }

    /**
     * Starts a new animation sequence.
     *
     * @param frames    Array of frame indices (e.g. {0, 1, 2})
     * @param animating If true, advances one frame per draw
     * @param repeating If true, wraps to the first frame at the end; otherwise holds the last
     */
    public final void play(int[] frames, boolean animating, boolean repeating) {
        this.frames = frames;
        this.animating = animating;
        this.repeating = repeating;
        this.frameIndex = 0;
        this.finished = false;
    }

    /**
     * Returns true when the animation has reached the end of its sequence.
     */
    public final boolean isFinished() {
        // While animating, the flag set by draw decides. When not animating, draw never moves
        // frameIndex, so this is true only if frameIndex was set past the end from outside.
        if (animating) {
            return finished;
        } else {
            return (frameIndex >= frames.length);
        }
    }

    /**
     * Draws the current frame and advances the animation.
     *
     * @param g MIDP Graphics context
     */
    protected final void draw(Graphics g) {
        // A hidden animation returns before advancing, so its sequence pauses instead of running
        // on unseen.
        if (!visible) {
            return;
        }

        // Get frame index (negative means mirrored)
        int frame = frames[frameIndex];

        // Update frame index only if animating
        if (animating) {
            frameIndex++;
            // On a repeating sequence, finished stays true only until the next draw resets it, so
            // isFinished must be polled between draws. A one-entry sequence or a held last frame
            // keeps it true.
            if (frameIndex >= frames.length) {
                finished = true;
                if (repeating) {
                    frameIndex = 0;                    // Wrap to start
                } else {
                    frameIndex = frames.length - 1;    // Hold last frame
                }
            } else {
                finished = false;
            }
        }

        // Apply optional position offsets
        if (xOffsets != null) {
            sheet.draw(g,
                    Math.abs(frame),
                    x + xOffsets[Math.abs(frame)],
                    y + yOffsets[Math.abs(frame)],
                    Graphics.HCENTER | Graphics.BOTTOM,
                    (frame < 0) ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
        } else {
            sheet.draw(g,
                    Math.abs(frame),
                    x,
                    y,
                    Graphics.HCENTER | Graphics.BOTTOM,
                    (frame < 0) ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
        }
    }
}

/**
 * Manages the animations of an actor.
 * Extends FrameAnimation with per-kind frame tables and offsets.
 */
public final class ActorAnimation extends FrameAnimation {

    /**
     * Each row is one step for playStep. Each entry is a sprite number shown for one draw call, so
     * a repeated number holds a pose for several draws. Numbers run from 0 to 19, which matches
     * the 20 entries in both girl offset tables.
     */
    private int[][] girlFrames = {
        {0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1},
        {3, 3, 3, 4, 4, 4, 5, 5, 5, 4, 4, 4},
        {6, 7, 8, 9, 10, 11, 7, 6},
        {12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 18, 18, 19}};
    
    private int[] girlXOffsets = {
        0, 0, 1, 0, -1, -1, 0, -1, 0, 0,
        0, 0, 0, 0, 0, 0, 0, -14, -13, -5};
    
    private int[] girlYOffsets = {
        0, 0, 0, 1, 1, 1, 0, 0, -9, -13,
        -13, -8, 0, 0, 0, 0, 0, 0, 0, 0};
    
    /**
     * Negative entries are drawn mirrored and take their offsets from the absolute value, e.g. -9
     * uses bruteXOffsets[9] = -5. The largest absolute value, 27, must stay below the length of
     * the 29-entry offset tables.
     */
    private int[][] bruteFrames = {
        {0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1},
        {4, 4, 4, 5, 5, 5, 3, 3, 3, 5, 5, 5, 4, 4, 4, 3, 3, 3, 6, 7, 7, 8, 8, 9, 9, 10, 10, -9, -9, -10, -10, 9},
        {11},
        {12, 12, 12, 13, 13, 13, 13, 12, 12, 12},
        {14, 14, 15, 15},
        {16, 17, 18, 19, 20, 21, 22},
        {16, 17, 18, 19, 20, 21, 23},
        {24, 25, 26},
        {26, 27},
        {11}};

    private int[] bruteXOffsets = {
        -15, -16, -16, -16, -16, -15, 0, 0, -5, -5, 0, -4, -4, -4, -5, -5, -2, 3, 13, -3,
        -15, -10, -9, -7, -7, -4, -4, -5, -3
    };
    /**
     * Y-offsets for each sprite frame used by bruteFrames, aligned with bruteXOffsets.
     */
    private int[] bruteYOffsets = {
        12, 12, 11, 11, 11, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, -1, 0, 0, 0, 0
    };


    /**
     * Kind 2 gets no offset tables, so bird frames are drawn at x, y unshifted.
     */
    private int[][] birdFrames = {{0}, {1, 2, 3, 4, 5}, {6, 6, 7, 7, 8, 8, 9, 9}};
    

    private int kind;
    private int step;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------
    public ActorAnimation(int kind, int x, int y) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        // An unknown kind matches no case and keeps the default single-frame sequence with no
        // offsets.
        switch (kind) {
            case 0:
                frames = girlFrames[0];
                xOffsets = girlXOffsets;
                yOffsets = girlYOffsets;
                break;
            case 1:
                frames = bruteFrames[0];
                xOffsets = bruteXOffsets;
                yOffsets = bruteYOffsets;
                break;
            case 2:
                frames = birdFrames[0];
                break;
        }
    }

    /**
     * step must be a valid row for this kind, or the table lookup throws. The chosen sequence
     * always restarts from its first entry.
     */
    public final void playStep(int step, boolean animating, boolean repeating) {
        this.step = step;
        switch (kind) {
            case 0:
                play(girlFrames[this.step], animating, repeating);
                break;
            case 1:
                play(bruteFrames[this.step], animating, repeating);
                break;
            case 2:
                play(birdFrames[this.step], animating, repeating);
                break;
        }
    }

    /**
     * Gets the current animation step.
     * @return The current step index.
     */
    public final int getStep() {
        return step;
    }

    /**
     * Sets the animation's x-position.
     * @param x The new x-coordinate.
     */
    public final void setX(int x) {
        this.x = x;
    }

    /**
     * Sets the animation's y-position.
     * @param y The new y-coordinate.
     */
    public final void setY(int y) {
        this.y = y;
    }

    /**
     * Updates the animation based on the actor's kind and step.
     * Delegates to kind-specific update methods.
     */
    public final void update() {
        switch (kind) {
            case 0:
                updateGirl();
                break;
            case 1:
                updateBrute();
                break;
            case 2:
                updateBird();
                break;
        }
    }

    /**
     * Updates the girl's animation (kind 0).
     * Returns to step 0 when step 3 is finished.
     */
    public final void updateGirl() {
        // Only step 3 moves on by itself. The other girl steps run until playStep is called from
        // outside.
        switch (step) {
            case 3:
                if (isFinished()) {
                    playStep(0, true, true);
                }
                break;
        }
    }

    /**
     * Updates the brute's animation (kind 1).
     * Switches steps when one finishes or at random.
     */
    public final void updateBrute() {
        // Brute steps form two idle loops, 2 with 3 and 9 with 4. Steps 1, 5 and 6 lead into them
        // once finished, and 7 then loops. Steps 0 and 8 never change here.
        switch (step) {
            case 1:
                if (isFinished()) {
                    playStep(2, true, true);
                }
                break;
            case 2:
                // randomRange(0, 100) yields 0 to 100, so this fires on about 2 of 101 outcomes
                // per update call.
                if (GameUtil.randomRange(0, 100) < 2) {
                    // This step is played non-repeating, so isFinished later turns true and case 3
                    // returns to the loop.
                    playStep(3, true, false);
                }
                break;
            case 3:
                if (isFinished()) {
                    playStep(2, true, true);
                }
        
                break;
            case 4:
                if (isFinished()) {
                    playStep(9, true, true);
                }
                break;
           
            case 5:
                if (isFinished()) {
                    playStep(2, true, true);
                }
                break;
            case 6:
                if (isFinished()) {
                    playStep(7, true, true);
                }
                break;
          
            case 9:
                if (GameUtil.randomRange(0, 100) < 2) {
                    playStep(4, true, false);
                }
                break;
        }
    }

    /**
     * Updates the bird's animation (kind 2).
     * Switches to step 2 when step 1 is finished.
     */
    public final void updateBird() {
        switch (step) {
            case 1:
                if (isFinished()) {
                    playStep(2, true, true);
                }
                break;
        }
    }
}

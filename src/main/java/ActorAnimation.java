/**
 * Manages the animations of an actor.
 * Extends FrameAnimation with per-kind frame tables and offsets.
 */
public final class ActorAnimation extends FrameAnimation {

    private int[][] idleFrames = {
        {0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1},
        {3, 3, 3, 4, 4, 4, 5, 5, 5, 4, 4, 4},
        {6, 7, 8, 9, 10, 11, 7, 6},
        {12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 18, 18, 19}};
    
    private int[] xOffsetTable = {
        0, 0, 1, 0, -1, -1, 0, -1, 0, 0,
        0, 0, 0, 0, 0, 0, 0, -14, -13, -5};
    
    private int[] yOffsetTable = {
        0, 0, 0, 1, 1, 1, 0, 0, -9, -13,
        -13, -8, 0, 0, 0, 0, 0, 0, 0, 0};
    
    private int[][] stateFrames = {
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

    private int[] stateXOffsets = {
        -15, -16, -16, -16, -16, -15, 0, 0, -5, -5, 0, -4, -4, -4, -5, -5, -2, 3, 13, -3,
        -15, -10, -9, -7, -7, -4, -4, -5, -3
    };
    /**
     * Y-offsets for each sprite frame used by stateFrames, aligned with stateXOffsets.
     */
    private int[] stateYOffsets = {
        12, 12, 11, 11, 11, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, -1, 0, 0, 0, 0
    };


    private int[][] actionFrames = {{0}, {1, 2, 3, 4, 5}, {6, 6, 7, 7, 8, 8, 9, 9}};
    

    private int state;
    private int step;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------
    public ActorAnimation(int state, int x, int y) {
        this.x = x;
        this.y = y;
        this.state = state;
        switch (state) {
            case 0:
                frames = idleFrames[0];
                xOffsets = xOffsetTable;
                yOffsets = yOffsetTable;
                break;
            case 1:
                frames = stateFrames[0];
                xOffsets = stateXOffsets;
                yOffsets = stateYOffsets;
                break;
            case 2:
                frames = actionFrames[0];
                break;
        }
    }

    public final void playStep(int step, boolean looping, boolean pingPong) {
        this.step = step;
        switch (state) {
            case 0:
                play(idleFrames[this.step], looping, pingPong);
                break;
            case 1:
                play(stateFrames[this.step], looping, pingPong);
                break;
            case 2:
                play(actionFrames[this.step], looping, pingPong);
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
     * Updates the animation based on the current state and step.
     * Delegates to state-specific update methods.
     */
    public final void update() {
        switch (state) {
            case 0:
                updateIdle();
                break;
            case 1:
                updateMoving();
                break;
            case 2:
                updateJump();
                break;
        }
    }

    /**
     * Updates the animation for state 0.
     * Returns to step 0 when step 3 is finished.
     */
    public final void updateIdle() {
        switch (step) {
            case 3:
                if (isFinished()) {
                    playStep(0, true, true);
                }
                break;
        }
    }

    /**
     * Updates the animation for state 1.
     * Switches steps when one finishes or at random.
     */
    public final void updateMoving() {
        switch (step) {
            case 1:
                if (isFinished()) {
                    playStep(2, true, true);
                }
                break;
            case 2:
                if (GameUtil.randomRange(0, 100) < 2) {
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
     * Updates the animation for state 2.
     * Switches to step 2 when step 1 is finished.
     */
    public final void updateJump() {
        switch (step) {
            case 1:
                if (isFinished()) {
                    playStep(2, true, true);
                }
                break;
        }
    }
}

/*
 * Runs one level-based board game screen. run() calls setup() to load sprites, layout, board and
 * actors, then shows a three-second title card (state 4). It then loops updateState() and
 * repaint() about every 75 ms until finished is set. In play (state 1), the key handlers set flags
 * that handleInput consumes, and a fire clears a group of pieces for points. checkLevelEnd reads
 * the board's fill percentage to win, lose on time, or start the bonus sweep (state 3), which ends
 * in nextLevel(). render branches on the same state values and also advances some animation state,
 * so drawing and updating share fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends GameScene {
    /**
     * Ends the loop in run(); every place that sets it also sets result first.
     */
    public boolean finished;
    /**
     * 1 is play, 2 requests the pause menu, 3 is the bonus sweep, 4 is the level title card;
     * render and updateState both switch on it.
     */
    public int state;
    Board board;
    /**
     * 0 means time ran out, 1 means the target was reached and fill hit 100, 2 means the last
     * level ended, and 3 or 4 come from the third or fourth pause-menu option.
     */
    public int result;
    int columns = 10;
    /**
     * Rows 0 and 1 are never drawn or targeted; play uses rows 2 to rows - 1, giving ten visible
     * rows of columns cells.
     */
    int rows = 12;
    public int frameCount;
    /**
     * One row per level. Index 0 and 1 go to Board; 2 is the round-timer reload in seconds; 3 goes
     * to floodFill; 4 is the time limit in seconds; 5 goes to Board; 6 is the target fill
     * percentage; 7 is the fill percentage that starts the bonus.
     */
    int[][] levelConfigs;
    int score;
    /**
     * Score including the bonus for remaining fill, computed in startBonus and applied only if the
     * player skips the sweep.
     */
    int pendingScore;
    int level;
    /**
     * Static, so it is shared by every instance; while set, the count-up clock and the round timer
     * stop.
     */
    static boolean frozen;
    /**
     * Compared in updateTimer; frozen clears once ten seconds have passed since this time.
     */
    static long freezeStart;
    SpriteSheet piecesSheet;
    SpriteSheet settingSheet;
    SpriteSheet chestSheet;
    SpriteSheet birdSheet;
    SpriteSheet itemsSheet;
    SpriteSheet cursorSheet;
    SpriteSheet breakSheet;
    SpriteSheet bruteSheet;
    SpriteSheet girlSheet;
    SpriteSheet sunSheet;
    ActorAnimation girlActor;
    ActorAnimation bruteActor;
    ActorAnimation birdActor;
    int girlX;
    int girlY;
    int girlPhase;
    boolean hasTarget;
    int targetX;
    int targetY;
    int stepY;
    int bruteState;
    boolean interrupted;
    boolean birdArrived;
    int birdX;
    /**
     * Fixed point with 16 fractional bits: the screen y is this value shifted right by 16.
     */
    int birdYFixed;
    int birdStepX;
    int birdStepY;
    int birdState;
    int birdScreenY;
    /**
     * Sun x in the same 16-bit fixed point, so sunSpeed can move it by fractions of a pixel per
     * frame.
     */
    int sunX16;
    int sunY;
    int sunSpeed;
    int[] sunFrames;
    int sunFrameIndex;
    boolean bonusReady;
    int probeCol;
    int probeRow;
    /**
     * Static; when true the clock counts elapsed seconds up instead of down, and it stops while
     * frozen.
     */
    static boolean countingUp;
    int labelX;
    int labelY;
    int labelWidth;
    int labelHeight;
    String scoreText;
    int cellSize;
    int boardX;
    int boardY;
    int sideX;
    int boardBottom;
    int boardTop;
    int titleX;
    int titleY;
    int titleWidth;
    int titleHeight;
    int titleHalfWidth;
    int titleHalfHeight;
    String titleText;
    int cursorCol;
    int cursorRow;
    int timeLeft;
    int roundTimer;
    int cursorFlash;
    int shuffleCol;
    int shuffleRow;
    int lastShuffleTime;
    boolean fireRequested;
    boolean animating;
    int probeStep;
    boolean probeDone;
    /**
     * Direction held for auto-repeat: 1 up, 2 down, 3 left, 4 right, 0 none.
     */
    private int heldKey;
    /**
     * Frames left before a held direction repeats.
     */
    private int moveCooldown;
    int progress;
    boolean moveLeft;
    boolean moveRight;
    boolean moveUp;
    boolean moveDown;
    long lastTickTime;
    long roundStartTime;
    boolean targetReached;
    /**
     * Shared across instances. Index 5 paces frames and the title delay, index 3 times piece
     * targeting, index 2 is restarted with 3 at each level load, and index 4 is read in render for
     * item blinking.
     */
    public static Stopwatch[] timers = new Stopwatch[]{new Stopwatch(), new Stopwatch(), new Stopwatch(), new Stopwatch(), new Stopwatch(), new Stopwatch()};
    
    /**
     * startLevel indexes levelConfigs, so it must be 0 to 19. A cursorFlash of -1 means the cursor
     * is drawn without its fire animation.
     */
    public GameScreen2(int startLevel, boolean countUp) {
        heldKey = 0;
        cursorFlash = -1;
        animating = false;
        level = startLevel;
        countingUp = countUp;
    }
    
    /**
     * Blocks for the whole screen. Timer 5 is restarted before each frame's work and then waited
     * on with 75 ms, which paces the update and repaint loop; the first wait holds the title card
     * for three seconds.
     */
    public final void run() throws Exception {
        setup();
        active = true;
        
        timers[5].start();
        // Set before repaint so the title card is what gets shown during the three-second wait.
        state = 4;
        repaint();
        timers[5].waitFor(3000L);
        state = 1;
        
        while (!finished) {
            timers[5].start();
            updateState();
            repaint();
            timers[5].waitFor(75L);
        }
        active = false;
    }
    
    public final int getScore() {
        return score;
    }
    
    /**
     * The order matters. computeLayout needs piecesSheet for cellSize, and initActors needs both
     * the layout fields (boardY, sideX, boardTop, boardBottom) and levelConfigs from loadLevel.
     */
    public final void setup() throws Exception {
        loadSprites();
        computeLayout();
        loadLevel();
        initActors();
        initScoreText();
        initTitle();
        state = 1;
    }
    
    private void loadSprites() throws Exception {
        piecesSheet = new SpriteSheet("pieces.ibs");
        settingSheet = new SpriteSheet("setting.ibs");
        chestSheet = new SpriteSheet("chest.ibs");
        birdSheet = new SpriteSheet("bird.ibs");
        itemsSheet = new SpriteSheet("items.ibs");
        cursorSheet = new SpriteSheet("cursor.ibs");
        breakSheet = new SpriteSheet("break.ibs");
        bruteSheet = new SpriteSheet("brute.ibs");
        girlSheet = new SpriteSheet("girl.ibs");
        new SpriteSheet("counter.ibs");
        sunSheet = new SpriteSheet("sun.ibs");
    }
    
    private void computeLayout() {
        // The width of the first piece frame sets the board cell size.
        cellSize = piecesSheet.getWidth(0);
        // Centres ten cells plus a one-pixel border on each side. Example: width 176, cellSize 8
        // gives (176 - 2 - 80) >> 1 = 47.
        boardX = (GameScreen.screenWidth - 2 - cellSize * 10) >> 1;
        boardY = GameScreen.screenHeight - 88;
        cursorCol = columns / 2;
        cursorRow = rows / 2;
        // Left margin midpoint; the progress bar and the bird's start column sit here.
        sideX = boardX / 2;
        
        // Example with screen height 208 and cellSize 8: boardY is 120, boardTop is 112, and
        // boardBottom is 120 + 8 * 10 = 200, the lower edge of the ten visible rows.
        boardTop = boardY - cellSize;
        boardBottom = boardY + cellSize * (rows - 2);
    }
    
    /**
     * Builds the level table and a fresh Board, then resets the clocks and flags. This is the only
     * place score is reset to 0; nextLevel repeats the rest without that reset, so score carries
     * across levels.
     */
    public final void loadLevel() throws Exception {
        levelConfigs = new int[][]{
            {rows - 2, 2, 11, 2, 180, 3, 80, 20},
            {rows - 2, 2, 11, 2, 180, 3, 80, 20},
            {rows - 2, 2, 10, 2, 180, 4, 80, 20},
            {rows - 2, 2, 10, 2, 180, 4, 80, 20},
            {rows - 2, 2, 8, 2, 180, 4, 80, 20},
            {rows - 2, 2, 8, 2, 180, 4, 80, 20},
            {rows - 2, 2, 7, 2, 240, 4, 80, 20},
            {rows - 2, 2, 7, 2, 240, 4, 80, 20},
            {rows - 2, 3, 6, 2, 240, 5, 80, 20},
            {rows - 2, 3, 6, 2, 240, 5, 80, 20},
            {rows - 2, 3, 5, 2, 240, 5, 80, 20},
            {rows - 2, 5, 5, 2, 360, 5, 80, 20},
            {rows - 2, 5, 5, 2, 360, 6, 80, 20},
            {rows - 2, 5, 5, 2, 360, 6, 80, 20},
            {rows - 2, 5, 5, 2, 360, 6, 80, 20},
            {rows - 2, 4, 5, 2, 360, 6, 80, 20},
            {rows - 2, 4, 5, 2, 360, 6, 80, 20},
            {rows - 2, 4, 5, 2, 360, 6, 80, 20},
            {rows - 2, 3, 5, 2, 360, 6, 80, 20},
            {rows - 2, 3, 5, 2, 360, 6, 80, 20}
        };
        // A level outside 0 to 19 throws ArrayIndexOutOfBoundsException here.
        board = new Board(rows, columns, levelConfigs[level][5], levelConfigs[level][0], levelConfigs[level][1], this);
        lastTickTime = System.currentTimeMillis();
        timeLeft = levelConfigs[level][4];
        roundTimer = levelConfigs[level][2];
        roundStartTime = System.currentTimeMillis();
        timers[2].start();
        timers[3].start();
        bonusReady = false;
        targetReached = false;
        score = 0;
    }
    
    /**
     * Places the girl at the bottom right, the brute at the board's top centre, and the bird in
     * the left margin at the target-fill height. It sets up the bird's straight flight line toward
     * the brute and the sun's crossing speed. nextLevel calls it again to reset every actor for
     * the new level.
     */
    public final void initActors() {
        girlX = GameScreen.screenWidth - 4 - (girlSheet.getWidth(0) >> 1);
        girlY = GameScreen.screenHeight - 2;
        hasTarget = false;
        targetX = GameScreen.centerX;
        // The brute stands half a cell above the board's top edge; updateActors later walks it
        // down from here in the bonus.
        targetY = boardY - cellSize / 2;
        // Brute descent per frame. Example: height 208 gives 208 / 15 / 2 = 6 pixels.
        stepY = GameScreen.screenHeight / 15 / 2;
        bruteState = 0;
        interrupted = false;
        birdArrived = false;
        birdX = sideX;
        // Bar height for the target percentage, lowered by twice the bird's height. Example: top
        // 112, bottom 200, target 80, bird height 8 gives 200 - 70 + 16 = 146, stored shifted left
        // by 16.
        birdYFixed = (boardBottom - ((levelConfigs[level][6] * (boardBottom - boardTop)) / 100) + (birdSheet.getHeight(0) << 1)) << 16;
        birdState = 0;
        birdScreenY = birdYFixed >> 16;
        // Horizontal bird speed. Example: width 176 gives 176 / 15 / 4 = 2 pixels per frame.
        birdStepX = (GameScreen.screenWidth / 15) / 4;
        // Fixed-point slope from the bird to the brute, times the x step, so each frame's x and y
        // steps keep the bird on that line. Example: from (23, 146) to (88, 116), ((-30 << 16) /
        // 65) * 2 is about -0.92 pixels per frame.
        birdStepY = (((targetY << 16) - birdYFixed) / (targetX - birdX)) * birdStepX;
        girlActor = new ActorAnimation(0, girlX, girlY);
        bruteActor = new ActorAnimation(1, targetX, targetY);
        birdActor = new ActorAnimation(2, birdX, birdYFixed >> 16);
        girlActor.sheet = girlSheet;
        bruteActor.sheet = bruteSheet;
        birdActor.sheet = birdSheet;
        girlActor.visible = true;
        bruteActor.visible = true;
        birdActor.visible = true;
        // Every actor starts looping step 0.
        girlActor.playStep(0, true, true);
        bruteActor.playStep(0, true, true);
        birdActor.playStep(0, true, true);
        // Frame index per render call: eight frames of 0, seven of 1, three of 2, then seven of 1,
        // repeating every 25 calls.
        sunFrames = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1};
        sunFrameIndex = 0;
        sunX16 = GameScreen.screenWidth << 16;
        sunY = 2 + sunSheet.getHeight(0) / 2;
        // Chosen so that 15 * time-limit decrements take sunX16 from the right edge to 0. Example:
        // 176 << 16 over 15 * 180 is about 4272 per frame.
        sunSpeed = (GameScreen.screenWidth << 16) / (15 * levelConfigs[level][4]);
    }
    
    /**
     * Sizes the score box for five digits, since updateScoreText keeps score below 100000. It then
     * shows "0" as the starting text.
     */
    private void initScoreText() {
        scoreText = "";
        for (int padding = 0; padding < 5; padding++) {
            scoreText = new StringBuffer().append(scoreText).append(0).toString();
        }
        BitmapFont.selectFont("fs");
        labelWidth = BitmapFont.stringWidth(scoreText) + 2;
        labelHeight = BitmapFont.lineHeight() + 1;
        labelX = GameScreen.centerX - (labelWidth >> 1);
        labelY = GameScreen.screenHeight - labelHeight;
        scoreText = "0";
    }
    
    public final void initTitle() {
        // The level number is shown one-based.
        titleText = new StringBuffer().append(BitmapFont.getString(32)).append(" ").append(level + 1).toString();
        BitmapFont.selectFont("fs");
        titleWidth = BitmapFont.stringWidth(titleText) + 8;
        titleHeight = BitmapFont.textHeight(titleText) + 4;
        titleHalfWidth = titleWidth >> 1;
        titleHalfHeight = titleHeight >> 1;
        titleX = GameScreen.centerX - titleHalfWidth;
        titleY = GameScreen.centerY - titleHalfHeight;
    }
    
    /**
     * Runs once per frame from run(). In play, input comes first so a fire affects this frame's
     * gravity and settling, and checkLevelEnd comes last so it reads the settled board. The bonus
     * sweep moves on only when both the sweep and the brute's final animation have finished.
     */
    public final void updateState() throws Exception {
        switch (state) {
            case 1:
                handleInput();
                updateScoreText();
                updateBoard();
                settleColumns();
                updateActors();
                updateTimer();
                checkLevelEnd();
                return;
            
            case 2:
                // active is off while the menu blocks, then on again once it returns.
                active = false;
                showPauseMenu();
                active = true;
                // falls through: refresh the score text after the menu
            
            case 4:
                updateScoreText();
                break;
            
            case 3:
                settleColumns();
                updateActors();
                advanceProbe();
                updateScoreText();
                // nextLevel blocks for its own three-second title, so this frame ends right after
                // it.
                if (probeDone && birdArrived) {
                    nextLevel();
                    return;
                }
                break;
            
            default:
                break;
        }
    }
    
    /**
     * A fresh press moves at once through its one-shot flag; a held key then repeats through
     * heldKey and the cooldown. Example: pressing left moves and sets cooldown 2, the next frame
     * drops it to 1, and the frame after drops it to 0 and moves again, so holding repeats every
     * second frame.
     */
    private void handleInput() {
        if (moveCooldown > 0)
            moveCooldown--;
        
        if (moveLeft || heldKey == 3 && moveCooldown == 0) {
            if (cursorCol > 0)
                cursorCol--;
                
            moveCooldown = 2;
            moveLeft = false;
        }
        if (moveRight || heldKey == 4 && moveCooldown == 0) {
            if (cursorCol < columns - 1)
                cursorCol++;
                
            moveCooldown = 2;
            moveRight = false;
        }
        // The cursor can't go above row 2, the first visible row.
        if (moveUp || heldKey == 1 && moveCooldown == 0) {
            if (cursorRow > 2)
                cursorRow--;
                
            moveCooldown = 2;
            moveUp = false;
        }
        if (moveDown || heldKey == 2 && moveCooldown == 0) {
            if (cursorRow < rows - 1)
                cursorRow++;
                
            moveCooldown = 2;
            moveDown = false;
        }
        // animating is set while a break animation runs, so fires are dropped until it ends.
        if (fireRequested && !animating) {
            if (board.cells[cursorRow][cursorCol] > 0) {
                int gained = board.floodFill(cursorRow, cursorCol, board.cells[cursorRow][cursorCol], levelConfigs[level][3]);
                // 20 per piece cleared, plus 10 more each when more than three go. Example: 5
                // pieces give 100 + 50 = 150, and 3 give 60.
                score += gained * 20;
                if (gained > 3)
                    score += gained * 10;
            }
            // The cursor animation starts even when the cell under it is empty.
            cursorFlash = 0;
            fireRequested = false;
        }
    }
    
    private void updateScoreText() {
        // Keeps at most five digits, matching the box sized in initScoreText.
        scoreText = String.valueOf(score % 100000);
    }
    
    /**
     * When no target is pending and more than six seconds have passed on timer 3, it picks a
     * random piece cell in the visible rows for the girl to act on. It retries until the chosen
     * cell holds a piece.
     */
    private void updateBoard() {
        if (!hasTarget && lastShuffleTime + 6000 < timers[3].elapsed()) {
            timers[3].start();
            // Read right after the restart, so it is close to 0 and the next pick is about six
            // seconds later.
            lastShuffleTime = timers[3].elapsed();
            do {
                shuffleRow = GameUtil.randomRange(2, rows - 1);
                shuffleCol = GameUtil.randomRange(0, columns - 1);
                hasTarget = board.cells[shuffleRow][shuffleCol] > 0;
            } while (!hasTarget);
        }
        // Board timers advance every frame, whether or not a target was picked.
        board.updateTimers();
    }
    
    /**
     * Counts the round timer down once per second while the target is reached, time isn't frozen
     * and no attack is pending. At zero it reloads the timer and sets interrupted, which drives
     * the brute's attack. It then applies gravity and slides pieces toward the board's centre so
     * that empty columns close up.
     */
    private void settleColumns() {
        if (targetReached && !frozen && !interrupted && ((System.currentTimeMillis() - roundStartTime) / 1000L >= 1L)) {
            roundStartTime = System.currentTimeMillis();
            roundTimer--;
        }
        if (roundTimer == 0) {
            roundTimer = levelConfigs[level][2];
            interrupted = true;
        }
        board.applyGravity();
        int[] colCounts = board.countColumns();
        // Left-half columns push their pieces right into an empty neighbour. Right-half columns
        // that are empty pull pieces in from their right neighbour. The column counts come from
        // countColumns once, before any moves.
        for (int col = 0; col < colCounts.length; col++) {
            if (col < columns >> 1) {
                if (colCounts[col + 1] == 0) {
                    // Runs from the bottom row upward and stops at the first row where the source
                    // is empty or the target is taken. Each move carries both timer fields with
                    // the piece and clears the source cell.
                    for (int row = rows - 1; row > 0 && board.cells[row][col] > 0 && board.cells[row][col + 1] == 0; row--) {
                        board.cells[row][col + 1] = board.cells[row][col];
                        board.timers[row][col + 1][0] = board.timers[row][col][0];
                        board.timers[row][col + 1][1] = board.timers[row][col][1];
                        board.cells[row][col] = 0;
                        board.timers[row][col][0] = 0;
                        board.timers[row][col][1] = 0;
                    }
                }
            } else if (colCounts[col] == 0 && col < columns - 1) {
                // Mirror of the left-half move: it pulls from col + 1 into this empty column,
                // bottom-up, until the pairing breaks.
                for (int row = rows - 1; row > 0 && board.cells[row][col] == 0 && board.cells[row][col + 1] > 0; row--) {
                    board.cells[row][col] = board.cells[row][col + 1];
                    board.timers[row][col][0] = board.timers[row][col + 1][0];
                    board.timers[row][col][1] = board.timers[row][col + 1][1];
                    board.cells[row][col + 1] = 0;
                    board.timers[row][col + 1][0] = 0;
                    board.timers[row][col + 1][1] = 0;
                }
            }
        }
    }
    
    /**
     * Steps three small state machines. The girl idles (0), plays a one-shot on a pending target
     * (3), or loops while bonusReady (1). The bird waits for the target, plays a one-shot, then
     * flies its precomputed line. The brute reacts to the bird, to interrupted and to bonusReady.
     * In the bonus state only the brute's descent runs.
     */
    private void updateActors() {
        switch (state) {
            case 1:
                switch (girlPhase) {
                    case 0:
                        if (hasTarget) {
                            girlActor.playStep(3, true, false);
                            girlPhase = 3;
                        }
                        if (bonusReady && !hasTarget) {
                            girlActor.playStep(1, true, true);
                            girlPhase = 1;
                        }
                        break;
                    
                    case 1:
                        if (hasTarget) {
                            girlActor.playStep(3, true, false);
                            girlPhase = 3;
                        }
                        break;
                    
                    case 3:
                        // When the girl's one-shot ends, the board acts on the picked cell and a
                        // new target can be chosen.
                        if (girlActor.isFinished()) {
                            board.activate(shuffleRow, shuffleCol);
                            hasTarget = false;
                            if (bonusReady) {
                                girlActor.playStep(1, true, true);
                                girlPhase = 1;
                            } else
                                girlPhase = 0;
                        }
                        break;
                    
                    default:
                        break;
                }
                
                girlActor.update();
                
                if (birdActor.visible) {
                    switch (birdState) {
                        case 0:
                            if (targetReached) {
                                birdActor.playStep(1, true, false);
                                birdState = 1;
                            }
                            break;
                        
                        case 1:
                            if (birdActor.isFinished())
                                birdState = 2;
                            break;
                        
                        case 2:
                            // Visibility is tested before the move, so the bird leaves once it
                            // passes the right edge or the top of the screen.
                            birdActor.visible = birdX < GameScreen.screenWidth && birdYFixed > 0;
                            birdX += birdStepX;
                            birdYFixed += birdStepY;
                            birdActor.setX(birdX);
                            birdActor.setY(birdYFixed >> 16);
                            break;
                        
                        default:
                            break;
                    }
                    birdActor.update();
                }
                switch (bruteState) {
                    case 0:
                        // The brute reacts once the bird's x reaches the brute's column.
                        if (birdX >= targetX) {
                            bruteActor.playStep(1, true, false);
                            bruteState = 1;
                        }
                        break;
                    
                    case 1:
                        // The animation step reported by the actor becomes the next state, so step
                        // numbers such as 2, 5 and 9 double as brute states.
                        bruteState = bruteActor.getStep();
                        break;
                    
                    case 2:
                        // A pending attack takes priority over the bonus loop in states 2 and 9.
                        if (interrupted) {
                            bruteActor.playStep(5, true, false);
                            bruteState = 5;
                        } else if (bonusReady) {
                            bruteActor.playStep(9, true, true);
                            bruteState = 9;
                        }
                        break;
                    
                    case 5:
                        if (bruteActor.isFinished()) {
                            if (bonusReady)
                                bruteState = 9;
                            else
                                bruteState = 2;
                            // interrupted is cleared only after the attack animation ends, which
                            // keeps settleColumns from counting down in the meantime.
                            interrupted = false;
                            board.attack();
                        }
                        break;
                    
                    case 9:
                        if (interrupted) {
                            bruteActor.playStep(5, true, false);
                            bruteState = 5;
                        } else if (!bonusReady) {
                            bruteActor.playStep(2, true, true);
                            bruteState = 2;
                        }
                        break;
                    
                    default:
                        break;
                }
                
                bruteActor.update();
                break;
            
            case 3:
                switch (bruteState) {
                    case 6:
                        if (bruteActor.isFinished()) {
                            bruteActor.playStep(7, true, true);
                            bruteState = 7;
                        }
                        break;
                    
                    case 7:
                        // Walks the brute down stepY pixels per frame until it reaches the board's
                        // bottom edge, then plays the one-shot step 8.
                        if (targetY < boardY + cellSize * (rows - 2)) {
                            targetY += stepY;
                            bruteActor.setY(targetY);
                        } else {
                            bruteActor.playStep(8, true, false);
                            bruteState = 8;
                        }
                        break;
                    
                    case 8:
                        // Becomes true when the brute's step-8 animation ends; updateState waits
                        // for it before calling nextLevel.
                        birdArrived = bruteActor.isFinished();
                        break;
                    
                    default:
                        break;
                }
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Clears the freeze ten seconds after freezeStart. It then moves timeLeft by one per whole
     * second: up in count-up mode only while not frozen, and down in count-down mode even while
     * frozen. lastTickTime is reset on each tick, so the leftover fraction is dropped; 1.4 s since
     * the last tick gives one tick and the 0.4 s is lost.
     */
    public final void updateTimer() {
        if (frozen && System.currentTimeMillis() > freezeStart + 10000L)
            frozen = false;
            
        if (countingUp) {
            if (!frozen && ((System.currentTimeMillis() - lastTickTime) / 1000L >= 1L)) {
                lastTickTime = System.currentTimeMillis();
                timeLeft++;
            }
            return;
        }
        
        if ((System.currentTimeMillis() - lastTickTime) / 1000L >= 1L) {
            lastTickTime = System.currentTimeMillis();
            timeLeft--;
        }
    }
    
    /**
     * Sweeps the grid in row order from the cell that follows (2, -1), one cell per frame. On an
     * empty cell it adds 5 points and holds there while probeStep counts 0, 1, 2, which render
     * draws as a break animation. Advancing past the last column of the last row sets probeDone.
     */
    public final void advanceProbe() {
        if (!probeDone) {
            if (!animating) {
                if (probeCol < columns - 1)
                    probeCol++;
                else {
                    probeCol = 0;
                    if (probeRow < rows - 1)
                        probeRow++;
                    else
                        probeDone = true;
                }
                if (board.cells[probeRow][probeCol] == 0) {
                    animating = true;
                    score += 5;
                }
            } else if (probeStep < 2)
                probeStep++;
            
            else {
                animating = false;
                probeStep = 0;
            }
        }
    }
    
    /**
     * Checks run in order and none returns early, so a later match overwrites an earlier result in
     * the same frame: running out of time after the last-level check leaves result 0.
     */
    public final void checkLevelEnd() {
        progress = board.fillPercent();
        if (!targetReached)
            targetReached = progress < levelConfigs[level][6];
            
        // Fill below the bonus percentage starts the bonus sweep, or on the last level ends the
        // game with result 2. Once startBonus sets state 3, this method isn't called again.
        if (progress < levelConfigs[level][7]) {
            if (level < levelConfigs.length - 1) {
                startBonus();
            } else {
                result = 2;
                finished = true;
            }
        }
        if (timeLeft <= 0) {
            result = 0;
            finished = true;
        }
        if (targetReached && progress == 100) {
            result = 1;
            finished = true;
        }
        // True while the target has been reached but the fill has climbed back above the target
        // percentage.
        bonusReady = targetReached && progress > levelConfigs[level][6];
        frameCount++;
    }
    
    /**
     * Switches to the bonus sweep: it freezes time, plays the girl's and brute's bonus animations,
     * and starts the probe at (2, -1) so the first advance lands on (2, 0). pendingScore is the
     * score a skip would give. Example: score 1000 at progress 15 gives 1000 + 5 * 85 = 1425.
     */
    public final void startBonus() {
        frozen = true;
        state = 3;
        probeDone = false;
        animating = false;
        probeStep = 0;
        girlActor.playStep(2, true, true);
        bruteActor.playStep(6, true, false);
        bruteState = 6;
        probeRow = 2;
        probeCol = -1;
        pendingScore = score + 5 * (100 - progress);
    }

    /**
     * Reloads everything loadLevel does for the next level except the score, then blocks for three
     * seconds on the title card before play resumes. Past the last level it ends with result 2
     * instead.
     */
    public final void nextLevel() throws Exception {
        if (level < levelConfigs.length - 1) {
            level++;
            // Uses the layout fields computed earlier; the layout doesn't depend on level, so
            // recomputing it afterwards gives the same values.
            initActors();
            computeLayout();
            board = new Board(rows, columns, levelConfigs[level][5], levelConfigs[level][0], levelConfigs[level][1], this);
            lastTickTime = System.currentTimeMillis();
            timeLeft = levelConfigs[level][4];
            roundTimer = levelConfigs[level][2];
            roundStartTime = System.currentTimeMillis();
            timers[2].start();
            timers[3].start();
            bonusReady = false;
            targetReached = false;
            animating = false;
            initTitle();
            
            timers[5].start();
            state = 4;
            repaint();
            timers[5].waitFor(3000L);
            state = 1;
        } else {
            result = 2;
            finished = true;
        }
    }
    
    /**
     * Blocks in the menu until a choice is made. After the effects option, state is still 2, so
     * this menu opens again on the next frame. resetInput drops any key state left over from
     * before the menu.
     */
    public final void showPauseMenu() throws Exception {
        MenuScreen menu = new MenuScreen(0);
        menu.setText(BitmapFont.getString(22));
        menu.setOptions(new String[]{BitmapFont.getString(12), BitmapFont.getString(3), BitmapFont.getString(11), BitmapFont.getString(6)});
        menu.enter();

        int choice = menu.getSelected();
        if (choice == 0) {
            state = 1;
        } else if (choice == 1) {
            chooseEffects();
        } else if (choice == 2) {
            result = 3;
            finished = true;
        } else if (choice == 3) {
            result = 4;
            finished = true;
        }
        resetInput();
    }
    
    public final void chooseEffects() throws Exception {
        MenuScreen menu = new MenuScreen(0);
        menu.setText(BitmapFont.getString(16));
        menu.setOptions(new String[]{BitmapFont.getString(7), BitmapFont.getString(8)});
        menu.enter();

        // The first option turns sound on and the other turns it off; the game music is then
        // restarted, looping.
        GameUtil.setSoundEnabled(menu.getSelected() == 0);
        GameUtil.playMusic("game", true);
    }
    
    /**
     * Clamps the sum to 0 to 255. Example: 250 and 10 give 255, and 10 and -20 give 0.
     */
    public final int clamp(int base, int factor) {
        return (base + factor > 255 ? 255 : (base + factor < 0 ? 0 : base + factor));
    }
    
    /**
     * Paints horizontal strips of height / steps, each coloured from the start colour plus the
     * accumulated integer step. Example: the call in render with 10 steps from (170, 211, 220) to
     * white uses steps of 8, 4 and 3, and leftover height and colour from the integer division are
     * dropped. The loop draws steps + 2 strips.
     */
    public final void fillGradient(Graphics graphics, int x, int y, int width, int height, int steps, int r1, int g1, int b1, int r2, int g2, int b2) {
        int rAcc = 0;
        int gAcc = 0;
        int bAcc = 0;
        int dr = (r2 - r1) / steps;
        int dg = (g2 - g1) / steps;
        int db = (b2 - b1) / steps;
        int yOff = 0;
        int stripH = height / steps;

        for (int i = 0; i <= steps + 1; i++) {
            graphics.setColor(clamp(r1, rAcc), clamp(g1, gAcc), clamp(b1, bAcc));
            graphics.fillRect(x, y + yOff, width, stripH);
            yOff += stripH;
            rAcc += dr;
            gAcc += dg;
            bAcc += db;
        }
    }
    
    /**
     * Draws by state. Play mode also advances the sun, the cursor animation and cell break
     * animations, so each repaint changes game state. The bonus and title states draw only pieces
     * with values 1 to 100, with no items.
     */
    public final void render(Graphics graphics, boolean needRedraw) {
        switch (state) {
            
            default:
                break;
            
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                graphics.setColor(0xFFFFFE);
                graphics.drawRect(boardX - 1, boardY - 1, cellSize * 10 + 1, cellSize * (rows - 2) + 1);
                
                fillGradient(graphics, 0, 0, GameScreen.screenWidth, GameScreen.centerY, 10, 170, 211, 220, 255, 255, 255);
                
                sunSheet.draw(graphics, sunFrames[sunFrameIndex], sunX16 >> 16, sunY, Graphics.HCENTER | Graphics.VCENTER, 0);
                // The sun drifts left by sunSpeed per play-mode repaint.
                sunX16 -= sunSpeed;
                sunFrameIndex = sunFrameIndex < sunFrames.length - 1 ? sunFrameIndex + 1 : 0;
                settingSheet.draw(graphics, 2, GameScreen.centerX, boardY - 2, Graphics.TOP | Graphics.HCENTER, 0);
                
                for (int row = 2; row < rows; row++) {
                    for (int col = 0; col < columns; col++) {
                        // Values from 100 to 104 are breaking pieces. Each repaint shows frame
                        // value % 5 and increments the value; at 105 the cell clears to 0.
                        // animating follows the last breaking cell drawn this frame.
                        if (board.cells[row][col] >= 100) {
                            if (board.cells[row][col] < 105) {
                                animating = true;
                                breakSheet.draw(graphics, board.cells[row][col] % 5, boardX + col * cellSize + cellSize / 2, boardY + (row - 2) * cellSize + board.counts[row][col] + cellSize / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
                                board.cells[row][col]++;
                            } else {
                                animating = false;
                                board.cells[row][col] = 0;
                            }
                        } else if (board.cells[row][col] != 0)
                            piecesSheet.draw(graphics, Math.abs(board.cells[row][col]) - 1, boardX + col * cellSize, boardY + (row - 2) * cellSize + board.counts[row][col] * cellSize / 10, Graphics.TOP | Graphics.LEFT, 0);
                            
                        int value = board.timers[row][col][0];

                        // A positive item value draws steadily. A negative one blinks: 4 of every
                        // 8 frames until 5 s past the stored time on timer 4, then 2 of every 4
                        // frames after that.
                        if (value > 0) {
                            itemsSheet.draw(graphics, value - 1, boardX + col * cellSize + cellSize / 2, boardY + (row - 2) * cellSize + board.counts[row][col] * cellSize / 10 + cellSize / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
                        } else if (value < 0) {
                            if (board.timers[row][col][1] + 5000 > timers[4].elapsed() && frameCount % 8 < 4) {
                                itemsSheet.draw(graphics, Math.abs(value) - 1, boardX + col * cellSize + cellSize / 2, boardY + (row - 2) * cellSize + board.counts[row][col] * cellSize / 10 + cellSize / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
                            } else if (board.timers[row][col][1] + 5000 < timers[4].elapsed() && frameCount % 4 < 2) {
                                itemsSheet.draw(graphics, Math.abs(value) - 1, boardX + col * cellSize + cellSize / 2, boardY + (row - 2) * cellSize + board.counts[row][col] * cellSize / 10 + cellSize / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
                            }
                        }
                    }
                }
                graphics.setColor(0xFFFFFE);
                // The square cursor outline is drawn in visible-row coordinates, which is why the
                // row is offset by 2.
                graphics.drawRect(boardX + cursorCol * cellSize - 1, boardY + (cursorRow - 2) * cellSize - 1, cellSize + 1, cellSize + 1);
                settingSheet.draw(graphics, 0, GameScreen.centerX, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.HCENTER, 0);

                if (cursorFlash == -1)
                    cursorSheet.draw(graphics, 0, boardX + cursorCol * cellSize + cellSize / 2, boardY + (cursorRow - 2) * cellSize + cellSize / 2, Graphics.BOTTOM | Graphics.RIGHT, 0);
                else {
                    cursorSheet.draw(graphics, cursorFlash, boardX + cursorCol * cellSize + cellSize / 2 + cursorFlash, boardY + (cursorRow - 2) * cellSize + cellSize / 2 + cursorFlash, Graphics.BOTTOM | Graphics.RIGHT, 0);

                    // After a fire, the cursor steps through frames 0, 1, 2, shifting one pixel
                    // per frame, then returns to the idle frame.
                    if (cursorFlash < 2) cursorFlash++;
                    else cursorFlash = -1;
                }

                bruteActor.draw(graphics);
                girlActor.draw(graphics);
                drawHud(graphics);
                
                // Draws a small black triangle of four widening lines upward from the bottom-left
                // corner.
                drawSpan(graphics, 8, GameScreen.screenHeight, 4, true, 0);
                return;
            
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                graphics.setColor(0xFFFFFE);
                graphics.drawRect(boardX - 1, boardY - 1, cellSize * 10 + 1, cellSize * (rows - 2) + 1);
                
                fillGradient(graphics, 0, 0, GameScreen.screenWidth, GameScreen.centerY, 10, 170, 211, 220, 255, 255, 255);
                
                settingSheet.draw(graphics, 2, GameScreen.centerX, boardY - 2, Graphics.TOP | Graphics.HCENTER, 0);
                
                for (int row = 2; row < rows; row++)
                    for (int col = 0; col < columns; col++) {
                        int value = board.cells[row][col];
                        
                        // Only values 1 to 100 draw: empty cells, negative cells and breaking
                        // pieces are skipped.
                        if (value <= 0 || value >= 200 || Math.abs(value) - 1 >= 100)
                            continue;
                            
                        piecesSheet.draw(graphics, Math.abs(board.cells[row][col]) - 1, boardX + col * cellSize, boardY + (row - 2) * cellSize + board.counts[row][col] * cellSize / 10, Graphics.TOP | Graphics.LEFT, 0);
                    }
                    
                if (animating && !probeDone)
                    breakSheet.draw(graphics, probeStep, boardX + probeCol * cellSize + cellSize / 2, boardY + (probeRow - 2) * cellSize + board.cells[probeRow][probeCol] + cellSize / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
                    
                settingSheet.draw(graphics, 0, GameScreen.centerX, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.HCENTER, 0);
                
                bruteActor.draw(graphics);
                girlActor.draw(graphics);
                drawHud(graphics);
                return;
            
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                graphics.setColor(0xFFFFFE);
                graphics.drawRect(boardX - 1, boardY - 1, cellSize * 10 + 1, cellSize * (rows - 2) + 1);
                
                fillGradient(graphics, 0, 0, GameScreen.screenWidth, GameScreen.centerY, 10, 170, 211, 220, 255, 255, 255);
                
                settingSheet.draw(graphics, 2, GameScreen.centerX, boardY - 2, Graphics.TOP | Graphics.HCENTER, 0);
                
                for (int row = 2; row < rows; row++) {
                    for (int col = 0; col < columns; col++) {
                        int value = board.cells[row][col];
                        if (value <= 0 || value >= 200 || Math.abs(value) - 1 >= 100)
                            continue;
                            
                        piecesSheet.draw(graphics, Math.abs(board.cells[row][col]) - 1, boardX + col * cellSize, boardY + (row - 2) * cellSize + board.counts[row][col] * cellSize / 10, Graphics.TOP | Graphics.LEFT, 0);
                    }
                }
                
                settingSheet.draw(graphics, 0, GameScreen.centerX, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.HCENTER, 0);
                
                bruteActor.draw(graphics);
                girlActor.draw(graphics);
                
                graphics.setColor(0);
                graphics.fillRoundRect(titleX - 1, titleY - 1, titleWidth + 2, titleHeight + 2, 4, 4);
                graphics.setColor(0xFFFFFF);
                graphics.fillRoundRect(titleX, titleY, titleWidth, titleHeight, 4, 4);
                BitmapFont.selectFont("fs");
                BitmapFont.drawText(graphics, titleX + titleHalfWidth, titleY + titleHalfHeight, Graphics.HCENTER | Graphics.VCENTER, titleText);
                
                drawHud(graphics);
                return;
        }
    }
    
    /**
     * Draws span horizontal lines, each 2i + 1 pixels wide and centred on x, one pixel further up
     * or down each time, making a triangle.
     */
    public final void drawSpan(Graphics g, int x, int y, int span, boolean up, int colour) {
        g.setColor(colour);
        for (int i = 0; i < span; i++)
            g.drawLine(x - i, up ? y - i : y + i, x + i, up ? y - i : y + i);
            
    }
    
    /**
     * Draws the fill bar in the left margin with the chest marker at the current fill height.
     * Example: top 112, bottom 200 and progress 50 put it at 200 - 44 = 156. It also draws the
     * last bird frame as a fixed marker at the bird's start height, the live bird, and the boxed
     * score.
     */
    public final void drawHud(Graphics graphics) {
        chestSheet.draw(graphics, 0, sideX + 2, boardTop, Graphics.BOTTOM | Graphics.LEFT, 0);
        graphics.setColor(0xCC6600);
        graphics.drawLine(sideX + 2, boardTop - chestSheet.getHeight(0), sideX + 2, boardTop);
        graphics.drawLine(sideX + 2, boardTop, sideX + 2, boardBottom - progress * (boardBottom - boardTop) / 100);
        chestSheet.draw(graphics, 1, sideX, boardBottom - progress * (boardBottom - boardTop) / 100, Graphics.TOP | Graphics.HCENTER, 0);
        birdSheet.draw(graphics, birdSheet.getFrameCount() - 1, sideX + cellSize, birdScreenY - 3, Graphics.TOP | Graphics.RIGHT, 0);
        birdActor.draw(graphics);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(labelX - 1, labelY + 1, labelWidth, labelHeight);
        graphics.setColor(0);
        graphics.drawRect(labelX - 1, labelY + 1, labelWidth, labelHeight);
        BitmapFont.selectFont("fs");
        BitmapFont.drawText(graphics, GameScreen.centerX, labelY + 1 + labelHeight / 2, Graphics.HCENTER | Graphics.VCENTER, scoreText);
    }
    
    /**
     * Clears held and one-shot input so keys pressed before a menu don't act after it.
     */
    private void resetInput() {
        heldKey = 0;
        moveLeft = false;
        moveRight = false;
        moveUp = false;
        moveDown = false;
        fireRequested = false;
    }
    
    /**
     * In play, each direction sets both a one-shot move and the held direction; the fire key is
     * ignored while a break animates, and -6 requests the pause menu. In the bonus, gameAction 9
     * or key -5 skips the sweep and takes pendingScore at once, though the level still waits for
     * the brute's animation.
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        if (state == 1) {
            switch (keyCode) {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    heldKey = 1;
                    moveUp = true;
                    break;
                
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    heldKey = 3;
                    moveLeft = true;
                    break;
                
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    heldKey = 4;
                    moveRight = true;
                    break;
                
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    heldKey = 2;
                    moveDown = true;
                    break;
                
                case -5:
                case Canvas.KEY_NUM5:
                    if (!animating)
                        fireRequested = true;
                    break;
                    
                case -6:
                    state = 2;
                    break;
            }
            return;
        }
        if (state == 3 && (gameAction == 9 || keyCode == -5)) {
            probeDone = true;
            score = pendingScore;
        }
    }
    
    /**
     * heldKey clears only when the released key is the one currently held. Example: hold left,
     * then press up (heldKey 1), then release left, and up keeps repeating.
     */
    public final void onKeyReleased(int keyCode, int gameAction) {
        if (state == 1) {
            switch (keyCode) {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    if (heldKey == 1)
                        heldKey = 0;
                        
                    moveUp = false;
                    break;
                
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    if (heldKey == 3)
                        heldKey = 0;
                        
                    moveLeft = false;
                    break;
                
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    if (heldKey == 4)
                        heldKey = 0;
                        
                    moveRight = false;
                    break;
                
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    if (heldKey == 2)
                        heldKey = 0;
                        
                    moveDown = false;
                    break;
            }
        }
    }
}

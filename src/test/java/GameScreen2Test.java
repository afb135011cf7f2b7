import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game's own rules around the board: how a level ends, input and scoring, settling. */
public class GameScreen2Test {
    private GameScreen2 game;
    private int[][] cells;

    @Before
    public void setUp() throws Exception {
        game = new GameScreen2(0, false);
        game.loadLevel();
        game.girlActor = new ActorAnimation(0, 0, 0);
        game.bruteActor = new ActorAnimation(1, 0, 0);
        game.birdActor = new ActorAnimation(2, 0, 0);
        // State 1 is play, the state Phone.game() waits for.
        game.state = 1;
        cells = game.board.cells;
    }

    @After
    public void thaw() {
        // frozen is static, so it is reset here to keep a bonus run in one test from holding the
        // next.
        GameScreen2.frozen = false;
    }

    /** Leaves `pieces` pieces on the board, stacked from the bottom row, no two equal neighbours. */
    private void fill(int pieces) {
        // i runs over the 100 visible cells from the bottom left: i = 0 is (11, 0) and i = 10 is
        // (10, 0).
        for (int i = 0; i < 100; i++) {
            int y = 11 - i / 10, x = i % 10;
            cells[y][x] = i < pieces ? 1 + (x + y) % 2 : 0;
        }
        game.board.applyGravity();
    }

    @Test
    public void theBoardFillingUpOrTheTimeRunningOutEndsTheGame() {
        game.checkLevelEnd();                // full from the start: the target is not reached yet
        assertFalse(game.finished);
        // Filling 79 of the 100 visible cells sets targetReached without ending the level.
        fill(79);
        game.checkLevelEnd();
        assertTrue(game.targetReached);
        // Once the target is reached, a full board ends the game with result 1. Running out of
        // time, below, gives 0.
        fill(100);
        game.checkLevelEnd();
        assertTrue(game.finished);
        assertEquals(1, game.result);

        game.finished = false;
        fill(50);
        game.timeLeft = 0;
        game.checkLevelEnd();
        assertTrue(game.finished);
        assertEquals(0, game.result);
    }

    @Test
    public void underTwentyPercentTheBonusRunsOrTheLastLevelEnds() {
        game.score = 100;
        fill(19);
        game.checkLevelEnd();
        assertFalse(game.finished);
        assertEquals(3, game.state);
        assertTrue(GameScreen2.frozen);
        // 19 pieces leave 81 empty cells at 5 points each, so 100 + 405 = 505 is owed.
        assertEquals(100 + 5 * 81, game.pendingScore);
        // Capped at 1000 steps, so a sweep that never ends fails the test rather than hanging it.
        for (int i = 0; i < 1000 && !game.probeDone; i++) {
            game.advanceProbe();             // the sweep pays the same, cell by empty cell
        }
        assertEquals(game.pendingScore, game.score);

        // Level 19 is shown as 20, since level 1 is titled "2". Under 20% there, the game ends
        // with result 2.
        game.level = 19;
        game.state = 1;
        game.checkLevelEnd();
        assertTrue(game.finished);
        assertEquals(2, game.result);
    }

    /**
     * A press, one update to act on it, then the release.
     */
    private void key(int keyCode) throws Exception {
        game.onKeyPressed(keyCode, 0);
        game.updateState();
        game.onKeyReleased(keyCode, 0);
    }

    @Test
    public void fireScoresTheGroupUnderTheCursor() throws Exception {
        fill(100);
        cells[5][3] = cells[5][4] = cells[6][4] = 3;
        game.cursorRow = 5;
        game.cursorCol = 3;
        key(-5);
        assertEquals(3 * 20, game.score);    // no bonus up to three pieces

        game.cursorRow = 9;
        // 53 is the '5' key, taken as fire just like -5.
        key(53);
        assertEquals(60, game.score);        // a lone piece is no group
        assertEquals(1 + (3 + 9) % 2, cells[9][3]);

        cells[9][2] = cells[9][3];
        game.animating = true;               // no fire while pieces break
        key(-5);
        assertEquals(60, game.score);
        assertTrue(cells[9][3] < 100);
    }

    @Test
    public void theCursorStaysOnTheVisibleBoard() throws Exception {
        game.cursorRow = 2;
        game.cursorCol = 0;
        key(1);     // up
        key(2);     // left
        assertEquals(2, game.cursorRow);
        assertEquals(0, game.cursorCol);
        game.cursorRow = 11;
        game.cursorCol = 9;
        key(56);    // down
        key(54);    // right
        assertEquals(11, game.cursorRow);
        assertEquals(9, game.cursorCol);
        key(50);    // up
        key(52);    // left
        assertEquals(10, game.cursorRow);
        assertEquals(8, game.cursorCol);
    }

    @Test
    public void columnsCloseTowardTheCentre() throws Exception {
        fill(0);
        cells[11][0] = 1;
        game.board.timers[11][0][0] = 2;
        cells[11][9] = 2;
        game.updateState();
        // The left half's piece moves all the way to column 5 in one update, taking its timer
        // along. The right half's moves one column per update.
        assertEquals(1, cells[11][5]);       // the left half closes right at once
        assertEquals(2, game.board.timers[11][5][0]);
        assertEquals(0, cells[11][0]);
        assertEquals(2, cells[11][8]);       // the right half closes left a column a tick
        game.updateState();
        assertEquals(2, cells[11][7]);
    }
}

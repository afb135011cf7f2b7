import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The playfield rules: groups, items, gravity, attacks and item timers. */
public class BoardTest {
    private GameScreen2 session;
    private Board board;
    private int[][] cells;

    @Before
    public void setUp() {
        session = new GameScreen2(0, false);
        // Cells are [row][column], 12 rows by 10. The top two rows are left out of the group
        // search and the fill count.
        board = new Board(12, 10, 6, 0, 2, session);
        cells = board.cells;
    }

    /** Rows 2-11 in a checker pattern of colours 1 and 2: no two equal neighbours. */
    private void checker() {
        for (int y = 2; y < 12; y++) {
            for (int x = 0; x < 10; x++) {
                cells[y][x] = 1 + (x + y) % 2;
            }
        }
    }

    @Test
    public void floodFillMarksAndCountsGroupsAtTheMinimumOnly() {
        checker();
        cells[2][5] = cells[2][6] = 3;
        // A group of two is under the minimum of three, so it counts 0 and leaves its cells
        // unmarked.
        assertEquals(0, board.floodFill(2, 5, 3, 3));
        assertEquals(3, cells[2][5]);
        assertEquals(3, cells[2][6]);

        cells[3][6] = 3;
        cells[1][5] = 3;   // the two top rows are never searched
        // Three joined cells reach the minimum, and each is marked by adding 100.
        assertEquals(3, board.floodFill(2, 5, 3, 3));
        assertEquals(103, cells[2][5]);
        assertEquals(103, cells[2][6]);
        assertEquals(103, cells[3][6]);
        assertEquals(3, cells[1][5]);
    }

    @Test
    public void itemEffects() {
        checker();
        board.timers[5][5][0] = 1;   // bomb: 3x3 and two away in four directions
        // The 3x3 square gives 9 cells and the four cells two away give 4 more: 13 in all. Each is
        // set to 100 and the timer is cleared.
        assertEquals(13, board.triggerEffect(5, 5));
        assertEquals(0, board.timers[5][5][0]);
        assertEquals(100, cells[4][4]);
        assertEquals(100, cells[3][5]);
        assertEquals(100, cells[5][7]);
        // (3, 7) lies outside the pattern, so it keeps its checker colour.
        assertEquals(1 + (3 + 7) % 2, cells[3][7]);

        checker();
        cells[5][5] += 100;            // the item's own piece is marked by the group
        board.timers[5][5][0] = -2;    // a negative timer still acts: all of one colour
        // The checker holds fifty cells of colour 1. With the item's own cell already marked, 49
        // are counted.
        assertEquals(49, board.triggerEffect(5, 5));
        assertEquals(100, cells[5][3]);
        assertEquals(2, cells[5][4]);
        assertEquals(100, cells[9][9]);
        assertEquals(0, board.timers[5][5][0]);

        checker();
        board.timers[5][5][0] = 3;     // column
        // All ten visible rows, 2 to 11, of column 5.
        assertEquals(10, board.triggerEffect(5, 5));
        assertEquals(100, cells[2][5]);
        assertEquals(100, cells[11][5]);
        assertEquals(2, cells[11][4]);

        checker();
        board.timers[5][5][0] = 4;     // row
        assertEquals(10, board.triggerEffect(5, 5));
        assertEquals(100, cells[5][0]);
        assertEquals(1, cells[6][0]);
    }

    @Test
    public void hitCellSetsOffItemsButNoChainWhileAnEffectRuns() {
        checker();
        board.timers[8][3][0] = 4;
        // Hitting a cell that holds a running item sets the item off, so all of row 8 is marked.
        assertEquals(1, board.hitCell(8, 3));
        assertEquals(100, cells[8][9]);   // its row went off

        checker();
        board.timers[5][5][0] = 3;        // column through an item that would clear row 8
        board.timers[8][5][0] = 4;
        // The row item on the column is destroyed but not set off. Row 8 keeps its colours and its
        // timer stays 4.
        assertEquals(10, board.triggerEffect(5, 5));
        assertEquals(1, cells[8][0]);
        assertEquals(4, board.timers[8][5][0]);
        // The destroyed cell counts 0 when hit again.
        assertEquals(0, board.hitCell(8, 5));   // already destroyed
    }

    @Test
    public void gravityFallsAttackPiecesSlowerAndLandsThemAsNormal() {
        cells[9][0] = 2;
        cells[9][1] = -2;
        cells[11][1] = 1;
        board.timers[9][0][0] = 3;
        // After one tick over an empty cell, the piece has not yet moved.
        board.applyGravity();
        assertEquals(2, cells[9][0]);
        board.applyGravity();
        assertEquals(2, cells[10][0]);     // a normal piece falls a row every two ticks
        assertEquals(3, board.timers[10][0][0]);
        assertEquals(0, board.timers[9][0][0]);
        assertEquals(-2, cells[9][1]);
        for (int i = 0; i < 3; i++) {
            board.applyGravity();
        }
        assertEquals(-2, cells[10][1]);    // an attack piece takes five
        board.applyGravity();
        assertEquals(2, cells[10][1]);     // and turns normal on landing
        // Three pieces on the 100 visible cells make 3 percent.
        assertEquals(3, board.fillPercent());

        cells[0][5] = 1;                   // pieces in the two top rows are not counted
        board.applyGravity();
        assertEquals(3, board.fillPercent());
    }

    @Test
    public void attackDropsIntoTheTopRowsOverTheLowestColumns() {
        for (int x = 0; x < 10; x++) {
            // Columns 6 and 7 stand 3 and 5 high and all others 9, so these two are the lowest.
            int height = x == 6 ? 3 : x == 7 ? 5 : 9;
            for (int y = 11; y > 11 - height; y--) {
                cells[y][x] = 1;
            }
        }
        session.level = 4;     // from level 5 on, two to four pieces
        // Placement is random, so this runs twenty rounds, clearing the top rows after each so
        // every attack starts on empty rows.
        for (int i = 0; i < 20; i++) {
            board.attack();
            assertTrue(cells[1][6] < 0 && cells[1][6] >= -6);
            assertTrue(cells[1][7] < 0 && cells[1][7] >= -6);
            for (int y = 0; y < 2; y++) {
                for (int x = 0; x < 10; x++) {
                    assertTrue(x == 6 || x == 7 || cells[y][x] == 0);
                    cells[y][x] = 0;
                }
            }
        }
    }

    @Test
    public void itemTimersRunPositiveThenNegativeThenOff() {
        checker();
        // activate picks an effect from 1 to 4, and one update does not end it.
        board.activate(5, 5);
        int effect = board.timers[5][5][0];
        assertTrue(effect >= 1 && effect <= 4);
        board.updateTimers();
        assertEquals(effect, board.timers[5][5][0]);

        // Lowering field 1 by 10001 ends the current phase: the positive effect turns negative,
        // and the next time it turns off.
        board.timers[5][5][1] -= 10001;
        board.updateTimers();
        assertEquals(-effect, board.timers[5][5][0]);
        board.activate(5, 5);              // no new timer while one runs
        assertEquals(-effect, board.timers[5][5][0]);

        board.timers[5][5][1] -= 10001;
        board.updateTimers();
        assertEquals(0, board.timers[5][5][0]);

        board.timers[6][6][0] = 2;
        cells[6][6] = 0;                   // an empty cell keeps no timer
        board.updateTimers();
        assertEquals(0, board.timers[6][6][0]);
    }
}

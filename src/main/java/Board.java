import java.util.Vector;

/*
 * PUZZLE GAME SIMULATION:
 */
public final class Board {
  /**
   * Values: 0 is empty, 1 to maxValue a normal block, negative an attack block still falling, 100
   * or more a block marked by floodFill or destroyed by hitCell. Rows 0 and 1 are the drop zone
   * for attacks and are left out of matching, timers and counts.
   */
  public int[][]       cells;    /* This matrix simulates the playfield. It contains the number of the square that should be at each position. */

  /**
   * A block moves down one row once its counter reaches 10.
   */
  public int[][]       counts;                 /* Control distance that has been fallen each square. */

  /**
   * Per cell: [effect type, moment in ms]. A positive type is active, a negative one is expiring,
   * and 0 means no timer.
   */
  int[][][]   timers;                      /* Timers that determine action of active blocks. */

  GameScreen2  session;
  int         rows;                       /* Number of lines that make up the field. */
  int         columns;                    /* Number of columns that make up the field. */
  int         maxValue;               /* Range of values that squares can contain (1 to maxValue). */
  int         fillRows;
  int         speed;
  int         filledCount;
  boolean     busy;

  /* Start a controller of puzzle playfield. */
  public Board(int rows, int columns, int maxValue,
           int fillRows, int speed_, GameScreen2 session_) {
    try {
      // Load the images for the game pieces.
      new SpriteSheet("item"); 
    } catch (Exception e) {
    }
    this.rows = rows;
    this.columns = columns;
    this.maxValue = maxValue;
    this.fillRows = fillRows;
    this.speed = speed_;

    this.session = session_;

    // Moments are read from GameScreen2.timers[4], which is restarted just below, so they count
    // from this board's creation.
    timers = new int[this.rows][this.columns][2];

    // Start timers.
    GameScreen2.timers[4].start();

    // Initialize playfield array.
    initGrid();
  }

  /*
   This method creates the matrix that will be the playfield.
   The playfield is created with blocks randomly located in the lowest rows.
   A second matrix with the distances that have been fallen each block is created.
   */
  public final void initGrid() {
    // We create the array of values.
    cells = new int[rows][columns];

    // Fall progress of each block.
    counts = new int[rows][columns];

    // Create initial blocks.
    for (int y = rows - 1; y > rows - fillRows - 1; y--) {
      // Rows rows-1 down to rows-fillRows are filled. For example, rows 12 and fillRows 3 fill
      // rows 11, 10 and 9. fillRows must not exceed rows.
      for (int x = 0; x < columns; x++) {
        cells[y][x] = GameUtil.randomRange(1, maxValue);
      }
    }
  }

  // PLAYFIELD LOGIC

  /* This method corresponds to the action of an attack.
   * It drops between one and four negative blocks into the two top rows,
   * over the columns with fewest blocks. */
  public final void attack() {
    // The chosen cells in rows 0 and 1 are overwritten whatever they held. Their negative values
    // make them fall slowly and turn normal on landing (see applyGravity).
    int attackBlocks;
    int firstColumn;

    // First the number of blocks to drop is chosen.
    if (session.level < 4) {
    attackBlocks = GameUtil.randomRange(1, 3);
  } else {
    attackBlocks = GameUtil.randomRange(2, 4);
  }
    // We create an array with the number of squares in each column of the playfield.
    // It will be used to locate the positions that attack more balance the table.
    int[] columnCounts = countColumns();

    // We are looking for the first column attack. To do this, we scan the array left or right arbitrarily.
    if (GameUtil.randomRange(0, 1) == 0) {
      // Find the column with least blocks.
      firstColumn = 0;

      // An empty column always wins over a non-empty one, and a later empty column replaces an
      // earlier one. Among non-empty columns, strict < keeps the first minimum in scan order.
      // Example counts {3,1,0,1,0}: left to right picks 4, right to left picks 2.
      for (int i = 1; i < columns; i++) {
        if (columnCounts[i] == 0) {
          firstColumn = i;
        } else {
          if (columnCounts[firstColumn] != 0) {
            if (columnCounts[i] < columnCounts[firstColumn]) {
              firstColumn = i;
            }
          }
        }
      }
    } else {
      // Do exactly the same but from right to left.
      firstColumn = columns - 1;

      for (int i = columns - 2; i >= 0; i--) {
        if (columnCounts[i] == 0) {
          firstColumn = i;
        } else {
          if (columnCounts[firstColumn] != 0) {
            if (columnCounts[i] < columnCounts[firstColumn]) {
              firstColumn = i;
            }
          }
        }
      }
    }

    // Locate the second position of attack.
    // Is the column adjacent to the first which has a smaller number of blocks.
    int secondColumn;

    // At least two columns are needed, since secondColumn is always a neighbour of firstColumn. On
    // a tie between both neighbours the right one is taken.
    if (firstColumn - 1< 0) {
      // If out of range, chooses the other.
      secondColumn = firstColumn + 1;
    } else if (firstColumn + 1 >= columns) {
      // It can not be greater than the number of columns.
      secondColumn = firstColumn - 1;
    } else if (columnCounts[firstColumn - 1] < columnCounts[firstColumn + 1]) {
      secondColumn = firstColumn - 1;
    } else {
      // We choose the column most balanced.
      secondColumn = firstColumn + 1;
    }

    // Here we drop the blocks.
    cells[1][firstColumn] = GameUtil.randomRange(-maxValue, -1);

    // With 1 block only the row 1 cell of firstColumn is filled; 2 adds secondColumn; 3 and 4
    // stack blocks in row 0 over them.
    if (attackBlocks >= 2) {
      cells[1][secondColumn] = GameUtil.randomRange(-maxValue, -1);
    }

    if (attackBlocks >= 3) {
      cells[0][firstColumn] = GameUtil.randomRange(-maxValue, -1);
    }

    if (attackBlocks == 4) {
      cells[0][secondColumn] = GameUtil.randomRange(-maxValue, -1);
    }
  }

  /*
   This method activates an item, ie starts your timer operation.
   You can activate an item only if the cell is positive (not empty) and
   has no timer working (it is not working).
   Parameters are the row and column of the item must be activated.
   */
  public final void activate(int row, int col) {
    // Only a cell holding a block, with no timer running (positive or negative), gets a new timer.
    if (cells[row][col] > 0) {
      if (timers[row][col][0] == 0) {
        // Generate timer.
        timers[row][col][0] = GameUtil.randomRange(1, 4);
        timers[row][col][1] = GameScreen2.timers[4].elapsed();
      }
    }
  }

  /*
   * This method updates the status of all active timers blocks.
   * The blocks with two values:
   * 0) Is the effect type (1 to 4); its sign tells the state.
   * 1) It is the moment of the last state change.
   * The system may be in three states depending on time:
   * 1) While less than 10 seconds have passed since activation:
   * Timer value stays positive.
   * 2) After that, the timer value is set negative and the moment is saved again.
   * 3) 10 seconds later, the timer value is set to 0:
   * 0 Means that the item has terminated.
   * Also is checked for empty cells to ensure that has no timers.
   */
  public final void updateTimers() {
    // Calculate the elapsed time for loop.
    int elapsed = GameScreen2.timers[4].elapsed();

    // Rows 0 and 1 are skipped, so timers there neither advance nor clear until the block falls
    // lower.
    for (int y = 2; y < rows; y++) {
      for (int x = 0; x < columns; x++) {
        // Each phase lasts just over 10000 ms. Example: activated at 5000 with type 3, it turns -3
        // at the first check after 15000, then 0 at the first check more than 10000 ms later.
        if ((timers[y][x][0] > 0) && (timers[y][x][1] + 10000 < elapsed)) {
          // Time is up: the value turns negative and the moment is saved.
          timers[y][x][0] *= -1;
          timers[y][x][1] = elapsed;
        } else if ((timers[y][x][0] < 0) &&
                   (timers[y][x][1] + 10000 < elapsed)) {
          // The item has already lived its time, so the timer is reset.
          timers[y][x][0] = 0;
        }

        // Make sure that all timers are turned off if empty.
        if (cells[y][x] == 0) {
          // Only the type is cleared; the moment stays but is ignored while the type is 0.
          timers[y][x][0] = 0;
        }
      }
    }
  }

  /*
   The method uses a flood fill (fill) to find clusters of blocks.
   The method is passed the position y, x and block number to search,
   In addition to the minimum number of blocks for the search is valid.
   The method will explore all four directions (top, bottom, left, right)
   using a queue of pending positions. The result, if greater than or equal
   To the minimum required is a hit. To find it will return the number of blocks.
   The method used is to mark blocks with the < color + 100 > (X + 100). If
   This is not the solution can be turned to the original color.
   * */
  public final int floodFill(int fila, int columna, int color,
                            int minimo) {
    // Starts at -1 because the start cell is counted twice: once from the initial entry, and again
    // when a neighbour marks and re-queues it. Example: two touching cells of one colour give 2;
    // an isolated cell gives 0.
    int golpeados = -1;
    Integer fila_temp = null;
    Integer columna_temp = null;

    // To simplify the code required create two vectors (one for x and one for y).
    Vector vectorX = new Vector();
    Vector vectorY = new Vector();

    vectorX.addElement(new Integer(columna));
    vectorY.addElement(new Integer(fila));

    // Cycle for search
    // This method applies a flood fill to search and mark the blocks.
    // A vector will contain the x position and other values of y
    // Pending search position.
    // The loop is done while there are blocks of the same color pending.
    while (vectorX.size() > 0) {
      // Get and delete the first value in each vector.
      fila_temp = (Integer) vectorY.firstElement();
      columna_temp = (Integer) vectorX.firstElement();
      golpeados++;
      vectorY.removeElementAt(0);
      vectorX.removeElementAt(0);
      fila = fila_temp.intValue();
      columna = columna_temp.intValue();

      // Search and marks blocks of the same color adjacent to the indicated position
      // And add their positions on vectors.
      // We do not check the rows 0 and 1.
      if (fila - 1 >= 2) {
        if (cells[fila - 1][columna] == color) {
          // The +100 mark stops the cell from matching color again, so each cell is queued at most
          // once. Colours must stay below 100 for the mark to be told apart.
          cells[fila - 1][columna] += 100;
          vectorX.addElement(new Integer(columna));
          vectorY.addElement(new Integer(fila - 1));
        }
      }

      if (fila + 1 < rows) {
        if (cells[fila + 1][columna] == color) {
          cells[fila + 1][columna] += 100;
          vectorX.addElement(new Integer(columna));
          vectorY.addElement(new Integer(fila + 1));
        }
      }

      if (columna - 1 >= 0) {
        if (cells[fila][columna - 1] == color) {
          cells[fila][columna - 1] += 100;
          vectorX.addElement(new Integer(columna - 1));
          vectorY.addElement(new Integer(fila));
        }
      }

      if (columna + 1 < columns) {
        if (cells[fila][columna + 1] == color) {
          cells[fila][columna + 1] += 100;
          vectorX.addElement(new Integer(columna + 1));
          vectorY.addElement(new Integer(fila));
        }
      }
    }

    // Once marked all blocks to hit, check if their number is sufficient.
    // If so, we apply the effects of the marked blocks. If not, we restore the color.
    if (golpeados >= minimo) {
      // Apply effects to blocks marked,
      for (int y = 2; y < rows; y++) {
        for (int x = 0; x < columns; x++) {
          // Each marked cell may add the blocks its timer effect destroys.
          if (cells[y][x] >= 100) {
            golpeados += triggerEffect(y, x);
          }
        }
      }
    } else {
      for (int y = 2; y < rows; y++) {
        for (int x = 0; x < columns; x++) {
          // All marks in rows 2 and below are undone, restoring the original colours.
          if (cells[y][x] >= 100) {
            cells[y][x] -= 100;
          }
        }
      }

      golpeados = 0;
    }

    return golpeados;
  }

  /*
   This method is called from floodFill and hitCell and is intended to apply
   Effects of the timer squares. The method returns the number of blocks affected.
   The timer is read without its sign, so a negative timer still acts.
   A value of 0 means that the block has no timer.
   The method executes each of the four possible effects of these blocks:
   1) Bomb: destroys the neighboring blocks (3 x 3) and the blocks two
   squares away up, down, left and right.
   2) Destroys all blocks of the same color as this block.
   3) Destroys all blocks in the column of this block.
   4) Destroys all blocks in the row of this block.
   While an effect runs, hitCell does not trigger further effects.
   * */
  public final int triggerEffect(int row, int col) {
    // busy makes hitCell skip timers while this effect runs, so one effect does not chain into
    // another.
    int golpeados = 0;

    // The indicates that you are executing a block of this method.
    // This way we can avoid the execution of timers too deep.
    busy = true;

    // Remove the sign in case of a negative timer. It still has to act.
    int value = Math.abs(timers[row][col][0]);

    // If your timer is set, apply the effect.
    if (value > 0) {
      // Every case zeroes the timer after running, so an effect fires once.
      switch (value) {
        case 1:

          // Bomb destroys neighboring blocks (3 x 3).
          for (int y = row - 1; y < row + 2; y++) {
            for (int x = col - 1; x < col + 2; x++) {
              // The 3x3 includes this cell; if it is already 100 or more, hitCell counts it as 0.
              // Rows 0 and 1 are never hit.
              if ((y >= 2) & (x >= 0) & (y < rows) &
                  (x < columns)) {
                golpeados += hitCell(y,x);
              }
            }
          }

          // Blocks two squares away.
          // Up, down, left and right.
          // Verify that none is outside the range.

          // At left.
          if (col - 2 >= 0) {
            golpeados += hitCell(row, col - 2);
          }

          // At right. Taking into account the columns.
          if (col + 2 <= columns - 1) {
            golpeados += hitCell(row, col + 2);
          }

          // Above. Taking into account the rows.
          if (row - 2 >= 2) {
            golpeados += hitCell(row - 2, col);
          }

          // Under. Taking into account the rows.
          if (row + 2 <= rows - 1) {
            golpeados += hitCell(row + 2, col);
          }

          // Reset the value to timer.
          timers[row][col][0] = 0;

          break;

        case 2:

          // ERASE
          // Destroy all blocks of same color.
          int color = cells[row][col];
          // Assumes the cell carries the +100 mark, as it does when reached from floodFill's
          // marked scan.
          color -= 100; // Remove the mark to get the original color.

          for (int y = 2; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
              // Is it the same color?
              if (cells[y][x] == color) {
                golpeados += hitCell(y, x);
              }
            }
          }

          // Reset the value to timer.
          timers[row][col][0] = 0;

          break;

        case 3:

          // BAR TO BOTTOM
          // Destroy all blocks in the same column.
          for (int i = rows - 1; i >= 2; i--) {
            // If there are any objects in this place, remove it.
            if ((cells[i][col] > 0) && (cells[i][col] < 100)) {
              // Only unmarked blocks are hit, so cells already at 100 or more are not counted
              // twice.
              golpeados += hitCell(i,col);
            }
          }

          // Reset the value to timer.
          timers[row][col][0] = 0;

          break;

        case 4:

          // HORIZONTAL BAR
          // Destroy all blocks in the same row.
          for (int i = columns - 1; i >= 0; i--) {
            // If there are any objects in this place, remove it.
            if ((cells[row][i] > 0) && (cells[row][i] < 100)) {
              golpeados += hitCell(row, i);
            }
          }

          // Reset the value to timer.
          timers[row][col][0] = 0;

          break;
      }
    }

    busy = false;

    return golpeados;
  }

  /*
    This method destroys a block from the position that is passed by argument.
    If its timer is active and no effect is running, the effect is applied
    before eliminating the block.
    Return value equal to the number of blocks struck (one or zero if the block
    Was empty from the outset).
    * */ 
  public final int hitCell(int y, int x) {
    int golpeados = 0;


    // Empty, attack (negative) and already marked cells count 0.
    if ((cells[y][x] > 0) && (cells[y][x] < 100)) {
      // Is an item is activated, you go now.
      if ((timers[y][x][0] > 0) && !busy) {
        // Runs before the cell is overwritten with 100, while it still holds its own value.
        triggerEffect(y, x);
      }

      // The block is marked as destroyed.
      cells[y][x] = 100;
      golpeados++;
    }

    return golpeados;
  }

  // This method is called cyclically and performs the effect of gravity on the board.
  // We check each column from the bottom until finding a block with an empty
  // space below it; the fall counters of that block and the ones above increase.
  // The method also counts the filled cells of the board.
  public final void applyGravity() {
    // Apply gravity to all columns.
    for (int x = 0; x < columns; x++) {
      // We start at the bottom of the board.
      int y = rows - 1;

      // Each call moves at most one falling group per column: the lowest block with an empty cell
      // under it, plus everything above. An attack block resting on a normal block, or any cell on
      // the bottom row, is made positive; one resting on another attack block stays negative until
      // that one lands.
      while (y >= 0) {
        // If there is a block and the box below empty, we make it fall.
        if ((y < rows - 1) && (cells[y][x] != 0) && (cells[y + 1][x] == 0)) {
          // We sink while we have sufficient remainder. We set the [row, column] in the origin.
          for (int tempY = y; tempY >= 0; tempY--) {
            // Attack blocks (negative) fall slower than normal ones.
            if (cells[y][x] < 0) {
              // The rate is set by the lowest falling cell. Normal blocks gain speed*4 per call,
              // attack blocks speed. Example with speed 2: a normal block moves after 2 calls, an
              // attack block after 5.
              counts[tempY][x] = counts[tempY][x] + speed;
            } else {
              counts[tempY][x] = counts[tempY][x] + (speed << 2);
            }

            // Rows go bottom-up so the cell below is emptied before the one above moves into it.
            // Any excess over 10 is dropped when the counters reset.
            if (counts[tempY][x] >= 10) {
              // The tile is now empty and causes fall block above it.
              cells[tempY + 1][x] = cells[tempY][x];
              // The timer travels with its block.
              timers[tempY + 1][x][0] = timers[tempY][x][0];
              timers[tempY + 1][x][1] = timers[tempY][x][1];
              cells[tempY][x] = 0;
              timers[tempY][x][0] = 0;
              timers[tempY][x][1] = 0;

              // Now we suppose counter to zero.
              counts[tempY + 1][x] = 0;
              counts[tempY][x] = 0;
            }
          }

          // Leaves the rest of this column for the next call.
          break;
        } else if ((((y < rows - 1) && (cells[y][x] < 0) &&
                   (cells[y + 1][x] > 0)) || (y == rows - 1))) {
          // A landed block becomes a normal one.
          cells[y][x] = Math.abs(cells[y][x]);
        } else if (cells[y][x] > 0) {
          counts[y][x] = 0;
        }

        y--;
      }
    }

    // Count the filled cells below the two top rows.
    filledCount = 0;

    // Only rows 2 and below count; marked cells (100 or more) count as filled.
    for (int y = 2; y < rows; y++) {
      for (int x = 0; x < columns; x++) {
        if (cells[y][x] > 0) {
          filledCount++;
        }
      }
    }
  }

  /*
  Checks and creates a matrix with the number of blocks found in each column.
   * */
  public final int[] countColumns() {
    int[] temporal = new int[columns];

    for (int x = 0; x < columns; x++) {
      int cuenta = 0;

      for (int y = rows - 1; y >= 2; y--) {
        // Attack blocks still falling are not counted; marked cells are.
        if (cells[y][x] > 0) {
          cuenta++;
        }
      }

      temporal[x] = cuenta;
    }

    return temporal;
  }

  /*
  Returns a number from 0 to 100 representing the percent of filled cells
  below the two top rows.
  * */
  public final int fillPercent() {
    // Example: rows 12 and columns 6 give 60 cells; 45 filled gives 75. Integer division rounds
    // down. rows must exceed 2.
    return (filledCount * 100) / ((rows - 2) * columns);
  }
}

/*
 * Plays the whole game in the emulator as a player would, pressing keys through Phone and reading
 * menus, game fields and the record store by reflection. The jobs run in name order on one running
 * MIDlet, so each one starts from the state the previous one left. The settings from job02, the
 * scores from job04 and job06 and the language from job08 are checked again after job12 restarts
 * the game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test for each thing the game offers a player, in the order a player meets them,
 * on the game started once as AppLink starts it. Each job after the first-run setup
 * begins and ends at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Phone {

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    /** Picks option i of the main menu, going down to it. */
    static void mainMenu(int i) {
        // The seven options are string table entries 0 to 6. The check after moving down needs the
        // selection to start on option 0.
        MenuScreen m = menu();
        assertEquals(7, options(m).length);
        for (int k = 0; k < i; k++) {
            press(Canvas.DOWN);
        }
        assertEquals(s(i), option(m));
        press(Canvas.FIRE);
    }

    /**
     * Option 0 shows the intro text s(23); fire dismisses it, and game() then waits until
     * GameScreen2 reaches state 1.
     */
    static GameScreen2 newGame() {
        mainMenu(0);
        MenuScreen intro = menu();
        assertEquals(s(23), text(intro));
        press(Canvas.FIRE);
        return game();
    }

    /**
     * GameUtil's static player field; job09 shows it is null once sound is turned off.
     */
    static Player player() {
        return (Player) get(GameUtil.class, "player");
    }

    @Test
    public void job01Start() {
        assertTrue(canvas() instanceof GameScreen);
        assertEquals(176, GameScreen.screenWidth);
        assertEquals(220, GameScreen.screenHeight);
        // logo frames, then the loading box, then the menus
        assertTrue(startStates.indexOf(1) >= 0);
        assertTrue(startStates.indexOf(2) > startStates.indexOf(1));
        assertNotNull(MainCanvas.menu);
        assertNotNull(MainCanvas.girl);
        assertNotNull(MainCanvas.cover);
    }

    @Test
    public void job02FirstRunSetup() throws Exception {
        // mfs.bin imported into store0: the header, then sd.dat with an empty table
        assertEquals("MFS00", new String(record(1), 0, 5));
        // Seventy-two bytes are two setting bytes plus ten entries of seven bytes (three name
        // bytes and an int): 2 + 10 × 7. job06 and job12 read them in this layout.
        assertEquals(72, record(2).length);
        assertArrayEquals(new int[10], HighScores.getScores());

        MenuScreen language = menu();
        // The first language shows only a right arrow. LEFT cannot go past it, and RIGHT moves to
        // English, which has both arrows.
        assertEquals("Castellano >>", option(language));
        press(Canvas.LEFT);
        assertEquals("Castellano >>", option(language));
        press(Canvas.RIGHT);
        assertEquals("<< English >>", option(language));
        press(Canvas.FIRE);

        MenuScreen sound = menu();
        assertEquals("Do you want sound?", text(sound));
        // The language index is stored as soon as the choice is made; English is 1.
        assertEquals(1, HighScores.getLanguage());
        assertTrue(option(sound).startsWith(s(9)));
        press(Canvas.FIRE);
        assertTrue(GameUtil.soundEnabled);
        assertTrue(HighScores.isSoundOn());
    }

    @Test
    public void job03MainMenu() {
        MenuScreen m = menu();
        for (int i = 0; i < 7; i++) {
            assertEquals(s(i), options(m)[i]);
        }
        press(Canvas.DOWN);
        assertEquals(s(1), option(m));
        // From option 1, two UP presses wrap past option 0 to option 6, and one DOWN wraps back to
        // 0.
        press(Canvas.UP);
        press(Canvas.UP);
        assertEquals(s(6), option(m));
        press(Canvas.DOWN);
        assertEquals(s(0), option(m));
    }

    @Test
    public void job04PlayAGame() {
        final GameScreen2 g = newGame();
        // a board of two colours in a checker pattern, with a group of four 3s at the cursor
        int[][] cells = g.board.cells;
        // A checker of two colours with the timers cleared, so the 3s are the only group and no
        // item effect runs.
        for (int y = 2; y < 12; y++) {
            for (int x = 0; x < 10; x++) {
                cells[y][x] = 1 + (x + y) % 2;
                g.board.timers[y][x][0] = 0;
            }
        }
        cells[6][4] = cells[6][5] = cells[7][4] = cells[7][5] = 3;
        g.cursorRow = 6;
        g.cursorCol = 5;
        press(Canvas.FIRE);
        // The ten visible rows hold 100 cells, so removing four pieces leaves progress at 96. The
        // score is 20 per piece plus 40 for a group of four.
        until(() -> g.progress == 96, 5000);
        assertEquals(4 * 20 + 4 * 10, g.getScore());

        // under 20% full: the bonus sweep (skipped with fire), then the next level
        for (int y = 2; y < 11; y++) {
            for (int x = 0; x < 10; x++) {
                cells[y][x] = 0;
            }
        }
        until(() -> g.state == 3, 5000);
        press(Canvas.FIRE);
        int score = g.getScore();
        // The bonus is 5 per empty visible cell. For example, if ten pieces remain, progress is 10
        // and the score is 120 + 5 × 90 = 570.
        assertEquals(120 + 5 * (100 - g.progress), score);
        until(() -> g.level == 1 && g.state == 1, 15000);
        // Level index 1 is shown to the player as level 2.
        assertEquals(s(32) + " 2", g.titleText);

        // time runs out: result 0 and the results text
        g.timeLeft = 0;
        MenuScreen results = menu();
        assertEquals(0, g.result);
        assertEquals(s(24) + s(25) + s(27) + score + s(28) + s(29), text(results));
        press(Canvas.FIRE);
        // Name entry s(20) starts on "AAA", and fire stores that name with the score at rank 1.
        assertEquals(s(20), text(menu()));
        press(Canvas.FIRE);
        assertEquals("AAA", HighScores.getNames()[0]);
        assertEquals(score, HighScores.getScores()[0]);
    }

    @Test
    public void job05Pause() {
        GameScreen2 g = newGame();
        // Key -6 opens the pause menu. Fire on its first option resumes the same game object.
        key(-6);
        MenuScreen pause = menu();
        assertEquals(s(22), text(pause));
        assertArrayEquals(new String[] {s(12), s(3), s(11), s(6)}, options(pause));
        press(Canvas.FIRE);
        assertSame(g, game());

        // Sound asks 16 and restarts the game music, then the pause menu again
        key(-6);
        menu();
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(s(16), text(menu()));
        press(Canvas.FIRE);
        assertEquals(Player.STARTED, player().getState());
        pause = menu();
        assertEquals(s(22), text(pause));

        // Back to the menu: result 3, results without a reason
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        MenuScreen results = menu();
        assertEquals(3, g.result);
        assertEquals(s(24) + s(27) + 0 + s(28) + s(30), text(results));
        press(Canvas.FIRE);

        // Exit: result 4 asks 21; No goes back to the main menu
        g = newGame();
        key(-6);
        menu();
        // UP from the first option wraps to the last one, Exit (result 4). DOWN to the second
        // answer of s(21) leaves to the main menu.
        press(Canvas.UP);
        press(Canvas.FIRE);
        MenuScreen confirm = menu();
        assertEquals(4, g.result);
        assertEquals(s(21), text(confirm));
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(7, options(menu()).length);
    }

    @Test
    public void job06Ranking() throws Exception {
        // rankOf is 1-based, so the entry is read back at index rank - 1.
        int rank = HighScores.rankOf(300);
        GameScreen2 g = newGame();
        g.score = 300;
        g.timeLeft = 0;
        assertTrue(text(menu()).endsWith(s(29)));
        press(Canvas.FIRE);

        MenuScreen name = menu();
        // DOWN moves a letter forward and UP from A wraps to 0, the last symbol. LEFT and RIGHT
        // move between the three places and stop at the ends. Traced: B, 0, B, then the first
        // letter becomes C, giving "C0B".
        press(Canvas.DOWN);   // B
        press(Canvas.RIGHT);
        press(Canvas.UP);     // wraps from A to the last letter, 0
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);  // stays on the third letter
        press(Canvas.DOWN);   // B
        press(Canvas.LEFT);
        press(Canvas.LEFT);
        press(Canvas.LEFT);   // stays on the first letter
        press(Canvas.DOWN);   // C
        assertEquals("C0B", name.getPinText());
        press(Canvas.FIRE);
        menu();

        assertEquals("C0B", HighScores.getNames()[rank - 1]);
        assertEquals(300, HighScores.getScores()[rank - 1]);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record(2)));
        // Skips the two setting bytes and seven bytes for each entry above; each name is three
        // single-byte characters followed by a big-endian int.
        saved.skipBytes(2 + 7 * (rank - 1));
        assertEquals("C0B", "" + (char) saved.read() + (char) saved.read() + (char) saved.read());
        assertEquals(300, saved.readInt());

        // the table stays in order and keeps the ten best
        for (int score = 10; score <= 100; score += 10) {
            // Ten names T1X to T9X and T0X for the scores 10 to 100. They push out the lowest
            // entries, and 1000 goes to the top.
            HighScores.addScore("T" + score / 10 % 10 + "X", score);
        }
        HighScores.addScore("\u00d1OZ", 1000);
        int[] scores = HighScores.getScores();
        assertEquals(1000, scores[0]);
        assertEquals("\u00d1OZ", HighScores.getNames()[0]);
        for (int i = 1; i < 10; i++) {
            assertTrue(scores[i - 1] >= scores[i]);
        }
        // A score equal to the tenth entry does not rank, and adding it leaves the table
        // unchanged.
        assertEquals(-1, HighScores.rankOf(scores[9]));
        HighScores.addScore("LOW", scores[9]);
        assertArrayEquals(scores, HighScores.getScores());
    }

    @Test
    public void job07HighScores() {
        mainMenu(1);
        MenuScreen m = menu();
        StringBuffer lines = new StringBuffer(s(17));
        // The text is s(17) followed by "NAME score~" for each entry, up to the first zero score.
        for (int i = 0; i < 10 && HighScores.getScores()[i] != 0; i++) {
            lines.append(HighScores.getNames()[i]).append(' ').append(HighScores.getScores()[i]).append('~');
        }
        assertEquals(lines.toString(), text(m));
        assertEquals(s(11), option(m));
        press(Canvas.FIRE);
    }

    @Test
    public void job08Options() {
        mainMenu(2);
        MenuScreen m = menu();
        assertEquals(s(15), text(m));
        assertArrayEquals(new String[] {"Castellano", "English", "Fran\u00e7ais"}, options(m));
        // Two DOWN presses select Français, which is stored as language 2 and changes the strings
        // at once: option 0 becomes "Jouer".
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(2, HighScores.getLanguage());
        assertEquals("Jouer", options(menu())[0]);
    }

    @Test
    public void job09Sound() {
        mainMenu(3);
        MenuScreen m = menu();
        assertEquals(s(16), text(m));
        assertArrayEquals(new String[] {s(7), s(8)}, options(m));
        // The second answer, s(8), turns sound off in memory and in the store and drops the
        // player.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertFalse(GameUtil.soundEnabled);
        assertFalse(HighScores.isSoundOn());
        assertNull(player());

        mainMenu(3);
        menu();
        // The first answer, s(7), creates a MIDI player and starts it.
        press(Canvas.FIRE);
        assertTrue(GameUtil.soundEnabled);
        assertEquals("audio/midi", player().getContentType());
        assertEquals(Player.STARTED, player().getState());
        menu();
    }

    @Test
    public void job10Instructions() {
        mainMenu(4);
        MenuScreen m = menu();
        assertEquals(s(18), text(m));
        // The page count and page index are private fields of the menu. LEFT stops at page 0 and
        // RIGHT stops at pages - 1.
        int pages = (Integer) get(m, "pageCount");
        assertTrue(pages > 1);
        press(Canvas.LEFT);
        assertEquals(0, get(m, "pageIndex"));
        press(Canvas.RIGHT);
        assertEquals(1, get(m, "pageIndex"));
        for (int i = 0; i < pages; i++) {
            press(Canvas.RIGHT);
        }
        assertEquals(pages - 1, get(m, "pageIndex"));
        press(Canvas.LEFT);
        assertEquals(pages - 2, get(m, "pageIndex"));
        press(Canvas.FIRE);
    }

    @Test
    public void job11About() {
        mainMenu(5);
        MenuScreen m = menu();
        // VERSION comes from the MIDlet-Version that Phone.boot writes into the JAD; "~" starts a
        // new line.
        assertEquals(s(19) + " " + VERSION + "~" + s(34), text(m));
        press(Canvas.FIRE);
    }

    @Test
    public void job12ExitAndStartAgain() throws Exception {
        // Copies of the table, to compare after the restart.
        String[] names = HighScores.getNames().clone();
        int[] scores = HighScores.getScores().clone();
        mainMenu(6);
        MenuScreen m = menu();
        assertEquals(s(21), text(m));
        assertArrayEquals(new String[] {s(7), s(8)}, options(m));
        press(Canvas.FIRE);
        // Confirming Exit shows MainCanvas once more and then empties the scene stack.
        until(() -> top() instanceof MainCanvas && top().isActive(), 5000);   // the last logo frame
        until(() -> top() == null, 5000);
        byte[] saved = record(2);
        // The setting bytes hold language 2 (French, from job08) and sound 1 (on, from job09).
        assertEquals(2, saved[0]);
        assertEquals(1, saved[1]);

        restart();
        // With a language already stored, the start skips the language menu and asks about sound
        // in French.
        assertEquals(s(16), text(menu()));   // no language choice: straight to sound
        press(Canvas.FIRE);
        assertEquals("Jouer", options(menu())[0]);
        assertArrayEquals(names, HighScores.getNames());
        assertArrayEquals(scores, HighScores.getScores());
        mainMenu(1);
        // The non-ASCII name from job06 has survived the store and the restart.
        assertTrue(text(menu()).contains("\u00d1OZ 1000~"));
        press(Canvas.FIRE);
        menu();
    }
}

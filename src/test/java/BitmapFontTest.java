import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Line breaking and text height of the game's bitmap font. */
public class BitmapFontTest extends Phone {

    @BeforeClass
    public static void host() throws Exception {
        boot();
    }

    @Before
    public void small() {
        // The running scenes select their own fonts as they draw, so they are held while "fs" is
        // measured.
        hold();
        BitmapFont.selectFont("fs");
    }

    @After
    public void resume() {
        release();
    }

    @Test
    public void wrapTextBreaksAtTheLastSpaceThatFits() {
        // This is exactly the width of "aaa bbb", so two words fit on a line. One pixel less
        // breaks after every word. '^' marks each break.
        int width = BitmapFont.stringWidth("aaa bbb");
        assertEquals("aaa bbb^ccc", BitmapFont.wrapText("aaa bbb ccc", width));
        assertEquals("aaa^bbb^ccc", BitmapFont.wrapText("aaa bbb ccc", width - 1));
        // a line break starts the count again; a word wider than the box stays whole
        assertEquals("aaa bbb^ccc~dd ee", BitmapFont.wrapText("aaa bbb ccc~dd ee", width));
        assertEquals("aaaaaaaaaaaa", BitmapFont.wrapText("aaaaaaaaaaaa", width));
    }

    @Test
    public void textHeightCountsLines() {
        int line = BitmapFont.lineHeight();
        // A trailing '~' adds no line.
        assertEquals(line, BitmapFont.textHeight("HIGH SCORES~"));
        assertEquals(2 * line, BitmapFont.textHeight("aaa^bbb"));
        assertEquals(3 * line, BitmapFont.textHeight("a~b~c"));
    }
}

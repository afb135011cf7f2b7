/*
 * Samples GameUtil.randomRange 1000 times over a positive and a negative range. It checks that
 * both bounds are inclusive and that each value from 1 to 4 turns up at least once.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The random numbers behind piece colours, items and attacks. */
public class GameUtilTest {

    @Test
    public void randomRangeStaysWithinItsBoundsAndReachesThem() {
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 1000; i++) {
            int up = GameUtil.randomRange(1, 4);
            int down = GameUtil.randomRange(-4, -1);
            assertTrue(up >= 1 && up <= 4);
            assertTrue(down >= -4 && down <= -1);
            seen[up - 1] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
    }
}

/*
 * Tests GameScreen's key handling and scene stack with the Keys scene. A key sent to the canvas
 * reaches only an active top scene, as a key code plus a game action mapped from it. A scene whose
 * run() throws is taken off the stack again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas's key mapping and its scene stack. */
public class GameScreenTest extends Phone {

    @BeforeClass
    public static void host() throws Exception {
        boot();
    }

    /** A scene that keeps the last key it was given. */
    static class Keys extends GameScene {
        /**
         * Integer.MIN_VALUE shows that onKeyPressed was never called, since 0 is itself a possible
         * mapped result.
         */
        int key = Integer.MIN_VALUE, action = Integer.MIN_VALUE;

        /**
         * Always fails, so that enter() can be checked for undoing its push.
         */
        protected void run() throws Exception {
            throw new Exception("load failed");
        }

        protected void render(Graphics g, boolean needRedraw) {
        }

        protected void onKeyPressed(int keyCode, int gameAction) {
            key = keyCode;
            action = gameAction;
        }
    }

    private static void assertKey(Keys scene, int keyCode, int key, int action) {
        canvas().keyPressed(keyCode);
        assertEquals(key, scene.key);
        assertEquals(action, scene.action);
    }

    @Test
    public void keysReachTheTopSceneMapped() {
        Keys scene = new Keys();
        GameScreen.push(scene);
        try {
            canvas().keyPressed(Canvas.KEY_NUM2);
            assertEquals(Integer.MIN_VALUE, scene.key);   // not while inactive
            scene.active = true;
            assertKey(scene, Canvas.KEY_NUM2, Canvas.KEY_NUM2, 1);
            assertKey(scene, Canvas.KEY_NUM5, Canvas.KEY_NUM5, 9);
            assertKey(scene, Canvas.KEY_NUM9, Canvas.KEY_NUM9, 8);
            // Device direction keys reach the scene with the Canvas constant as the key code, and
            // UP shares action 1 with key 2.
            assertKey(scene, canvas().getKeyCode(Canvas.UP), Canvas.UP, 1);
            assertKey(scene, canvas().getKeyCode(Canvas.RIGHT), Canvas.RIGHT, 4);
            assertKey(scene, canvas().getKeyCode(Canvas.FIRE), -5, 0);
            assertKey(scene, -6, -6, 0);
            assertKey(scene, Canvas.KEY_POUND, Canvas.KEY_POUND, 0);
            // An unmapped code reaches the scene as key 0 and action 0.
            assertKey(scene, 1000, 0, 0);
        } finally {
            // Popping in finally leaves the shared stack as the other test classes in the same JVM
            // expect it.
            GameScreen.pop();
        }
    }

    @Test
    public void aSceneLeavesTheStackWhenItsLoadFails() {
        GameScene below = top();
        try {
            new Keys().enter();
            fail();
        } catch (Exception e) {
            assertEquals("load failed", e.getMessage());
        }
        assertSame(below, top());
    }
}

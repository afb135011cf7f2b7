/*
 * Checks ActorAnimation on the booted emulator host. Frames do not move while the actor is hidden.
 * A held step stops on its last frame and a wrapping step returns to frame 0, and both set
 * isFinished. Once a step is finished, update() moves to a next step that depends on the
 * constructor's first argument.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Frame sequencing, and the steps the girl, brute and bird lead on to. */
public class ActorAnimationTest {

    @BeforeClass
    public static void host() throws Exception {
        Phone.boot();
    }

    @Test
    public void framesWrapOrHoldTheLastAndDrawOnlyWhenVisible() throws Exception {
        ActorAnimation bird = new ActorAnimation(2, 10, 10);
        bird.sheet = new SpriteSheet("bird.ibs");
        Image screen = Image.createImage(20, 20);
        bird.playStep(1, true, false);       // five frames, held at the end
        for (int i = 0; i < 4; i++) {
            bird.draw(screen.getGraphics());
        }
        // Four draws while invisible leave the index at 0, so draw() advances a frame only when
        // the actor is visible.
        assertEquals(0, bird.frameIndex);    // nothing drawn nor advanced while hidden
        bird.visible = true;
        for (int i = 0; i < 4; i++) {
            bird.draw(screen.getGraphics());
        }
        assertFalse(bird.isFinished());
        bird.draw(screen.getGraphics());
        // With frames 0 to 4, four draws reach frame 4; the fifth draw, made on the last frame,
        // stays there and sets finished.
        assertTrue(bird.isFinished());
        assertEquals(4, bird.frameIndex);

        bird.playStep(2, true, true);        // eight frames, wrapping
        for (int i = 0; i < 8; i++) {
            bird.draw(screen.getGraphics());
        }
        // Eight draws of eight frames wrap back to 0 and also count as finished.
        assertTrue(bird.isFinished());
        assertEquals(0, bird.frameIndex);
    }

    /**
     * Forces the current step to end so that update() moves on; getStep() then reports the step it
     * chose.
     */
    private static int next(ActorAnimation actor, int step) {
        actor.playStep(step, true, false);
        actor.finished = true;
        actor.update();
        return actor.getStep();
    }

    @Test
    public void finishedStepsLeadOn() {
        assertEquals(0, next(new ActorAnimation(0, 0, 0), 3));
        ActorAnimation brute = new ActorAnimation(1, 0, 0);
        assertEquals(2, next(brute, 1));
        assertEquals(2, next(brute, 3));
        assertEquals(9, next(brute, 4));
        assertEquals(2, next(brute, 5));
        assertEquals(7, next(brute, 6));
        assertEquals(2, next(new ActorAnimation(2, 0, 0), 1));
    }
}

import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Utility class for common game operations.
 * <p>
 * Provides:
 * <ul>
 *   <li>Fast linear congruential random number generation</li>
 *   <li>Resource access via classpath</li>
 *   <li>Sound enable/disable control</li>
 *   <li>MIDI playback with safe resource management</li>
 * </ul>
 * </p>
 */
public final class GameUtil {

    // =========================================================================
    //  Static State
    // =========================================================================
    private static int seed = (int) System.currentTimeMillis();
    /**
     * Assigning this field directly skips the stopMusic call that setSoundEnabled makes.
     */
    public static boolean soundEnabled = true;
    private static Player player = null;

    // =========================================================================
    //  Resource Access
    // =========================================================================
    /**
     * Opens a resource from the JAR (classpath root).
     *
     * @param resource Resource name (e.g. "data.bin")
     * @return DataInputStream for reading
     */
    public final static DataInputStream openResource(String resource) {
        // The leading slash resolves the name from the JAR root. A missing resource yields a null
        // stream, so the failure appears at the first read rather than here.
        return new DataInputStream(AppLink.app.getClass().getResourceAsStream("/" + resource));
    }

    // =========================================================================
    //  Random Number Generation
    // =========================================================================
    /**
     * Generates a pseudo-random number using a simple LCG.
     * <p>
     * Formula: seed = (seed * 214014 + 2531011) % 701239857
     * Not cryptographically secure.
     * </p>
     *
     * @return Next random value (may be negative)
     */
    public final static int nextRandom() {
        // The int product overflows and wraps without error, and % keeps the sign of the dividend,
        // so results lie strictly between -701239857 and 701239857.
        seed = (seed * 214014 + 2531011) % 701239857;
        return seed;
    }

    public final static int randomRange(int min, int max) {
        // Both ends are inclusive. max must be at least min, and max equal to min - 1 divides by
        // zero. Negative remainders are mirrored: for (0, 100) a remainder of -37 gives 37, so 0
        // is reached only from a zero remainder.
        int res = nextRandom() % (max - min + 1);
        if (res < 0) {
            return min - res;
        } else {
            return min + res;
        }
    }

    // =========================================================================
    //  Sound Control
    // =========================================================================
    /**
     * Enables or disables sound globally.
     * Stops current music if disabled.
     *
     * @param enabled true to enable sound
     */
    public final static void setSoundEnabled(boolean enabled) {
        // Music is stopped before the flag changes. Enabling sound does not restart anything.
        if (!enabled) {
            stopMusic();
        }
        soundEnabled = enabled;
    }

    // =========================================================================
    //  MIDI Playback
    // =========================================================================
    /**
     * Plays a MIDI file from the resource bundle.
     * <p>
     * Stops any currently playing music first.
     * </p>
     *
     * @param name Resource name without the ".mid" extension
     * @param loop If true, loops indefinitely
     */
    public final static void playMusic(String name, boolean loop) {
        if (soundEnabled) {
            // Only one player is kept at a time, and the previous one is released first.
            stopMusic();
            try {
                DataInputStream inputStream = openResource(name + ".mid");
                player = Manager.createPlayer(inputStream, "audio/midi");
                if (loop) {
                    player.setLoopCount(-1);
                }
                // If start throws, player still holds the created player, and the next stopMusic
                // releases it.
                player.start();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Stops and closes the currently playing MIDI player, if any.
     */
    public final static void stopMusic() {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
                // Reached only if stop, deallocate and close all succeed. Otherwise the reference
                // stays, and the next call tries again.
                player = null;
            } catch (Exception exception) {
            }
        }
    }
}

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game run in MicroEmulator without a window (org.microemu.app.Headless), once for the
 * whole test JVM, with the MIDlet loaded by the test's own class loader so that the tests
 * see its classes. Keys go to the game's canvas as the host sends them.
 */
abstract class Phone {
    /**
     * Written into the JAD as MIDlet-Version and read back on the About screen.
     */
    static final String VERSION = "9.8.7";
    /** MainCanvas states seen while the game started. */
    static final List<Integer> startStates = new ArrayList<Integer>();
    private static boolean booted;

    static synchronized void boot() throws Exception {
        // Several test classes call boot(), but the emulator can start only once per JVM.
        if (booted) {
            return;
        }
        booted = true;
        // A minimal JAD carrying just the name and version the game reads.
        File jad = File.createTempFile("puzzle", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Puzzle\nMIDlet-Version: " + VERSION + "\n");
        w.close();
        // The system class loader gives the MIDlet the same classes the tests use, so static
        // fields and casts match.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "AppLink"});
        watchStart();
    }

    /** Starts the MIDlet again in the same host, with its record stores kept. */
    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        watchStart();
    }

    private static void watchStart() {
        // Records each change of MainCanvas state once, and stops when a menu takes keys. The
        // first run can take up to 40 s.
        startStates.clear();
        until(() -> {
            GameScene s = top();
            if (s instanceof MainCanvas) {
                int state = ((MainCanvas) s).state;
                if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != state) {
                    startStates.add(state);
                }
            }
            return running(s);
        }, 40000);
    }

    static void until(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            // Thrown as AssertionError, so a stalled game shows up as a test failure.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            sleep(30);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            // getDeclaredField finds only fields declared on that exact class, not inherited ones.
            // Passing a Class reads a static field.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The scene on top of GameScreen's stack, or null. */
    static GameScene top() {
        GameScene[] stack = (GameScene[]) get(GameScreen.class, "sceneStack");
        int size = (Integer) get(GameScreen.class, "stackSize");
        return size == 0 ? null : stack[size - 1];
    }

    private static boolean running(GameScene s) {
        // A MenuScreen in state 1 is taking keys.
        return s instanceof MenuScreen && (Integer) get(s, "state") == 1;
    }

    /** Waits for a menu, text or name entry to be up and taking keys. */
    static MenuScreen menu() {
        until(() -> running(top()), 10000);
        return (MenuScreen) top();
    }

    /** Waits for the game itself to be up and playing (state 1). */
    static GameScreen2 game() {
        until(() -> top() instanceof GameScreen2 && ((GameScreen2) top()).state == 1, 10000);
        return (GameScreen2) top();
    }

    private static final List<GameScene> held = new ArrayList<GameScene>();

    /** Stops the game drawing (its scenes select fonts as they draw) until release(). */
    static void hold() {
        GameScene[] stack = (GameScene[]) get(GameScreen.class, "sceneStack");
        // Only scenes active now are recorded, so release() wakes exactly those.
        for (int i = 0; stack[i] != null; i++) {
            if (stack[i].active) {
                stack[i].active = false;
                held.add(stack[i]);
            }
        }
        // The wait gives a frame already being drawn time to end.
        sleep(100);
    }

    static void release() {
        for (GameScene s : held) {
            s.active = true;
        }
        held.clear();
    }

    static String text(MenuScreen m) {
        return (String) get(m, "text");
    }

    static String[] options(MenuScreen m) {
        return (String[]) get(m, "options");
    }

    static String option(MenuScreen m) {
        return options(m)[m.getSelected()];
    }

    static String s(int i) {
        return BitmapFont.getString(i);
    }

    static GameScreen canvas() {
        return (GameScreen) Display.getDisplay(AppLink.app).getCurrent();
    }

    /** Presses and releases a key as a person would, held for more than one game tick. */
    static void key(int keyCode) {
        GameScreen c = canvas();
        c.keyPressed(keyCode);
        // Held for 100 ms, longer than a game tick, and followed by 350 ms so the game acts before
        // the next key.
        sleep(100);
        c.keyReleased(keyCode);
        sleep(350);
    }

    /** Presses the device's key for a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    static void press(int gameAction) {
        key(canvas().getKeyCode(gameAction));
    }

    /** A record of the game's store "store0", read as the host keeps it. */
    static byte[] record(int id) throws Exception {
        // false means the store must already exist. Record ids start at 1.
        return RecordStore.openRecordStore("store0", false).getRecord(id);
    }
}

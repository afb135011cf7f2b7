import javax.microedition.midlet.MIDlet;

/**
 * Entry point for the MIDlet: shows the game screen and
 * starts the main thread on the first start.
 */
public class AppLink extends MIDlet implements Runnable {
    private boolean started;

    public static AppLink app;

    public AppLink() {
        // Static handle read by GameScreen.show and GameUtil.openResource, so the MIDlet must be
        // constructed before either is used.
        app = this;
    }

    /**
     * Called by the platform on start or resume.
     * Ensures the game canvas is visible and launches the
     * main thread if it has not been started yet.
     */
    public final void startApp() {
        try {
            GameScreen.show();
            // startApp runs again on every resume. The flag limits the main thread to one, while
            // show() still reclaims the display.
            if (!started) {
                started = true;
                Thread game = new Thread(this);
                game.start();
            }
        } catch (Exception e) {
            notifyDestroyed();
        }
    }

    public final void pauseApp() {
        
    }

    /**
     * Required by the MIDlet contract; does nothing.
     */
    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Main thread entry point.
     * Creates the main scene and enters it.
     * Prints any exception and notifies the platform
     * that the MIDlet is ready to terminate.
     */
    final public void run() {
        try {
            // Create and enter the main scene
            new MainCanvas().enter();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached whether the main scene returns or throws, so leaving it always ends the MIDlet.
        notifyDestroyed();
    }
}

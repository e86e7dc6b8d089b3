/** Static runtime: the game thread that runs update and paint, the screen size, quitting and sound players. */
public final class Engine implements Runnable {
    static final class State {
        boolean running;
        boolean exiting;
    }

    static final State state = new State();
    static boolean exitRequested;
    /**
     * Set to ask for a frame and cleared by the game thread. It is volatile so the loop sees
     * changes from other threads.
     */
    static volatile boolean repaintRequested;
    static int screenWidth;
    static int screenHeight;
    /**
     * Cleared by destroyApp to end run. It is set before the thread starts so the loop does not
     * exit at once, and sizeChanged checks it.
     */
    static volatile boolean looping;

    private Engine() {
    }

    static void start() {
        looping = true;
        new Thread(new Engine()).start();
    }

    public void run() {
        while (looping) {
            GameScreen2.instance.update();
            if (repaintRequested) {
                // Cleared before painting, so a request made during paint is kept for the next
                // pass.
                repaintRequested = false;
                GameScreen2.instance.paint();
                // Forces the canvas to copy the buffer to the screen now instead of waiting.
                tickEngine();
            }
            Thread.yield();
        }
    }

    static void flush() {
        PlatformMIDlet.instance.destroyApp(true);
    }

    static void tickEngine() {
        GameScreen2.instance.repaint();
        GameScreen2.instance.serviceRepaints();
    }

    static SoundPlayer createPlayer(int mode, byte[] data) {
        // A negative mode gives a player without data, which stays silent.
        return new SoundPlayer(mode < 0 ? null : data);
    }
}

/**
 * Abstract base for game screens: subclasses supply update, paint, overlay and finish hooks, while
 * this class keeps static input and phase state that all screens share. Key presses and releases
 * become bit masks in currentMask and heldMask. Each tick() runs update, counts the tick and,
 * unless dirty is set, steps a timed phase sequence, passes any pending phase to ChannelSelector,
 * repaints, and sleeps to pace frames at about 83 time units. saveState sets dirty to suspend that
 * timing work, and restoreState clears it again.
 */
public abstract class BaseScreen {

    static int keyState;
    private static int savedStatic;
    public static int tickCount;
    private int savedState;
    static int currentMask; // current frame's button mask
    static int heldMask; // buttons currently held
    static int pressTime;
    static int repeatCount;
    static int mode;
    static int lastAction;
    static boolean paused = false;
    static int resultCode; // nonzero makes tick() report true
    static boolean dirty; // suspends the timing work in tick()
    static byte defaultPhase;
    static byte phase;
    static int nextPhase;
    static int lastPhase;

    // phase sequence, stepped through by phaseIndex
    static byte[] phaseLengths = { 5, 25, 25, 24 };
    /**
     * Minimum time, in Engine.currentTime units, to stay in a phase, indexed by phase value;
     * phaseLengths entries such as 25 index this 27-entry table.
     */
    private static int[] thresholds = {
            0, 0, 0, 0, // indices 0-3
            2040, 1901, 810, 462, 745, 424, 837, 694,
            413, 1925, 1442, 1486, 1019, 1948, 1971,
            369, 1937, 1971, 745, 1086, 1521, 1933, 276
    };

    static byte phaseIndex;
    private static long phaseStartTime;
    private static long lastTime;

    final int width = GameData.screenWidth;
    final int halfWidth = width / 2;
    final int height = GameData.screenHeight;
    final int halfHeight = height / 2;

    protected Renderer renderer;
    private long frameStart;

    public static void resetInput() {
        heldMask = 0;
        currentMask = 0;
        pressTime = 0;
        repeatCount = 0;
        lastAction = 0;
    }

    /**
     * Key 15 clears all input and suspends tick timing instead of mapping to a bit; an unmapped
     * key clears currentMask and leaves heldMask unchanged.
     */
    public final void press(int key) {
        if (key == 15) {
            dirty = true;
            resetInput();
            return;
        }
        currentMask = keyToMask(key);
        heldMask |= currentMask;
    }

    /**
     * Clears only this key's bit, so other held buttons stay set.
     */
    public final void release(int key) {
        int mask = keyToMask(key);
        heldMask &= ~mask;
        pressTime = 0;
    }

    /**
     * Each of bits 2, 32, 8, 16 and 4 has two key codes, bit 64 has only key 1, and every other
     * key gives 0.
     */
    private static int keyToMask(int key) {
        switch (key) {
            case 6:
            case 16:
                return 2;
            case 9:
            case 18:
                return 32;
            case 7:
            case 20:
                return 8;
            case 3:
            case 17:
                return 16;
            case 5:
            case 19:
                return 4;
            case 1:
                return 64;
            default:
                return 0;
        }
    }

    protected final void saveState() {
        dirty = true;
        resetInput();
        // Copies the shared static value into this instance so restoreState can put it back.
        savedState = savedStatic;
    }

    protected final void restoreState() {
        resetInput();
        savedStatic = savedState;
        int now = (int) Engine.currentTime();
        dirty = false;
        // Flag 0 queues defaultPhase; otherwise -1 means no phase is pending.
        if (GameData.checkFlag((byte) 0)) {
            nextPhase = defaultPhase;
        } else {
            GameData.checkFlag((byte) 1);
            nextPhase = -1;
        }
    }

    public abstract void update();

    public final boolean tick() {
        update();
        tickCount++;
        if (!dirty) {
            // Trace: phase starts at 0 with threshold 0, so the first step goes to phase 5 and
            // phaseIndex 1; after more than 1901 units it goes to 25, and so on; at phaseIndex 4
            // phase becomes -1 and phaseIndex 5 stops further steps.
            if (phaseIndex <= phaseLengths.length) {
                if (GameData.checkFlag((byte) 1)) {
                    long now = Engine.currentTime();
                    long elapsed = now - phaseStartTime;
                    if (elapsed > thresholds[phase]) {
                        if (phaseIndex >= phaseLengths.length) {
                            phase = -1;
                        } else {
                            phase = phaseLengths[phaseIndex];
                        }
                        phaseIndex++;
                        phaseStartTime = now;
                        nextPhase = phase;
                    }
                } else if (lastPhase == 4) {
                    nextPhase = -1;
                }
            }
            if (nextPhase != -1) {
                long now = Engine.currentTime();
                // A pending phase is applied if none has run yet, if it is not later than the
                // current one, or once the current phase's threshold has passed since the last
                // switch; otherwise it waits for a later tick.
                if (lastPhase < 0 || nextPhase <= lastPhase || now - lastTime >= thresholds[lastPhase]) {
                    lastTime = now;
                    lastPhase = nextPhase;
                    ChannelSelector.selectChannel(nextPhase);
                    nextPhase = -1;
                }
            }
            Engine.repaintNow();
            // Frame time left out of 83 since frameStart; when the frame overran, sleep(0) still
            // yields.
            int remaining = 83 - ((int) (Engine.currentTime() - frameStart));
            if (remaining > 0) {
                Engine.sleep(Math.min(83, remaining));
            } else {
                Engine.sleep(0);
            }
            frameStart = Engine.currentTime();
        }
        // True once setResult stored a nonzero code, even when dirty skipped the timing work.
        return resultCode != 0;
    }

    public final void handleInput() {
        paint(Engine.getGraphics());
    }

    protected abstract void paint(Painter canvas);

    public abstract void paintOverlay(Painter g, boolean fullScreen, boolean dim);

    public static void setResult(int code) {
        resultCode = code;
    }

    public void reset() {
        resultCode = 0;
        int t = (int) Engine.currentTime();
        savedState = 0;
        savedStatic = 0;
        tickCount = 0;
    }

    public void onKey(int key) {
    }

    public abstract boolean isFinished();

    public abstract void onFinish();

    /**
     * The subclass hook runs before ScreenManager is told the screen is done.
     */
    public final void finish() {
        onFinish();
        ScreenManager.onScreenFinished();
    }
}

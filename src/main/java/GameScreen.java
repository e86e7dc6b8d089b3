/**
 * Base for a screen driven by the game loop: each tick runs the subclass's update, counts the
 * frame and, while not paused, plays any queued music, requests a repaint and sleeps to keep
 * frames about 83 ms apart. Presses and releases are folded into the static keyBits mask through
 * keyBitFor. Because the fields are static, key state, exitCode and paused are shared by every
 * screen and persist until resetKeys or reset clears them.
 */
public abstract class GameScreen {
	static int pendingKey;
	private static int savedFlags;
	public static int frameCount;
	private int flags;
	static int currentKeyBit;
	static int keyBits;
	static int lastKey;
	static int heldKeys;
	static int pressCount;
	static int repeatCount;
	static boolean initialized = false;
	static int exitCode;
	static boolean paused;
	static byte soundId;
	static byte levelNumber;
	private static int savedSoundId;
	static int raceMusicSlot;
	final int screenWidth = GameScreen2.width;
	final int halfWidth = screenWidth / 2;
	final int screenHeight = GameScreen2.height;
	final int halfHeight = screenHeight / 2;
	protected Display canvas;
	static long lastTime;

	public static void resetKeys() {
		keyBits = 0;
		currentKeyBit = 0;
		lastKey = 0;
		heldKeys = 0;
		repeatCount = 0;
	}

	/**
	 * Key 15 pauses and clears all key state instead of setting a bit. An unmapped key yields bit
	 * 0, so the OR leaves keyBits unchanged.
	 */
	public final void pressKey(int key) {
		if (key == 15) {
			paused = true;
			resetKeys();
			return;
		}
		currentKeyBit = keyBitFor(key);
		keyBits |= currentKeyBit;
	}

	public final void releaseKey(int key) {
		int bit = keyBitFor(key);
		keyBits &= ~bit;
		lastKey = 0;
	}

	/**
	 * Pairs of codes share one bit, for example 3 and 17 both give 16, so either key sets or
	 * clears the same flag.
	 */
	private static int keyBitFor(int key) {
		switch (key) {
		case 1:
			return 64;
		case 3:
		case 17:
			return 16;
		case 5:
		case 19:
			return 4;
		case 6:
		case 16:
			return 2;
		case 7:
		case 20:
			return 8;
		case 9:
		case 18:
			return 32;
		default:
			return 0;
		}
	}

	protected final void pause() {
		paused = true;
		resetKeys();
		flags = savedFlags;
	}

	/**
	 * When GameScreen2 flag 0 is set, soundId is queued in savedSoundId; the next unpaused tick
	 * plays it and resets it to -1, which means nothing is pending.
	 */
	protected final void resume() {
		resetKeys();
		savedFlags = flags;
		paused = false;
		if (GameScreen2.isFlagSet((byte) 0))
			savedSoundId = soundId;
	}

	public abstract void update();

	public final boolean tick() {
		update();
		frameCount++;
		if (!paused) {
			if (savedSoundId != -1) {
				Music.play(savedSoundId);
				savedSoundId = -1;
			}
			Platform.requestRepaint();
			// Keeps each frame at about 83 ms.
			int remain;
			// The sleep covers the rest of the 83 ms budget. If 30 ms have passed since lastTime,
			// it sleeps 53 ms; at 90 ms, remain is -7 and sleep(0) only yields.
			if ((remain = 83 - (int) (Platform.now() - lastTime)) > 0) {
				Platform.sleep(Math.min(83, remain));
			} else
				Platform.sleep(0);
			lastTime = Platform.now();
		}
		if (exitCode != 0)
			return true;
		return false;
	}

	public final void pollEvents() {
		render(Platform.getCanvas());
	}

	protected abstract void render(Graphics2 g);

	public abstract void paintScreen(Graphics2 g, boolean full, boolean partial);

	public static void requestExit(int code) {
		GameScreen.exitCode = code;
	}

	public void reset() {
		exitCode = 0;
		this.flags = 0;
		savedFlags = 0;
		frameCount = 0;
	}

	public abstract boolean isPaused();

	public final void dispose() {
		cleanup();
		SpriteFrame.evictUnused();
	}

	public void onKey(int key) {
	}

	public abstract void cleanup();
}

/*
 * Wraps the MIDP platform for the rest of the game: fonts, timing, vibration, app properties,
 * resource and connector streams, images and record-store persistence. Saved data lives in record
 * stores named "RMS" plus a numeric id, and each store keeps its payload as record 1. Reads of
 * that data return null on failure, and writes swallow their errors. Drawing goes through the one
 * shared Graphics2 returned by getCanvas. requestRepaint only sets a flag on Engine, while
 * flushScreen paints GameScreen2's instance and then ticks the engine.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Platform {
	static Graphics graphics;
	static final Graphics2 gfx = new Graphics2();

	/** Small, medium and large fonts, each plain and bold. */
	static Font[] fonts;
	static {
		long timeStart = new Date().getTime();
	}

	/**
	 * Indices 0 and 1 are small, 2 and 3 medium, 4 and 5 large; each even index is plain and the
	 * next odd one bold. This must run before getFontHeight or getStringWidth, which index the
	 * array directly.
	 */
	static void initFonts() {
		fonts = new Font[6];
		fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		fonts[4] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		fonts[5] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	public static void flushCache() {
		Engine.flush();
	}

	public static void collectGarbage() {
		System.gc();
	}

	public static void vibrate(int ms) {
		PlatformMIDlet.display.vibrate(ms);
	}

	/**
	 * Zero or negative durations yield the thread instead of sleeping. An interrupt ends the sleep
	 * early and is swallowed.
	 */
	public static void sleep(int ms) {
		if (ms <= 0) {
			Thread.yield();
			return;
		}
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int len) {
		System.arraycopy(src, srcPos, dst, dstPos, len);
	}

	public static String getAppProperty2(String key) {
		return ((javax.microedition.midlet.MIDlet) PlatformMIDlet.instance).getAppProperty(key);
	}

	/** Returns the app's MIDlet-Version property. */
	public static String getAppVersion() {
		return PlatformMIDlet.instance.getAppProperty("MIDlet-Version");
	}

	/** Hands {@code url} to the platform and exits the app. */
	public static void openPlatformUrl(String url) {
		// Record stores are closed before the platform request. A failing platformRequest is
		// ignored, so the 300 ms pause and destroyApp still run.
		RecordStorage.closeAll();
		try {
			PlatformMIDlet.instance.platformRequest(url);
		} catch (Exception ignored) {
		}
		sleep(300);
		PlatformMIDlet.instance.destroyApp(true);
	}

	/**
	 * name goes to Connector, so it is a connection URL rather than a resource path. Any
	 * Throwable, errors included, turns into null.
	 */
	public static DataReader openDataStream(String name) {
		try {
			DataInputStream stream = Connector.openDataInputStream(name);
			return new DataReader(stream);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * A resource missing from the MIDlet class's jar gives null rather than an exception.
	 */
	public static DataReader openResourceStream(String name) {
		InputStream resourceAsStream;
		if ((resourceAsStream = PlatformMIDlet.instance.getClass().getResourceAsStream(name)) == null) {
			return null;
		}
		return new DataReader(new DataInputStream(resourceAsStream));
	}

	/**
	 * The store name is "RMS" followed by id; for example, id 3 reads store RMS3. The result is
	 * null when that store is absent, empty or unreadable.
	 */
	public static byte[] readRecord(int id) {
		byte[] data;
		return (data = readRecordStore(new StringBuffer().append("RMS").append(id).toString(), 0)) == null
				? null
				: data;
	}

	public static void writeRecord(int id, byte[] data, int len) {
		try {
			writeRecordStore(new StringBuffer().append("RMS").append(id).toString(), 0, data, len);
		} catch (Exception e) {
		}
	}

	/**
	 * The store is opened without being created, so a missing store throws and ends in null.
	 * Otherwise record 1 is returned, and the finally block closes the store on every path.
	 */
	private static byte[] readRecordStore(String name, int unused) {
		RecordStore store = null;

		Object result;
		try {
			if ((store = RecordStore.openRecordStore(name, false)).getNumRecords() < 1) {
				result = null;
				return null;
			}

			return store.getRecord(1);
		} catch (Exception e) {
			result = null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}

		}

		return (byte[]) result;
	}

	/**
	 * The store is created if needed. When it is new, numRecords is 0, so padCount is 0 and the
	 * single addRecord makes record 1 from the first len bytes. Otherwise record 1 is overwritten
	 * in place. Errors are swallowed, and the store is closed in finally.
	 */
	private static void writeRecordStore(String name, int unused, byte[] data, int len) {
		RecordStore store = null;
		try {
			int numRecords;
			if ((numRecords = (store = RecordStore.openRecordStore(name, true)).getNumRecords()) < 1) {
				int padCount = 1 - numRecords - 1;
				for (int j = 0; j < padCount; ++j) {
					store.addRecord(data, 0, 1);
				}
				store.addRecord(data, 0, len);
			} else {
				store.setRecord(1, data, 0, len);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}

		}

	}

	public static RecordStorage openStore(int id, byte[] data) {
		return new RecordStoreImpl(id, data);
	}

	public static Graphics2 getCanvas() {
		return gfx;
	}

	public static int getScreenWidth() {
		return Engine.screenWidth;
	}

	public static int getScreenHeight() {
		return Engine.screenHeight;
	}

	public static Image2 createImage(byte[] data, int offset, int length) {
		Image image = Image.createImage(data, offset, length);
		return new Image2(image);
	}

	public static Image2 loadImage(String name) {
		InputStream resourceAsStream;
		Image image;
		return (image = (resourceAsStream = PlatformMIDlet.instance.getClass()
				.getResourceAsStream(name)) == null
						? null
						: readImage(resourceAsStream)) == null ? null : new Image2(image);
	}

	/**
	 * The stream is closed on every path, and decode errors give null. The 50 ms sleep runs only
	 * after a successful decode.
	 */
	private static Image readImage(InputStream stream) {
		try {
			Image image = Image.createImage(stream);
			sleep(50);
			return image;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}

		}

	}

	public static Image2 createBlankImage(int width, int height) {
		Image2 img;
		(img = new Image2(Image.createImage(width, height))).mutable = true;
		return img;
	}

	public static void requestRepaint() {
		Engine.repaintRequested = true;
	}

	public static void flushScreen() {
		GameScreen2.instance.paint();
		Engine.tickEngine();
	}

	public static int getFontHeight(int index) {
		return fonts[index].getHeight();
	}

	/** Returns the pixel width of {@code s} rendered with the font at {@code index}. */
	public static int getStringWidth(int index, String s) {
		return fonts[index].stringWidth(s);
	}

	/**
	 * Counts calls to advanceTick, which is the only code that changes it.
	 */
	private static int tickCounter = 0;

	public static void advanceTick() {
		tickCounter++;
	}
}

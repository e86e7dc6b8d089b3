import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** Starts the game in a headless MicroEmulator (record store in memory) and presses keys as a player would. */
public final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, BACK = -8;
    static final int STAR = 42, POUND = 35;
    static final Vector log = new Vector();

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet with the given extra JAD lines ("Demo: ON") and waits for the sound prompt. */
    static void start(String... jadLines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Racer,,PlatformMIDlet\nMIDlet-Name: Racer\nMIDlet-Vendor: Racer developers\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        for (String line : jadLines) {
            w.write(line + "\n");
        }
        w.close();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.addElement(event.getMessage());
            }
        });
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240",
                "PlatformMIDlet", "--propertiesjad", jad.getPath()});
    }

    /** Starts the game and answers the sound prompt with No, waiting for the main menu. */
    static void startToMenu(String... jadLines) throws Exception {
        start(jadLines);
        waitFor("sound prompt", () -> GameScreen2.state == 2 && focus() != null && (focus().flags & 0x2000) != 0);
        press(SOFT_RIGHT);
        waitFor("main menu", () -> focus() == GameScreen2.instance.leftSoftWidget);
    }

    static MapLoader focus() {
        return GameScreen2.instance == null ? null : GameScreen2.instance.focusWidget;
    }

    static void press(int keyCode) {
        GameScreen2.instance.keyPressed(keyCode);
        sleep(100);
        GameScreen2.instance.keyReleased(keyCode);
        sleep(250);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Holds a key down for ms milliseconds. */
    static void hold(int keyCode, int ms) {
        GameScreen2.instance.keyPressed(keyCode);
        sleep(ms);
        GameScreen2.instance.keyReleased(keyCode);
        sleep(100);
    }

    /** Moves the cursor of the focused list to the option showing text, then chooses it. */
    static void choose(String text) {
        for (int i = 0; i < 20 && !text.equals(label(focus().selected)); i++) {
            press(DOWN);
        }
        if (!text.equals(label(focus().selected))) {
            throw new AssertionError("no option " + text);
        }
        press(FIRE);
    }

    static String label(MenuOption o) {
        return o == null ? null : o.type == 3 ? o.labels[o.labelIndex] : String.valueOf(o.data);
    }

    static void waitFor(String what, Condition c) {
        waitFor(what, c, 20000);
    }

    static void waitFor(String what, Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    static boolean logged(String text) {
        for (int i = 0; i < log.size(); i++) {
            if (String.valueOf(log.elementAt(i)).indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Texts of the focused panel's options, in order. */
    static Vector labels() {
        Vector v = new Vector();
        for (int i = 0; i < focus().options.size(); i++) {
            v.addElement(label((MenuOption) focus().options.elementAt(i)));
        }
        return v;
    }

    /** A field the game keeps private, made readable and writable. */
    static Field field(Class c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Class c, String name) {
        try {
            return field(c, name).get(GameScreen2.instance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A field the given object keeps private. */
    static Object get(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the race to run, then holds up until it ends; returns the race's exit code. */
    static int raceToEnd() {
        waitFor("race", () -> GameScreen2.state == 4 && GameScreen.exitCode == 0, 60000);
        waitFor("race end", () -> {
            hold(UP, 1000);
            return GameScreen.exitCode != 0;
        }, 300000);
        return GameScreen.exitCode;
    }

    /** RGB of the screen buffer at (x, y). */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) get(GameCanvasBase.class, "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}

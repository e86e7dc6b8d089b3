/*
 * Collects stateless helpers that the rest of the game calls directly: reading string and image
 * tables from a DataReader, a shared random source, drawing cells of image strips and digit strips
 * through the platform canvas, and integer geometry for collision and direction. Image loading
 * fills arrays the caller passes in, and a flag byte per entry tells how many consecutive slots it
 * fills. The geometry helpers use plain ints and longs, with no floating point.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/** Static helpers: resource tables, random numbers, tile/number drawing and geometry. */
public final class CacheLoader {

    /**
     * One generator serves all callers, and seedRandom reseeds it, so later randomRange results
     * depend on the last seed.
     */
    private static final Random random = new Random();

    public static String[] readStrings(DataReader r) {
        // The count is read as an unsigned short, so it ranges from 0 to 65535, and 0 gives an
        // empty array.
        String[] s = new String[r.readShort() & 0xFFFF];
        for (int i = 0; i < s.length; i++) {
            s[i] = r.readUtf();
        }
        return s;
    }

    public static void loadInto(DataReader r, Image2[] imgs, byte[] flags, int index, int unused) {
        if (r == null) {
            return;
        }
        // The low 7 bits give the number of images in this entry, at least 1. The whole byte, top
        // bit included, is stored only at the entry's first slot.
        byte flag = r.readByte();
        flags[index] = flag;
        int n = Math.max(1, flag & 0x7F);
        for (int k = 0; k < n; k++) {
            int len = r.readInt();
            byte[] buf = new byte[len];
            r.readFully(buf);
            // A zero length leaves a null slot instead of an image.
            imgs[index + k] = len > 0 ? Platform.createImage(buf, 0, len) : null;
        }
    }

    public static void loadEntries(DataReader r, Image2[] imgs, byte[] flags, int max) {
        // The step uses the flag that loadInto just stored at i, so an entry with flag 3 fills
        // slots 0, 1 and 2, and the next entry starts at 3.
        for (int i = 0; i < max; i += Math.max(1, flags[i] & 0x7F)) {
            loadInto(r, imgs, flags, i, -1);
        }
    }

    public static int layoutRow(int top, int margin) {
        return GameScreen2.height - top - margin;
    }

    public static void seedRandom(int n) {
        random.setSeed(Platform.now() + n);
    }

    public static String toHex(char c, int radix) {
        String s = Integer.toString(c & 0xFF, radix).toUpperCase();
        return s.length() < 2 ? "0" + s : s;
    }

    public static int randomRange(int a, int b) {
        // Both ends are inclusive: randomRange(3, 5) calls nextInt(3) and returns 3, 4 or 5, and
        // equal ends return that value.
        return a + random.nextInt(b - a + 1);
    }

    public static int toMph(int n) {
        // Integer math truncates: 100 gives 62 and 1 gives 0.
        return n * 62 / 100;
    }

    public static void drawTile(Image2 img, int x, int y, int cols, int rows, int col, int row) {
        if (img == null || img.image == null) {
            return;
        }
        // The image is split into equal cells. A 110-pixel-wide strip with 11 columns gives
        // 10-pixel cells, so column 3 starts at x 30.
        int w = img.image.getWidth() / cols;
        int h = img.image.getHeight() / rows;
        Platform.getCanvas().drawRegion(img, col * w, row * h, w, h, Sprite.TRANS_NONE, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRegion(Image2 img, int sx, int sy, int w, int h, int x, int y, int anchor) {
        Platform.getCanvas().drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }

    public static void drawNumber(Image2 digits, int value, int count, int x, int y, int align, boolean pad) {
        String s = String.valueOf(value);
        // With pad, value 7 and count 3 become "007". Without pad, count is ignored.
        while (pad && s.length() < count) {
            s = "0" + s;
        }
        // The digit strip holds 11 equal cells, and digit d is drawn from cell d. With align 1, x
        // is the right edge, so three digits 8 pixels wide start 24 pixels to the left of it.
        int w = digits.image.getWidth() / 11;
        if (align == 1) {
            x -= s.length() * w;
        }
        for (int i = 0; i < s.length(); i++) {
            drawTile(digits, x + i * w, y, 11, 1, s.charAt(i) - '0', 0);
        }
    }

    public static boolean overlaps(int[] a, int[] b) {
        // Separating-axis test on two four-corner shapes, each given as x,y pairs in 8 ints. They
        // overlap only when no edge of either shape separates them, and touching projections count
        // as overlap.
        return !separated(a, b) && !separated(b, a);
    }

    private static boolean separated(int[] p, int[] q) {
        for (int i = 0; i < 8; i += 2) {
            // j is the next corner, wrapping from 6 back to 0. (nx, ny) is perpendicular to the
            // edge from corner i to corner j, and the longs keep the products from overflowing
            // int.
            int j = (i + 2) & 7;
            long nx = p[i + 1] - p[j + 1];
            long ny = p[j] - p[i];
            long pMin = Long.MAX_VALUE, pMax = Long.MIN_VALUE, qMin = Long.MAX_VALUE, qMax = Long.MIN_VALUE;
            for (int k = 0; k < 8; k += 2) {
                long dp = nx * p[k] + ny * p[k + 1];
                long dq = nx * q[k] + ny * q[k + 1];
                pMin = Math.min(pMin, dp);
                pMax = Math.max(pMax, dp);
                qMin = Math.min(qMin, dq);
                qMax = Math.max(qMax, dq);
            }
            if (pMax < qMin || qMax < pMin) {
                return true;
            }
        }
        return false;
    }

    public static int distanceSq(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Squared distance, so callers compare it with a squared radius and no root is taken.
        return dx * dx + dy * dy;
    }

    /**
     * Returns a 256-step angle: positive dx along the axis gives 0, positive dy 64, negative dx
     * 128 and negative dy 192. dx 10, dy 10 gives 32, and dx -10, dy 10 gives 128 - 32 = 96. Both
     * zero gives 0.
     */
    public static int angle(int dy, int dx) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // octant only handles ratios up to 1, so steeper directions use the smaller component over
        // the larger one and mirror the result about 64.
        int a = ax >= ay ? octant(ay, ax) : 64 - octant(ax, ay);
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        return a & 255;
    }

    private static int octant(int n, int d) {
        if (d == 0) {
            return 0;
        }
        long dd = (long) d * d;
        // A rounded rational formula (the dd / 2 term rounds) that maps n/d from 0..1 onto 0..32:
        // n = d gives (32d² + d²/2) / d² = 32, and n = 0 gives 0.
        return (int) ((32L * n * d + 11L * n * (d - n) + dd / 2) / dd);
    }
}

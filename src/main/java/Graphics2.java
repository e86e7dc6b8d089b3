/*
 * Thin adapter over one lcdui Graphics, used for the screen buffer and for images, and each call
 * goes straight to that target. Image draws are skipped when the Image2 or its inner image is
 * null, so missing resources draw nothing. Text is drawn with a font picked by index from
 * Platform.fonts.
 */
import javax.microedition.lcdui.Graphics;

/** Wrapper around an lcdui Graphics that draws Image2 objects and indexed fonts. */
public final class Graphics2 {

    /**
     * Null after the no-argument constructor until assigned, as setBuffer does for Platform.gfx.
     */
    public Graphics graphics;

    public Graphics2() {
    }

    public Graphics2(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public void drawImage(Image2 img, int x, int y, int anchor) {
        if (img != null && img.image != null) {
            graphics.drawImage(img.image, x, y, anchor);
        }
    }

    public void drawRegion(Image2 img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if (img != null && img.image != null) {
            graphics.drawRegion(img.image, sx, sy, w, h, transform, x, y, anchor);
        }
    }

    public void drawString(int font, String s, int x, int y, int anchor) {
        // The font is set on every call, and an index outside Platform.fonts throws from the array
        // access.
        graphics.setFont(Platform.fonts[font]);
        graphics.drawString(s, x, y, anchor);
    }
}

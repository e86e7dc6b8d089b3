/*
 * Holds one lcdui Image with a mutable flag and hands out a Graphics2 for drawing into it.
 */
import javax.microedition.lcdui.Image;

/** Wrapper around an lcdui Image. */
public final class Image2 {

    public Image image;
    public boolean mutable;

    public Image2(Image image) {
        this.image = image;
    }

    public Graphics2 getGraphics() {
        return new Graphics2(image.getGraphics());
    }
}

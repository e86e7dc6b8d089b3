/*
 * Base game canvas that draws each frame into an off-screen image and copies that image to the
 * screen in paint(Graphics). Subclasses supply the game logic through the abstract methods. Key
 * presses go to handleKey and releases to GameScreen2.dispatchKey, both with the same button
 * codes. Visibility changes call pause and resume, and a resize rebuilds the buffer, updates
 * Engine's screen size and requests a repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Full-screen canvas with an off-screen buffer that follows the canvas size; maps keys to button codes 1..20. */
public abstract class GameCanvasBase extends Canvas {
    private Image buffer;

    protected GameCanvasBase() {
        setFullScreenMode(true);
    }

    public abstract void handleKey(int key);

    public abstract void pause();

    public abstract void resume();

    public abstract void update();

    public abstract void paint();

    public abstract void onSizeChanged(int width, int height);

    /**
     * Makes a fresh image on each call and points Platform.gfx at it, so all later drawing lands
     * in the new buffer and the old one is dropped.
     */
    final void setBuffer(int width, int height) {
        Engine.screenWidth = width;
        Engine.screenHeight = height;
        buffer = Image.createImage(width, height);
        Platform.gfx.graphics = buffer.getGraphics();
    }

    protected void paint(Graphics g) {
        // Nothing is drawn before the first setBuffer.
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode) {
        int key = buttonCode(keyCode);
        if (key != 0) {
            handleKey(key);
        }
    }

    protected void keyReleased(int keyCode) {
        int key = buttonCode(keyCode);
        if (key != 0) {
            GameScreen2.dispatchKey(key);
        }
    }

    protected void sizeChanged(int width, int height) {
        // Resizes before Engine.start are ignored, because startApp sets the first buffer itself.
        if (!Engine.looping) {
            return;
        }
        setBuffer(width, height);
        onSizeChanged(width, height);
        Platform.requestRepaint();
    }

    protected void showNotify() {
        resume();
        Platform.requestRepaint();
    }

    protected void hideNotify() {
        pause();
    }

    private int buttonCode(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Keypad digits 0 to 9 become 1 to 10.
            return keyCode - KEY_NUM0 + 1;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 11;
            case KEY_POUND:
                return 12;
            case -8:
                return 13;
            case -6:
                return 14;
            case -7:
                return 15;
            case -5:
                return 16;
        }
        // Checked only after the fixed codes, so keypad keys that also carry a game action keep
        // their digit code. FIRE shares code 16 with -5.
        switch (getGameAction(keyCode)) {
            case FIRE:
                return 16;
            case UP:
                return 17;
            case DOWN:
                return 18;
            case LEFT:
                return 19;
            case RIGHT:
                return 20;
        }
        // 0 means unmapped, and both key handlers ignore it.
        return 0;
    }
}

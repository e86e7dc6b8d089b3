/** MIDlet entry point: creates the game canvas and starts the engine thread. */
public class PlatformMIDlet extends javax.microedition.midlet.MIDlet {
    static PlatformMIDlet instance;
    static javax.microedition.lcdui.Display display;

    protected void startApp() {
        // startApp also runs after a pause, and any call after the first only resumes the screen.
        if (instance != null) {
            GameScreen2.instance.resume();
            return;
        }
        instance = this;
        display = javax.microedition.lcdui.Display.getDisplay(this);
        Platform.initFonts();
        TradeScreen screen = new TradeScreen();
        display.setCurrent(screen);
        // Sets the first buffer directly, since sizeChanged does nothing before Engine.start.
        screen.setBuffer(screen.getWidth(), screen.getHeight());
        Engine.start();
    }

    protected void pauseApp() {
        GameScreen2.instance.pause();
    }

    protected void destroyApp(boolean unconditional) {
        // Stops the game loop and all sounds before telling the system the app has ended.
        Engine.looping = false;
        Music.reset();
        notifyDestroyed();
    }
}

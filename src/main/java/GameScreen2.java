// ---------------------------------------------------------------------------
// GameScreen2 -- Game screen lifecycle and state machine.
//
// Manages application startup, resource loading, input dispatch, rendering
// and game-phase transitions in a single step-driven update() method.
// Game-specific behaviour is supplied through abstract and overridable methods.
// ---------------------------------------------------------------------------

public abstract class GameScreen2 extends GameCanvasBase
{
    // ---- device / state --------------------------------------------------

    public static GameScreen2 instance = null;
    static final int[] softKeyCodes = { 26, 25 };
    public static int idleTicks;

    // ---- state-machine fields -------------------------------------------

    protected static int state = 0;                  // current lifecycle state
    /**
     * Selects what paint() draws: 1 measures the screen, 2 draws the focused widget, 3 lets the
     * scene draw, 4 calls onPrepare, 5 shows the orientation message and 6 calls onTick; setFocus
     * drops 3 to 2 whenever a widget takes focus.
     */
    private  static int phase = 0;                   // render mode flag
    public static GameScreen scene;                      // running gameplay instance
    public static int width;                         // display width (px)
    public static int height;                        // display height (px)
    /**
     * Read and cleared by update() in states 2 and 7; handleKey writes it only when phase is not
     * 3, because in phase 3 keys go straight to the scene.
     */
    public static int pendingKey;                    // last relevant button code

    // ---- flow control ---------------------------------------------------

    private static boolean busy = false;             // true while loading; input is ignored
    private static boolean noSaveData;               // true when no record exists
    /**
     * Stays -1 until loading step 1 reads the language list, and becomes 0 when no "/lang"
     * resource exists; afterwards only the first langCount entries of langCodes are meaningful.
     */
    public static int langCount = -1;                // available language count
    /**
     * Any value outside 0..langCount-1, including the initial -1, is reset to 0 in loading step 1,
     * and that reset also decides whether the language menu is offered.
     */
    public static int langIndex = -1;                // selected language

    // ---- resources -------------------------------------------------------

    private boolean multiLang;                       // multi-language flag
    public static String[] langCodes;                // language identifiers
    public static String[] messages;                 // general-purpose strings
    private static String[] extraMessages;           // supplementary strings

    // ---- configuration strings -------------------------------------------

    public static String promoText;
    public static String portalUrl;                  // portal URL (resolved)
    public static String extraUrl;                  // third-party content URL

    private static MenuOption optionsMenu;           // options-menu descriptor

    // ---- demo mode -------------------------------------------------------

    public static boolean demoMode;                  // limited-feature trial
    public static String[] demoMessages;             // per-language demo labels
    public static String[] demoUrls;                 // per-language demo URLs

    // ---- internal --------------------------------------------------------

    private static boolean mrcEnabled = false;
    private static String mrcUrl;

    /**
     * Holds one hex nibble per collected digit key, newest in the low nibble, so keys 2, 3, 4 give
     * 0x123.
     */
    private int keyBuffer;                           // cheat-code digit buffer
    private int keyCount;                            // cheat-code digit count
    /**
     * Flipped by entering three presses of key 1 (buffer 0, count 3) after key 12; while set, key
     * 12 also works during a running scene and the blinking "C" is drawn.
     */
    private boolean cheatToggled = false;            // cheat mode toggle
    private boolean collectingKeys;                  // accumulating cheat digits
    /**
     * Set when a collected code is closed with key 11 while cheat mode is on; update() consumes it
     * in state 2 or 4 by passing buffer and count to onKeyPressed.
     */
    private boolean cheatPending;                    // cheat code ready to apply
    public static int cheatFrame = 0;                // frame counter for the cheat indicator
    protected MapLoader focusWidget;                 // widget with active focus
    protected MapLoader leftSoftWidget;              // left soft-key widget
    protected MapLoader rightSoftWidget;             // right soft-key widget
    protected MapLoader menuWidget;                  // menu selection widget
    public MenuOption menuOptions;            // menu option tree
    /**
     * Lets the pause branches of update() finish only after resume() has run, so a paused
     * application stays parked until it returns to the foreground.
     */
    private boolean keyReleased;                     // set on resume
    private boolean paused;                          // engine pause (app, not game)

    /**
     * Indexes the loading steps of state 1; the default advanceStep(false) adds one per update()
     * call, so the steps run one per frame.
     */
    static int stepIndex;
    /**
     * Zero until the first accepted key press, which records the time and seeds the random
     * generator exactly once.
     */
    private static int startTime;

    // ---- image cache -----------------------------------------------------

    public static Image2[] images;                   // general-purpose images
    public static byte[] imageFlags;                 // image load flags

    private static Image2[] spriteCache;            // language-resource images
    private static byte[]   spriteFlags;            // sprite load flags
    /**
     * Filled by createSoundPrompt just before it zeroes flags[1]; -1 means no prompt has been
     * built yet.
     */
    protected static byte savedVolume = -1;         // previous value of flags[1]
    /**
     * False on entry to state 8 so the first update() there only sets it, leaving one frame in
     * which paint() runs onPrepare before the pending action starts.
     */
    private static boolean  loading = false;        // transition flag
    private static int      pendingState = -1;      // target state code
    private static String[] messageLines;           // orientation message lines
    /**
     * Together with savedPhase, remembers where the machine was when onSizeChanged switched to the
     * orientation message, so a supported size can restore it.
     */
    private static int      savedState;             // saved state
    private static int      savedPhase;             // saved phase

    // ---- user options ----------------------------------------------------

    protected static byte[] flags = { 1, 0, 0, 0}; // player-configurable values
//  flags[1] = music volume
//  flags[3] = language selection


    /** Constructor -- initializes state fields and creates image cache. */
    public GameScreen2()
    {
        // Published first because static factories such as createButton set this object as the
        // owner of the widgets they build.
        instance   = this;
        Platform.now();
        // Both arrays have 29 slots; loadImages fills them from the "/l" resource and paint()
        // reads slot 1 for the demo badge.
        images     = new Image2[29];
        imageFlags = new byte[29];
    }

    // ---- application lifecycle -------------------------------------------

    /**
     * Signals the application is entering background mode. Suspends music
     * output and pauses the active scene.
     *
     * invoke on app-pause
     */
    public final void pause()
    {
        // Only records the pause here; update() acts on it in states 2, 3, 4 and 7, once resume()
        // has also set keyReleased.
        paused = true;
        Music.stop();
        if(scene != null) scene.pause();
    }

    /**   Signals the application is entering foreground mode. Clears any pending
     * input so stale button presses are discarded.
     *
     * invoke on app-resume
     */
    public final void resume()
    {
        keyReleased = true;
        // Drops any key stored before the pause so update() does not act on it after returning.
        pendingKey  = 0;
    }

    /**
	 * invoke on key pressed event
     * @param key  engine button code for the pressed key
     */
    public final void handleKey(int key)
    {
        // State 6 is the orientation message, during which every key is ignored.
        if(state == 6) return;

        // dismiss the alert
        if(key== 6 || key== 16 || key== 14)
        {
            // Ends the blocking loop in showAlert, which keeps ticking the engine so that this
            // handler can run while the alert is shown.
            alertVisible = false;
        }

        if(key==13)
        {
            // Before the menu exists (phase 0 or 1) key 13 only flushes the cache and is consumed.
            if(phase==1 || phase==0)
            {
                Platform.flushCache();
                return;
            }

            // In the closing state 7 key 13 skips the soft-key handling and falls through as 15,
            // which state 7 treats as a request to return to the menu.
            if(focusWidget!=null && state!=7)
            {
                if((focusWidget.flags & 0x2000)!=0)
                {
                    Platform.flushCache();
                    return;
                }
                if(focusWidget==leftSoftWidget)
                {
                    // Key 13 on the left soft widget opens the cached menu button, whose right
                    // option leads back to the left soft widget.
                    setFocus(getMenuButton());
                    return;
                }
                if(focusWidget==rightSoftWidget)
                {
                    // Key 13 on the right soft widget, which state 4 focuses when play stops,
                    // resumes the paused scene.
                    resumeFromScene();
                    return;
                }
            }
            // Every other use of key 13 continues as code 15.
            key=15;
        }

        // while loading
        if(busy)
        {
            // Keys arriving during loading or scene setup are dropped, and any stored key is
            // cleared with them.
            pendingKey=0;
            return;
        }

        if(startTime==0)
        {
            startTime=(int)Platform.now();
            CacheLoader.seedRandom(32);
        }

        // While collecting, each key is consumed here and never reaches the menu or the scene.
        if(collectingKeys)
        {
            if(key== 11)
            {
                // Three presses of key 1 store nibble 0 three times, giving buffer 0 with count 3,
                // which flips cheat mode; any other code only marks itself pending, and only when
                // cheat mode is on.
                if(keyBuffer==0x0000 && keyCount==3) cheatToggled =!cheatToggled;
                else cheatPending = cheatToggled;
                collectingKeys=false;
                return;
            }

            // A fifth digit or a key outside 1..10 cancels collection without applying anything.
            if(keyCount==4 || key<1 || key>10)
            {
                collectingKeys=false;
                return;
            }

            // Keys 1..10 become digits 0..9, shifted in four bits at a time, so at most four
            // digits fit.
            keyBuffer = (keyBuffer<<4) | (key-1);
            keyCount++;
            return;
        }

        // Key 12 starts a code only when neither soft widget has focus; it is swallowed either
        // way.
        if(key==12 && focusWidget!=rightSoftWidget && focusWidget!=leftSoftWidget)
        {
            // Without cheat mode, codes can only be started while no scene exists.
            if(cheatToggled || scene==null)
            {
                keyBuffer=0;
                keyCount=0;
                collectingKeys=true;
            }
            return;
        }

        // During play (phase 3) keys go straight to the scene; otherwise update() consumes the
        // stored key on its next menu frame.
        if(phase==3) scene.pressKey(key);
        else pendingKey=key;
    }

    /**
     * Dispatches a button-release event to the active scene.
     *
     * @param key  engine button code for the released key
     */
    public static void dispatchKey(int key)
    {
        // Releases are dropped while busy and reach the scene only in phase 3; no other state
        // needs them.
        if(busy) return;
        if(phase==3) scene.releaseKey(key);
    }

    /**
     * Advances the current lifecycle step.
     */
    public final void update()
    {
        // Each call performs one small step and returns, so the caller is expected to call
        // update() repeatedly; paint() runs separately and follows the phase value set here.
        switch(state)
        {
            case 0:
                // Set for the duration of the step so handleKey and dispatchKey drop input.
                busy=true;

                // check if there is saved data
                noSaveData = Platform.readRecord(0) == null;
                state=1;
                phase=1;

                // Checks the current screen size right away; an unsupported size saves state 1 and
                // phase 1 and switches to the orientation message, in which case a repaint is
                // requested.
                onSizeChanged(Platform.getScreenWidth(), Platform.getScreenHeight());

                if(phase==5) Platform.requestRepaint();
                busy=false;
                return;

            case 1:
                // state 1 - loading steps
                busy=true;
                // Steps 0 to 12 run in order, one per call, because the default advanceStep(false)
                // at the end of the switch increments stepIndex.
                switch(stepIndex)
                {
                    case 0:
                        // readState receives null when the record vanished between the check in
                        // state 0 and this read.
                        if(!noSaveData)
                        {
                            byte[] data = Platform.readRecord(0);
                            StateStream stream = null;
                            if(data != null)
                            {
                                stream = new StateStream();
                                stream.setBuffer(data, 0, data.length);
                            }
                            readState(stream);
                        }
                        break;

                    case 1:
                        // load the language list and descriptor settings
                        DataReader ds;
                        // Without a "/lang" resource there is no language list, langCount is 0 and
                        // loadLanguage falls back to "/l18n".
                        if((ds=Platform.openResourceStream("/lang")) == null)
                        {
                            multiLang=false;
                            langCount=0;
                            langCodes = null;
                        }

                        else
                        {
                            langCodes=CacheLoader.readStrings(ds);
                            langCount=0;
                            // Compacts the list in place: a code whose "/l18n__<code>" resource
                            // opens is moved to index langCount, so ["en","xx","fr"] with "xx"
                            // missing puts "en","fr" first and ends with langCount 2.
                            for(int l=0; l<langCodes.length; l++)
                            {
                                DataReader dst;
                                if((dst=Platform.openResourceStream("/l18n__"+langCodes[l])) == null) langCodes[l]=null;
                                else
                                {
                                    langCodes[langCount]=langCodes[l];
                                    if(dst != null)
                                    {
                                        dst.close();
                                        dst=null;
                                    }
                                    langCount++;
                                }
                            }

                            // Both arrays are sized by the compacted count and indexed like
                            // langCodes.
                            demoUrls    = new String[langCount];
                            demoMessages=new String[langCount];
                            // The rest of the "/lang" stream is key/value pairs, except that the
                            // key "demo" has no value after it, so the next read must be skipped
                            // for it.
                            while(!ds.atEnd())
                            {
                                String key=ds.readUtf();
                                int keyLen = key.length();
                                if("demo".equals(key))
                                {
                                    demoMode=true;
                                    String p;
                                    // A non-empty "Demo" application property overrides the
                                    // resource flag: demo mode only if it equals "ON".
                                    if((p=Platform.getAppProperty2("Demo")) != null && p.length()>0)
                                    {
                                        demoMode=p.equals("ON");
                                    }
                                    continue;
                                }

                                String value=ds.readUtf();
                                // Every value may use the "jad:" form that resolveUrl expands from
                                // application properties.
                                if("mrcURL".equals(key)) mrcUrl=resolveUrl(value);
                                if("buyURL".equals(key)) resolveUrl(value);
                                if("portalURL".equals(key)) portalUrl=resolveUrl(value);
                                if("disneyURL".equals(key)) extraUrl=resolveUrl(value);

                                // Keys with exactly a two-letter suffix, such as "demoURL__fr" (11
                                // characters), are matched against each language code at position
                                // keyLen-2.
                                if(key.startsWith("demoURL__") && keyLen == "demoURL__".length()+2)
                                {
                                    for(int l=0; l<langCount; l++)
                                    {
                                        if(key.startsWith(langCodes[l], keyLen-2)) demoUrls[l]=resolveUrl(value);
                                    }
                                }

                                if(key.startsWith("demoMsg__") && keyLen == "demoMsg__".length()+2)
                                {
                                    for(int l=0; l<langCount; l++)
                                    {
                                        if(key.startsWith(langCodes[l], keyLen-2)) demoMessages[l]=value;
                                    }
                                }
                            }

                            String p;
                            // "DemoMode" is checked after the loop, so when non-empty it decides
                            // demo mode over both the resource and "Demo".
                            if((p=Platform.getAppProperty2("DemoMode")) != null && p.length()>0)
                            {
                                demoMode=p.equals("ON");
                            }
                            if(ds != null)
                            {
                                ds.close();
                                ds=null;
                            }

                            // An out-of-range index, including the initial -1, becomes 0 and
                            // enables the language menu when there is more than one language; an
                            // index already in range disables that menu.
                            if(langIndex<0 || langIndex>=langCount)
                            {
                                langIndex=0;
                                multiLang=langCount>1;
                            }
                            else
                            {
                                multiLang=false;
                            }
                        }

                        break;

                    case 2:
                        if(!demoMode)
                        {
                            // The licence check runs only outside demo mode, with a URL from
                            // "/lang" and the "EnableMRC" property set to "ON"; otherwise the
                            // licence counts as valid.
                            mrcEnabled=mrcUrl!=null && "ON".equals(Platform.getAppProperty2("EnableMRC"));
                            boolean valid=true;
                            if(mrcEnabled)
                            {
                                valid = false;
                                // The device identifier property is appended to the URL as the
                                // "subNo" parameter.
                                if((ds=Platform.openDataStream(mrcUrl+"&subNo="+Platform.getAppProperty2("CarrierDeviceId"))) != null)
                                {
                                    // At most ten bytes of the reply are kept, and the licence is
                                    // valid only if they trim to "valid".
                                    byte[] v = new byte[10];
                                    int i=0;
                                    int c=0;
                                    while((c=ds.readByte())!=-1 && i<v.length) v[i++]=(byte)c;
                                    String r=new String(v, 0, i);
                                    if(r.trim().equals("valid")) valid = true;

                                    if(ds!=null)
                                    {
                                        ds.close();
                                        ds=null;
                                    }

                                    // showAlert blocks until the user dismisses the alert with one
                                    // of the keys handled at the top of handleKey.
                                    showAlert("License: "+r);
                                }
                                else showAlert("License: connection failed");
                            }

                            if(!valid)
                            {
                                // invalid license
                                Platform.flushCache();
                                // Returning here skips advanceStep, so stepIndex stays at 2 and
                                // the check repeats on the next update().
                                return;
                            }

                            paused=false;
                            keyReleased=false;
                            Engine.state.running = false;
                            Engine.state.exiting = false;
                        }
                        break;

                    case 3:
                        // Steps 3 to 7 load images and music, sprites, text data and language
                        // resources, then notify the subclass; later steps need these loaded.
                        loadImages();
                        break;

                    case 4:
                        loadSprites();
                        break;

                    case 5:
                        playIntro();
                        break;

                    case 6:
                        loadLanguage();
                        break;

                    case 7:
                        onShown();
                        break;

                    case 8:
                        while(phase==5) Platform.sleep(200);

                        // Does not continue while the orientation message is up; the loop ends
                        // only when onSizeChanged restores the saved phase.
                        leftSoftWidget=createInitialWidget();
                        break;

                    case 9:
                        // On a first run the language is chosen first when there are several,
                        // otherwise a default for flag 3 and an image are picked from the language
                        // code before the sound prompt; with saved data only the sound prompt is
                        // shown.
                        onStartup(noSaveData);
                        if(noSaveData)
                        {
                            if(multiLang)
                            {
                                setFocus(createLanguageMenu());
                                break;
                            }

                            String langCode = getLangCode();
                            // "en" and "us" select flag value 0 and image "/i1"; every other code,
                            // and "" when there is no language list, selects 1 and "/i0".
                            if(!(langCode.equals("en") || langCode.equals("us")))
                            {
                                setFlag(3, 1);
                                TradeScreen.loadImage("/i0", 16);
                            }
                            else
                            {
                                setFlag(3, 0);
                                TradeScreen.loadImage("/i1", 16);
                            }
                            setFocus(createSoundPrompt());

                            break;
                        }

                        setFocus(createSoundPrompt());
                        break;

                    case 10:
                        // The first run writes a record, so later starts take the saved-data path.
                        if(noSaveData) saveState(0);
                        break;

                    case 11:
                        // A subclass can hold loading at this step by returning false, which
                        // leaves stepIndex unchanged so the step repeats; the default returns true
                        // at once.
                        if(!advanceStep(true))
                        {
                            return;
                        }
                        // Increments here and returns, skipping the shared advanceStep(false)
                        // below, so stepIndex still rises by exactly one.
                        stepIndex++;
                        Platform.requestRepaint();
                        return;

                    case 12:
                        onLoadComplete();
                        while(phase==5) Platform.sleep(200);

                        // Loading ends in the menu state with any key pressed during loading
                        // discarded and input enabled again.
                        state = 2;
                        phase=2;
                        GameScreen2.pendingKey = 0;
                        busy=false;
                        break;
                }

                advanceStep(false);
                return;

            case 6:
                // Repaints the orientation message five times a second until onSizeChanged
                // restores the saved state.
                Platform.requestRepaint();
                Platform.sleep(200);
                return;

            case 2:                                                      // state 2 - menu
                if(paused)
                {
                    // After a pause, nothing runs until resume(); then, if no scene exists and the
                    // focused widget lacks bit 0x1000, the machine switches to the closing state
                    // and asks the engine to exit.
                    if(!keyReleased) return;
                    pendingKey=0;
                    paused=false;
                    keyReleased=false;

                    if(scene==null && focusWidget!=null && (focusWidget.flags & 0x1000)==0)
                    {
                        state = 7;
                        phase=6;
                        Engine.exitRequested=true;
                    }

                    waitFrame();
                    return;
                }

                // Applies a cheat code completed with key 11 while cheat mode was on.
                if(cheatPending)
                {
                    cheatPending = false;
                    onKeyPressed(keyBuffer, keyCount);
                }
                int k=pendingKey;
                pendingKey=0;

                if(k !=0)
                {
                    // The focused widget acts on the key; when that changes the state, the rest of
                    // the menu frame is skipped.
                    onKeyState(focusWidget, k);

                    if(state!=2)
                    {
                        break;
                    }
                }

                // slide a popup widget upwards
                if(focusWidget!=null && (focusWidget.flags & 0x8000)!=0)
                {
                    // A widget with bit 0x8000 moves up 20 px per frame until fully above the top,
                    // e.g. from posY 110 with height 60 it takes nine frames to pass -60; then bit
                    // 0x20000 hands focus back to the left soft widget.
                    if(focusWidget.posY > -focusWidget.height) focusWidget.posY-=20;
                    else if((focusWidget.flags & 0x20000)!=0) setFocus(leftSoftWidget);
                }

                waitFrame();
                // Phase 4 here means a transition was requested from the menu; pending code 0
                // starts the race.
                if(phase==4)
                {
                    switch(pendingState)
                    {
                        case 0:
                            startRace();
                            break;
                    }

                    return;
                }
                break;

            // Runs the action queued by enterTransition one frame after entry: code 0 starts a
            // race, code 1 returns to the menu.
            case 8:
                // state 8 - allows for transition time
                if(loading)
                {
                    switch(pendingState)
                    {
                        case 0:
                            startRace();
                            return;

                        case 1:
                            enterPlay();
                            break;
                    }
                    return;
                }

                loading = true;
                return;

            case 3:                                                      // state 3 - Starting Game
                // Scene setup stays busy until the scene reports isPaused(), then the race starts:
                // the scene resumes, the race music plays, input is enabled and phase 3 hands
                // drawing and keys to the scene.
                if(paused)
                {
                    if(!keyReleased) return;
                    pendingKey=0;
                    paused=false;
                    keyReleased=false;
                    return;
                }
                if(!scene.isPaused())
                {
                    break;
                }

                scene.resume();
                Music.play(GameScreen.raceMusicSlot);
                state = 4;
                phase=3;
                busy=false;
                return;

            case 4:                                                      // state 4 - GameScreen
                // True only when an application pause has ended; it leads to the menu without
                // stopping music, which pause() already stopped.
                boolean pause =false;
                // look for pause event
                if(paused)
                {
                    if(!keyReleased) return;
                    pause=true;
                    paused=false;
                    keyReleased=false;
                }

                // look for gameover event
                if(!pause && !GameScreen.paused)
                {
                    if(cheatPending)
                    {
                        cheatPending = false;
                        onKeyPressed(keyBuffer, keyCount);
                    }

                    // The scene runs one tick per update(); a true result ends play, clearing
                    // idleTicks and going back to the menu.
                    if(!scene.tick())
                    {
                        break;
                    }
                    idleTicks = 0;
                    enterPlay();
                    return;
                }

                // Reached on an application pause or when the game itself paused; the scene is
                // paused only in the latter case.
                if(GameScreen.paused) scene.pause();

                state = 2;
                rightSoftWidget.layout();
                // The right soft widget is laid out and focused so that key 13 on it can resume
                // play through resumeFromScene; setFocus also moves phase from 3 to 2.
                setFocus(rightSoftWidget);
                if(!pause) Music.stop();
                // Cleared on every exit from play through this branch.
                GameScreen.initialized=false;
                return;

            case 7:                                                      // closing event
                if(paused)
                {
                    if(!keyReleased) return;
                    pendingKey=0;
                    paused=false;
                    keyReleased=false;
                }

                // Only codes 15 and 13 leave the closing state, returning to the menu and
                // restarting menu music when there is no scene and flags[1] is non-zero.
                if(pendingKey== 15 || pendingKey==13)
                {
                    pendingKey=0;
                    state = 2;
                    phase=2;

                    if(scene  == null && isFlagSet((byte)0)) Music.play(0);
                }
                waitFrame();
                return;
        }
    }

    protected void onStartup(boolean firstRun)
    {}

    // force 12 frames/sec
    private static void waitFrame()
    {
        // Budgets 83 ms per frame, about 12 frames a second: after the repaint request, the rest
        // of the budget is slept if it exceeds 10 ms, capped at 100, so a request that took 20 ms
        // gives a 63 ms sleep.
        int now=(int)Platform.now();
        Platform.requestRepaint();
        if((now=83-((int)Platform.now()-now))>10)
        {
            Platform.sleep(Math.min(100, now));
        }
    }

    protected void onFrameStart()
    {}

    protected void onLoadComplete()
    {}

    /**
     *
     * @param retry  when false, the step index is advanced
     * @return true to continue
     */
    protected boolean advanceStep(boolean retry)
    {
        // The default moves to the next loading step when called after a step, and with retry true
        // reports readiness without moving.
        if(!retry) stepIndex++;
        return true;
    }

    protected static void playIntro()
    {
        // Text data is loaded only when TextUtil reports it available; the stream is closed
        // afterwards.
        if(!TextUtil.isAvailable()) return;
        DataReader ds=Platform.openResourceStream(TextUtil.dataPath);
        TextUtil.load(ds);
        if(ds != null)
        {
            ds.close();
            ds=null;
        }
    }

    /**
     * Loads bulk images
     */
    private void loadImages()
    {
        DataReader ds   = Platform.openResourceStream("/l");
        // The "/l" stream starts with an unsigned entry count, followed by image entries, then
        // music data, then whatever onResourceLoaded reads, so these reads must stay in this
        // order.
        int count = ds.readByte()&0xff;
        int i=0;
        while(i<count)
        {
            CacheLoader.loadInto(ds, images, imageFlags, i, -1);
            int f=imageFlags[i];
            // The flag stored for slot i after its read says how many slots the entry covers: a
            // flag of 3 advances i by 3 and reads two more entries with index 0, while 0 or 1
            // advances by one.
            i+=Math.max(1,f);
            for(; f>1; f--) CacheLoader.loadInto(ds, images, imageFlags, 0, -1);
        }
        // Music data follows the image entries in the same stream and must be read after all of
        // them.
        Music.load(ds);
        onResourceLoaded(ds);

        if(ds != null)
        {
            ds.close();
            ds=null;
        }
    }

    protected void onResourceLoaded(DataReader ds)
    {}

    protected void onShown()
    {}

    /**
     * Loads sprite definitions
     */
    private static void loadSprites()
    {
        DataReader ds   = Platform.openResourceStream("/spr");
        // The "/spr" stream holds a frame count, the frame data, an instance count and then one
        // record per instance, read in that order.
        short count  = ds.readShort();
        SpriteFrame.initCache(count);
        SpriteFrame.loadFrameData(ds);
        short max = ds.readShort();
        SpriteFrame.initInstances(max);
        // sprites without scripts share the first such instance
        SpriteFrame baseSprite=null;
        for(int i=0; i<max; i++)
        {
            SpriteFrame inst = new SpriteFrame();
            inst.typeCode = i;
            // Each record is read even when it is later replaced, so the stream stays aligned with
            // the next record.
            inst.loadFrom(ds);
            // Instances without scripts collapse onto the first such instance: records 0 and 2
            // without scripts and 1 with scripts leave slots 0 and 2 holding the same object, with
            // typeCode 0.
            if(inst.getScriptCount() ==0)
            {
                if(baseSprite==null)
                {
                    baseSprite=inst;
                }
                else
                {
                    inst=baseSprite;
                }
            }
            SpriteFrame.instances[i] = inst;
        }

        ds.close();
        ds=null;
    }

    /**
     * Subclasses return the gameplay scene; startRace calls reset() on the result without a null
     * check.
     */
    protected GameScreen createScene()
    {
        return null;
    }

    // ---- scene transitions -----------------------------------------------

    /**
     * Begins a new game. Unless already in phase 4, first defers through
     * state 8; otherwise creates and resets the gameplay scene and
     * switches to state 3.
     */
    protected final void startRace()
    {
        // The first call only queues code 0 and enters state 8; state 8 calls again in phase 4,
        // when enterTransition returns false, and the scene is built.
        if(enterTransition(0)) return;

        setFocus((MapLoader)null);
        // Keeps input off until state 3 finds the new scene ready.
        busy = true;
        Music.reset();
        scene          = createScene();
        scene.reset();
        state = 3;
        phase=4;
    }

    protected void enterPlay()
    {
        state = 2;
        phase=2;
        // Menu music restarts only when flags[1] is non-zero.
        if(isFlagSet((byte)0)) Music.play(0);
    }

    /**
     * Clears focus before resuming, then gives drawing and keys back to the scene through phase 3.
     */
    protected final void resumeFromScene()
    {
        setFocus((MapLoader)null);
        scene.resume();
        state = 4;
        phase=3;
    }

    public final void paint()
    {
        Graphics2 g=Platform.getCanvas();
        // Undoes any translation left on the canvas so every phase draws from the screen origin.
        g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());

        switch(phase)
        {
            case 1:
                // Width and height are taken here during loading; later sizes come from
                // onSizeChanged.
                width = Platform.getScreenWidth();
                height = Platform.getScreenHeight();
                onFrameStart();
                break;

            case 3:
                scene.pollEvents();
                break;

            case 2:                                                      // state 2 - menu
                drawWidget(focusWidget);

                // In demo mode image 1 is drawn in the top-left corner over the menu while no
                // scene exists.
                if(demoMode && focusWidget != null && scene == null)
                {
                    g.setClip(0, 0, width, height);
                    g.drawImage(images[1], 1, 1, 20);
                }

                break;

            case 4:
                onPrepare();
                break;

            case 6:                                                      // closing event
                onTick();
                break;

            case 5:                                                      // orientation message

                int w = Platform.getScreenWidth();
                int h = Platform.getScreenHeight();

                g=Platform.getCanvas();
                g.setColor(0);
                g.setClip(0, 0, w, h);
                g.fillRect(0, 0, w, h);
                if(messageLines!=null)
                {
                    // Messages
                    int lh=Platform.getFontHeight(2);
                    int centerX = w/2;
                    // Centres the block of lines vertically: height 240, line height 16 and three
                    // lines give a first line at y 96.
                    int y = (h-lh*messageLines.length)/2;
                    g.setColor(0xffffff);
                    for(int i=0; i<messageLines.length; i++)
                    {
                        g.drawString(2, messageLines[i], centerX, y, 17);
                        y+=lh;
                    }
                }
                break;
        }

        // blinking cheat indicator
        if(cheatToggled && cheatFrame++<20 && cheatFrame%2!=0)
        {
            // The post-incremented counter is odd for the even values 0..18, so the "C" blinks on
            // 10 of the first 20 painted frames in cheat mode and then stays hidden.
            TextUtil.drawString(2, "C", 5, 5, 20);
        }
    }

    // ---- widget management -----------------------------------------------

    /**
     * Sets the input-focused widget.
     *
     * @param widget  the widget to focus, or null to clear
     */
    public void setFocus(MapLoader widget)
    {
        // Refocusing the current widget does nothing, so gainFocus is not repeated; loadLanguage
        // calls gainFocus directly to refresh.
        if(focusWidget == widget) return;
        focusWidget  = null;
        if(widget != null)
        {
            focusWidget = widget;
            // A focused widget takes over from the scene, so play phase 3 becomes menu phase 2 and
            // keys go to pendingKey.
            if(phase==3) phase=2;
            focusWidget.gainFocus();
        }
    }

    /**
     * Creates a button widget at the given vertical position.
     *
     * @param y       vertical position (pixels)
     * @param height  button height (pixels)
     * @return configured button widget
     */
    public static MapLoader createButton(int y, int height)
    {
        height=CacheLoader.layoutRow(y, height);
        // Width minus 120 with posX 60 leaves 60 px on each side; the height returned by
        // CacheLoader.layoutRow replaces the one passed in.
        MapLoader w=new MapLoader(width-120, height);
        w.posY      = y;
        w.posX = 60;
        w.align   = 20;
        w.flags   = 0x40020;
        w.owner = instance;
        return w;
    }

    /**
     * Returns the cached menu-button widget, creating it if necessary.
     * Uses current menu options and left soft-key as return target.
     *
     * @return menu-button widget
     */
    public final MapLoader getMenuButton()
    {
        // Built once and cached, its title taken from messages[36] at that moment; its right
        // option returns to the left soft widget.
        if(menuWidget == null)
        {
            menuWidget = createSoftKeyWidget(menuOptions, leftSoftWidget, messages[36]);
            menuWidget.code = 34;
            menuWidget.flags   |= 0x200;
        }
        return menuWidget;
    }



    /**
     * Builds an option of kind 0 whose labels come from the given string table, with sub 1 and
     * extra 2.
     */
    public static MenuOption newTextOption(int actionId,String[] labels)
    {
        MenuOption option = new MenuOption(0, actionId);
        option.sub  = 1;
        option.extra     = 2;
        option.labels    = labels;
        return option;
    }

    /**
     * Kind 3 options point at another widget; the soft-key factories use action 4 with it.
     */
    public static MenuOption newWidgetOption(int actionId, MapLoader targetWidget)
    {
        MenuOption option = new MenuOption(3, actionId);
        option.target      = targetWidget;
        return option;
    }

    // ---- menu creation ---------------------------------------------------

    /**
     * Creates a label widget with a title and two soft-key options.
     * Shared factory method for popup/menu widget creation.
     *
     * @param title          title text
     * @param options_left   left soft-key option
     * @param options_right  right soft-key option
     * @return configured label widget
     */
    protected final MapLoader createLabelWidget(String title, MenuOption options_left, MenuOption options_right)
    {
        int h = CacheLoader.layoutRow(110, 29);
        MapLoader w = new MapLoader(width-100, h);
        w.flags   |= 0x10;
        // (width-100)/2 + 50 is the horizontal midpoint, e.g. 120 for width 240.
        w.posX = (width-100>>1) + 50;
        w.posY      = 110;
        w.align   = 17;
        w.addText(title);
        w.focus=options_left;
        w.command=options_right;

        w.layout();
        w.owner     = this;
        return w;
    }

    protected final MapLoader createSoftKeyWidget(MenuOption options_left,MapLoader rightWidget,String title)
    {
        MenuOption menuOptions_right=null;
        // Without a target widget the right soft-key stays empty.
        if(rightWidget != null)
        {
            menuOptions_right=newWidgetOption(4, rightWidget);
        }
        return createLabelWidget(title, options_left, menuOptions_right);
    }

    public final MapLoader createMessageWidget(String title)
    {
        MenuOption menuOptions_right=newWidgetOption(4, leftSoftWidget);

        MapLoader w;
        // With promoText set, the text messages[39] is appended after the title, joined by "||" or
        // preceded by "|" when the title is empty, and the left option becomes a shared text
        // option built once.
        if(promoText != null)
        {
            if(optionsMenu == null) optionsMenu = newTextOption(5, messages);
            w = createLabelWidget((title==null||title.length()==0?"|":title+"||")+messages[39], optionsMenu, menuOptions_right);
        }
        else w = createLabelWidget(title, null, menuOptions_right);

        return w;
    }

    public static final int getImageWidth(int imageId)
    {
        return images[imageId].image.getWidth();
    }

    public static final int getImageHeight(int imageId)
    {
        return images[imageId].image.getHeight();
    }



    /**
     * Fixed layout at y 105 with 40 px side margins; callers add text and commands.
     */
    protected static MapLoader createWarningWidget()
    {
        int h = CacheLoader.layoutRow(105, 34);
        MapLoader w=new MapLoader(width-80, h);
        w.flags = 264;
        w.align   = 20;
        w.posX = 40;
        w.posY      = 105;
        return w;
    }

    protected MapLoader createLanguageMenu()
    {
        int h = CacheLoader.layoutRow(80, 34);
        MapLoader w = new MapLoader(width-100, h);
        w.flags     |= 0x1020;
        w.align   = 17;
        w.posX =(width-100>>1) + 50;
        w.posY      = 80;
        MenuOption item;
        Image2 image;
        int maxHeight=0;
        // One item per loaded language; the image "/lp__<code>" is used when it loads, otherwise
        // the code text, and each item carries its language index.
        for(int i=0; i<langCount; i++)
        {
            // use the language's image if there is one, else its code
            if(( image =Platform.loadImage("/lp__"+ langCodes[i]))==null)
            {
                item = w.addItem(new MenuOption(0, langCodes[i]));
            }
            else
            {
                maxHeight=Math.max(maxHeight, image.image.getHeight());
                item = w.addItem(new MenuOption(0, image));
            }
            item.index = (byte)i;
        }

        // create the softkey
        w.focus=new MenuOption(0, "OK");
        w.owner = this;
        w.layout();
        // Code -1 marks this widget for subclasses handling the chosen option.
        w.code     = -1;
        return w;
    }

    protected final void showMessage(MenuOption menuOptions_right)
    {
        MapLoader w=createWarningWidget();
        w.command=menuOptions_right;
        w.flags |= 0x20200;
        w.code = 13;

        // Builds the about box: a "DEMO" line in demo mode, the first about text, and the
        // application version when the platform supplies one.
        if(demoMode) w.addText("DEMO");
        w.addText(TradeScreen.aboutTexts[0]);

        final String version;

        if((version=Platform.getAppVersion())!=null)
        {
            w.addText("");
            w.addText(messages[9].concat(": ").concat(version));
        }
        setFocus(w);
    }

    /**
     * Renders a label widget to the canvas. Sets up clipping, paints the
     * widget content, and resets the translation.
     *
     * @param w  label widget to render
     */
    protected void drawWidget(MapLoader w)
    {
        if(w==null) return;

        Graphics2 g = Platform.getCanvas();
        g.setClip(0, 0, width, height);
        w.paint(g);
        // Resets translation after the widget paints, so later drawing in paint() uses screen
        // coordinates.
        g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
    }



    protected void onTick()
    {}

    public void drawScrollArrows(boolean left,boolean right,boolean up,boolean down, int joyLeft, int joyRight)
    {}

    /**
     * Persists the current state to record storage.
     */
    public final void saveState(int stateId)
    {
        StateStream stream = new StateStream();
        // The state is serialised into a 1024-byte buffer and only the written length is stored in
        // record 0.
        byte[] data = new byte[1024];
        stream.setBuffer(data, 0, data.length);
        writeState(stream);
        Platform.writeRecord(0, data, stream.getLength());
    }

    /**
     * Deserializes game state from the saved record.
     *
     * @param src  state source, or null when no record data was read
     */
    protected void readState(StateStream src)
    {}

    /**
     * Serialize game state to record storage
     * @param dst  destination stream for state data
     */
    protected void writeState(StateStream dst)
    {}

    /**
     * Loads language specific resources for the game and refreshes the
     * focused widget.
     */
    protected final void loadLanguage()
    {
        DataReader ds;

        String resourcePath = "/l18n";
        // Without a language list the plain "/l18n" resource is used, otherwise the one for the
        // selected language.
        if(langCodes != null) resourcePath = "/l18n__"+langCodes[langIndex];
        if((ds = Platform.openResourceStream(resourcePath)) != null)
        {
            ds.readShort();
            // The stream holds a skipped short, an entry count with entries, then a short and the
            // extra strings, a short and the main strings, then subclass data.
            int max = ds.readInt();
            // The arrays are sized on the first load and reused later, with their first max slots
            // cleared before the new entries load.
            if(spriteCache==null)
            {
                spriteCache = new Image2[max];
                spriteFlags = new byte[max];
            }

            for(int i=0; i<max; i++)
            {
                spriteCache[i]  = null;
                spriteFlags[i] = 0;
            }
            CacheLoader.loadEntries(ds, spriteCache, spriteFlags, max);
            ds.readShort();
            extraMessages=mergeMessages(extraMessages, ds);
            ds.readShort();
            messages=mergeMessages(messages, ds);

            readExtras(ds);

            // Entry 29 joins entries 27 and 28 with " / ", and entries 30 to 32 are fixed strings,
            // so these always replace loaded values.
            messages[29]=messages[27]+" / "+messages[28];
            messages[30]="//";
            messages[31]="////";
            messages[32]="//////";

            if(ds != null)
            {
                ds.close();
                ds=null;
            }
        }

        // Lets the focused widget pick up the new texts.
        if(focusWidget != null) focusWidget.gainFocus();
    }

    protected void readExtras(DataReader ds)
    {}

    /**
     * Loads strings from language specific resources for game. if the messages
     * are already loaded, the messages are replaced with  new values.
     *
     * @param oldMessages old value
     * @param ds          stream to read the new values from
     * @return the merged messages
     */
    public static String[] mergeMessages(String[] oldMessages, DataReader ds)
    {
        String[] newMessages=CacheLoader.readStrings(ds);
        // The first load adopts the new array; later loads overwrite the old array in place, so
        // references to it stay current, and entries past the new length keep earlier values, e.g.
        // old 50 and new 45 leaves 45..49 untouched.
        if(oldMessages == null) oldMessages=newMessages;
        else
        {
            String ERROR="illegal messages: old="+oldMessages.length+" new="+newMessages.length;

            // Update messages
            for(int i=0; i<newMessages.length; i++)
            {
                oldMessages[i] = newMessages[i];
            }
        }
        return oldMessages;
    }

    // ---- filtering -------------------------------------------------------

    /**
     * Forwards a key code to the given widget.
     *
     * @param w    widget to update, may be null
     * @param key  engine button code
     */
    protected void onKeyState(MapLoader w, int key)
    {
        // Keys with no focused widget are discarded.
        if(w==null) return;

        w.handleKey(key);
    }

    /**
     * Transitions to state 8 with the specified pending state code.
     * Guarded against re-entrancy.
     *
     * @param newState  state to run after the transition
     * @return true if the transition was entered, false if already in phase 4
     */
    protected static boolean enterTransition(int newState)
    {
        // Returns true after queuing, and false once phase 4 is active, which lets the queued
        // action run on the second call instead of queuing again.
        if(phase!=4)
        {
            pendingState = newState;
            loading       = false;
            state         = 8;
            phase=4;
            Platform.requestRepaint();
            return true;
        }
        return false;
    }

    protected void onPrepare()
    {}

    protected boolean onKeyPressed(int keyCode,int keyCount)
    {
        return true;
    }

    /**
     * Creates the start-up prompt widget with two text options. Saves the
     * current flags[1] value in savedVolume and clears it.
     *
     * @return configured widget
     */
    protected final MapLoader createSoundPrompt()
    {
        // Remembered before zeroing; setFlag(1, 0) does not call Music.setVolume because the value
        // is zero.
        savedVolume = flags[1];
        setFlag(1, 0);

        MenuOption menuOptions_left=newTextOption(3, messages);
        MenuOption menuOptions_right=newTextOption(4, messages);
        // Left and right options both use the message table, with action 3 or 4; the left one
        // starts at index 1.
        menuOptions_left.index=1;
        MapLoader w = createLabelWidget(messages[21], menuOptions_left, menuOptions_right);
        w.code = 22;
        w.flags    |= 0x200;
        w.flags   |= 0x2000;
        return w;
    }

    protected abstract MapLoader createInitialWidget();

    protected abstract void onOptionChosen(MenuOption option, MapLoader w);

    /**
     * Paints an option of a widget.
     *
     * @param w       widget containing the menu
     * @param box     option to paint
     * @param index   graphics anchor
     */
    protected void paintOption(MapLoader w, MenuOption box, int index)
    {}

    protected abstract void setWidgetIndex(MapLoader w, MenuOption option);

    protected static void openUrl(String url)
    {
        Platform.openPlatformUrl(url);
    }

    // contructs custom url's from "jad:<property>[|<prefix>]"
    private static String resolveUrl(String url)
    {
        // Text not starting with "jad:" is used unchanged.
        if(!url.startsWith("jad:")) return url;
        String v;
        int i = (v=url.substring("jad:".length())).lastIndexOf('|');
        // With no "|" or only blanks after it, the result is the property named by the text
        // itself, possibly null.
        if(i==-1 || (v.substring(i+1).trim().length()==0))
        {
            final String key = (i==-1) ? v : v.substring(0, i);
            return Platform.getAppProperty2(key);
        }

        String n,s;
        if((n=Platform.getAppProperty2(v.substring(0, i))) == null) return null;
        // Otherwise the text after "|" gets "&url=" plus the encoded property value, so prefix "P"
        // with value "a b" gives "P&url=a+b"; beyond 128 characters the raw value is returned
        // instead.
        if((s=v.substring(i+1)+"&url="+urlEncode(n)).length()>128) return n;
        return s;
    }

    private static String urlEncode(String s)
    {
        final StringBuffer buf = new StringBuffer();
        for(int i=0,ss=s.length(); i<ss; i++)
        {
            char c = s.charAt(i);
            // Spaces become "+", letters, digits, '-', '_' and '.' are kept, and every other
            // character becomes "%" plus its CacheLoader.toHex text.
            if(c==' ') buf.append("+");
            else if((c>='0'&& c<='9')|| (c>='A'&& c<='Z')|| (c>='a'&& c<='z')) buf.append(c);
            else if(c=='-'|| c=='_'|| c=='.') buf.append(c);
            else
            {
                buf.append("%");
                buf.append(CacheLoader.toHex(c, 16));
            }
        }
        return buf.toString();
    }

    public final void onSizeChanged(int width, int height)
    {
        // a height of 320 or a zero width is an unsupported orientation
        if(height!=320 && width!=0)
        {
            // A supported size matters only while the orientation message is up; otherwise it is
            // ignored here.
            if(phase == 5)
            {
                if(scene == null && focusWidget != null)
                {
                    // With no scene and a focused widget lacking bit 0x1000 the machine goes to
                    // the closing state instead, except when the interrupted state was loading
                    // state 1, which is always resumed.
                    if((focusWidget.flags & 0x1000)==0 && savedState != 1)
                    {
                        state = 7;
                        phase=6;
                    }
                    else
                    {
                        state = savedState;
                        phase=savedPhase;
                    }
                }
                else
                {
                    state = savedState;
                    phase=savedPhase;
                }
                GameScreen2.width = width;
                GameScreen2.height = height;
            }
            return;
        }

        // A second unsupported size while the message is up changes nothing, keeping the first
        // saved state.
        if(phase == 5) return;

        Music.stop();
        // Stops music and pauses the game flag so play does not continue behind the message.
        if(scene != null && !GameScreen.paused) GameScreen.paused = true;

        String orientationMsg = "Orientation not supported";
        // Uses the translated text once language strings exist, otherwise the built-in English
        // text.
        if(messages != null && messages[40] != null) orientationMsg = messages[40];
        messageLines=TextUtil.wrapText(2, orientationMsg, width);
        savedState = state;
        savedPhase = phase;

        state = 6;
        phase=5;

        GameScreen2.width = width;
        GameScreen2.height = height;

        Platform.requestRepaint();
    }

    public static void setFlag(int type,int value)
    {
        // Only the low four bits are stored, so 18 is kept as 2.
        flags[type] = (byte)(value&0xf);
        if(type==1 && value != 0) Music.setVolume(value);
    }

    public static final byte getFlag(int type)
    {
        return flags[type];
    }

    /** Lower-case code of the selected language, "" when there is no language list. */
    public static String getLangCode()
    {
        // Assumes langIndex is in range, which loading step 1 ensures whenever langCodes is set.
        return langCodes == null ? "" : langCodes[langIndex].toLowerCase();
    }

    /**
     * The result depends only on flags[1] being non-zero, as the music calls in update() and
     * enterPlay use it.
     */
    public static final boolean isFlagSet(byte flag)
    {
        if(flags[1] ==0) return false;
        return true;
    }

    private static void showAlert(String msg)
    {
        // Lines wrap to the screen width minus 30 px and are drawn from x 15 with double the font
        // height between them.
        alertLines = TextUtil.wrapText(2, msg, Platform.getScreenWidth()-30);
        alertVisible = true;

        // Redraws and ticks the engine every 333 ms until handleKey clears alertVisible, blocking
        // the caller meanwhile.
        do
        {
            Graphics2 g;
            if((g=Platform.getCanvas()) != null)
            {
                int w = Platform.getScreenWidth();
                int h = Platform.getScreenHeight();
                g.setClip(0, 0, w, h);

                g.setColor(0xffffff) ;
                g.fillRect(0, 0,  w, h);
                g.setColor(0);
                int lh=Platform.getFontHeight(2)<<1;
                int y = 15;
                if(alertLines!=null)
                {
                    for(int i=0; i<alertLines.length; i++)
                    {
                        g.drawString(2, alertLines[i], 15, y, 20);
                        y+=lh;
                    }
                }
                g.drawString(2, "OK", 4, h-4, 36);
            }

            // Lets the engine deliver key events during the loop, which is the only way the alert
            // closes.
            Engine.tickEngine();

            try
            {
                Thread.sleep(333);
            }
            catch(InterruptedException iex) {}
        }
        while(alertVisible);
    }

    /**
     * Set by showAlert before its loop and read on each redraw.
     */
    private static String[] alertLines;
    private static boolean alertVisible = false;
}

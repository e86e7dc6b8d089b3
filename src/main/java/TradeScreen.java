/**
 * Runs the menus around the races and the career they drive: it builds and caches MapLoader
 * panels, and onOptionChosen matches each chosen MenuOption by identity to open the next panel or
 * start a race. Career progress sits in static fields; resetProgress clears it, writeState and
 * readState persist it in one fixed order, and enterPlay updates it step by step after a race.
 * onResourceLoaded fills the tuning tables that resetProgress and the pricing code read, so it has
 * to run first. drawWidget layers per-panel painting over the base class, while advanceStep and
 * onFrameStart run the splash screens and the loading bar.
 */
public final class TradeScreen extends GameScreen2 {
    private MenuOption playOption;
    /**
     * Racer picker, built lazily in onOptionChosen while stage is -1. While it has focus,
     * onKeyState cycles selectedSlot through 9..16, and drawWidget paints the current name,
     * textTable[selectedSlot], in a strip below it.
     */
    private static MapLoader sellPanel;
    private MenuOption continueOption;
    private static MapLoader confirmPanel;
    private static MapLoader listPanel;
    private MenuOption listCursor;
    private static MapLoader hintPanel;
    private MenuOption countOption;
    private MenuOption backOption;
    private MenuOption midOption;
    private MenuOption finalOption;
    private MenuOption tradeOption;
    private static MapLoader statusPanel;
    /**
     * Top of the 95-pixel track frame drawn for the staged modes. It is computed once in
     * getMainPanel, and statusPanel is placed 117 pixels below it.
     */
    private static int chartTop;
    private MenuOption statusIcon;
    private MenuOption statusButton;
    /**
     * Formatted time shown for the current track: the time limit in mode 0, and the best time of
     * the browsed track in modes 2 and 3.
     */
    private String selectedText;
    private static MapLoader roundPanel;
    private MenuOption roundIcon;
    private MenuOption roundButton;
    /**
     * Text form of coins, rebuilt each time coins changes so that paintChart can draw it without
     * formatting on every frame.
     */
    private String coinText;
    private MenuOption nextOption;
    private MapLoader amountPanel;
    private MenuOption closeOption;
    private MenuOption dealOption;
    private MapLoader pricePanel;
    private MenuOption saveOption;
    private MapLoader mainPanel;
    private MenuOption musicOption;
    private MenuOption sfxOption;
    private MenuOption langOption;
    private MenuOption vibrateOption;
    private MenuOption helpOption;
    private MenuOption aboutOption;
    private MenuOption resumeOption;
    /**
     * Set by every settings toggle. resumeOption saves state only while it is set, and saveOption
     * clears it when it refreshes the settings panel.
     */
    private boolean settingsChanged;
    private MenuOption infoOption;
    private MenuOption buyOption;
    private MenuOption sellOption;
    private MenuOption holdOption;
    private MenuOption sellAllOption;
    private MenuOption extraOption;
    private MenuOption cancelOption;
    /**
     * Icon kinds for the nine-entry choice page opened by sellAllOption: entry i uses imageCache
     * kind i.
     */
    private static int[] gridIndexes = new int[]{
        0, 1, 2,
        3, 4, 5,
        6, 7, 8
    };
    /**
     * Icons for choice pages, indexed by kind and filled lazily in buildChoicePanel. clearImages
     * empties it, and the vibrate toggle clears kind 8 because that kind holds the same image as
     * images[16].
     */
    private static Image2[] imageCache = new Image2[9];
    private MenuOption practiceOption;
    private MenuOption proceedOption;
    private MenuOption pendingOption;
    private MenuOption returnOption;
    private MenuOption moreOption;
    private static MenuOption backToMenu;
    private static MenuOption helpLabel;
    private static MenuOption leaveOption;
    private MenuOption resetOption;
    private MapLoader gameSettingsPanel;
    private MenuOption hintOption;
    private MenuOption hintTarget;
    private MenuOption sellBackOption;
    private static MenuOption portalOption;
    private static MenuOption extraLinkOption;
    private static MapLoader messagePanel;
    private static MenuOption fixedOption;
    private static MenuOption flushOption;
    private MapLoader exitPanel;
    private static MapLoader statePanel;
    /**
     * Standings rows for statePanel: the racer id at each place. While rivals are being scattered,
     * -2 marks a place not filled yet.
     */
    private static byte[] slotValues = new byte[8];
    /**
     * Number drawn in the right column of each standings row in modes 1 and -1: points for the
     * place after a race, or each racer's total in createLabelPanel.
     */
    private static byte[] slotCounts;
    /**
     * Time text per standings row, produced by createResultPanel and drawn only in mode 0.
     */
    private static String[] slotLabels;
    private MenuOption resultOkOption;
    private MenuOption cupWonOption;
    private MenuOption cupLostOption;
    private MenuOption singleRaceOption;
    private MenuOption timeTrialOption;
    private MenuOption stepCommand;
    private MenuOption listCommand;
    private MenuOption stepIcon;
    private MapLoader slotPanel;
    private MenuOption wheelIcon;
    private MapLoader detailPanel;
    /**
     * Reward data for the cup-won details panel: [0] the index of the newly opened car group or
     * -1, [1] the coins granted, [2] the textTable index of the next cup title or -1.
     */
    private byte[] bonusFlags = new byte[3];
    private static String[] textTable;
    private static String[] labelTable;
    private static String[] optionTexts;
    public static String[] tutorialTexts;
    public static String[] aboutTexts;
    private static int renderCount;
    private static byte[] stageLevels;
    private static byte[] levelOrder;
    /**
     * Career position: -2 before the first confirmation, -1 once confirmed, then 0 upward counting
     * races. stage / 6 picks the cup, and from 18 on the end-of-series option and awards apply.
     */
    static byte stage;
    /**
     * Player's racer id, 9 to 16. It is both a value stored in slotOrder and the textTable index
     * of the racer's name.
     */
    static byte selectedSlot;
    /**
     * Opened car groups and tracks; a value of 6 or more unlocks everything. In modes 2 and 3 any
     * levelIndex above it is locked.
     */
    static byte unlockedCount;
    private static byte[] startCounts;
    /**
     * Committed upgrade pips: twelve entries as four car groups of three stats, indexed group * 3
     * + stat. currentCounts holds the uncommitted edits made on the round panel.
     */
    static byte[] initialCounts = new byte[12];
    /**
     * Chosen car group, 0 to 3. createScene passes rowIndexes[slotGroup] to RaceScreen.
     */
    static byte slotGroup;
    /**
     * Committed coin balance. coins is the working copy edited on the round panel, and bonusReset
     * copies it back.
     */
    private static byte savedCoins;
    /**
     * Racer ids in standings order, index 0 leading. slotScores holds each racer's points at the
     * same index and is always swapped together with it.
     */
    static byte[] slotOrder = new byte[8];
    static byte[] slotScores = new byte[8];
    /**
     * Snapshot taken at the start of the current cup: entries 0..7 copy slotOrder and 8..15 copy
     * slotScores. It is restored when a cup is lost and used to measure the points gained during a
     * cup.
     */
    private static byte[] savedOrder = new byte[16];
    /**
     * Best time per track, six tracks. resetProgress seeds it from basePrices, and it is lowered
     * whenever a run beats it.
     */
    static short[] slotPrices = new short[6];
    /**
     * Award bits. paintPriceBar ticks row i of the award list when bit i is set, so the bit
     * numbers line up with the 14 item indexes of pricePanel.
     */
    private static short flagBits;
    /**
     * Bit field whose six low bits are counted after a staged race to set award bits 1, 2 and 4.
     */
    static byte extraFlags;
    /**
     * Bit fields whose set bits are counted together against totalWeight to set award bits 8, 16
     * and 32.
     */
    static byte[] tradeCounts = new byte[6];
    private static byte[] bonusAmounts;
    private Racer[] carouselCars;
    /**
     * Mode of play: 0 and 1 are the staged series, chosen by stage parity. 2 comes from
     * nextOption, 3 from closeOption, and 4 from the practice options. It is -1 while
     * createLabelPanel shows the standings.
     */
    public static int raceMode;
    /**
     * Car ids, one per car group, used for the carousel racers and for the race created by
     * createScene.
     */
    public static byte[] rowIndexes = new byte[]{5, 13, 0, 12};
    /**
     * Speed values read by computeDelay, one per pair of stages; the last entry applies once
     * everything is unlocked.
     */
    public static short[] priceTable;
    public static short[] costTable;
    /**
     * Highest pip count per upgrade slot, indexed like initialCounts.
     */
    private static byte[] maxCounts;
    private static byte defaultSlot;
    /**
     * Coin reward per tier at the end of a won cup; the tier comes from the thresholds search in
     * enterPlay.
     */
    private static byte[] bonusSteps;
    private static byte[] currentCounts = new byte[12];
    private static byte coins;
    /**
     * Point thresholds scanned from index 0: the first entry not above the points gained in a cup
     * picks the reward tier, so some entry must be reachable or the scan runs past the end.
     */
    private static byte[] thresholds;
    /**
     * Points awarded per finishing place, index 0 being first.
     */
    private static byte[] baseCounts;
    /**
     * Base time per track. resetProgress scales it to seed best times, and the staged time limit
     * is basePrices[track] * computeDelay() / 1000.
     */
    private static short[] basePrices = null;
    /**
     * Sum of a weight table read from resources. Award thresholds compare the trade bit count with
     * a third, half and all of it.
     */
    private static byte totalWeight;
    /**
     * Index into levelOrder of the track being browsed in modes 2 and 3.
     */
    private static int levelIndex;
    /**
     * Carousel rotation shown now, in 24 steps per turn. paintChart moves it one step per frame
     * toward targetAngle.
     */
    private static int displayAngle;
    private static int targetAngle;
    /**
     * Shared cursor. On the round panel 0 is the car row and 1..3 are the stat rows; on statePanel
     * it is the first visible row.
     */
    private static int scrollRow;
    /**
     * Number of standings rows that fit in statePanel, set by computeScroll.
     */
    private static int visibleSlots;
    /**
     * Content height left by the last setFocus shrink; drawWidget reuses it as the frame height
     * for some panels.
     */
    private static int listScrollY;
    private static Actor markerSprite;
    private static Actor borderSprite;
    private static String choiceText;
    /**
     * Platform.now value at which the current splash step began.
     */
    private int splashStartTime;
    /**
     * Current splash step: 0 waits for load steps, 1 to 3 show timed images.
     */
    private int splashStep = 0;
    private int splashCounter;
    /**
     * Image shown in splash step 1, released when that step ends.
     */
    private Image2 splashImage;
    /**
     * Image shown in splash steps 2 and 3. While it is set, loadResources does not load the menu
     * background.
     */
    private Image2 splashFrame;
    /**
     * One colour per line of the loading bar, so the array length sets the bar's thickness;
     * barBackColors gives the unfilled colour for each line.
     */
    private static int[] barColors = new int[]{
        12565441, 12565441, 12565441, 12565441
    };
    private static int[] barBackColors = new int[]{
        0, 0, 0, 0
    };

    static {
        int[] colorsA = new int[]{
            6837334, 5256502, 3415584, 1246984
        };
        int[] colorsB = new int[]{
            16645361, 16645361, 16645361, 16645361
        };
    }

    /**
     * Menu images and sprites are loaded on every startup, but progress is reset only on the first
     * one; memory is reclaimed afterwards.
     */
    protected final void onStartup(boolean first) {
        loadResources();
        if (first) {
            resetProgress();
        }
        Platform.collectGarbage();
    }

    private static void resetProgress() {
        // Back to the state before the first confirmation: racer 9 is chosen, and only the first
        // car group is open.
        stage = -2;
        selectedSlot = 9;
        unlockedCount = 0;
        slotGroup = 0;
        // Starting coins come from defaultSlot, which onResourceLoaded reads.
        savedCoins = defaultSlot;
        // Upgrade pips start at the resource start counts, or at zero when those are not loaded
        // yet.
        if (initialCounts != null) {
            for (int index = 0; index < initialCounts.length; index++) {
                initialCounts[index] = startCounts == null ? (byte) 0 : startCounts[index];
            }
        }
        // Racer ids 9..16 in order with no points, the same range selectedSlot cycles through. The
        // snapshot taken next lets a lost first cup restore this order.
        for (int index = 0; index < slotOrder.length; index++) {
            slotOrder[index] = (byte) (index + 9);
            slotScores[index] = 0;
        }
        for (int index = 0; index < slotOrder.length; index++) {
            savedOrder[index] = slotOrder[index];
            savedOrder[index + slotOrder.length] = slotScores[index];
        }
        // Seeds each track's best time from its base time, scaled by where the track appears in
        // levelOrder. level is the last position holding tier + 1 and keeps its previous value if
        // none does. The factor is (1500 - 120 * level) / 1000: base 1000 at position 2 gives 1000
        // * 1260 / 1000 = 1260, and at position 0 it gives 1500.
        int level = 0;
        for (int tier = 0; tier < slotPrices.length; tier++) {
            for (int position = 0; position < levelOrder.length; position++) {
                if (levelOrder[position] == tier + 1) {
                    level = position;
                }
            }
            slotPrices[tier] = (short) (basePrices == null ? 0 : basePrices[tier] * (500 - level * 120 + 1000) / 1000);
        }
        flagBits = 0;
        extraFlags = 0;
        for (int index = 0; index < tradeCounts.length; index++) {
            tradeCounts[index] = 0;
        }
    }

    // Debug shortcuts: unlock everything, add coins, skip stages, show cup results.
    protected final boolean onKeyPressed(int key, int action) {
        // Only key action 2 is handled; other actions return false and are left to the caller.
        if (action != 2) {
            return false;
        }
        switch (key) {
            case 17:
                unlockedCount = 6;
                saveState(0);
                GameScreen2.cheatFrame = 0;
                break;
            case 34:
                coins++;
                coinText = "" + coins;
                GameScreen2.cheatFrame = 0;
                break;
            case 51:
                stage++;
                GameScreen2.cheatFrame = 0;
                break;
            case 97:
                stage = 6;
                setFocus(buildRoundPanel(true));
                break;
            case 98:
                stage = 12;
                setFocus(buildRoundPanel(true));
                break;
            case 99:
                stage = 18;
                setFocus(buildRoundPanel(true));
                break;
            case 105:
                setFocus(buildRoundPanel(false));
                break;
            default:
                // Unhandled keys go to the running scene only while state is 4; returning true
                // still marks the key as consumed.
                if (GameScreen2.state == 4) {
                    GameScreen2.scene.onKey(key);
                }
                break;
        }
        return true;
    }

    protected final MapLoader createLanguageMenu() {
        return super.createLanguageMenu();
    }

    public final void onOptionChosen(MenuOption option, MapLoader panel) {
        // A null option means nothing was picked, so the panel stays as it is.
        if (option == null) {
            return;
        }
        // Panels flagged 0x1000 are language menus, and the chosen option's index becomes
        // langIndex.
        if ((panel.flags & 0x1000) != 0) {
            GameScreen2.langIndex = option.index;
            // images[16] is cleared and reloaded from a file chosen by language code. Flag 3 is
            // set to 0 for en and us and to 1 otherwise; it is the same flag the vibrate toggle
            // uses to pick this image.
            GameScreen2.images[16] = null;
            String lang;
            if (!(lang = GameScreen2.getLangCode()).equals("en") && !lang.equals("us")) {
                GameScreen2.setFlag(3, 1);
                loadImage("/i0", 16);
            } else {
                GameScreen2.setFlag(3, 0);
                loadImage("/i1", 16);
            }
            // The border sprite uses level 0 for us and level 1 otherwise; tick applies the change
            // at once.
            if (borderSprite != null) {
                if (lang.equals("us")) {
                    borderSprite.setLevel(0);
                } else {
                    borderSprite.setLevel(1);
                }
                borderSprite.tick();
            }
            // The language is saved first, then the texts are reloaded, the intro replays, and the
            // sound prompt comes next.
            saveState(0);
            loadLanguage();
            GameScreen2.playIntro();
            setFocus(createSoundPrompt());
            return;
        }
        if ((panel.flags & 0x2000) != 0) {
            // Panels flagged 0x2000 ask about sound. Any index above 0 turns music on, restoring
            // savedVolume when it is positive and 1 otherwise.
            boolean on = option.index > 0 ? true : false;
            if (on) {
                if (GameScreen2.savedVolume > 0) {
                    GameScreen2.setFlag(1, GameScreen2.savedVolume);
                } else {
                    GameScreen2.setFlag(1, 1);
                }
                Music.play(0);
            } else {
                GameScreen2.setFlag(1, 0);
                Music.stop();
            }
            // In demo mode the prompt leads to the resetKeys panel instead of the main menu.
            if (GameScreen2.demoMode) {
                resetKeys();
                return;
            }
            setFocus(leftSoftWidget);
            return;
        }
        if (GameScreen2.demoMode && option == null) {
            resetKeys();
            return;
        }
        // Link entries store their address in promoText and show a confirmation message. Picking
        // that message's focus option, handled further down, opens promoText.
        if (option == portalOption) {
            GameScreen2.promoText = GameScreen2.portalUrl;
            messagePanel = createMessageWidget(GameScreen2.messages[37]);
            messagePanel.flags |= 0x200;
            // The code picks the title that drawWidget draws from the panel's labels.
            messagePanel.code = 14;
            setFocus(messagePanel);
            return;
        }
        if (option == extraLinkOption) {
            GameScreen2.promoText = GameScreen2.extraUrl;
            messagePanel = createMessageWidget(GameScreen2.messages[38]);
            messagePanel.flags |= 0x200;
            messagePanel.code = 15;
            setFocus(messagePanel);
            return;
        }
        // Only the focus option of the current message panel opens the stored address.
        if (panel == messagePanel && option == messagePanel.focus) {
            GameScreen2.openUrl(GameScreen2.promoText);
            return;
        }
        // Pause menu entry that returns to the running race.
        if (option == resetOption) {
            resumeFromScene();
            return;
        }
        if (option == returnOption) {
            // rightSoftWidget is the in-race menu, so the back option returns to whichever menu
            // the request came from.
            showMessage(panel != rightSoftWidget ? backToMenu : sellBackOption);
            return;
        }
        // The help menu is rebuilt on each visit, so its topic options are new objects each time.
        // The four topics open choice pages below, and only the main-menu version adds
        // extraOption.
        if (option == infoOption || option == cancelOption) {
            MenuOption back = panel != rightSoftWidget ? backToMenu : sellBackOption;
            MapLoader menu;
            if (back == backToMenu) {
                menu = GameScreen2.createButton(80, 34);
            } else {
                menu = GameScreen2.createButton(46, 46);
            }
            menu.command = back;
            buyOption = GameScreen2.newTextOption(3, textTable);
            sellOption = GameScreen2.newTextOption(5, textTable);
            holdOption = GameScreen2.newTextOption(4, textTable);
            sellAllOption = GameScreen2.newTextOption(6, textTable);
            cancelOption = GameScreen2.newTextOption(2, GameScreen2.messages);
            menu.addItem(buyOption);
            menu.addItem(sellOption);
            menu.addItem(holdOption);
            menu.addItem(sellAllOption);
            if (back == backToMenu) {
                extraOption = GameScreen2.newTextOption(76, textTable);
                menu.addItem(extraOption);
            }
            menu.flags |= 0x200;
            menu.owner = this;
            setFocus(menu);
            return;
        }
        if (option == moreOption) {
            setFocus(getMenuButton());
            return;
        }
        // In demo mode a message is shown whose second option is flushOption; otherwise
        // Platform.flushCache runs at once.
        if (option == menuOptions) {
            if (GameScreen2.demoMode) {
                showMessage(46, 41, flushOption);
                return;
            }
            Platform.flushCache();
            return;
        }
        if (option == flushOption) {
            Platform.flushCache();
            return;
        }
        // Asks for confirmation, with hintTarget as the option that goes on; the soft key returns
        // to rightSoftWidget.
        if (option == hintOption) {
            MapLoader hint;
            (hint = createSoftKeyWidget(hintTarget, rightSoftWidget, GameScreen2.messages[35])).code = 16;
            hint.flags |= 0x200;
            setFocus(hint);
            return;
        }
        if (option == hintTarget) {
            // Exit code 2 and idleTicks 0 restart the enterPlay sequence from its first step. Code
            // 2 falls into the default branch there, which returns to leftSoftWidget.
            GameScreen.exitCode = 2;
            GameScreen2.idleTicks = 0;
            enterPlay();
            return;
        }
        if (option == saveOption) {
            // Entering settings copies the stored flags into the option values, so the panel shows
            // what is saved. langOption exists only when there are several languages.
            if (langOption != null) {
                langOption.value = (short) GameScreen2.langIndex;
            }
            musicOption.value = (short) GameScreen2.getFlag(1);
            vibrateOption.value = (short) GameScreen2.getFlag(3);
            sfxOption.value = (short) GameScreen2.getFlag(0);
            settingsChanged = false;
            // Outside a race the full settings panel is used; inside one, the reduced panel is
            // used.
            if (GameScreen2.scene == null) {
                setFocus(mainPanel);
                return;
            }
            setFocus(gameSettingsPanel);
            return;
        }
        if (option == musicOption) {
            // Music changes apply immediately. Outside a race, menu music is started or stopped at
            // once to follow isFlagSet(0).
            settingsChanged = true;
            GameScreen2.setFlag(1, musicOption.value);
            if (GameScreen2.scene == null) {
                if (GameScreen2.isFlagSet((byte) 0)) {
                    Music.play(0);
                    return;
                }
                Music.stop();
            }
            return;
        }
        if (option == null) {
            settingsChanged = true;
            GameScreen2.setFlag(2, ((MenuOption) null).value);
            if (GameScreen2.scene == null) {
                if (GameScreen2.isFlagSet((byte) 0)) {
                    Music.play(0);
                    return;
                }
                Music.stop();
            }
            return;
        }
        if (option == sfxOption) {
            settingsChanged = true;
            GameScreen2.setFlag(0, sfxOption.value);
            // Gives feedback vibration, which vibrate performs only when flag 0 is nonzero.
            vibrate(200);
            return;
        }
        if (option == vibrateOption) {
            // Flag 3 also picks the file for images[16]: 0 loads /i1 and any other value /i0.
            // imageCache[8] still refers to the old image, so it is cleared as well.
            settingsChanged = true;
            GameScreen2.setFlag(3, vibrateOption.value);
            imageCache[8] = null;
            GameScreen2.images[16] = null;
            int imageSet = GameScreen2.getFlag(3) == 0 ? 1 : 0;
            loadImage("/i" + imageSet, 16);
            return;
        }
        if (option == langOption) {
            settingsChanged = true;
            // Applies the language at once by reloading texts and replaying the intro, and drops
            // menuWidget.
            GameScreen2.langIndex = (byte) langOption.value;
            loadLanguage();
            GameScreen2.playIntro();
            menuWidget = null;
            return;
        }
        if (option == helpOption) {
            // Help text panel titled textTable[62]. Its soft-key option is aboutOption, which the
            // branch below handles as a career reset.
            MapLoader help;
            (help = createSoftKeyWidget(aboutOption, mainPanel, textTable[62])).labels = textTable;
            help.code = 61;
            help.flags |= 0x200;
            setFocus(help);
            return;
        }
        if (option == aboutOption) {
            // Clears all progress but marks the career as confirmed (stage -1), so the confirm
            // panel does not come up again, then saves.
            resetProgress();
            stage = -1;
            saveState(0);
            setFocus(mainPanel);
            return;
        }
        if (option == resumeOption) {
            // Leaving settings saves only if something changed, then returns to the main menu or
            // to the in-race menu.
            if (settingsChanged) {
                saveState(0);
            }
            if (GameScreen2.scene == null) {
                setFocus(leftSoftWidget);
                return;
            }
            setFocus(rightSoftWidget);
            return;
        }
        if (option == proceedOption) {
            // The confirm panel's proceed entry stands in for the option that opened it, so the
            // checks below act on that option.
            option = pendingOption;
        }
        if (option == continueOption) {
            // Starts the first stage with only the first group open and shows the stage intro.
            // There is no return here, but no later test matches continueOption.
            stage = 0;
            unlockedCount = 0;
            saveState(0);
            setFocus(getStatusPanel());
        }
        if (option == playOption) {
            // The play entry branches on stage: demo mode refuses, -2 asks for confirmation, -1
            // picks a racer, 0 shows the stage intro, and later stages show the progress panel.
            if (GameScreen2.demoMode) {
                showCancel();
                return;
            }
            if (stage == -2) {
                setFocus(getConfirmPanel(option));
                return;
            }
            if (stage == -1) {
                if (sellPanel == null) {
                    // The picker is built once, width - 100 wide and centred by align 17 on posX =
                    // width / 2; later visits only refresh its text.
                    int fitted = CacheLoader.layoutRow(80, 100);
                    (sellPanel = new MapLoader(GameScreen2.width - 100, fitted)).posX = (GameScreen2.width - 100 >> 1) + 50;
                    sellPanel.posY = 80;
                    sellPanel.align = 17;
                    sellPanel.addText(textTable[8]);
                    sellPanel.flags = 520;
                    sellPanel.code = -1;
                    sellPanel.labels = null;
                    continueOption = GameScreen2.newTextOption(5, GameScreen2.messages);
                    sellPanel.focus = continueOption;
                    sellPanel.command = backToMenu;
                    sellPanel.owner = this;
                } else {
                    sellPanel.options.removeAllElements();
                    sellPanel.addText(textTable[8]);
                }
                setFocus(sellPanel);
                return;
            }
            if (stage == 0) {
                setFocus(getStatusPanel());
                return;
            }
            // getQuitPanel fills the static hintPanel, so its return value is not needed here.
            getQuitPanel();
            setFocus(hintPanel);
            return;
        }
        if (option == resultOkOption || option == countOption) {
            getQuitPanel();
            setFocus(hintPanel);
            return;
        }
        if (option == finalOption) {
            // Final entry after the last cup: it asks before restarting the series.
            if (tradeOption == null) {
                tradeOption = GameScreen2.newTextOption(3, GameScreen2.messages);
            }
            MapLoader trade;
            (trade = createSoftKeyWidget(tradeOption, panel, textTable[74])).labels = textTable;
            trade.code = 7;
            trade.flags |= 0x200;
            setFocus(trade);
            return;
        }
        if (option == tradeOption) {
            // Restarts the staged series at stage 0 with fresh standings and snapshot. Upgrade
            // pips, coins, unlocked count, best times and award bits are kept.
            stage = 0;
            raceMode = 0;
            RaceScreen.demoMode = false;
            RaceScreen.tutorialMode = true;
            for (int index = 0; index < slotOrder.length; index++) {
                slotOrder[index] = (byte) (index + 9);
                slotScores[index] = 0;
            }
            for (int index = 0; index < slotOrder.length; index++) {
                savedOrder[index] = slotOrder[index];
                savedOrder[index + slotOrder.length] = slotScores[index];
            }
            saveState(0);
            setFocus(getStatusPanel());
            return;
        }
        if (option == listCursor || option == midOption) {
            RaceScreen.demoMode = false;
            // Even stages run with tutorialMode set as mode 0, and odd stages as mode 1. The panel
            // text and the scoring in enterPlay differ between the two.
            if (RaceScreen.tutorialMode = stage % 2 == 0) {
                raceMode = 0;
            } else {
                raceMode = 1;
            }
            setFocus(getMainPanel());
            return;
        }
        if (option == statusIcon) {
            // Starting is refused on a locked track in modes 2 and 3, that is, when levelIndex is
            // above unlockedCount.
            if (raceMode == 1 || raceMode == 0 || levelIndex <= unlockedCount) {
                roundPanel = getGamePanel();
                setFocus(roundPanel);
            }
            return;
        }
        if (option == statusButton) {
            // Back from the track panel: modes 2 and 3 go to the main menu, and modes 0 and 1 go
            // to the stage intro or the progress panel.
            if (raceMode != 1 && raceMode != 0) {
                if (raceMode == 2) {
                    setFocus(leftSoftWidget);
                    return;
                }
                if (raceMode == 3) {
                    setFocus(leftSoftWidget);
                }
                return;
            }
            if (stage == 0) {
                setFocus(getStatusPanel());
                return;
            }
            getQuitPanel();
            setFocus(hintPanel);
            return;
        }
        if (option == roundIcon) {
            // Starts the race. Modes 0 and 1 take the track from stageLevels and commit the
            // upgrades via bonusReset. Mode 2 first asks for difficulty through amountPanel, and
            // mode 3 runs the chosen track with tutorialMode set.
            if (raceMode != 1 && raceMode != 0) {
                if (raceMode == 2) {
                    GameScreen.levelNumber = levelOrder[levelIndex];
                    RaceScreen.demoMode = false;
                    RaceScreen.tutorialMode = false;
                    setFocus(amountPanel);
                    return;
                }
                if (raceMode == 3) {
                    GameScreen.levelNumber = levelOrder[levelIndex];
                    RaceScreen.demoMode = false;
                    RaceScreen.tutorialMode = true;
                }
            } else {
                GameScreen.levelNumber = stageLevels[stage];
                bonusReset();
            }
            startRace();
            return;
        }
        if (panel == amountPanel) {
            // The back command returns to the round panel. Any other entry's index (-1, 0 or 1,
            // set in createInitialWidget) becomes the boost level, and the race starts.
            if (option == amountPanel.command) {
                setFocus(roundPanel);
                return;
            }
            RaceScreen.boostLevel = option.index;
            RaceScreen.savedRank = -1;
            startRace();
            return;
        }
        if (option == roundButton) {
            setFocus(statusPanel);
            return;
        }
        if (option == backOption) {
            // Opens the standings table.
            setFocus(createLabelPanel());
            return;
        }
        if (option == cupLostOption) {
            setFocus(buildRoundPanel(false));
            return;
        }
        if (option == cupWonOption) {
            setFocus(buildRoundPanel(true));
            return;
        }
        if (option == wheelIcon) {
            // Built once with blank text; drawWidget paints the reward details over it.
            if (detailPanel == null) {
                detailPanel = createSoftKeyWidget(resultOkOption, null, " ");
                detailPanel.flags |= 0x800;
            }
            setFocus(detailPanel);
            return;
        }
        if (option == stepIcon) {
            setFocus(createResultPanel());
            return;
        }
        // singleRaceOption comes back from a result screen and keeps levelIndex; nextOption from
        // the menu starts at the first track.
        if (option == nextOption || option == singleRaceOption) {
            if (stage == -2) {
                setFocus(getConfirmPanel(option));
                return;
            }
            raceMode = 2;
            if (option != singleRaceOption) {
                levelIndex = 0;
            }
            setFocus(getMainPanel());
            return;
        }
        if (option == closeOption || option == timeTrialOption) {
            if (GameScreen2.demoMode) {
                showCancel();
                return;
            }
            if (stage == -2) {
                setFocus(getConfirmPanel(option));
                return;
            }
            raceMode = 3;
            if (option != timeTrialOption) {
                levelIndex = 0;
            }
            setFocus(getMainPanel());
            return;
        }
        if (option == extraOption || option == practiceOption) {
            // Practice runs use level 0 in demo mode. A stage of -2 becomes -1, so the confirm
            // prompt does not come up later.
            raceMode = 4;
            GameScreen.levelNumber = 0;
            RaceScreen.tutorialMode = false;
            RaceScreen.demoMode = true;
            if (stage == -2) {
                stage = -1;
            }
            startRace();
            return;
        }
        if (option == nextOption || option == singleRaceOption) {
            if (stage == -2) {
                setFocus(getConfirmPanel(option));
                return;
            }
            raceMode = 2;
            if (option != singleRaceOption) {
                levelIndex = 0;
            }
            setFocus(getMainPanel());
            return;
        }
        if (option == nextOption || option == singleRaceOption) {
            if (stage == -2) {
                setFocus(getConfirmPanel(option));
                return;
            }
            raceMode = 2;
            if (option != singleRaceOption) {
                levelIndex = 0;
            }
            setFocus(getMainPanel());
            return;
        }
        if (option == leaveOption) {
            // Drops the current scene and starts a new race with the same settings.
            if (GameScreen2.scene != null) {
                GameScreen2.scene.dispose();
                GameScreen2.scene = null;
            }
            startRace();
            return;
        }
        if (option == dealOption) {
            // Award list; the panel is built once and reused.
            pricePanel = getPricePanel();
            setFocus(pricePanel);
            return;
        }
        if (option == holdOption) {
            // Help topics open choice pages of optionTexts, given a title index and an entry
            // count. For example, buyOption shows optionTexts[0] as the title with entries 1..3,
            // and sellAllOption uses title 12 with entries 13..21 plus icons.
            setFocus(buildChoicePanel(panel, 4, 3, null));
            return;
        }
        if (option == sellOption) {
            setFocus(buildChoicePanel(panel, 8, 3, null));
            return;
        }
        if (option == buyOption) {
            setFocus(buildChoicePanel(panel, 0, 3, null));
            return;
        }
        if (option == sellAllOption) {
            setFocus(buildChoicePanel(panel, 12, 9, gridIndexes));
            return;
        }
    }

    private static int getStageCount() {
        // Number of open car groups: 1 before stage 6, then stage / 6 + 1 (stage 13 gives 3), and
        // all 4 once unlockedCount reaches 6.
        return unlockedCount >= 6 ? 4 : (stage < 6 ? 1 : stage / 6 + 1);
    }

    private static int computeDelay() {
        // Time-limit factor per thousand for the current stage. rate is priceTable[index] * 4,
        // because the * 20 and / 20 cancel; index is 0 for stages up to 1 and stage / 2 after
        // that. For example, a priceTable entry of 250 gives rate 1000 and delay 1100 at stage 4,
        // so a base time of 600 gets a limit of 600 * 1100 / 1000 = 660.
        int delay;
        if (unlockedCount < 6) {
            int index = stage <= 1 ? 0 : stage >> 1;
            int rate = (priceTable[index] * 20 << 2) / 20;
            if (stage <= 1) {
                delay = 1200000 / rate;
            } else {
                delay = 1100000 / rate;
            }
        } else {
            delay = 1000000 / ((priceTable[priceTable.length - 1] * 20 << 2) / 20);
        }
        return delay;
    }

    protected final void onKeyState(MapLoader panel, int key) {
        // On the racer picker, keys 5 or 19 step back and keys 7 or 20 step forward through ids
        // 9..16, wrapping at both ends.
        if (panel == sellPanel) {
            if (key == 5 || key == 19) {
                if (--selectedSlot < 9) {
                    selectedSlot = 16;
                }
                return;
            }
            if (key == 7 || key == 20) {
                if (++selectedSlot > 16) {
                    selectedSlot = 9;
                }
                return;
            }
        }
        if (panel == roundPanel) {
            // On the round panel, rotation is allowed only when more than one group is open, the
            // cursor is on the car row, and the carousel is at rest. minRow keeps the cursor off
            // the car row when only one group is open.
            int rotating;
            int minRow = (rotating = getStageCount() > 1 ? 1 : 0) != 0 ? 0 : 1;
            if (rotating != 0 && scrollRow == 0 && targetAngle == displayAngle) {
                // With fewer than four groups the choice clamps at the ends; with all four it
                // wraps.
                byte groups = (byte) getStageCount();
                if (key != 7 && key != 20) {
                    if (key == 5 || key == 19) {
                        slotGroup--;
                        if (groups < 4 && slotGroup < 0) {
                            slotGroup = 0;
                        }
                        if (slotGroup < 0) {
                            slotGroup = 3;
                        }
                    }
                } else {
                    if (++slotGroup >= groups && groups < 4) {
                        slotGroup = (byte) (groups - 1);
                    }
                    if (slotGroup >= 4) {
                        slotGroup = 0;
                    }
                }
                // Group g faces the front at angle (g * 6 + 12) mod 24, so groups 0..3 give 12,
                // 18, 0 and 6.
                if ((targetAngle = slotGroup * 6 + 12) > 23) {
                    targetAngle -= 24;
                }
            }
            // Only the staged modes allow pip editing. Keys 3 or 17 move the cursor up and keys 9
            // or 18 move it down, between minRow and 3.
            if (raceMode == 1 || raceMode == 0) {
                if (key != 3 && key != 17) {
                    if ((key == 9 || key == 18) && ++scrollRow > 3) {
                        scrollRow = 3;
                    }
                } else if (--scrollRow < minRow) {
                    scrollRow = minRow;
                }
                if (scrollRow > 0 && scrollRow < 4) {
                    // Stat rows 1..3 map to slot group * 3 + row - 1, so group 2 row 3 is slot 8.
                    // Adding a pip costs one coin, up to maxCounts. Removing one refunds a coin
                    // but stops at the committed initialCounts value, so only this visit's
                    // purchases can be undone.
                    int slot = slotGroup * 3 + scrollRow - 1;
                    if (coins > 0 && (key == 7 || key == 20)) {
                        if (currentCounts[slot] < maxCounts[slot]) {
                            currentCounts[slot]++;
                            coins--;
                            coinText = "" + coins;
                        }
                        return;
                    }
                    if (key == 5 || key == 19) {
                        if (currentCounts[slot] > initialCounts[slot]) {
                            currentCounts[slot]--;
                            coins++;
                            coinText = "" + coins;
                        }
                        return;
                    }
                }
            }
        } else if (panel == statePanel) {
            // Standings scrolling is clamped between 0 and the number of rows that do not fit: 8
            // rows with 5 visible allow at most 3.
            if (key != 3 && key != 17) {
                if (key == 9 || key == 18) {
                    scrollRow++;
                    int limit = slotValues.length - visibleSlots;
                    if (scrollRow > limit) {
                        scrollRow = limit;
                    }
                }
            } else if (--scrollRow < 0) {
                scrollRow = 0;
            }
        } else if (panel == statusPanel && (raceMode == 3 || raceMode == 2)) {
            // Browsing tracks in modes 2 and 3. Moving onto a locked track removes the focus
            // option so the track cannot be started, and moving back to an open track restores
            // statusIcon. selectedText follows the browsed track's best time.
            if (key != 5 && key != 19) {
                if (key == 7 || key == 20) {
                    if (++levelIndex >= levelOrder.length) {
                        levelIndex = levelOrder.length - 1;
                    }
                    if (levelIndex > unlockedCount) {
                        statusPanel.focus = null;
                        statusPanel.refresh();
                    }
                    int level = levelOrder[levelIndex] - 1;
                    selectedText = RaceScreen.formatTime(slotPrices[level], true);
                }
            } else {
                if (--levelIndex < 0) {
                    levelIndex = 0;
                }
                if (levelIndex <= unlockedCount) {
                    if (statusIcon == null) {
                        statusIcon = GameScreen2.newTextOption(5, GameScreen2.messages);
                    }
                    statusPanel.focus = statusIcon;
                    statusPanel.refresh();
                }
                int level = levelOrder[levelIndex] - 1;
                selectedText = RaceScreen.formatTime(slotPrices[level], true);
            }
        }
        // Keys not consumed by an early return above also reach the base class.
        super.onKeyState(panel, key);
    }

    protected final void paintOption(MapLoader panel, MenuOption option, int anchor) {
        Graphics2 gfx = Platform.getCanvas();
        // focused is 1 only for the selected option of a panel flagged 0x20.
        int focused = (panel.flags & 0x20) != 0 && panel.selected == option ? 1 : 0;
        if ((panel.flags & 0x1000) != 0) {
            // blink the focused entry
            if (focused != 0 && (renderCount & 4) == 0) {
                return;
            }
            option.paint(gfx, anchor);
            return;
        }
        // A focused choice option (kind 0 or 3) shows its current value in angle brackets instead
        // of its normal paint: the label text for type 3 and the data string for type 4. The text
        // is drawn 9 pixels to the left unless anchor bit 1 is set.
        if ((panel.flags & 0x20) != 0 && focused != 0) {
            switch (option.kind) {
                case 0:
                case 3: {
                    if (option.type == 3) {
                        choiceText = option.labels[option.labelIndex];
                    } else {
                        if (option.type != 4) {
                            break;
                        }
                        choiceText = (String) option.data;
                    }
                    int pad = 9;
                    if ((anchor & 1) != 0) {
                        pad = 0;
                    }
                    choiceText = "<" + choiceText + ">";
                    TextUtil.drawString(option.font, choiceText, 0 - pad, option.gap, anchor);
                    return;
                }
                default:
                    break;
            }
        }
        option.paint(gfx, anchor);
    }

    protected final void setWidgetIndex(MapLoader panel, MenuOption option) {
        // Moving the cursor in the award list loads that award's description, labelTable[2 + 2 *
        // index]. Names sit at the odd indexes (see getPricePanel), so index 3 has its name at
        // labelTable[7] and its description at labelTable[8].
        if (panel == pricePanel) {
            byte value = option.index;
            int wrapWidth = GameScreen2.width - 120;
            TileMapRenderer.load(labelTable[1 + (value << 1) + 1], wrapWidth, 0);
        }
    }

    public final void drawScrollArrows(boolean down, boolean up, boolean left, boolean right, int x, int y) {
        // Only the up and down arrows are drawn. Both come from images[6]: the top half for up at
        // x - width / 8, and the bottom half for down at x + width / 8, on a row placed half an
        // image above y.
        if (!down && !up && !left && !right) {
            return;
        }
        if (up || down) {
            Image2 img = GameScreen2.images[6];
            int width = img.image.getWidth();
            int half = img.image.getHeight() / 2;
            int step = GameScreen2.width / 8;
            int rowY = y - half;
            if (up) {
                CacheLoader.drawRegion(img, 0, 0, width, half, x - step, rowY, 17);
            }
            if (down) {
                CacheLoader.drawRegion(img, 0, half, width, half, x + step, rowY, 17);
            }
        }
    }

    public static void vibrate(int duration) {
        // Vibrates only when GameScreen2.flags[0] is nonzero.
        if (GameScreen2.flags[0] != 0) {
            Platform.vibrate(200);
        }
    }

    protected final MapLoader createInitialWidget() {
        // Builds the main menu along with the options, panels and soft-key widgets that
        // onOptionChosen compares by identity, so it has to run before any choice arrives. Link
        // entries are added only when their address is set.
        MapLoader menu = GameScreen2.createButton(80, 34);
        playOption = GameScreen2.newTextOption(0, textTable);
        nextOption = GameScreen2.newTextOption(1, textTable);
        closeOption = GameScreen2.newTextOption(2, textTable);
        saveOption = GameScreen2.newTextOption(11, GameScreen2.messages);
        infoOption = GameScreen2.newTextOption(12, GameScreen2.messages);
        returnOption = GameScreen2.newTextOption(13, GameScreen2.messages);
        moreOption = GameScreen2.newTextOption(16, GameScreen2.messages);
        menu.command = null;
        menu.addItem(playOption);
        menu.addItem(nextOption);
        menu.addItem(closeOption);
        dealOption = GameScreen2.newTextOption(0, labelTable);
        menu.addItem(dealOption);
        if (GameScreen2.portalUrl != null) {
            portalOption = GameScreen2.newTextOption(14, GameScreen2.messages);
            menu.addItem(portalOption);
        }
        if (GameScreen2.extraUrl != null) {
            extraLinkOption = GameScreen2.newTextOption(15, GameScreen2.messages);
            menu.addItem(extraLinkOption);
        }
        menu.addItem(saveOption);
        menu.addItem(infoOption);
        menu.addItem(returnOption);
        menu.addItem(moreOption);
        flushOption = new MenuOption(0, 16);
        int[] indices = new int[4];
        indices[0] = 26;
        indices[1] = 30;
        indices[2] = 31;
        indices[3] = 32;
        // Cycling options take their value labels from index arrays: four for music, one per
        // language, and two for vibrate.
        musicOption = new MenuOption(0, indices);
        musicOption.textId = 23;
        musicOption.sub = 1;
        musicOption.extra = 2;
        sfxOption = new MenuOption(0, GameScreen2.softKeyCodes);
        sfxOption.textId = 24;
        sfxOption.sub = 1;
        sfxOption.extra = 2;
        // The language choice exists only when there is more than one language.
        if (GameScreen2.langCount > 1) {
            int[] langIndices = new int[GameScreen2.langCount];
            for (int index = 0; index < GameScreen2.langCount; index++) {
                langIndices[index] = 0;
            }
            langOption = new MenuOption(0, langIndices);
            langOption.textId = 33;
            langOption.sub = 1;
            langOption.extra = 2;
        }
        vibrateOption = new MenuOption(0, new int[]{54, 53});
        vibrateOption.textId = 52;
        vibrateOption.sub = 1;
        vibrateOption.extra = 2;
        helpOption = GameScreen2.newTextOption(61, textTable);
        aboutOption = GameScreen2.newTextOption(3, GameScreen2.messages);
        // mainPanel is the full settings panel used from the menu; gameSettingsPanel is the
        // reduced one used during a race.
        mainPanel = createOptionPanel(false);
        gameSettingsPanel = createOptionPanel(true);
        resetOption = GameScreen2.newTextOption(19, GameScreen2.messages);
        leaveOption = GameScreen2.newTextOption(18, GameScreen2.messages);
        hintOption = GameScreen2.newTextOption(20, GameScreen2.messages);
        hintTarget = new MenuOption(0, 3);
        menuOptions = new MenuOption(0, 3);
        // Widget options lead back to a panel; backToMenu and helpLabel both return to this menu.
        backToMenu = GameScreen2.newWidgetOption(2, menu);
        helpLabel = GameScreen2.newWidgetOption(57, menu);
        // In-race menu holding resume, restart, settings, help and exit confirmation. Flag 0x800
        // keeps paintBorder off it.
        rightSoftWidget = GameScreen2.createButton(46, 46);
        rightSoftWidget.addItem(resetOption);
        rightSoftWidget.addItem(leaveOption);
        rightSoftWidget.addItem(saveOption);
        rightSoftWidget.addItem(infoOption);
        rightSoftWidget.addItem(hintOption);
        rightSoftWidget.layout();
        rightSoftWidget.code = -1;
        rightSoftWidget.flags |= 0x200;
        rightSoftWidget.flags |= 0x800;
        sellBackOption = GameScreen2.newWidgetOption(2, rightSoftWidget);
        // Several separate options share text 5, so that their identity tells onOptionChosen which
        // result screen was confirmed.
        resultOkOption = GameScreen2.newTextOption(5, GameScreen2.messages);
        cupWonOption = GameScreen2.newTextOption(5, GameScreen2.messages);
        cupLostOption = GameScreen2.newTextOption(5, GameScreen2.messages);
        singleRaceOption = GameScreen2.newTextOption(5, GameScreen2.messages);
        timeTrialOption = GameScreen2.newTextOption(5, GameScreen2.messages);
        stepCommand = GameScreen2.newWidgetOption(4, menu);
        listCommand = GameScreen2.newWidgetOption(57, menu);
        stepIcon = GameScreen2.newTextOption(5, GameScreen2.messages);
        // Difficulty panel: three entries with index -1, 0 and 1 that become
        // RaceScreen.boostLevel. Its command returns to the round panel.
        amountPanel = GameScreen2.createButton(105, 34);
        amountPanel.command = GameScreen2.newTextOption(2, GameScreen2.messages);
        amountPanel.flags |= 0x200;
        amountPanel.code = 55;
        amountPanel.labels = GameScreen2.messages;
        amountPanel.posX = GameScreen2.width / 2;
        amountPanel.align = 17;
        MenuOption easy;
        (easy = GameScreen2.newTextOption(47, GameScreen2.messages)).index = -1;
        amountPanel.addItem(easy);
        MenuOption normal;
        (normal = GameScreen2.newTextOption(48, GameScreen2.messages)).index = 0;
        amountPanel.addItem(normal);
        MenuOption hard;
        (hard = GameScreen2.newTextOption(49, GameScreen2.messages)).index = 1;
        amountPanel.addItem(hard);
        // statePanel is the single standings panel reused by the result, standings and
        // race-outcome screens. Its height decides how many 37-pixel rows fit.
        int fitted = CacheLoader.layoutRow(41, 24);
        (statePanel = new MapLoader(GameScreen2.width - 80, fitted)).flags = 1288;
        statePanel.flags |= 0x800;
        statePanel.flags |= 0x80000;
        statePanel.align = 20;
        statePanel.posX = 40;
        statePanel.posY = 41;
        statePanel.owner = this;
        menu.layout();
        return menu;
    }

    public final void setFocus(MapLoader panel) {
        if (panel != null) {
            // Unless the panel is flagged 0x400, its height shrinks to the items that fit whole.
            // For example, height 100 with items 40 high including gap gives offsets 0, 40, 80 and
            // 120; the overshoot drops the last item, leaving 80. The shrunk height stays on the
            // panel, so builders that reuse a panel must set its height again.
            if ((panel.flags & 0x400) == 0) {
                // shrink the panel to the items that fit completely
                int index = 0;
                int size = panel.options.size();
                int offset;
                MenuOption item;
                for (offset = 0; index < size && offset <= panel.height; offset += item.getHeight() + item.gap, index++) {
                    item = (MenuOption) panel.options.elementAt(index);
                }
                if (offset > panel.height && index > 0 && size > 0) {
                    index--;
                    MenuOption prev = (MenuOption) panel.options.elementAt(index);
                    offset -= prev.getHeight() + prev.gap;
                }
                listScrollY = offset;
                panel.height = listScrollY;
            }
            panel.layout();
        }
        super.setFocus(panel);
    }

    private MapLoader getConfirmPanel(MenuOption option) {
        // Built on first use only. That first call also marks the career as confirmed (stage -1),
        // stores the requesting option in pendingOption and saves. Later calls return the same
        // panel and leave pendingOption as it was.
        if (confirmPanel == null) {
            stage = -1;
            pendingOption = option;
            practiceOption = GameScreen2.newTextOption(3, GameScreen2.messages);
            proceedOption = GameScreen2.newTextOption(4, GameScreen2.messages);
            confirmPanel = createLabelWidget(textTable[77], practiceOption, proceedOption);
            confirmPanel.flags |= 0x200;
            confirmPanel.code = 76;
            confirmPanel.labels = textTable;
            saveState(0);
        }
        return confirmPanel;
    }

    private MapLoader getStatusPanel() {
        // Stage intro panel, created once and refilled with textTable[17] on each call. Its back
        // command goes to the main menu when entered from leftSoftWidget and to listCommand
        // otherwise.
        if (listPanel == null) {
            (listPanel = GameScreen2.createWarningWidget()).labels = textTable;
            listPanel.flags |= 0x200;
            listPanel.code = 7;
            listPanel.owner = this;
        }
        listPanel.options.removeAllElements();
        listPanel.addText(textTable[17]);
        if (focusWidget == leftSoftWidget) {
            listPanel.command = backToMenu;
        } else {
            listPanel.command = listCommand;
        }
        if (listCursor == null) {
            listCursor = GameScreen2.newTextOption(5, GameScreen2.messages);
        }
        listPanel.focus = listCursor;
        return listPanel;
    }

    private MapLoader getQuitPanel() {
        // Progress panel between stages. From stage 18 on it offers finalOption, before that
        // midOption to continue, plus backOption for the standings. textTable[56] is loaded into
        // TileMapRenderer for paintTitle to draw.
        if (hintPanel == null) {
            (hintPanel = GameScreen2.createButton(138, 34)).flags = 512;
            hintPanel.flags |= 0x800;
        }
        hintPanel.options.removeAllElements();
        TileMapRenderer.load(textTable[56], GameScreen2.width - 120, 0);
        hintPanel.flags |= 0x20;
        if (stage >= 18) {
            if (finalOption == null) {
                finalOption = GameScreen2.newTextOption(73, textTable);
            }
            hintPanel.addItem(finalOption);
        } else {
            if (midOption == null) {
                midOption = GameScreen2.newTextOption(60, textTable);
            }
            hintPanel.addItem(midOption);
        }
        if (backOption == null) {
            backOption = GameScreen2.newTextOption(59, textTable);
        }
        hintPanel.addItem(backOption);
        hintPanel.command = listCommand;
        return hintPanel;
    }

    private MapLoader getMainPanel() {
        // Track panel, at most 60 pixels high. Modes 2 and 3 show a blank line with flag 0x200
        // cleared, so there is no frame, and drawWidget paints the track and record instead. Modes
        // 0 and 1 show textTable[30 + stage] in a frame, and mode 0 adds the time limit after it.
        int min = Math.min(CacheLoader.layoutRow(132, 34), 60);
        if (statusPanel == null) {
            (statusPanel = new MapLoader(GameScreen2.width - 80, min)).flags = 264;
            statusPanel.align = 20;
            statusPanel.posX = 40;
            // The track frame and the panel share the space above the bottom 29 pixels and are
            // placed three quarters of the way down. For example, height 320 and min 60 give (320
            // - 29 - 177) * 3 / 4 = 85, so posY is 202.
            chartTop = (GameScreen2.height - 29 - (min + 95 + 22)) * 3 / 4;
            statusPanel.posY = chartTop + 95 + 22;
            statusPanel.flags |= 0x800;
            if (statusButton == null) {
                statusButton = GameScreen2.newTextOption(2, GameScreen2.messages);
            }
            statusPanel.command = statusButton;
            if (statusIcon == null) {
                statusIcon = GameScreen2.newTextOption(5, GameScreen2.messages);
            }
            statusPanel.focus = statusIcon;
            statusPanel.owner = this;
        } else {
            statusPanel.options.removeAllElements();
            if (statusIcon == null) {
                statusIcon = GameScreen2.newTextOption(5, GameScreen2.messages);
            }
            statusPanel.focus = statusIcon;
        }
        if (raceMode != 1 && raceMode != 0) {
            if (raceMode == 2) {
                statusPanel.addText(" ");
                statusPanel.flags &= ~0x200;
            } else if (raceMode == 3) {
                statusPanel.addText(" ");
                statusPanel.flags &= ~0x200;
                int idx = levelOrder[levelIndex] - 1;
                selectedText = RaceScreen.formatTime(slotPrices[idx], true);
            }
        } else {
            if (raceMode == 0) {
                int idx = stageLevels[stage] - 1;
                // Stage limit as in computeDelay: base time scaled by the delay factor per
                // thousand.
                int limit = basePrices[idx] * computeDelay() / 1000;
                selectedText = " " + RaceScreen.formatTime(limit, true);
                statusPanel.addText(textTable[30 + stage] + selectedText);
            } else {
                statusPanel.addText(textTable[30 + stage]);
            }
            statusPanel.flags |= 0x200;
            statusPanel.height = min;
        }
        return statusPanel;
    }

    private MapLoader getGamePanel() {
        // Round panel for choosing a car and spending coins, built once.
        if (roundPanel == null) {
            (roundPanel = GameScreen2.createWarningWidget()).owner = this;
            roundPanel.flags |= 0x800;
            if (roundIcon == null) {
                roundIcon = GameScreen2.newTextOption(5, GameScreen2.messages);
            }
            roundPanel.focus = roundIcon;
            roundPanel.addText("");
            roundButton = GameScreen2.newTextOption(2, GameScreen2.messages);
            roundPanel.command = roundButton;
        }
        // Each opening snaps the carousel to the chosen group so it does not spin. It puts the
        // cursor on the car row only when several groups are open, and loads the committed pips
        // and coins into the working copies.
        if ((targetAngle = slotGroup * 6 + 12) > 23) {
            targetAngle -= 24;
        }
        displayAngle = targetAngle;
        for (int index = 0; index < carouselCars.length; index++) {
            carouselCars[index].setHeading(6);
            carouselCars[index].setPosition(0, 0);
        }
        scrollRow = getStageCount() > 1 ? 0 : 1;
        for (int index = 0; index < initialCounts.length; index++) {
            currentCounts[index] = initialCounts[index];
        }
        coins = savedCoins;
        coinText = "" + coins;
        return roundPanel;
    }

    // Commits the upgrades chosen on the round panel and updates the matching award bits.
    private static void bonusReset() {
        // Copies the working pips and coins into the committed values, then sets award bits: 64
        // when some group is fully maxed, 256 when a group has pips and each of its stats is
        // either 0 or at its limit, and 128 when every slot is maxed. Counts (3, 0, 2) with limits
        // (3, 2, 2) give 256 but not 64.
        for (int index = 0; index < initialCounts.length; index++) {
            initialCounts[index] = currentCounts[index];
        }
        savedCoins = coins;
        int totalCount = 0;
        int totalMax = 0;
        for (int group = 0; group < 4; group++) {
            int sum = 0;
            int sumLimit = 0;
            int changed = 0;
            for (int slot = 0; slot < 3; slot++) {
                byte cur = initialCounts[group * 3 + slot];
                byte limit = maxCounts[group * 3 + slot];
                sum += cur;
                sumLimit += limit;
                totalCount += cur;
                totalMax += limit;
                changed |= (cur != 0 && cur != limit) ? 1 : 0;
            }
            // Bits are only added here, so awards earned earlier stay set.
            flagBits = (short) ((flagBits |= (sum == sumLimit ? 64 : 0)) | ((sum > 0 && changed == 0) ? 256 : 0));
        }
        flagBits |= (totalCount == totalMax ? 128 : 0);
    }

    private MapLoader getPricePanel() {
        // Award list of 14 entries named labelTable[1 + 2i]. Each entry's index is also its bit in
        // flagBits, which paintPriceBar draws. Every opening loads the first description,
        // labelTable[2].
        if (pricePanel == null) {
            pricePanel = GameScreen2.createButton(15, 120);
            pricePanel.flags |= 0x4200;
            pricePanel.flags |= 0x800;
            for (int index = 0; index < 14; index++) {
                MenuOption item;
                (item = GameScreen2.newTextOption(1 + (index << 1), labelTable)).index = (byte) index;
                pricePanel.addItem(item);
            }
            pricePanel.command = backToMenu;
            pricePanel.focus = null;
        }
        int wrapWidth = GameScreen2.width - 120;
        TileMapRenderer.load(labelTable[2], wrapWidth, 0);
        return pricePanel;
    }

    private MapLoader createOptionPanel(boolean wide) {
        // Settings panel. The wide in-race form holds only music and sound effects; the menu form
        // adds vibrate, language when several exist, and help. Both use resumeOption as their
        // command.
        MapLoader panel;
        if (wide) {
            panel = GameScreen2.createButton(46, 46);
        } else {
            panel = GameScreen2.createButton(80, 34);
        }
        panel.flags |= 0x40040;
        panel.addItem(musicOption);
        panel.addItem(sfxOption);
        if (!wide) {
            panel.addItem(vibrateOption);
        }
        if (!wide && GameScreen2.langCount > 1) {
            panel.addItem(langOption);
        }
        if (!wide) {
            panel.addItem(helpOption);
        }
        if (resumeOption == null) {
            resumeOption = new MenuOption(0, 2);
        }
        panel.flags |= 0x200;
        panel.command = resumeOption;
        panel.owner = this;
        panel.layout();
        return panel;
    }

    private MapLoader buildChoicePanel(MapLoader parent, int first, int count, int[] icons) {
        MapLoader page;
        (page = GameScreen2.createWarningWidget()).command = GameScreen2.newWidgetOption(2, parent);
        if (GameScreen2.scene != null) {
            page.posY = 72;
            page.height = GameScreen2.height - page.posY - 32 - 10;
        }
        // code = first makes optionTexts[first] the frame title; the entries are optionTexts[first
        // + 1] to optionTexts[first + count].
        page.labels = optionTexts;
        page.code = first;
        page.flags |= 0x200;
        first++;
        for (int index = first; index < first + count; index++) {
            int skip = 0;
            // With icons, each entry gets a separator, an image option and then its text. Kinds
            // 0..2 cut cells 3, 4 and 5 of the ten-cell strip images[12] onto a black tile. During
            // a race those kinds are not built, and their entries are left out entirely, text
            // included, because continue skips the addText below.
            if (icons != null) {
                int kind = icons[index - first];
                if (imageCache[kind] == null) {
                    switch (kind) {
                        case 0: {
                            if (GameScreen2.scene != null) {
                                skip = 1;
                                break;
                            }
                            int tileHeight = GameScreen2.getImageHeight(12);
                            int tileWidth;
                            Image2 img;
                            Graphics2 g;
                            (g = (img = Platform.createBlankImage(tileWidth = GameScreen2.getImageWidth(12) / 10, tileHeight)).getGraphics()).setColor(0);
                            g.fillRect(0, 0, tileWidth, tileHeight);
                            g.drawImage(GameScreen2.images[12], tileWidth * -3, 0, 20);
                            imageCache[kind] = img;
                            break;
                        }
                        case 1: {
                            if (GameScreen2.scene != null) {
                                skip = 1;
                                break;
                            }
                            int tileHeight = GameScreen2.getImageHeight(12);
                            int tileWidth;
                            Image2 img;
                            Graphics2 g;
                            (g = (img = Platform.createBlankImage(tileWidth = GameScreen2.getImageWidth(12) / 10, tileHeight)).getGraphics()).setColor(0);
                            g.fillRect(0, 0, tileWidth, tileHeight);
                            g.drawImage(GameScreen2.images[12], tileWidth * -4, 0, 20);
                            imageCache[kind] = img;
                            break;
                        }
                        case 2: {
                            if (GameScreen2.scene != null) {
                                skip = 1;
                                break;
                            }
                            int tileHeight = GameScreen2.getImageHeight(12);
                            int tileWidth;
                            Image2 img;
                            Graphics2 g;
                            (g = (img = Platform.createBlankImage(tileWidth = GameScreen2.getImageWidth(12) / 10, tileHeight)).getGraphics()).setColor(0);
                            g.fillRect(0, 0, tileWidth, tileHeight);
                            g.drawImage(GameScreen2.images[12], tileWidth * -5, 0, 20);
                            imageCache[kind] = img;
                            break;
                        }
                        // Kinds 3, 4, 7 and 8 reuse images already loaded; kinds 5 and 6 first
                        // load theirs into images[22] and images[21].
                        case 3:
                            imageCache[kind] = GameScreen2.images[17];
                            break;
                        case 4:
                            imageCache[kind] = GameScreen2.images[18];
                            break;
                        case 5:
                            loadImage("/i11", 22);
                            imageCache[kind] = GameScreen2.images[22];
                            break;
                        case 6:
                            loadImage("/i10", 21);
                            imageCache[kind] = GameScreen2.images[21];
                            break;
                        case 7:
                            imageCache[kind] = GameScreen2.images[15];
                            break;
                        case 8:
                            imageCache[kind] = GameScreen2.images[16];
                            break;
                        default:
                            break;
                    }
                    if (skip != 0) {
                        continue;
                    }
                }
                page.addText("|");
                // A kind that still has no image falls back to images[6].
                page.addItem(new MenuOption(4, imageCache[kind] == null ? GameScreen2.images[6] : imageCache[kind]));
            }
            page.addText(optionTexts[index]);
        }
        page.owner = this;
        return page;
    }

    private MapLoader buildRoundPanel(boolean won) {
        // Cup result panel, reused across visits. stepCommand is its way back. Title code 19 +
        // (stage - 1) / 6 names the cup just finished, because enterPlay has already advanced
        // stage. For example, winning the first cup moves stage to 6, which gives code 19 and text
        // textTable[70].
        int fitted = CacheLoader.layoutRow(140, 34);
        if (slotPanel == null) {
            slotPanel = new MapLoader(GameScreen2.width - 80, fitted);
            slotPanel.flags |= 0x80000;
            slotPanel.flags |= 264;
            slotPanel.align = 20;
            slotPanel.posX = 40;
            slotPanel.posY = 140;
            slotPanel.flags |= 0x200;
            slotPanel.labels = textTable;
            slotPanel.owner = this;
        } else {
            slotPanel.options.removeAllElements();
        }
        slotPanel.height = fitted;
        slotPanel.command = stepCommand;
        slotPanel.code = 19 + (stage - 1) / 6;
        if (won) {
            int group = (stage - 1) / 6;
            slotPanel.addText(textTable[group + 70]);
            if (wheelIcon == null) {
                wheelIcon = GameScreen2.newTextOption(5, GameScreen2.messages);
            }
            int sum = 0;
            for (int index = 0; index < bonusFlags.length; index++) {
                sum += bonusFlags[index];
            }
            // With no rewards, meaning bonusFlags sum to -2 or less (for example -1, 0, -1), the
            // details panel is skipped.
            if (sum <= -2) {
                slotPanel.focus = resultOkOption;
            } else {
                slotPanel.focus = wheelIcon;
            }
            // The player's place decides the podium picture loaded into images[24], and flag 0x800
            // then keeps the border strip off it. selectedSlot must be in slotOrder, or the search
            // runs past the array.
            int slot = 0;
            while (slotOrder[slot++] != selectedSlot) {
            }
            // podium picture for the first three places
            switch (--slot) {
                case 0:
                    loadImage("/i16", 24);
                    slotPanel.flags |= 0x800;
                    break;
                case 1:
                    loadImage("/i17", 24);
                    slotPanel.flags |= 0x800;
                    break;
                case 2:
                    loadImage("/i18", 24);
                    slotPanel.flags |= 0x800;
                    break;
                default:
                    break;
            }
        } else {
            slotPanel.addText(textTable[69]);
            slotPanel.focus = resultOkOption;
        }
        return slotPanel;
    }

    private MapLoader createLabelPanel() {
        // Standings view: copies the current order and points, sets raceMode to -1 so drawWidget
        // shows the points column, and scrolls to the player.
        statePanel.options.removeAllElements();
        statePanel.addText(" ");
        if (countOption == null) {
            countOption = GameScreen2.newTextOption(2, GameScreen2.messages);
        }
        statePanel.command = countOption;
        statePanel.focus = null;
        for (int index = 0; index < 8; index++) {
            slotValues[index] = slotOrder[index];
            slotCounts[index] = slotScores[index];
        }
        scrollRow = computeScroll();
        raceMode = -1;
        return statePanel;
    }

    private static int computeScroll() {
        // Returns the first visible row that centres the player, clamped to the table. For
        // example, height 150 fits 4 rows of 37; a player at index 6 gives 6 - 2 = 4, which equals
        // the maximum of 8 - 4. selectedSlot must appear in slotValues.
        int index = 0;
        while (slotValues[index++] != selectedSlot) {
        }
        index--;
        visibleSlots = Math.min(statePanel.height / 37, slotValues.length);
        int top = index - visibleSlots / 2;
        int max = slotValues.length - visibleSlots;
        if (top > max) {
            top = max;
        }
        if (top < 0) {
            top = 0;
        }
        return top;
    }

    private MapLoader createResultPanel() {
        // Builds an invented result table for a mode 0 run: the player's place is derived from the
        // standings, and rival times are made up around the player's real time.
        statePanel.options.removeAllElements();
        statePanel.addText(" ");
        statePanel.command = null;
        if (listCursor == null) {
            listCursor = GameScreen2.newTextOption(5, GameScreen2.messages);
        }
        statePanel.focus = listCursor;
        for (int index = 0; index < slotValues.length; index++) {
            slotValues[index] = -2;
        }
        // The place defaults to 6th. With points it is 7 - idx, but never better than 2nd. For
        // example, idx 3 with points gives 4, stored at row 3 after the decrement.
        int pos = 6;
        int idx;
        for (idx = 0; slotOrder[idx] != selectedSlot; idx++) {
        }
        if (slotScores[idx] != 0) {
            int rank;
            pos = (rank = 7 - idx) < 2 ? 2 : rank;
        }
        pos--;
        slotValues[pos] = selectedSlot;
        slotLabels[pos] = RaceScreen.formatTime(RaceScreen.tickCount, true);
        int track = stageLevels[stage] - 1;
        int start;
        // Leader's time: up to 100 ticks ahead of the player when the player beat the best time,
        // the best time itself when the player was within 100 of it, and otherwise a random value
        // between best + 20 and the player's time - 50.
        if (RaceScreen.tickCount <= slotPrices[track]) {
            int adj;
            start = (adj = RaceScreen.tickCount - 100) < 0 ? 0 : adj;
        } else if (RaceScreen.tickCount - 100 < slotPrices[track]) {
            start = slotPrices[track];
        } else {
            start = CacheLoader.randomRange(slotPrices[track] + 20, RaceScreen.tickCount - 50);
        }
        // Spacing per place down to the player's row. pos is at least 1, so this never divides by
        // zero.
        int step = (RaceScreen.tickCount - start) / pos;
        int left = 6;
        // scatter the other racers over the free places
        for (int slot = 0; slot < slotValues.length; slot++) {
            byte value;
            if ((value = slotOrder[slot]) != selectedSlot) {
                // Each rival takes the count-th empty row from the top, where count is 1 plus
                // randomRange(0, min(3, left)), so rivals fill the rows roughly in order.
                int count = CacheLoader.randomRange(0, Math.max(Math.min(3, left), 0)) + 1;
                int filled = 0;
                int pick = 0;
                while (filled < count) {
                    if (slotValues[pick++] == -2) {
                        filled++;
                    }
                }
                pick--;
                slotValues[pick] = value;
                left--;
            }
        }
        int cursor = start;
        int lastTime = start;
        // Row 0 shows the start time. Rows above the player get random times between the previous
        // time and the running cursor. At the player's row, the spacing is recomputed so the
        // remaining rows reach the stage limit: (limit - player time) / rows left, at least 2.
        for (int index = 0; index < slotLabels.length; index++) {
            if (index == 0) {
                slotLabels[0] = RaceScreen.formatTime(start, true);
            } else if (slotValues[index] == selectedSlot) {
                int stageTrack = stageLevels[stage] - 1;
                int target;
                step = (target = (basePrices[stageTrack] * computeDelay() / 1000 - RaceScreen.tickCount)
                        / (slotLabels.length - index)) <= 2 ? 2 : target;
                cursor = lastTime = RaceScreen.tickCount + step;
            } else {
                lastTime = CacheLoader.randomRange(lastTime, cursor);
                slotLabels[index] = RaceScreen.formatTime(lastTime, true);
            }
            cursor += step;
        }
        scrollRow = computeScroll();
        return statePanel;
    }

    protected final void readState(StateStream state) {
        // A missing save leaves the defaults. Fields are read in exactly the order writeState
        // writes them, with no version marker, so the two methods must always change together.
        if (state == null) {
            return;
        }
        state.readBytes(GameScreen2.flags, 0, GameScreen2.flags.length);
        GameScreen2.langIndex = state.readByte();
        stage = state.readByte();
        selectedSlot = state.readByte();
        unlockedCount = state.readByte();
        state.readBytes(initialCounts, 0, initialCounts.length);
        slotGroup = state.readByte();
        savedCoins = state.readByte();
        state.readBytes(slotOrder, 0, slotOrder.length);
        state.readBytes(slotScores, 0, slotScores.length);
        state.readBytes(savedOrder, 0, savedOrder.length);
        for (int index = 0; index < slotPrices.length; index++) {
            slotPrices[index] = state.readShort();
        }
        flagBits = state.readShort();
        extraFlags = state.readByte();
        state.readBytes(tradeCounts, 0, tradeCounts.length);
    }

    protected final void writeState(StateStream state) {
        // Record layout: flags, language, stage, racer, unlocked count, 12 pips, group, coins, 8
        // order bytes, 8 score bytes, the 16-byte snapshot, 6 best times as shorts, award bits as
        // a short, extra flags, and 6 trade bytes.
        state.writeBytes(GameScreen2.flags, 0, GameScreen2.flags.length);
        state.writeByte(GameScreen2.langIndex);
        state.writeByte(stage);
        state.writeByte(selectedSlot);
        state.writeByte(unlockedCount);
        state.writeBytes(initialCounts, 0, initialCounts.length);
        state.writeByte(slotGroup);
        state.writeByte(savedCoins);
        state.writeBytes(slotOrder, 0, slotOrder.length);
        state.writeBytes(slotScores, 0, slotScores.length);
        state.writeBytes(savedOrder, 0, savedOrder.length);
        for (int index = 0; index < slotPrices.length; index++) {
            state.writeShort(slotPrices[index]);
        }
        state.writeShort(flagBits);
        state.writeByte(extraFlags);
        state.writeBytes(tradeCounts, 0, tradeCounts.length);
    }

    protected final void readExtras(DataReader reader) {
        // Text tables are merged from the reader in this fixed order. messagePanel is dropped
        // because its text was built from the old tables.
        textTable = GameScreen2.mergeMessages(textTable, reader);
        labelTable = GameScreen2.mergeMessages(labelTable, reader);
        optionTexts = GameScreen2.mergeMessages(optionTexts, reader);
        tutorialTexts = GameScreen2.mergeMessages(tutorialTexts, reader);
        aboutTexts = GameScreen2.mergeMessages(aboutTexts, reader);
        messagePanel = null;
        if (borderSprite != null) {
            String lang;
            if ((lang = GameScreen2.getLangCode()).equals("us")) {
                borderSprite.setLevel(0);
            } else {
                borderSprite.setLevel(1);
            }
            borderSprite.tick();
        }
    }

    protected final void onResourceLoaded(DataReader reader) {
        // Resource layout: every table is a short count followed by its entries. The leading short
        // and the short after levelOrder are read and skipped. Upgrade starts and limits come as
        // four count-prefixed groups whose counts must total at most 12.
        reader.readShort();
        short priceCount;
        priceTable = new short[priceCount = reader.readShort()];
        for (int index = 0; index < priceCount; index++) {
            priceTable[index] = reader.readShort();
        }
        short costCount;
        costTable = new short[costCount = reader.readShort()];
        for (int index = 0; index < costCount; index++) {
            costTable[index] = reader.readShort();
        }
        short stageCount;
        stageLevels = new byte[stageCount = reader.readShort()];
        for (int index = 0; index < stageCount; index++) {
            stageLevels[index] = reader.readByte();
        }
        startCounts = new byte[12];
        maxCounts = new byte[12];
        byte startPos = 0;
        byte maxPos = 0;
        for (int group = 0; group < 4; group++) {
            short starts = reader.readShort();
            for (int entry = 0; entry < starts; entry++) {
                startCounts[startPos++] = reader.readByte();
            }
            short maxes = reader.readShort();
            for (int entry = 0; entry < maxes; entry++) {
                maxCounts[maxPos++] = reader.readByte();
            }
        }
        // After a fresh confirmation (stage -1), the pips take the newly read start values.
        if (stage == -1) {
            for (int index = 0; index < startCounts.length; index++) {
                initialCounts[index] = startCounts[index];
            }
        }
        // Starting coin amount, copied into savedCoins by resetProgress.
        defaultSlot = reader.readByte();
        short stepCount;
        bonusSteps = new byte[stepCount = reader.readShort()];
        for (int index = 0; index < stepCount; index++) {
            bonusSteps[index] = reader.readByte();
        }
        short thresholdCount;
        thresholds = new byte[thresholdCount = reader.readShort()];
        for (int index = 0; index < thresholdCount; index++) {
            thresholds[index] = reader.readByte();
        }
        short baseCount;
        baseCounts = new byte[baseCount = reader.readShort()];
        slotCounts = new byte[8];
        for (int index = 0; index < baseCount; index++) {
            baseCounts[index] = reader.readByte();
        }
        // Only the sum of this table is kept, as totalWeight.
        short weightCount = reader.readShort();
        totalWeight = 0;
        for (int index = 0; index < weightCount; index++) {
            totalWeight += reader.readByte();
        }
        short basePriceCount;
        basePrices = new short[basePriceCount = reader.readShort()];
        for (int index = 0; index < basePriceCount; index++) {
            basePrices[index] = reader.readShort();
        }
        short levelCount;
        levelOrder = new byte[levelCount = reader.readShort()];
        for (int index = 0; index < levelCount; index++) {
            levelOrder[index] = reader.readByte();
        }
        reader.readShort();
        short bonusCount;
        // Each bonus entry is followed by a short that is read and not stored.
        bonusAmounts = new byte[bonusCount = reader.readShort()];
        for (int index = 0; index < bonusCount; index++) {
            bonusAmounts[index] = reader.readByte();
            reader.readShort();
        }
        // Display reads the rest of the stream.
        Display.readData(reader);
    }

    protected final void onShown() {
        (markerSprite = new Actor((short) 32)).setLevel(0);
        carouselCars = new Racer[4];
        for (int index = 0; index < carouselCars.length; index++) {
            carouselCars[index] = new Racer((short) rowIndexes[index], (byte) 0, 0);
        }
        SpriteFrame.evictUnused();
        slotValues = new byte[8];
        slotCounts = new byte[8];
        slotLabels = new String[8];
    }

    public static Image2 getImage(int index) {
        return GameScreen2.images[index];
    }

    protected final void onTick() {
        // Plain menu frame: the background, a framed line of messages[51], and a tile of images[5]
        // at the bottom right.
        Graphics2 gfx;
        (gfx = Platform.getCanvas()).setClip(0, 0, GameScreen2.width, GameScreen2.height);
        gfx.setColor(0);
        gfx.fillRect(0, 0, GameScreen2.width, GameScreen2.height);
        if (GameScreen2.images[0] != null) {
            gfx.drawImage(GameScreen2.images[0], GameScreen2.width / 2, 0, 17);
        }
        TileMapRenderer.drawFrame(gfx, 50, 110, GameScreen2.width - 100, TextUtil.fontHeight(1) << 1);
        TextUtil.drawString(1, GameScreen2.messages[51], GameScreen2.width / 2, 110, 17);
        CacheLoader.drawTile(GameScreen2.images[5], GameScreen2.width - 1 - GameScreen2.getImageWidth(5) / 4,
                GameScreen2.height - GameScreen2.getImageHeight(5), 4, 1, 2, 0);
    }

    private static void paintBorder(Graphics2 gfx, int panelFlags) {
        // Tiles images[3] across the screen at y 70 and animates borderSprite near the right edge;
        // panels flagged 0x800 skip it.
        if (GameScreen2.images[3] != null && (panelFlags & 0x800) == 0) {
            gfx.setClip(0, 0, GameScreen2.width, GameScreen2.height);
            Image2 img = GameScreen2.images[3];
            int width = img.image.getWidth();
            for (int x = 0; x < GameScreen2.width; x += width) {
                gfx.drawImage(img, x, 70, 6);
            }
            if (borderSprite != null) {
                borderSprite.drawFrame(GameScreen2.width - 98, 70);
                borderSprite.tick();
            }
        }
    }

    protected final void drawWidget(MapLoader panel) {
        // Paints in layers: the background; the paused scene with a shaking title when a race
        // exists; full-screen pictures for the result panels; a frame and title for 0x200 panels;
        // the base class items; per-panel overlays; and the border last. renderCount drives the
        // blinking in paintOption and paintChart.
        if (panel == null) {
            return;
        }
        renderCount++;
        Graphics2 gfx = Platform.getCanvas();
        Graphics2 background = Platform.getCanvas();
        int panelFlags = panel.flags;
        background.setClip(0, 0, GameScreen2.width, GameScreen2.height);
        background.setColor(0);
        background.fillRect(0, 0, GameScreen2.width, GameScreen2.height);
        if (GameScreen2.images[0] != null) {
            background.drawImage(GameScreen2.images[0], GameScreen2.width / 2, 0, 17);
        }
        if (GameScreen2.scene != null) {
            GameScreen2.scene.paintScreen(background, panel.focus != null || (panelFlags & 0x20) != 0, panel.command != null);
            int shakeX = CacheLoader.randomRange(-3, 3);
            int shakeY = CacheLoader.randomRange(-3, 3);
            // The title is drawn twice, first in font 2 at a random offset from randomRange(-3, 3)
            // and then in font 1 in place, so it appears to shake.
            TextUtil.drawString(2, GameScreen2.messages[17], shakeX + 15, shakeY + 12, 20);
            TextUtil.drawString(1, GameScreen2.messages[17], 15, 12, 20);
        }
        if (panel == slotPanel) {
            Image2 img;
            if ((img = GameScreen2.images[24]) != null) {
                gfx.setColor(0);
                gfx.fillRect(0, 0, GameScreen2.width, GameScreen2.height);
                gfx.drawImage(img, GameScreen2.width >> 1, 0, 17);
            }
        }
        if (panel == detailPanel) {
            gfx.setClip(0, 0, GameScreen2.width, GameScreen2.height);
            Image2 img;
            if ((img = GameScreen2.images[24]) != null) {
                gfx.setColor(0);
                gfx.fillRect(0, 0, GameScreen2.width, GameScreen2.height);
                gfx.drawImage(img, GameScreen2.width >> 1, 0, 17);
            }
            int y = 35;
            int centerX = GameScreen2.width / 2;
            int lineH = TextUtil.fontHeight(1) + 2;
            // Reward lines, each drawn only when present: the racer of the newly opened group, the
            // coin bonus with a coin tile, and the next cup's name.
            if (bonusFlags[0] != -1) {
                TextUtil.drawString(1, textTable[81], centerX, 35, 17);
                y = lineH + 35;
                y += 14;
                Racer racer;
                (racer = carouselCars[bonusFlags[0]]).rotate(6, 0);
                racer.drawCar(gfx, centerX, y);
                y += 14;
            }
            if (bonusFlags[1] > 0) {
                TextUtil.drawString(1, textTable[82], centerX, y, 17);
                int rowY = y + lineH;
                CacheLoader.drawTile(GameScreen2.images[12], centerX - 28, rowY + 6, 10, 1, 9, 0);
                TextUtil.drawNumber(2, bonusFlags[1], centerX, rowY, 20);
                y = rowY + lineH;
            }
            if (bonusFlags[2] != -1) {
                TextUtil.drawString(1, textTable[83], centerX, y, 17);
                TextUtil.drawString(2, textTable[bonusFlags[2]], centerX, y + lineH, 17);
            }
        }
        int frameFlags = panel.flags;
        gfx.setClip(0, 0, GameScreen2.width, GameScreen2.height);
        // Frame geometry comes from focusWidget. There are 25 pixels of title space when the panel
        // has a title code or flag 0x10, and listScrollY is used as the height for flag 0x10 or
        // untitled panels.
        if ((frameFlags & 0x200) != 0) {
            int titleSpace = 0;
            int left = (focusWidget.align & 1) != 0
                    ? focusWidget.posX - (focusWidget.width >> 1)
                    : focusWidget.posX;
            int frameHeight = focusWidget.height;
            if ((frameFlags & 0x10) != 0) {
                titleSpace = 25;
                frameHeight = listScrollY;
            } else if (focusWidget.code != -1) {
                titleSpace = 25;
            } else {
                frameHeight = listScrollY;
            }
            TileMapRenderer.drawFrame(gfx, left, focusWidget.posY - titleSpace, focusWidget.width, frameHeight + titleSpace);
            if (focusWidget.code != -1) {
                // The title is labels[code] of focusWidget.
                TextUtil.drawString(1, focusWidget.labels[focusWidget.code], left, focusWidget.posY - titleSpace, 20);
            }
        }
        super.drawWidget(panel);
        if (panel == statePanel) {
            gfx.setClip(0, 0, GameScreen2.width, GameScreen2.height);
            int y = 41;
            int centerX = GameScreen2.width >> 1;
            // Column headings depend on the mode: name and time in mode 0, name and points in
            // modes 1 and -1, and name only in the other modes.
            if (raceMode == 0) {
                TextUtil.drawString(2, textTable[78], centerX - 110, focusWidget.posY, 36);
                TextUtil.drawString(2, textTable[80], centerX + 110, focusWidget.posY, 40);
            } else if (raceMode != 1 && raceMode != -1) {
                TextUtil.drawString(2, textTable[78], centerX - 110, focusWidget.posY, 36);
            } else {
                TextUtil.drawString(2, textTable[78], centerX - 110, focusWidget.posY, 36);
                TextUtil.drawString(2, textTable[79], centerX + 110, focusWidget.posY, 40);
            }
            for (int row = scrollRow; row < scrollRow + visibleSlots; row++) {
                byte value;
                int imageIndex;
                int font;
                if ((value = slotValues[row]) == selectedSlot) {
                    imageIndex = 8;
                    font = 1;
                } else {
                    imageIndex = 9;
                    font = 2;
                }
                // row background: left cap, repeated middle, right cap
                int imgW = GameScreen2.getImageWidth(imageIndex);
                // Each row background is 220 pixels wide, taken from images[8] for the player or
                // images[9] otherwise: the left quarter, repeated middle halves, then the right
                // part clipped so it ends at 220. With a 40-pixel image this gives a 10-pixel cap,
                // 10 middles of 20, and the image's last 10 pixels at 210..220.
                int imgH = GameScreen2.getImageHeight(imageIndex);
                int tiles = 220 / (imgW >> 1) - 1;
                int xCur;
                int xLeft = xCur = centerX - 110;
                gfx.setClip(xCur, y, imgW >> 2, imgH);
                gfx.drawImage(GameScreen2.images[imageIndex], xCur, y, 20);
                for (int part = 0; part < tiles; part++) {
                    gfx.setClip(xCur + (imgW >> 2), y, imgW >> 1, imgH);
                    gfx.drawImage(GameScreen2.images[imageIndex], xCur, y, 20);
                    xCur += imgW >> 1;
                }
                int xEnd = xCur + (imgW >> 2);
                int xRight = xLeft + 220 - imgW;
                gfx.setClip(xEnd, y, imgW, imgH);
                gfx.drawImage(GameScreen2.images[imageIndex], xRight, y, 20);
                gfx.setClip(0, 0, GameScreen2.width, GameScreen2.height);
                // Place number first, then name and time, name alone, or name and points,
                // depending on the mode.
                TextUtil.drawNumber(font, row + 1, centerX - 110 + 10, y + 6, 17);
                if (raceMode == 0) {
                    TextUtil.drawString(font, textTable[value], centerX - 110 + 24, y + 6, 20);
                    TextUtil.drawString(0, slotLabels[row], centerX + 110 - 16, y + 6 + 6, 24);
                } else if (raceMode != 1 && raceMode != -1) {
                    TextUtil.drawString(font, textTable[value], centerX + 110 - 16, y + 6, 24);
                } else {
                    TextUtil.drawString(font, textTable[value], centerX - 110 + 24, y + 6, 20);
                    TextUtil.drawString(font, "" + slotCounts[row], centerX + 110 - 16, y + 6, 17);
                }
                y += 37;
            }
            // The down arrow shows while rows remain below in the eight-row table; the up arrow
            // shows when the table is scrolled.
            drawScrollArrows(scrollRow + visibleSlots < 8, scrollRow > 0, false, false, GameScreen2.width / 2,
                    GameScreen2.height);
        }
        if (panel == hintPanel) {
            paintTitle(gfx);
        }
        if (panel == sellPanel) {
            // Racer picker strip near the bottom: the current name centred between left and right
            // arrows from images[11].
            int y = GameScreen2.height - 100 + 22;
            TileMapRenderer.drawFrame(gfx, 50, y, GameScreen2.width - 100, 36);
            y += 18;
            TextUtil.drawString(2, textTable[selectedSlot], (GameScreen2.width - 100 >> 1) + 50, y, 3);
            Image2 img = GameScreen2.images[11];
            int top = y - img.image.getHeight() / 2;
            CacheLoader.drawTile(img, 40, top, 4, 1, 1, 0);
            int right = GameScreen2.width - 40;
            CacheLoader.drawTile(img, right - img.image.getWidth() / 4 - 1, top, 4, 1, 0, 0);
        }
        if (panel == statusPanel) {
            gfx.setClip(0, 0, GameScreen2.width, GameScreen2.height);
            // Track panel overlay. The staged modes show the cup and stage text at chartTop, mode
            // 2 shows the track name, and mode 3 adds a record box with selectedText. The track's
            // icon always comes from the six-cell strip images[13].
            int y = 15;
            int right = GameScreen2.width - 40;
            int centerX = right + 40 >> 1;
            int track = 0;
            int championship;
            if ((championship = raceMode != 1 && raceMode != 0 ? 0 : 1) != 0) {
                int statusY = chartTop;
                TileMapRenderer.drawFrame(gfx, 40, statusY, right - 40, 95);
                TextUtil.drawString(0, textTable[18], 40, statusY, 20);
                y = statusY + TextUtil.fontHeight(0);
                TextUtil.drawString(1, textTable[19 + stage / 6], 40, y, 20);
                track = stageLevels[stage] - 1;
            } else if (raceMode == 2) {
                int top = (GameScreen2.height - 95 - 29) * 3 / 4;
                TileMapRenderer.drawFrame(gfx, 40, top, right - 40, 95);
                track = levelOrder[levelIndex] - 1;
                TextUtil.drawString(0, textTable[1], 40, top, 20);
                y = top + TextUtil.fontHeight(0);
                TextUtil.drawString(1, textTable[track + 23], 40, y, 20);
            } else if (raceMode == 3) {
                int top;
                // Mode 3 leaves room for a 32-pixel record box 22 pixels below its 95-pixel track
                // frame.
                int recordTop = (top = (GameScreen2.height - 95 - 22 - 32 - 29) * 3 / 4) + 95 + 22;
                TileMapRenderer.drawFrame(gfx, 40, top, right - 40, 95);
                track = levelOrder[levelIndex] - 1;
                TextUtil.drawString(0, textTable[2], 40, top, 20);
                y = top + TextUtil.fontHeight(0);
                TextUtil.drawString(1, textTable[track + 23], 40, y, 20);
                TileMapRenderer.drawFrame(gfx, 40, recordTop, right - 40, 32);
                recordTop += 2;
                TextUtil.drawString(0, textTable[65], centerX, recordTop, 17);
                int timeTop = recordTop + (TextUtil.fontHeight(0) + 2);
                TextUtil.drawString(0, selectedText, centerX, timeTop, 17);
            }
            Image2 img = GameScreen2.images[13];
            int trackW = img.image.getWidth() / 6;
            if (championship != 0) {
                int iconTop = y + (TextUtil.fontHeight(1) + 8);
                CacheLoader.drawTile(img, centerX - trackW / 2, iconTop, 6, 1, track, 0);
            } else {
                int iconTop = y + (TextUtil.fontHeight(1) + 8);
                CacheLoader.drawTile(img, centerX - trackW / 2, iconTop, 6, 1, track, 0);
                int middle = iconTop + img.image.getHeight() / 2;
                // In modes 2 and 3 a lock covers locked tracks, and arrows show only in the
                // directions browsing can go.
                if (levelIndex > unlockedCount) {
                    gfx.drawImage(GameScreen2.images[7], centerX, middle, 3);
                }
                Image2 arrows = GameScreen2.images[11];
                int arrowW = arrows.image.getWidth() / 4;
                int arrowH = arrows.image.getHeight();
                if (levelIndex > 0) {
                    CacheLoader.drawRegion(arrows, arrowW, 0, arrowW, arrowH, 40, middle - arrowH / 2, 20);
                }
                if (levelIndex < levelOrder.length - 1) {
                    CacheLoader.drawRegion(arrows, 0, 0, arrowW, arrowH, right, middle - arrowH / 2, 24);
                }
            }
        }
        if (panel == roundPanel) {
            paintChart(gfx);
        }
        if (panel == pricePanel) {
            paintPriceBar(gfx);
        }
        // The border is drawn last, so it sits over every panel that allows it.
        paintBorder(gfx, panel.flags);
    }

    private void paintTitle(Graphics2 gfx) {
        // Progress header for hintPanel: the player's name, the text lines loaded by getQuitPanel,
        // then place and points. focusWidget is repainted afterwards so its items stay on top.
        gfx.setClip(0, 0, GameScreen2.width, GameScreen2.height);
        int place;
        for (place = 0; slotOrder[place] != selectedSlot; place++) {
        }
        TileMapRenderer.drawFrame(gfx, 60, 15, GameScreen2.width - 120, 99);
        TextUtil.drawString(1, textTable[selectedSlot], 60, 15, 20);
        TileMapRenderer.paintRows(60, 42);
        TextUtil.drawString(0, textTable[57], 60, 78, 20);
        TextUtil.drawNumber(0, place + 1, GameScreen2.width - 60, 78, 24);
        TextUtil.drawString(0, textTable[58], 60, 96, 20);
        TextUtil.drawNumber(0, slotScores[place], GameScreen2.width - 60, 96, 24);
        gfx.setClip(0, 0, GameScreen2.width, GameScreen2.height);
        focusWidget.paint(gfx);
    }

    private void paintChart(Graphics2 gfx) {
        // Round panel: a 105-pixel frame placed two thirds of the way down the free space, with
        // coins at the top right in the staged modes. For example, height 320 gives (320 - 210) *
        // 2 / 3 = 73.
        gfx.setClip(0, 0, GameScreen2.width, GameScreen2.height);
        int multi = getStageCount() > 1 ? 1 : 0;
        int y = (GameScreen2.height - 29 - 181 << 1) / 3;
        TileMapRenderer.drawFrame(gfx, 40, y, GameScreen2.width - 80, 105);
        TextUtil.drawString(1, textTable[51], 40, y, 20);
        Image2 icons = GameScreen2.images[12];
        int iconW = icons.image.getWidth() / 10;
        int editable;
        if ((editable = raceMode != 1 && raceMode != 0 ? 0 : 1) != 0) {
            int textW = TextUtil.stringWidth(2, coinText);
            CacheLoader.drawTile(icons, GameScreen2.width - 40 - iconW - textW, y + 4, 10, 1, 9, 0);
            TextUtil.drawString(2, coinText, GameScreen2.width - 40, y, 24);
        }
        y += 60;
        // turn the carousel one step towards the target, taking the shorter way round
        if (Math.abs(displayAngle - targetAngle) < 12) {
            if (displayAngle < targetAngle) {
                displayAngle++;
            } else if (displayAngle > targetAngle) {
                displayAngle--;
            }
        } else if (displayAngle < targetAngle) {
            if (--displayAngle < 0) {
                displayAngle = 23;
            }
        } else if (displayAngle > targetAngle && ++displayAngle > 23) {
            displayAngle = 0;
        }
        int angle = displayAngle;
        byte groups = (byte) getStageCount();
        Image2 lock = GameScreen2.images[7];
        int lockHalfH = lock.image.getHeight() / 2;
        int lockHalfW = lock.image.getWidth() / 2;
        // Cars sit a quarter turn (6 steps) apart, and groups not yet open get a lock over their
        // car.
        for (int index = 0; index < carouselCars.length; index++) {
            Racer racer;
            (racer = carouselCars[index]).rotate(angle, 1600);
            racer.drawCar(gfx, GameScreen2.width >> 1, y);
            if (index >= groups) {
                int lockX = (GameScreen2.width >> 1) + racer.getX();
                int lockY = y + racer.getY();
                gfx.setClip(0, 0, GameScreen2.width, GameScreen2.height);
                gfx.drawImage(lock, lockX - lockHalfW, lockY - lockHalfH, 20);
            }
            angle -= 6;
            if (angle < 0) {
                angle += 24;
            }
        }
        Image2 arrows = GameScreen2.images[11];
        int arrowW = arrows.image.getWidth() / 4;
        int arrowH = arrows.image.getHeight();
        // The marker and the left and right arrows show only on the car row with the carousel at
        // rest. With all four groups open, both arrows show because the choice wraps.
        if (multi != 0 && scrollRow == 0 && displayAngle == targetAngle) {
            markerSprite.setPosition(carouselCars[slotGroup].getX(), carouselCars[slotGroup].getY());
            markerSprite.drawFrame(GameScreen2.width >> 1, y);
            markerSprite.tick();
            y += 30;
            if (slotGroup > 0 || groups == 4) {
                CacheLoader.drawRegion(arrows, arrowW, 0, arrowW, arrowH, 40, y - arrowH / 2, 20);
            }
            if (slotGroup < groups - 1 || groups == 4) {
                CacheLoader.drawRegion(arrows, 0, 0, arrowW, arrowH, GameScreen2.width - 40, y - arrowH / 2, 24);
            }
        }
        // Stat rows, 18 pixels apart: a label icon (cell stat + 3), filled pips (cell stat), and
        // empty pips up to the limit (cell stat + 6).
        int rowY = (GameScreen2.height - 29 - 181 << 1) / 3 + 105 + 22;
        TileMapRenderer.drawFrame(gfx, 40, rowY, GameScreen2.width - 80, 54);
        for (int stat = 0; stat < 3; stat++) {
            int x = (GameScreen2.width - 124) / 2;
            CacheLoader.drawTile(icons, x, rowY, 10, 1, stat + 3, 0);
            byte current = currentCounts[slotGroup * 3 + stat];
            byte committed = initialCounts[slotGroup * 3 + stat];
            byte limit = maxCounts[slotGroup * 3 + stat];
            x += 30;
            for (int pip = 0; pip < current; pip++) {
                CacheLoader.drawTile(icons, x, rowY, 10, 1, stat + 0, 0);
                x += 16;
            }
            int nextX = x;
            for (int pip = current; pip < limit; pip++) {
                CacheLoader.drawTile(icons, x, rowY, 10, 1, stat + 6, 0);
                x += 16;
            }
            // On the selected row, the left arrow uses cell 1 when an uncommitted pip can be
            // removed and cell 3 otherwise. The right arrow uses cell 0, with a blinking preview
            // pip, when a pip can be bought, and cell 2 otherwise.
            if (scrollRow - 1 == stat && editable != 0) {
                if (current > committed) {
                    CacheLoader.drawRegion(arrows, arrowW, 0, arrowW, arrowH, 38, rowY + 9 - arrowH / 2, 20);
                } else {
                    CacheLoader.drawRegion(arrows, arrowW * 3, 0, arrowW, arrowH, 38, rowY + 9 - arrowH / 2, 20);
                }
                if (current < limit && coins > 0) {
                    CacheLoader.drawRegion(arrows, 0, 0, arrowW, arrowH, GameScreen2.width - 38, rowY + 9 - arrowH / 2, 24);
                    if ((renderCount & 4) == 0) {
                        CacheLoader.drawTile(icons, nextX, rowY, 10, 1, stat + 0, 0);
                    }
                } else {
                    CacheLoader.drawRegion(arrows, arrowW << 1, 0, arrowW, arrowH, GameScreen2.width - 38, rowY + 9 - arrowH / 2, 24);
                }
            }
            rowY += 18;
        }
        if (editable != 0) {
            int minRow = multi != 0 ? 0 : 1;
            drawScrollArrows(scrollRow < 3, scrollRow > minRow, false, false, GameScreen2.width / 2, GameScreen2.height - 1);
        }
    }

    private void paintPriceBar(Graphics2 gfx) {
        // Description box near the bottom showing the text loaded by setWidgetIndex or
        // getPricePanel, plus a tick column beside the visible award rows starting at y 20. For
        // example, an entry with index 7 tests bit 128.
        int top = GameScreen2.height - 98;
        TileMapRenderer.drawFrame(gfx, 60, top, GameScreen2.width - 120, 58);
        TileMapRenderer.paintRows(60, top);
        int y = 20;
        int x = GameScreen2.width - 60 - 14;
        for (int index = pricePanel.firstVisible; index < pricePanel.firstVisible + pricePanel.visibleCount; index++) {
            MenuOption item;
            int rowHeight = (item = (MenuOption) pricePanel.options.elementAt(index)).getHeight() + item.gap;
            byte bit = item.index;
            // tick or empty box for each award bit
            if ((flagBits >> bit & 1) == 0) {
                CacheLoader.drawTile(GameScreen2.images[4], x, y, 2, 1, 0, 0);
            } else {
                CacheLoader.drawTile(GameScreen2.images[4], x, y, 2, 1, 1, 0);
            }
            y += rowHeight;
        }
    }

    protected final void onPrepare() {
        // Loading screen: black, with messages[10] three lines above the bottom.
        Graphics2 gfx;
        (gfx = Platform.getCanvas()).setClip(0, 0, GameScreen2.width, GameScreen2.height);
        gfx.setColor(0);
        gfx.fillRect(0, 0, GameScreen2.width, GameScreen2.height);
        int lineH = TextUtil.fontHeight(1);
        int y = GameScreen2.height - 29 - lineH * 3 - 5;
        TextUtil.drawString(1, GameScreen2.messages[10], 10, y, 20);
    }

    protected final GameScreen createScene() {
        // The race uses the car of the chosen group.
        return new RaceScreen(rowIndexes[slotGroup]);
    }

    protected final void enterPlay() {
        // Runs one step per call, counted by idleTicks, spreading the switch back to the menu over
        // several frames: stop music and start a transition, drop the scene, collect garbage,
        // reload menu resources, show the outcome for exitCode, then hand over to the base class.
        switch (GameScreen2.idleTicks) {
            case 0:
                GameScreen2.pendingKey = 0;
                Music.stop();
                GameScreen2.enterTransition(1);
                GameScreen2.idleTicks++;
                return;
            case 1:
                GameScreen2.pendingKey = 0;
                if (GameScreen2.scene != null) {
                    GameScreen2.scene.dispose();
                    GameScreen2.scene = null;
                }
                GameScreen2.idleTicks++;
                return;
            case 2:
                GameScreen2.pendingKey = 0;
                Platform.collectGarbage();
                Platform.sleep(150);
                GameScreen2.idleTicks++;
                return;
            case 3:
                GameScreen2.pendingKey = 0;
                loadResources();
                GameScreen2.idleTicks++;
                return;
            case 4:
                GameScreen2.pendingKey = 0;
                if (GameScreen2.demoMode) {
                    showMessage(46, 41, helpLabel);
                } else {
                    switch (GameScreen.exitCode) {
                        case 1: {
                            // race finished: place the other racers and update the standings
                            statePanel.options.removeAllElements();
                            statePanel.addText(" ");
                            statePanel.command = null;
                            for (int index = 0; index < slotCounts.length; index++) {
                                // Points per place start as baseCounts, and the player's row comes
                                // from RaceScreen.playerRank, which is 1-based.
                                slotCounts[index] = baseCounts[index];
                                slotValues[index] = -2;
                            }
                            slotValues[RaceScreen.playerRank - 1] = selectedSlot;
                            // Rivals are scattered over the empty rows as in createResultPanel; in
                            // mode 1 each racer also gains the points of the place it lands on.
                            int left = RaceScreen.racerCount - 1;
                            for (int slot = 0; slot < RaceScreen.racerCount + 1; slot++) {
                                byte value;
                                if ((value = slotOrder[slot]) != selectedSlot) {
                                    int count = CacheLoader.randomRange(0, Math.max(Math.min(3, left), 0)) + 1;
                                    int filled = 0;
                                    int pick = 0;
                                    while (filled < count) {
                                        if (slotValues[pick++] == -2) {
                                            filled++;
                                        }
                                    }
                                    pick--;
                                    slotValues[pick] = value;
                                    if (raceMode == 1) {
                                        slotScores[slot] += baseCounts[pick];
                                    }
                                    left--;
                                } else if (raceMode == 1) {
                                    slotScores[slot] += baseCounts[RaceScreen.playerRank - 1];
                                }
                            }
                            if (raceMode == 1) {
                                for (int slot = 0; slot < slotOrder.length; slot++) {
                                    // Selection sort by points, highest first. On equal points the
                                    // player's entry is preferred, so ties rank the player ahead.
                                    // Order and points are swapped together.
                                    byte best = 0;
                                    int bestIdx = slot;
                                    for (int other = slot; other < slotOrder.length; other++) {
                                        if (slotScores[other] > best) {
                                            best = slotScores[other];
                                            bestIdx = other;
                                        } else if (slotScores[other] == best && slotOrder[other] == selectedSlot) {
                                            best = slotScores[other];
                                            bestIdx = other;
                                        }
                                    }
                                    byte swapScore = slotScores[slot];
                                    slotScores[slot] = slotScores[bestIdx];
                                    slotScores[bestIdx] = swapScore;
                                    byte swapOrder = slotOrder[slot];
                                    slotOrder[slot] = slotOrder[bestIdx];
                                    slotOrder[bestIdx] = swapOrder;
                                }
                                // every sixth race closes a cup: a podium finish moves on, otherwise the cup restarts
                                if ((stage + 1) % 6 == 0) {
                                    // Compares the player's place now with the snapshot, and a
                                    // podium place (0..2) wins the cup. For example, stage 5 ends
                                    // the first cup: winning moves to stage 6, while losing
                                    // restores the snapshot and goes back to stage 0.
                                    int selIdx = 0;
                                    while (slotOrder[selIdx++] != selectedSlot) {
                                    }
                                    selIdx--;
                                    int savedIdx = 0;
                                    while (savedOrder[savedIdx++] != selectedSlot) {
                                    }
                                    savedIdx--;
                                    if (selIdx < 3) {
                                        statePanel.focus = cupWonOption;
                                        // The points gained this cup pick the first threshold at
                                        // or below them, and that tier's bonusSteps coins are
                                        // added to savedCoins.
                                        int diff = slotScores[selIdx] - savedOrder[savedIdx + slotOrder.length];
                                        int tier;
                                        for (tier = 0; thresholds[tier] > diff; tier++) {
                                        }
                                        savedCoins += bonusSteps[tier];
                                        // Takes a new snapshot for the next cup, then fills the
                                        // reward data: the newly opened group while not everything
                                        // is unlocked, the coins, and before the last cup the next
                                        // cup title 19 + (stage - 1) / 6 + 1. Stage 6 gives 20,
                                        // matching the cup header textTable[19 + stage / 6].
                                        for (int index = 0; index < slotOrder.length; index++) {
                                            savedOrder[index] = slotOrder[index];
                                            savedOrder[index + slotOrder.length] = slotScores[index];
                                        }
                                        stage++;
                                        for (int index = 0; index < bonusFlags.length; index++) {
                                            bonusFlags[index] = -1;
                                        }
                                        if (unlockedCount < 6) {
                                            bonusFlags[0] = (byte) (getStageCount() - 1);
                                        }
                                        bonusFlags[1] = bonusSteps[tier];
                                        if (stage < 18) {
                                            bonusFlags[2] = (byte) (19 + (stage - 1) / 6 + 1);
                                        }
                                    } else {
                                        statePanel.focus = cupLostOption;
                                        for (int index = 0; index < slotOrder.length; index++) {
                                            slotOrder[index] = savedOrder[index];
                                            slotScores[index] = savedOrder[index + slotOrder.length];
                                        }
                                        stage -= 5;
                                    }
                                } else {
                                    // A mid-cup race just moves on to the next stage.
                                    statePanel.focus = resultOkOption;
                                    stage++;
                                }
                                int extraCount = 0;
                                // Award bits from extraFlags: bit 1 for any set bit, 2 for at
                                // least three, and 4 for all six.
                                if (extraFlags != 0) {
                                    flagBits |= 1;
                                    for (int bit = 0; bit < 6; bit++) {
                                        extraCount += (extraFlags >> bit) & 1;
                                    }
                                    flagBits = (short) ((flagBits |= (extraCount >= 3 ? 2 : 0)) | (extraCount >= 6 ? 4 : 0));
                                }
                                // Set bits across tradeCounts are compared with totalWeight: bit 8
                                // for a third, 16 for half and 32 for all, so totalWeight 30 needs
                                // 10, 15 and 30 bits. Bit 1024 marks that stage 18 has been
                                // reached.
                                int total = 0;
                                for (int index = 0; index < tradeCounts.length; index++) {
                                    int bits = 0;
                                    for (int bit = 0; bit < 8; bit++) {
                                        bits += (tradeCounts[index] >> bit) & 1;
                                    }
                                    total += bits;
                                }
                                flagBits = (short) ((flagBits = (short) ((flagBits = (short) ((flagBits |= (total >= totalWeight / 3 ? 8 : 0))
                                        | (total >= totalWeight / 2 ? 16 : 0))) | (total >= totalWeight ? 32 : 0)))
                                        | (stage >= 18 ? 1024 : 0));
                                if (stage >= 18) {
                                    // Series finished: bit 8192 for first place, 4096 for second,
                                    // 2048 otherwise, and bit 512 when the pip total equals the
                                    // start total. Everything is then unlocked.
                                    int top = 0;
                                    while (slotOrder[top++] != selectedSlot) {
                                    }
                                    top--;
                                    flagBits = (short) ((flagBits = (short) ((flagBits |= (top >= 2 ? 2048 : 0))
                                            | (top == 1 ? 4096 : 0))) | (top == 0 ? 8192 : 0));
                                    int ownedTotal = 0;
                                    int startTotal = 0;
                                    for (int group = 0; group < 4; group++) {
                                        for (int stat = 0; stat < 3; stat++) {
                                            ownedTotal += initialCounts[group * 3 + stat];
                                            startTotal += startCounts[group * 3 + stat];
                                        }
                                    }
                                    flagBits |= (ownedTotal == startTotal ? 512 : 0);
                                    unlockedCount = 6;
                                }
                                saveState(0);
                            } else if (raceMode == 2) {
                                // Modes 2 and 3 only show the standings, with an option that leads
                                // back to their track panel.
                                statePanel.focus = singleRaceOption;
                            } else if (raceMode == 3) {
                                statePanel.focus = timeTrialOption;
                            }
                            scrollRow = computeScroll();
                            setFocus(statePanel);
                            break;
                        }
                        case 4: {
                            MapLoader panel;
                            (panel = GameScreen2.createWarningWidget()).align = 17;
                            panel.posX = (GameScreen2.width - 80 >> 1) + 40;
                            panel.command = stepCommand;
                            panel.flags |= 0x200;
                            panel.labels = textTable;
                            panel.addText(textTable[63]);
                            panel.addText("  " + RaceScreen.formatTime(RaceScreen.tickCount, true));
                            if (raceMode == 3) {
                                panel.addText(textTable[65]);
                                int track = GameScreen.levelNumber - 1;
                                short record = slotPrices[track];
                                panel.addText("  " + RaceScreen.formatTime(record, true) + "|");
                                panel.addText("|" + textTable[84]);
                                panel.focus = timeTrialOption;
                                panel.code = track + 23;
                                // A faster time-trial run becomes the new record and is saved at
                                // once.
                                if (RaceScreen.tickCount < record) {
                                    slotPrices[GameScreen.levelNumber - 1] = (short) RaceScreen.tickCount;
                                    saveState(0);
                                }
                            } else {
                                int track = stageLevels[stage] - 1;
                                int limit = basePrices[track] * computeDelay() / 1000;
                                panel.addText(textTable[64]);
                                panel.addText("  " + RaceScreen.formatTime(limit, true) + "|");
                                panel.code = 19 + stage / 6;
                                // Meeting the stage limit records a best time if faster, advances
                                // the stage, and recounts open tracks: unlockedCount becomes the
                                // number of distinct track ids in stageLevels[0..stage) minus one.
                                // For example, first three stages on tracks 1, 1 and 2 give 2
                                // distinct tracks, so 1.
                                if (RaceScreen.tickCount <= limit) {
                                    int level = stageLevels[stage] - 1;
                                    if (RaceScreen.tickCount < slotPrices[level]) {
                                        slotPrices[level] = (short) RaceScreen.tickCount;
                                    }
                                    stage++;
                                    if (unlockedCount < 6) {
                                        int[] counts = new int[7];
                                        for (int index = 0; index < counts.length; index++) {
                                            counts[index] = 0;
                                        }
                                        for (int index = 0; index < stage; index++) {
                                            counts[stageLevels[index]]++;
                                        }
                                        int distinct = 0;
                                        for (int index = 0; index < counts.length; index++) {
                                            distinct += counts[index] == 0 ? 0 : 1;
                                        }
                                        unlockedCount = (byte) (distinct - 1);
                                    }
                                    // The first stage shows textTable[66]; later stages show
                                    // textTable[67].
                                    int msg = stage == 1 ? 0 : 1;
                                    panel.addText(textTable[msg + 66]);
                                    panel.focus = stepIcon;
                                    saveState(0);
                                } else {
                                    // Missing the limit offers a retry through statusIcon, which
                                    // reopens the round panel.
                                    panel.addText(textTable[68]);
                                    if (statusIcon == null) {
                                        statusIcon = GameScreen2.newTextOption(5, GameScreen2.messages);
                                    }
                                    panel.focus = statusIcon;
                                }
                            }
                            panel.owner = this;
                            setFocus(panel);
                            break;
                        }
                        case 5: {
                            // Exit code 5 shows tutorial text 16, and any other code returns to
                            // leftSoftWidget.
                            MapLoader panel;
                            (panel = GameScreen2.createWarningWidget()).command = stepCommand;
                            panel.flags |= 0x200;
                            panel.labels = textTable;
                            panel.code = 76;
                            panel.addText(tutorialTexts[16]);
                            panel.owner = this;
                            setFocus(panel);
                            break;
                        }
                        default:
                            setFocus(leftSoftWidget);
                            break;
                    }
                }
                // Advances to the last step only after the outcome panel has been set.
                GameScreen2.idleTicks++;
                return;
            case 5:
                GameScreen2.pendingKey = 0;
                // Last step: the base class finishes the switch, and idleTicks is not advanced any
                // further.
                super.enterPlay();
                break;
            default:
                break;
        }
    }

    private void showMessage(int x, int y, MenuOption option) {
        // Demo message built from the current language's texts. When that language has an address,
        // a link entry (fixedOption) is added and promoText is set for onOptionChosen to open.
        String url = GameScreen2.demoUrls[GameScreen2.langIndex];
        String text = GameScreen2.messages[46] + "||" + GameScreen2.demoMessages[GameScreen2.langIndex];
        if (url != null) {
            if (fixedOption == null) {
                fixedOption = GameScreen2.newTextOption(45, GameScreen2.messages);
            }
            String withLink = text + "||" + GameScreen2.messages[39];
            GameScreen2.promoText = url;
            messagePanel = createLabelWidget(withLink, fixedOption, option);
        } else {
            messagePanel = createLabelWidget(text, null, option);
        }
        messagePanel.code = 41;
        messagePanel.flags |= 0x200;
        setFocus(messagePanel);
    }

    private void resetKeys() {
        // Panel showing messages[42], with one option back to leftSoftWidget and flushOption as
        // the second.
        MenuOption option = GameScreen2.newWidgetOption(5, leftSoftWidget);
        MapLoader panel;
        (panel = createLabelWidget(GameScreen2.messages[42], option, flushOption)).code = 41;
        panel.flags |= 0x200;
        setFocus(panel);
    }

    private void showCancel() {
        // Demo refusal panel, built once, whose option returns to the menu.
        if (exitPanel == null) {
            exitPanel = createLabelWidget(GameScreen2.messages[43], null, backToMenu);
            exitPanel.code = 41;
            exitPanel.flags |= 0x200;
        }
        setFocus(exitPanel);
    }

    protected final void onLoadComplete() {
        // Drops the first splash image once loading ends.
        splashImage = null;
        Platform.collectGarbage();
    }

    private void loadResources() {
        // Loads only the images still missing, so repeated calls are cheap; the menu background
        // waits while a splash frame is showing. images[16] follows flag 3, as in the vibrate
        // toggle. The sprites are created once, and the border sprite's level follows the
        // language.
        if (GameScreen2.images != null) {
            if (GameScreen2.images[0] == null && splashFrame == null) {
                loadImage("/i2", 0);
            }
            if (GameScreen2.images[3] == null) {
                loadImage("/i13", 3);
            }
            if (GameScreen2.images[8] == null) {
                loadImage("/i14", 8);
            }
            if (GameScreen2.images[9] == null) {
                loadImage("/i15", 9);
            }
            if (GameScreen2.images[13] == null) {
                loadImage("/i7", 13);
            }
            if (GameScreen2.images[11] == null) {
                loadImage("/i3", 11);
            }
            if (GameScreen2.images[12] == null) {
                loadImage("/i4", 12);
            }
            if (GameScreen2.images[4] == null) {
                loadImage("/i6", 4);
            }
            if (GameScreen2.images[7] == null) {
                loadImage("/i5", 7);
            }
            if (GameScreen2.images[16] == null) {
                int imageSet = GameScreen2.getFlag(3) == 0 ? 1 : 0;
                loadImage("/i" + imageSet, 16);
            }
        }
        if (markerSprite == null) {
            (markerSprite = new Actor((short) 32)).setLevel(0);
        }
        if (borderSprite == null) {
            borderSprite = new Actor((short) 33);
            String lang;
            if ((lang = GameScreen2.getLangCode()).equals("us")) {
                borderSprite.setLevel(0);
            } else {
                borderSprite.setLevel(1);
            }
        }
        SpriteFrame.evictUnused();
    }

    public static void clearImages() {
        // Releases the menu images, the icon cache and both sprites, which loadResources brings
        // back. images[16] is not among them.
        GameScreen2.images[0] = null;
        GameScreen2.images[3] = null;
        GameScreen2.images[8] = null;
        GameScreen2.images[9] = null;
        GameScreen2.images[11] = null;
        GameScreen2.images[12] = null;
        GameScreen2.images[13] = null;
        GameScreen2.images[4] = null;
        GameScreen2.images[7] = null;
        GameScreen2.images[24] = null;
        for (int index = 0; index < imageCache.length; index++) {
            imageCache[index] = null;
        }
        if (borderSprite != null) {
            borderSprite.release();
            borderSprite = null;
        }
        if (markerSprite != null) {
            markerSprite.release();
            markerSprite = null;
        }
        SpriteFrame.evictUnused();
    }

    // Splash sequence: three screens shown for three seconds each.
    protected final boolean advanceStep(boolean wait) {
        // Each call without wait counts one load step in stepIndex. Step 0 waits for three such
        // steps, and steps 1 to 3 each hold their image for more than 3000 ms of Platform.now.
        // Returns true once the last splash is done, after loading the menu background if it is
        // still missing.
        int elapsed = (int) Platform.now() - splashStartTime;
        if (!wait) {
            GameScreen2.stepIndex++;
        }
        switch (splashStep) {
            case 0:
                if (GameScreen2.stepIndex == 3) {
                    splashStep = 1;
                    splashImage = Platform.loadImage("/br0");
                    Platform.flushScreen();
                    splashStartTime = (int) Platform.now();
                }
                return false;
            case 1:
                if (elapsed > 3000) {
                    splashImage = null;
                    Platform.collectGarbage();
                    splashCounter = 0;
                    splashFrame = Platform.loadImage("/splash");
                    splashStep = 2;
                    Platform.flushScreen();
                    splashStartTime = (int) Platform.now();
                }
                return false;
            case 2:
                if (elapsed > 3000) {
                    splashFrame = null;
                    Platform.collectGarbage();
                    // The second splash frame has a separate image for the us language code.
                    String lang;
                    if ((lang = GameScreen2.getLangCode()).equals("us")) {
                        splashFrame = Platform.loadImage("/splash1__us");
                    } else {
                        splashFrame = Platform.loadImage("/splash1");
                    }
                    splashStep = 3;
                    Platform.flushScreen();
                    splashStartTime = (int) Platform.now();
                }
                return false;
            case 3:
                Platform.flushScreen();
                if (elapsed > 3000) {
                    splashFrame = null;
                    Platform.collectGarbage();
                    if (GameScreen2.images[0] == null) {
                        loadImage("/i2", 0);
                    }
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    protected final void onFrameStart() {
        Graphics2 gfx;
        (gfx = Platform.getCanvas()).setClip(0, 0, GameScreen2.width, GameScreen2.height);
        // Step 1 draws its image centred on white (0xFFFFFF). Steps 2 and 3 draw the splash frame
        // on black, with a loading bar while fewer than 11 load steps have passed.
        switch (splashStep) {
            case 1:
                if (splashImage != null) {
                    Graphics2 white;
                    (white = Platform.getCanvas()).setColor(16777215);
                    white.setClip(0, 0, GameScreen2.width, GameScreen2.height);
                    white.fillRect(0, 0, GameScreen2.width, GameScreen2.height);
                    white.drawImage(splashImage, GameScreen2.width / 2, GameScreen2.height / 2, 3);
                }
                return;
            case 2:
            case 3:
                if (splashFrame != null) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, GameScreen2.width, GameScreen2.height);
                    gfx.drawImage(splashFrame, GameScreen2.width / 2, GameScreen2.height / 2, 3);
                }
                if (GameScreen2.stepIndex < 11) {
                    // loading bar, one line per colour entry
                    int barW;
                    // The bar is 80 percent of the screen wide and filled in proportion to
                    // stepIndex / 11, so a 240-pixel screen gives 192 and step 5 fills 87. It sits
                    // 10 pixels above the bottom, one line per barColors entry, over a backing
                    // rectangle one pixel larger on each side.
                    int filled = Math.min(barW = 80 * GameScreen2.width / 100, barW * GameScreen2.stepIndex / 11);
                    int centerX = GameScreen2.width / 2;
                    int barBottom = GameScreen2.height - barColors.length;
                    int squareEnds = 0;
                    int style = 0;
                    Graphics2 bar;
                    (bar = Platform.getCanvas()).setClip(0, 0, GameScreen2.width, GameScreen2.height);
                    int left = centerX - (barW + 2) / 2;
                    int lineY = barBottom - (barColors.length + 2);
                    bar.setColor(barBackColors[0]);
                    if (style == 0) {
                        bar.fillRect(left - 1, lineY - 1, barW + 2, barColors.length + 2);
                    } else if (style == 1) {
                        bar.drawLine(left, lineY - 1, left + barW - 1, lineY - 1);
                        bar.drawLine(left, lineY + barColors.length, left + barW - 1, lineY + barColors.length);
                        if (squareEnds != 0) {
                            bar.drawLine(left - 1, lineY, left - 1, lineY + barColors.length - 1);
                            bar.drawLine(left + barW, lineY, left + barW, lineY + barColors.length - 1);
                        } else {
                            bar.drawLine(left - 1, lineY - 1, left - 1, lineY + barColors.length);
                            bar.drawLine(left + barW, lineY - 1, left + barW, lineY + barColors.length);
                        }
                    }
                    for (int line = 0; line < barColors.length; line++) {
                        switch (style) {
                            case 0:
                                if (filled < barW) {
                                    bar.setColor(barBackColors[line]);
                                    bar.drawLine(left + filled, lineY, left + barW - 1, lineY);
                                }
                                if (filled > 1) {
                                    bar.setColor(barColors[line]);
                                    bar.drawLine(left, lineY, left + filled - 1, lineY);
                                }
                                break;
                            case 1:
                                if (filled > 1) {
                                    bar.setColor(barColors[line]);
                                    bar.drawLine(left, lineY, left + filled - 1, lineY);
                                }
                                break;
                            case 2:
                                if (filled > 1) {
                                    bar.setColor(barColors[line]);
                                    bar.drawLine(left + barW / 2 - filled / 2, lineY, left + barW / 2 - filled / 2 + filled - 1, lineY);
                                }
                                break;
                            default:
                                break;
                        }
                        lineY++;
                    }
                }
                break;
            default:
                break;
        }
    }

    public static void loadImage(String path, int index) {
        // The slot is cleared first, so a missing resource leaves it null; CacheLoader.loadInto
        // then fills images[index] from the stream, which is closed afterwards.
        GameScreen2.images[index] = null;
        DataReader reader;
        if ((reader = Platform.openResourceStream(path)) != null) {
            CacheLoader.loadInto(reader, GameScreen2.images, GameScreen2.imageFlags, index, -1);
            if (reader != null) {
                reader.close();
            }
        }
    }

    public static void releaseImage(int index) {
        GameScreen2.images[index] = null;
    }
}

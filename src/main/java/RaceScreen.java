/**
 * Runs one race, tutorial or demo on a track made of nodes. isPaused loads it one step per call,
 * update advances it one tick, and render and paintScreen draw it. Each tick, update steps the
 * opponents' state machine, then the player's scripted or key-driven control, then collisions and
 * the track's event script, and finally the camera, letterbox and timer. Most race state lives in
 * static fields such as phase, subPhase, playerRank, rankLimit and the gate arrays, which all
 * these methods read and write. reset has to come before loading, update and render need isPaused
 * to have returned true, and cleanup releases what loading built.
 */
public final class RaceScreen extends GameScreen {

    public static RaceScreen instance = null;
    /**
     * Index of the next loading step run by isPaused. reset sets it to 0 and steps 0 to 9 each
     * raise it by one, while step 10 leaves it unchanged, so every later call keeps reporting the
     * race as ready.
     */
    private static int stateIndex;

    /**
     * Opponent cars. opponents[i] is built with index i + 1, so with the player in rank r the car
     * just ahead is opponents[r - 2] and the car just behind is opponents[r - 1]. It is null in
     * tutorial and demo mode.
     */
    private Racer[] opponents;
    /**
     * Track number from the constructor, passed as the first Racer argument when loading step 8
     * builds the player car.
     */
    private byte level;
    private Racer player;
    private Actor[] skidMarks;
    public static Actor flag;
    private int presetCamX;
    private int presetCamY;
    /**
     * In race mode 2, loading step 9 lowers every car stat by this value and raises top speed by 4
     * % and boost speed by 2 % per level.
     */
    public static int boostLevel;

    /**
     * Three handling stats that step 2 copies from TradeScreen.initialCounts at slotGroup * 3.
     * Entry 0 feeds calcEngineForce, entry 1 calcSteerRate and entry 2 calcGripRate.
     */
    private static int[] carStats = new int[3];

    /**
     * Grid rank drawn at random in race mode 2. A new rank is drawn only while this holds -1, and
     * the drawn value is stored here as well as in playerRank.
     */
    public static int savedRank;
    /**
     * Eight trail actors per side. Each frame render puts slot 0 at a rear anchor point of the
     * player, puts slot 1 halfway to that point's previous position, and shifts the older points
     * back by two slots.
     */
    private Actor[] trailLeft = new Actor[8];
    private Actor[] trailRight = new Actor[8];
    /**
     * Sixteen effect actors. Slots 0 to 7 serve the first hit side and slots 8 to 15 the second;
     * effectIndexA and effectIndexB cycle each half as a ring.
     */
    private Actor[] dust;
    private int effectIndexB;
    private int effectIndexA;
    /**
     * Positions of the two anchor points (left x, y, then right x, y) from the previous frame and
     * from the current one. They are used to place the midpoint dot of each trail.
     */
    private int[] anchorPrev = new int[4];
    private int[] anchorPos = new int[4];
    /**
     * Number of trail actors shown during a held turn. applyInput raises it by one per call up to
     * the trail length, and event 20 resets it.
     */
    private int flashCount;
    /**
     * Direction (-1 or 1) of the last fresh key press; applyInput compares it to count repeats in
     * the same direction.
     */
    private int lastInput;

    /**
     * Tick counter shared by player state 13 (the wait before respawn) and state 14 (blinking
     * after respawn); crash clears it.
     */
    private int waitTicks;
    /**
     * Per-frame draw list that render builds and sorts by screen y. -1 stands for the player, -2
     * for an unused entry, and any other value indexes opponents; drawDepth holds the matching y
     * values.
     */
    private int[] drawOrder;
    private int[] drawDepth;
    public static boolean tutorialMode;
    public static boolean demoMode;
    /**
     * Control mode read by update. 0 is a free camera moved by keys, 1 means the player drives by
     * keys, 2 runs the player's state machine without key steering, and 3 shows a message that
     * only key bit 2 gets past.
     */
    private static int phase;
    /**
     * Camera mode applied at the end of update. 0 and 2 steer toward camX/camY, 1 follows the
     * player, 3 follows followTarget with a moving offset, and 5 moves camX/camY by velX/velY each
     * tick; other values leave the camera still.
     */
    private static int subPhase;
    private static boolean finished;

    /**
     * The player's 1-based position. checkPassing, handleEvents and the wreck cases change it as
     * cars swap places, and every neighbour lookup is derived from it.
     */
    public static int playerRank;
    /**
     * Number of opponents: 7 by default, overridden by key 4 of the track file, and 0 in tutorial
     * and demo mode.
     */
    public static int racerCount;
    private static int leaderIndex;
    /**
     * Starts equal to racerCount and drops by one for each opponent that is wrecked or carried
     * off. A car behind the player is only looked up while playerRank <= rankLimit.
     */
    public static int rankLimit;
    /**
     * Top speed passed to setSpeeds. It is stored as four times the table or file value, because
     * (v * 20 << 2) / 20 equals v * 4; a value of 250 gives 1000.
     */
    public static int maxSpeed;
    public static int maxBoost;
    /**
     * Percentage applied to the speedometer reading: 100, or CacheLoader.toMph(100) when game flag
     * 3 is 0.
     */
    public static int speedScale;
    /**
     * Built once from TrigTables.shapeData in loading step 2. Being static, it is kept across
     * races.
     */
    public static int[][] routeTable;
    /**
     * Reference direction set by updateNearestNodeInternal. The dot product of this vector with an
     * opponent's offset from the player is positive when the car is ahead and negative when it is
     * behind.
     */
    private static int dirX;
    private static int dirY;
    /**
     * Angle in degrees between dirX/dirY and the player's heading sector; a value from 150 to 210
     * counts as facing backwards.
     */
    private static int angleError;
    /**
     * Node found for the player on the previous tick; the next search starts from it.
     */
    private static short lastNode;
    /**
     * The last four distinct nodes the player entered, oldest first. They are used to respawn the
     * player and to place cars that are brought back.
     */
    private static short[] recentNodes = new short[4];
    /**
     * Up to three actor ids filled by events 1 and 3, with -1 marking an unused entry. Their
     * isDone(1) state decides whether a prompt appears and whether event 16 starts a round.
     */
    private static int[] slotIndex;
    /**
     * Actor id of the prompt that events 1 and 3 show and that events 13 and 16 and
     * processSpecialInput hide.
     */
    private static int targetSlot;
    /**
     * Rises by one per tick up to boostLimit while boostCounter counts down, then falls by one per
     * tick back to 0.
     */
    public static int speedBonus;
    private static int boostCounter;
    private static int boostLimit;

    /**
     * Nodes set by event 15; event 16 uses them to place the player and the chosen opponent.
     */
    private static short startNode;
    private static short endNode;
    /**
     * True when event 15 chose opponents[playerRank - 1], the car behind, over the car ahead.
     * Events 16 and 17 use it to pick the opponent and the placement order.
     */
    private static boolean leaderAhead;
    /**
     * Value from event 20, passed to applyInput on each tick the player is in state 20.
     */
    private static int savedSpeed;
    /**
     * Number of opponents from the car behind the player up to rankLimit - 1 that were retired
     * (state 10 or 14) when event 21 ran. sweepStart holds the first such index, or -1.
     */
    private static int sweepCount;
    private static short sweepStart;
    /**
     * Speed limit from event 35; player state 21 brakes toward it.
     */
    private static int speedCap;
    /**
     * Stage of the lights drawn by render, with -1 meaning none. From stage 5 on, render advances
     * it once every celebrateMax frames, counted in celebrateTicks.
     */
    private static int celebrateStage;
    private static int celebrateTicks;
    private static int celebrateMax;
    /**
     * Respawn point and heading set by event 38, in world units. (0, 0) means the player respawns
     * on a recent node instead.
     */
    private static int targetX;
    private static int targetY;
    private static int targetHeading;

    /**
     * Height of the black bars. Each tick update moves it toward letterboxTarget by letterboxStep
     * and clamps it at the target.
     */
    private int letterboxHeight;
    private int letterboxTarget;
    private int letterboxStep = 4;
    /**
     * World point the camera centres on in subPhases 0, 2, 3 and 5.
     */
    private int camX;
    private int camY;
    /**
     * Per-tick change added to followDX/followDY in subPhase 3, or to camX/camY in subPhase 5.
     */
    private int velX;
    private int velY;
    /**
     * Actor the camera follows in subPhase 3; followDX/followDY is added to its position.
     */
    private Actor followTarget;
    private int followDX;
    private int followDY;
    /**
     * Offset that steerCamera adds to every camera target; event 32 sets it.
     */
    private int shakeX;
    private int shakeY;
    /**
     * Ring of seven actors set by event 24 and moved once per render. flashIndex is the slot
     * written last.
     */
    private Actor[] flashes = new Actor[7];
    private int flashIndex = 0;
    /**
     * Actor that carries opponents in state 16. anchorDX/anchorDY hold the offset taken from the
     * last car picked up.
     */
    private static Actor cameraAnchor;
    private static int anchorDX;
    private static int anchorDY;
    /**
     * Opponent index and state to apply after the opponent loop in update, filled when a pass or a
     * wreck swaps places; -1 means none.
     */
    private int pendingIndex;
    private int pendingAction;
    /**
     * Race timer, advanced by tickRate at the end of each update. Event 25 restarts it at rate 1,
     * event 34 sets the rate, and the last gate of event 26 stops it.
     */
    public static int tickCount;
    private static int tickRate;
    /**
     * Next gate that event 26 records.
     */
    private static int gateIndex;
    /**
     * For each gate, tickCount minus that gate's limit at the moment it was passed, so a negative
     * value means the gate was reached under its limit.
     */
    private static int[] gateTimes;
    /**
     * Split times read from the track file.
     */
    private static int[] splitTimes;
    /**
     * Tick limit of each gate, ending with a -1 entry that marks the end.
     */
    private static int[] gateLimits;
    /**
     * An x position and a length for each gate segment of the time bar.
     */
    private static int[] gateBounds;
    /**
     * Half the width of image 23 minus one; each end cap of the bar is this wide.
     */
    private static int gateCapWidth;
    /**
     * Flags checked by event 30 to move the tutorial script on. nitroOn comes from a successful
     * drive, sideSwitchOn from event 30 itself (any collision clears it), pitOpen from a held
     * turn, and brakeOn from an answered prompt.
     */
    private static boolean nitroOn;
    private static boolean sideSwitchOn;
    private static boolean pitOpen;
    private static boolean brakeOn;

    /**
     * Ticks since event 28 last found the checked car in range. A prompt answered within 40 ticks
     * of that records a bit in the trade counts in race mode 1.
     */
    private int idleTicks;
    /**
     * Raised by one on every event 28; processSpecialInput uses it as the bit number it sets.
     */
    private int lastEventSlot;
    /**
     * Set when a drive succeeds. render draws one burst of speed streaks and then clears it.
     */
    private boolean showConfetti = false;

    /**
     * Four grey shades, picked at random for the speed streaks.
     */
    private static int[] confettiColors = new int[]{0x333333, 0x666666, 0x999999, 0xCCCCCC};

    /**
     * Registers this screen in the static field and stores the track number; all loading is left
     * to isPaused.
     */
    public RaceScreen(int track) {
        instance = this;
        level = (byte) track;
    }

    /**
     * Restarts the loading sequence of isPaused at step 0, after the base class reset.
     */
    public final void reset() {
        super.reset();
        stateIndex = 0;
    }

    /**
     * Works out to (3 + carStats[0] * 3 / 2) * 4, since the * 20 << 2 and / 20 pair multiplies by
     * four. A stat of 2 gives (3 + 3) * 4 = 24, and a stat of 3 gives (3 + 4) * 4 = 28 because 9 /
     * 2 truncates to 4.
     */
    private static int calcEngineForce() {
        return ((3 + carStats[0] * 3 / 2) * 20 << 2) / 20;
    }

    /**
     * 0x6400 is 25600, divided by 24 - 3 * stat. A stat of 2 gives 25600 / 18 = 1422. Each stat
     * point shrinks the divisor, so carStats[1] must stay below 8 for the divisor to stay
     * positive.
     */
    public static int calcSteerRate() {
        return 0x6400 / (24 - carStats[1] * 3);
    }

    /**
     * Divides 25600 by 36 + 4 * stat, so a higher stat gives a smaller value: a stat of 1 gives
     * 25600 / 40 = 640.
     */
    public static int calcGripRate() {
        return 0x6400 / (36 + carStats[2] * 4);
    }

    /**
     * Loads the race one step per call so the screen can repaint in between. Steps 0 to 9 each run
     * once, raise stateIndex, yield, request a repaint and return false. Step 10 clears the
     * pending key and returns true, and keeps doing so on later calls. The order matters: step 3
     * overrides the defaults set in step 2, and step 9 places the cars built in step 8 on the
     * track read in step 3.
     */
    public final boolean isPaused() {
        switch (stateIndex) {
            case 0: {
                soundId = -1;
                TradeScreen.clearImages();
                GameScreen.resetKeys();
                break;
            }
            case 1: {
                Platform.collectGarbage();
                Platform.sleep(150);
                break;
            }
            case 2: {
                // Step 2 resets per-race state to defaults. Values read from the track file in
                // step 3 may overwrite racerCount, rankLimit, playerRank, maxSpeed and maxBoost.
                finished = false;
                speedScale = GameScreen2.getFlag(3) == 0 ? CacheLoader.toMph(100) : 100;
                phase = 2;
                subPhase = 1;
                velX = 0;
                velY = 0;
                celebrateStage = -1;
                letterboxHeight = 0;
                letterboxTarget = 32;
                presetCamX = -1;
                presetCamY = -1;
                targetX = 0;
                targetY = 0;
                shakeX = 0;
                shakeY = 0;
                GameScreen.pressCount = 0;
                {
                    short maxSpeedIm;
                    short maxBoostIm;
                    // Top and boost speed come from the price and cost tables. Stage 0 or 1 uses
                    // entry 0 and later stages use entry stage >> 1, so stage 5 gives entry 2.
                    // Once six or more are unlocked, the last entries are used.
                    if (TradeScreen.unlockedCount < 6) {
                        int index = TradeScreen.stage <= 1 ? 0 : TradeScreen.stage >> 1;
                        maxSpeedIm = TradeScreen.priceTable[index];
                        maxBoostIm = TradeScreen.costTable[index];
                    } else {
                        maxSpeedIm = TradeScreen.priceTable[TradeScreen.priceTable.length - 1];
                        maxBoostIm = TradeScreen.costTable[TradeScreen.costTable.length - 1];
                    }

                    // Both values are scaled by four, so a table value of 250 becomes 1000.
                    maxSpeed = (maxSpeedIm * 20 << 2) / 20;
                    maxBoost = (maxBoostIm * 20 << 2) / 20;

                    new StringBuffer().append(" max speed deafult = 1000 / current = ").append(maxSpeed).toString();
                    new StringBuffer().append(" max boost deafult = 1140 / current = ").append(maxBoost).toString();
                }

                speedBonus = 0;
                targetSlot = 0;
                boostCounter = 0;
                boostLimit = 0;
                slotIndex = new int[3];
                for (int i = 0; i < slotIndex.length; ++i) {
                    slotIndex[i] = -1;
                }

                // Default grid of seven opponents with the player sixth; loadTrack and step 9 may
                // change it.
                playerRank = 6;
                racerCount = 7;
                rankLimit = 7;
                leaderIndex = -1;
                lastNode = 0;
                tickCount = 0;
                tickRate = 0;
                gateIndex = 0;
                lastEventSlot = -1;
                // Copies the three stats of the player's slot group, entries slotGroup * 3 to
                // slotGroup * 3 + 2.
                for (int i = 0; i < carStats.length; ++i) {
                    carStats[i] = TradeScreen.initialCounts[TradeScreen.slotGroup * 3 + (i + 0)];
                }

                // Built only when the table is still null. For each of the first 24 rows of
                // shapeData it takes P1 from columns 0-1, P2 from columns 2-3 and P3 from columns
                // 6-7, with d = (dx, dy) = P1 - P3.
                if (routeTable == null) {
                    routeTable = new int[TrigTables.shapeData.length][16];
                    int i = 0;
                    for (int x = 0; x < 24; x++) {
                        int x1 = TrigTables.shapeData[x][0];
                        int y1 = TrigTables.shapeData[x][1];
                        int x2 = TrigTables.shapeData[x][2];
                        int y2 = TrigTables.shapeData[x][3];
                        int x3 = TrigTables.shapeData[x][6];
                        int y3 = TrigTables.shapeData[x][7];

                        int dx = x1 - x3;
                        int dy = y1 - y3;

                        // t is half the signed distance of P2 from the line through P1 and P3,
                        // measured in thousandths of |d|. Example: P1 = (10, 0), P3 = (0, 0) and
                        // P2 = (0, 4) give d = (10, 0) and t = (0 + 0 - 0 - 40) * 1000 / 100 / 2 =
                        // -200.
                        int t = (y3 * dx + x2 * dy - x3 * dy - y2 * dx) * 1000 / (dx * dx + dy * dy) / 2;

                        // Each row holds eight x, y points. Entries 0-1 and 6-7 are P2 and the
                        // column 4-5 point with t * (-dy, dx) / 1000 added, and entries 10-13 are
                        // P1 and P3 with that vector subtracted; the other entries copy the
                        // originals. In the example P2 moves to (0, 2) and P1 to (10, 2), so both
                        // meet halfway between them.
                        routeTable[x][0] = (x2 * 1000 - t * dy) / 1000;
                        routeTable[x][1] = (y2 * 1000 + t * dx) / 1000;
                        routeTable[x][2] = x2;
                        routeTable[x][3] = y2;
                        routeTable[x][4] = TrigTables.shapeData[x][4];
                        routeTable[x][5] = TrigTables.shapeData[x][5];
                        routeTable[x][6] = (TrigTables.shapeData[x][4] * 1000 - t * dy) / 1000;
                        routeTable[x][7] = (TrigTables.shapeData[x][5] * 1000 + t * dx) / 1000;
                        routeTable[x][8] = TrigTables.shapeData[x][0];
                        routeTable[x][9] = TrigTables.shapeData[x][1];
                        routeTable[x][10] = (x1 * 1000 + t * dy) / 1000;
                        routeTable[x][11] = (y1 * 1000 - t * dx) / 1000;
                        routeTable[x][12] = (x3 * 1000 + t * dy) / 1000;
                        routeTable[x][13] = (y3 * 1000 - t * dx) / 1000;
                        routeTable[x][14] = TrigTables.shapeData[x][6];
                        routeTable[x][15] = TrigTables.shapeData[x][7];

                    }
                }

                TileMapRenderer.hide();
                GameScreen2.instance.saveState(0);
                break;
            }
            case 3: {
                // Step 3 reads the track resource named by the prefix plus the level number. This
                // creates canvas and may override counts, rank, speeds and camera presets.
                loadTrack("/l", GameScreen.levelNumber);
                break;
            }
            case 4: {
                canvas.clearScene();
                break;
            }
            case 5: {
                Display.flush();
                break;
            }
            case 6: {
                // Tutorial mode loads four images into slots 20 to 23, which the time bar draws;
                // cleanup releases the same slots.
                if (tutorialMode) {
                    TradeScreen.loadImage("/i9", 20);
                    TradeScreen.loadImage("/i10", 21);
                    TradeScreen.loadImage("/i11", 22);
                    TradeScreen.loadImage("/i12", 23);
                }
                break;
            }
            case 7: {
                canvas.setViewport(screenWidth, screenHeight);
                break;
            }
            case 8: {
                // Step 8 builds the cars and the effect actors. The player gets index 0 and
                // opponents get indexes 1 to racerCount.
                player = new Racer((short) level, (byte) 0, 0);

                if (demoMode) {
                    opponents = null;
                } else {
                    if (tutorialMode) {
                        opponents = null;
                        canvas.resetLayout();
                    } else if (racerCount > 0) {
                        opponents = new Racer[racerCount];

                        // list of opponent classes, each class other than the player's taken twice
                        byte[] classes = new byte[opponents.length];

                        // Each pass adds rowIndexes[j] once, and a second time if it differs from
                        // the player's class, until the array is full. With classes a, b, c, d,
                        // the player in b and seven slots, the list is a, a, b, c, c, d, d.
                        for (int i = 0, j = 0; i < classes.length; ++j) {
                            classes[i++] = TradeScreen.rowIndexes[j];

                            if (i < classes.length) {
                                if (TradeScreen.rowIndexes[j] != TradeScreen.rowIndexes[TradeScreen.slotGroup]) {
                                    classes[i++] = TradeScreen.rowIndexes[j];
                                }
                            }
                        }

                        // randomize it a few times
                        for (int i = 0; i < classes.length; i++) {
                            // one swap
                            int index1 = CacheLoader.randomRange(0, classes.length - 1);
                            int index2 = CacheLoader.randomRange(0, classes.length - 1);
                            byte buffer = classes[index1];
                            classes[index1] = classes[index2];
                            classes[index2] = buffer;
                        }

                        // init racers
                        for (int i = 0; i < opponents.length; ++i) {
                            // Opponent i gets index i + 1. The rank logic in update relies on
                            // this: the car just ahead of a player in rank r has index r - 1.
                            opponents[i] = new Racer((short) classes[i], (byte) 0, i + 1);
                        }
                    }

                }

                if (trailLeft == null) {
                    trailLeft = new Actor[8];
                    trailRight = new Actor[8];
                }

                // Each trail pair starts at level i and is ticked once; both sides use mode 16.
                for (int i = 0; i < trailLeft.length; i++) {
                    trailLeft[i] = new Actor((short) 17);
                    trailRight[i] = new Actor((short) 17);
                    trailLeft[i].setLevel(i);
                    trailLeft[i].tick();
                    trailRight[i].setLevel(i);
                    trailRight[i].tick();
                    trailRight[i].mode = 16;
                    trailLeft[i].mode = 16;
                }

                // The dust actors are only built while the array is null. cleanup nulls it, so
                // each load builds a fresh set.
                if (dust == null) {
                    dust = new Actor[16];

                    for (int i = 0; i < dust.length; i++) {
                        dust[i] = new Actor((short) 19);
                        dust[i].setVisible(false);
                    }
                }

                flag = new Actor((short) 4);
                flag.setPosition(0, 0);
                flag.setVisible(false);

                // Four skid-mark actors, one for each index that render passes to drawSkidAt.
                skidMarks = new Actor[4];

                for (int i = 0; i < skidMarks.length; i++) {
                    skidMarks[i] = new Actor((short) 18);
                    skidMarks[i].setVisible(false);
                }

                SpriteFrame.evictUnused();
                break;
            }
            case 9: {
                // init track, set camera and all
                canvas.advanceNode();

                // Race mode 2 handicap. With boostLevel 2, stats drop by 2 (stat 0 is floored at
                // 0), maxSpeed 1000 becomes 1000 * 108 / 100 = 1080 and maxBoost 1140 becomes
                // 1185. If savedRank is -1, the grid rank is drawn from 8 and 9, and the clamp
                // below then limits it to racerCount + 1.
                if (TradeScreen.raceMode == 2) {
                    // car stats -boostLevel
                    for (int i = 0; i < carStats.length; i++) {
                        carStats[i] += -1 * boostLevel;
                    }
                    carStats[0] = carStats[0] < 0 ? 0 : carStats[0];
                    maxSpeed = (maxSpeed * ((boostLevel << 2) + 100)) / 100;
                    maxBoost = (maxBoost * ((boostLevel << 1) + 100)) / 100;

                    int rank = 2 + ((boostLevel + 1) << 1);
                    if (savedRank == -1) {
                        savedRank = playerRank = CacheLoader.randomRange(rank, rank + 1);
                    }
                }
                // Race mode 1. The empty loop finds the position i of selectedSlot in slotOrder,
                // so selectedSlot has to be present there. A non-zero score puts the player at
                // rank rankLimit - i, but no better than 2; with rankLimit 7 and i = 2 the rank is
                // 5.
                if (TradeScreen.raceMode == 1) {
                    int i;
                    for (i = 0; TradeScreen.slotOrder[i] != TradeScreen.selectedSlot; i++) {
                    }

                    if (TradeScreen.slotScores[i] != 0) {
                        playerRank = rankLimit - i;
                        playerRank = playerRank < 2 ? 2 : playerRank;
                    }
                }

                player.stop();

                if (playerRank > racerCount + 1) {
                    playerRank = racerCount + 1;
                }

                // Grid slots count up toward the front, so a player in rank r stands in slot
                // racerCount + 1 - r. Seven opponents and rank 6 give slot 2, which also becomes
                // the first node searched by updateNearestNodeInternal.
                short slot = (short) (racerCount + 1 - playerRank);
                canvas.placeRacer(player, slot, -1);
                lastNode = slot;
                player.setSpeeds(maxSpeed, maxBoost);
                player.accel = calcEngineForce();

                player.snapTo(canvas.nodeX[player.node], canvas.nodeY[player.node]);
                player.advance();
                player.setState(2);
                player.setActive(true);
                player.setTurn(0);

                // Opponents take slots from opponents.length downward, skipping the player's slot.
                // With seven cars and the player in slot 2, opponents 0 to 4 get slots 7 to 3,
                // opponent 5 gets slot 1 and opponent 6 slot 0. The five cars in front then hold
                // indexes 1 to 5, which matches rank 6.
                if (opponents != null) {
                    int rank = opponents.length;
                    for (int i = 0; i < opponents.length; i++) {
                        if (rank == slot) {
                            rank--;
                        }
                        canvas.placeRacer(opponents[i], rank, -1);

                        opponents[i].setSpeeds(maxSpeed, maxBoost);
                        opponents[i].accel = calcEngineForce();

                        opponents[i].snapTo(canvas.nodeX[opponents[i].node], canvas.nodeY[opponents[i].node]);
                        opponents[i].advance();
                        opponents[i].active = true;
                        opponents[i].setState(2);
                        opponents[i].setActive(true);
                        rank--;
                    }
                }

                // One draw entry per car; render re-sorts these arrays every frame.
                drawOrder = new int[opponents == null ? 1 : racerCount + 1];
                drawDepth = new int[opponents == null ? 1 : racerCount + 1];

                if (tutorialMode) {
                    if (TradeScreen.raceMode == 0) {
                        // Race mode 0 scales the track's split times by m / 1000. Stages 0 and 1
                        // use m = 1200000 / maxSpeed and later stages 1100000 / maxSpeed, so at
                        // maxSpeed 1000 a split of 500 becomes 600 or 550. With six or more
                        // unlocked, m stays 1000. The extra last entry is the -1 end marker.
                        gateLimits = new int[splitTimes.length + 1];
                        int m = 1000;

                        if (TradeScreen.unlockedCount < 6) {
                            if (TradeScreen.stage <= 1) {
                                m = (1200000 / maxSpeed);
                            } else {
                                m = (1100000 / maxSpeed);
                            }
                        }

                        for (int i = 0; i < splitTimes.length; i++) {
                            gateLimits[i] = splitTimes[i] * m / 1000;
                        }
                        gateLimits[gateLimits.length - 1] = -1;
                    } else {
                        // split the reference time into thirds
                        gateLimits = new int[4];
                        // Other modes split a reference time from the price table into thirds, so
                        // 900 gives gates at 300, 600 and 900.
                        int part = TradeScreen.slotPrices[GameScreen.levelNumber - 1] / 3;
                        gateLimits[0] = part;
                        gateLimits[1] = part * 2;
                        gateLimits[2] = part * 3;
                        gateLimits[3] = -1;
                    }

                    // Each gate gets a segment whose length is its share of the final limit,
                    // spread over the width left after two caps per gate and an 8-pixel margin.
                    // With width 240, caps of 5 and limits 300, 600 and 900: wid is 202, the first
                    // segment starts at x 9 with length 67, the second at 86 with length 67, and
                    // the third at 163 takes the rest, 240 - 4 - 163 - 9 = 64.
                    int gateCount = gateLimits.length - 1;
                    gateBounds = new int[gateCount << 1];
                    gateTimes = new int[gateCount];

                    for (int i = 0; i < gateTimes.length; i++) {
                        gateTimes[i] = 0;
                    }

                    // gateBounds holds an (x, length) pair per bar segment
                    gateCapWidth = GameScreen2.getImageWidth(23) / 2 - 1;
                    int wid = GameScreen2.width - (gateCount * gateCapWidth << 1) - 8;
                    int maxb = wid - 0;
                    int tmax = gateLimits[gateCount - 1];
                    int prev = 0;

                    gateBounds[0] = gateCapWidth + 4;

                    for (int i = 0; i < gateCount - 1; i++) {
                        gateBounds[1 + (i << 1)] = (maxb * (gateLimits[i] - prev)) / tmax;
                        gateBounds[(i << 1) + 2] = gateBounds[i << 1] + gateBounds[1 + (i << 1)] + (gateCapWidth << 1);
                        prev = gateLimits[i];
                    }
                    gateBounds[gateBounds.length - 1] = GameScreen2.width - 4 - gateBounds[gateBounds.length - 2] - gateBounds[0];
                }

                // A preset from the track file is given in tiles and also seeds camX/camY. Without
                // one, the camera is placed so the player's predicted position sits a sixth of the
                // screen height below the centre.
                if (presetCamX < 0) {
                    canvas.cameraX = (player.predictX(1) - halfWidth);
                } else {
                    canvas.cameraX = (presetCamX * canvas.tileSize);
                    camX = canvas.cameraX;
                }

                if (presetCamY < 0) {
                    canvas.cameraY = (player.predictY(1) - halfHeight - (screenHeight / 6));
                } else {
                    canvas.cameraY = (presetCamY * canvas.tileSize);
                    camY = canvas.cameraY;
                }

                canvas.setCamera(canvas.cameraX, canvas.cameraY);

                GameScreen.lastTime = -1;
                break;
            }

            // Step 10 does not raise stateIndex, so every later call ends here and returns true.
            case 10: {
                GameScreen2.pendingKey = 0;
                return true;
            }

        }

        stateIndex++;
        Platform.sleep(0);
        Platform.requestRepaint();
        return false;
    }

    /**
     * Reads the level resource in a fixed order: a skipped short, the map that Display.load reads,
     * two skipped shorts, a count followed by that many split times, the sound id byte, and then a
     * count of key/value options. Keys 0 to 5 set the camera tile x and y, top and boost speed
     * (each scaled by four), racer count together with rankLimit, and grid rank. Any other key
     * reads no value.
     */
    private void loadTrack(String s, int number) {
        DataReader r = Platform.openResourceStream(new StringBuffer().append(s).append(number).toString());
        r.readShort();
        canvas = new Display();
        canvas.load(r);

        r.readShort();
        r.readShort();
        short len = r.readShort();
        splitTimes = null;
        splitTimes = new int[len];

        for (int i = 0; i < len; ++i) {
            splitTimes[i] = r.readShort();
        }

        soundId = r.readByte();
        len = r.readShort();
        for (int i = 0; i < len; ++i) {
            byte k = r.readByte();
            switch (k) {
                case 0: {
                    presetCamX = r.readShort();
                    break;
                }
                case 1: {
                    presetCamY = r.readShort();
                    break;
                }
                case 2: {
                    short mSpeed = r.readShort();
                    maxSpeed = (mSpeed * 20 << 2) / 20;
                    break;
                }
                case 3: {
                    short mBoost = r.readShort();
                    maxBoost = (mBoost * 20 << 2) / 20;
                    break;
                }
                case 4: {
                    rankLimit = racerCount = r.readByte();
                    break;
                }
                case 5: {
                    playerRank = r.readByte();
                    break;
                }
            }
        }

        // When both presets are positive, the camera uses the fixed-point mode (subPhase 2).
        if (presetCamX > 0 && presetCamY > 0) {
            subPhase = 2;
        }
        // Tutorial and demo runs have no opponents, and rankLimit ends up as 1.
        if (tutorialMode || demoMode) {
            racerCount = rankLimit = 0;
            rankLimit = 1;

        }
        if (r != null) {
            r.close();
        }
    }

    /**
     * Releases every car and effect actor and the four image slots used for the tutorial, then
     * empties the draw arrays. Afterwards player and these arrays are null, so update and render
     * need isPaused to load again.
     */
    public final void cleanup() {

        if (opponents != null) {
            for (int i = 0; i < opponents.length; i++) {
                opponents[i].setTurn(0);
                opponents[i].release();
                opponents[i] = null;
            }
        }

        opponents = null;
        for (int i = 0; i < trailLeft.length; i++) {
            trailLeft[i].release();
            trailRight[i].release();
        }
        for (int i = 0; i < dust.length; i++) {
            dust[i].release();
            dust[i] = null;
        }

        dust = null;
        for (int i = 0; i < skidMarks.length; i++) {
            skidMarks[i].release();
        }

        skidMarks = null;
        player.setTurn(0);
        player.release();
        player = null;

        TradeScreen.releaseImage(20);
        TradeScreen.releaseImage(21);
        TradeScreen.releaseImage(22);
        TradeScreen.releaseImage(23);

        canvas.clear();
        drawOrder = null;
        drawDepth = null;

        SpriteFrame.acquire(0);
    }

    /**
     * Runs one game tick in a fixed order: the message gate, the opponent state machine with its
     * rank bookkeeping, the player's control, collision, the track's script events, node tracking,
     * the speed bonus, and finally camera, letterbox and timer. Later steps see what earlier ones
     * left; for example, a crash during collision has already set phase 2 before the script events
     * run.
     */
    public final void update() {
        boolean skip = false;

        // While a message is shown, only key bit 2 hides it and lets the tick continue. Any other
        // key, or none, ends the tick and drops the key.
        if (phase == 3) {
            switch (GameScreen.currentKeyBit) {
                case 2: {
                    TileMapRenderer.hide();
                    break;
                }
                default: {
                    skip = true;
                }
            }

            if (skip) {
                GameScreen.currentKeyBit = 0;
                return;
            }
        }

        // Opponent AI runs only when there are opponents. In this loop states 3 and 5 belong to
        // the car just ahead, 4 and 6 to the car just behind, 8 and 9 to cars brought back ahead
        // or behind, 11 and 12 to cars farther ahead or behind, and 13, 16 and 17 to wrecks.
        if (opponents != null && opponents.length != 0) {
            Racer opo;
            int dX;
            int dY;
            int dist;
            // Cleared every tick. A pass or a wreck below may set them, and they are applied after
            // the loop.
            pendingIndex = -1;
            pendingAction = -1;

            for (int i1 = 0; i1 < opponents.length; ++i1) {
                skip = false;

                if ((opo = opponents[i1]).active) {
                    // distance check
                    dX = (opo.getX() - player.getX());
                    dY = (opo.getY() - player.getY());
                    // dist is a squared distance, so the checks below compare it with squared
                    // ranges such as 120 * 120.
                    dist = (dX * dX) + (dY * dY);

                    switch (opo.getState()) {
                        case 2: {

                            // Start grid. j reduces to playerRank - i1 - 1; cars in front of the
                            // player add 10 to it and the rest add 9. With the player sixth,
                            // opponent 0 accelerates at 15, opponent 4 at 11, opponent 5 at 9 and
                            // opponent 6 at 8, so cars further forward accelerate harder.
                            int j = racerCount - i1 - (racerCount - playerRank) - 1;

                            if (j > 0) {
                                j += 10;
                            } else {
                                j += 9;
                            }

                            opo.accelerate(j, 10);
                            steerTowardNode(opo);
                            opo.advance();
                            skip = true;
                            break;
                        }
                        case 3: {
                            // State 3 is the car ahead. It runs at a ratio of 19/20, or 18/20 when
                            // its index equals leaderIndex or the player is sixth or lower. If it
                            // is no longer directly ahead it drops to state 11; if it is and comes
                            // within 120 units without having been passed, it turns to state 5.
                            if (opo.index != leaderIndex && playerRank < 6) {
                                opo.setAccel(19, 20);
                            } else {
                                opo.setAccel(18, 20);
                            }

                            opo.updatePhysics();

                            steerTowardNode(opo);

                            if (opo.index != playerRank - 1) {
                                opo.setState(11);
                                opo.setAccel(20, 20);
                            } else if (!checkPassing(opo, false)) {
                                if (dist < 120 * 120) {
                                    opo.setState(5);
                                    opo.sideFlag = false;
                                    opo.setAccel(20, 20);
                                }
                            }

                            updateRacer(opo, false);
                            break;
                        }
                        case 4: {
                            // State 4 is the car behind. The ratio set next follows the player's
                            // rank: 21/20 when the player leads, 19/20 in rank 7 or lower, and
                            // 20/20 otherwise.
                            if (i1 > 1) {
                                if (opo.collidesWith(opponents[i1 - 1])) {
                                    if (opo.getState() == 13) {
                                        skip = true;
                                    } else {
                                        opo.setAccel(15, 20);
                                    }
                                }
                            }

                            if (playerRank <= 1) {
                                opo.setAccel(21, 20);
                            } else if (playerRank >= 7) {
                                opo.setAccel(19, 20);
                            } else {
                                opo.setAccel(20, 20);
                            }

                            opo.updatePhysics();
                            steerTowardNode(opo);

                            if (playerRank <= 2) {
                                opo.syncShadow();
                            }

                            // A car no longer directly behind drops to state 12. One still behind
                            // that comes within 120 units without passing turns to state 6 with
                            // sideFlag set.
                            if (opo.index != playerRank) {
                                opo.setState(12);
                                opo.setAccel(20, 20);
                            } else if (!checkPassing(opo, true)) {
                                if (dist < 120 * 120) {
                                    opo.setState(6);
                                    opo.setAccel(20, 20);
                                    opo.sideFlag = true;
                                }
                            }

                            updateRacer(opo, true);
                            break;
                        }
                        case 5: {
                            // keep pushing unless already alongside the player
                            if (dist < 55 * 55 && opo.clashWith(player)) {
                            } else {
                                opo.updatePhysics();
                                steerTowardNode(opo);
                            }

                            // If the car is still ahead it falls back to state 3 beyond 120 units.
                            // Between 50 and 80 units, i is its offset projected on the normal
                            // rotated by 90 degrees and divided by 256. Within 250 of that line
                            // the player gains 533 energy per tick, so an empty bar of 25600 fills
                            // in about 48 ticks.
                            if (!checkPassing(opo, false)) {
                                if (dist > 120 * 120) {
                                    opo.setState(3);
                                }

                                if (dist > 50 * 50 && dist < 80 * 80) {
                                    // slide
                                    int i;
                                    i = (opo.getX() - player.getX()) * opo.getNormalY() + (opo.getY() - player.getY()) * (-opo.getNormalX());
                                    i >>= 8;
                                    if (Math.abs(i) < 250) {
                                        player.energy += 533;
                                    }
                                }
                            }
                            updateRacer(opo, false);
                            break;
                        }
                        case 6: {
                            // State 6 mirrors state 5 for the car behind: it tests the clash from
                            // the player's side and falls back to state 4 beyond 120 units.
                            if (dist < 55 * 55 && player.clashWith(opo)) {
                            } else {
                                opo.updatePhysics();
                                steerTowardNode(opo);
                            }

                            if (!checkPassing(opo, true)) {
                                if (dist > 120 * 120) {
                                    opo.setState(4);
                                }
                            }

                            updateRacer(opo, true);
                            break;
                        }
                        case 7: {
                            opo.updatePhysics();
                            steerTowardNode(opo);
                            break;
                        }
                        case 8: {
                            // State 8 is a car brought back ahead. It runs at 14/20, becomes the
                            // regular car ahead (state 3) within 260 units and is retired beyond
                            // 500. skip = true keeps the generic advance and far-car check below
                            // from running for it.
                            opo.setAccel(14, 20);

                            opo.updatePhysics();

                            steerTowardNode(opo);
                            opo.advance();

                            if (dist < 260 * 260) {
                                opo.setState(3);
                                opo.sideFlag = false;
                            }

                            if (dist > 500 * 500) {
                                opo.setState(10);
                            }

                            handleEvents(opo);
                            skip = true;
                            break;
                        }
                        case 9: {
                            // State 9 is a car brought back behind. It accelerates at rate 12,
                            // becomes the regular car behind (state 4) within 260 units and is
                            // retired beyond 500.
                            int rate = 12;

                            opo.accelerate(rate, 10);

                            steerTowardNode(opo);
                            opo.advance();

                            if (dist < 260 * 260) {
                                opo.setState(4);
                                opo.sideFlag = true;
                            }

                            if (dist > 500 * 500) {
                                opo.setState(10);
                            }

                            skip = true;
                            break;
                        }

                        case 10: {
                            // Retired cars are skipped by this loop and by render until the
                            // revival code below brings them back.
                            opo.active = false;
                            opo.setTurn(0);
                            opo.setAccel(20, 20);
                            break;
                        }
                        case 11: {
                            // State 11, a car farther ahead, returns to state 3 as soon as it
                            // becomes the car directly ahead. Until then it runs at 30/20 and
                            // halts its turn.
                            if (opo.index == playerRank - 1) {
                                opo.setAccel(20, 20);
                                opo.updatePhysics();
                                steerTowardNode(opo);
                                opo.setState(3);
                                opo.sideFlag = false;
                            } else {
                                opo.setAccel(30, 20);
                                opo.halt();
                                steerTowardNode(opo);
                                opo.syncShadow();
                                handleEvents(opo);
                            }
                            break;
                        }

                        case 12: {
                            // State 12, a car farther behind, only keeps steering and checks
                            // whether it has passed the player.
                            opo.turnTo(1, 180);
                            steerTowardNode(opo);
                            checkPassing(opo, true);
                            break;
                        }

                        case 13: {
                            // State 13 is a wreck; the player crashes when within 5 units of it.
                            if (dist < 5 * 5) {
                                crash();
                            }
                            opo.setLayer((byte) 3);

                            int i = (opo.getX() - player.getX()) * dirX + (opo.getY() - player.getY()) * dirY;

                            if (!opo.sideFlag && i < 0) {
                                // the wrecked car fell behind the player: the player takes its rank
                                pendingIndex = playerRank - 1;
                                pendingAction = 12;
                                playerRank = opo.index;

                                opo.sideFlag = true;
                            }
                            break;
                        }

                        case 14: {
                            // State 14 keeps driving and is retired once it is more than 900 units
                            // away.
                            if (dist > 900 * 900) {
                                opo.active = false;
                                skip = true;
                            } else {
                                opo.updatePhysics();

                                steerTowardNode(opo);
                                handleEvents(opo);
                                opo.advance();
                                skip = true;
                            }
                            break;
                        }
                        case 15: {
                            // State 15, set at the finish, drives on until within 10 nodes of the
                            // end of the track and then retires.
                            opo.updatePhysics();
                            steerTowardNode(opo);
                            opo.advance();
                            if (opo.node > canvas.nodeCount - 10) {
                                opo.setState(10);
                            }
                            skip = true;
                            break;
                        }

                        case 16: {
                            // State 16 keeps the car at the offset it had from cameraAnchor when
                            // it was picked up.
                            opo.setLayer((byte) 3);

                            opo.setPosition(cameraAnchor.sprite.positionX + anchorDX, cameraAnchor.sprite.positionY + anchorDY);
                            break;
                        }

                        case 17: {
                            // State 17 brakes a wrecked car to a stop and then makes it a
                            // stationary wreck (state 13). While it is still moving, it applies
                            // the same fell-behind rank swap as state 13.
                            opo.brakeTo(2, 0);
                            if (opo.speed == 0) {
                                opo.setLayer((byte) 3);

                                opo.stop();
                                opo.setState(13);
                                skip = true;
                            } else {
                                steerTowardNode(opo);
                                opo.setLayer((byte) 3);

                                dX = (opo.getX() - player.getX());
                                dY = (opo.getY() - player.getY());

                                int i = (dX) * dirX + (dY) * dirY;

                                if (!opo.sideFlag && i < 0) {
                                    // the wrecked car fell behind the player: the player takes its rank
                                    pendingIndex = playerRank - 1;
                                    pendingAction = 12;
                                    playerRank = opo.index;

                                    opo.sideFlag = true;
                                }
                            }

                            break;
                        }
                    }

                    // Cars not marked skip advance once here. Any of them more than 400 units away
                    // while the player drives (state 0) is retired. A wreck or carried car first
                    // swaps its body frame with opponents[startIndex] if that car is inactive.
                    // startIndex is rankLimit when rankLimit >= 0 and rankLimit + 1 <= racerCount,
                    // otherwise racerCount - 1: seven opponents with rankLimit 5 give 5, and
                    // rankLimit 7 gives 6.
                    if (!skip) {
                        opo.advance();

                        // far away cars are retired while the player races
                        if (dist > 400 * 400) {
                            if (player.getState() == 0) {
                                if (opo.getState() == 13 || opo.getState() == 16) {
                                    int startIndex = rankLimit + 1 <= racerCount && rankLimit >= 0 ? rankLimit : racerCount - 1;

                                    if (!opponents[startIndex].active) {
                                        Racer buffer = opponents[startIndex];

                                        SpriteFrame f = opo.body;
                                        opo.body = buffer.body;
                                        buffer.body = f;
                                    }
                                }

                                opo.setTurn(0);
                                opo.setAccel(20, 20);
                                opo.setState(10);
                                opo.active = false;
                            }
                        }

                    }
                }

            }

            // apply pending action to racer
            Racer actor;
            // The deferred state from a pass goes to the car at pendingIndex, unless that car is
            // inactive or a wreck (state 13).
            if (pendingIndex > -1 && pendingIndex < opponents.length) {
                if ((actor = opponents[pendingIndex]).active && actor.getState() != 13) {
                    actor.setState(pendingAction);
                    actor.setAccel(20, 20);
                }
            }

            // bring back the cars just ahead of and behind the player
            if (player.getState() == 0) {
                int distAhead = Integer.MAX_VALUE;
                int r1 = -1;
                int r2 = -1;

                // The car ahead is opponents[playerRank - 2]. If it was retired, the last state 8
                // car in front of it is retired too, and the last car in front of it in state 3 or
                // 5 is sent back to state 11 at 30/20.
                if (playerRank > 1) {
                    r1 = (playerRank - 1) - 1;
                    actor = opponents[r1];
                    if (!actor.active) {
                        // disable barrier state
                        int z = -1;
                        for (int i = 0; i < r1; ++i) {
                            if (opponents[i].getState() == 8) {
                                z = i;
                            }
                        }
                        if (z != -1) {
                            opponents[z].setState(10);
                        }

                        // disable slide state
                        z = -1;
                        for (int i = 0; i < r1; ++i) {
                            if (opponents[i].getState() == 3) {
                                z = i;
                            }

                            if (opponents[i].getState() == 5) {
                                z = i;
                            }
                        }

                        if (z != -1) {
                            opponents[z].setState(11);

                            opponents[z].setAccel(30, 20);
                        }

                        // spawn the car a few nodes ahead of the player
                        short recNode = canvas.nextNode(recentNodes[recentNodes.length - 1]);
                        short secNode = canvas.nextNode(recNode);
                        short targetNode = canvas.nextNode(secNode);

                        // The car is only revived if the node three steps on is before the last
                        // node and lies more than 260 units from the player, the same distance at
                        // which state 8 turns into state 3. It starts at the player's speed,
                        // placed one node further on.
                        if (targetNode < canvas.nodeCount - 1) {
                            actor.setPosition(canvas.nodeX[targetNode], canvas.nodeY[targetNode]);
                            int spawnDist = CacheLoader.distanceSq(actor.getX(), actor.getY(), player.getX(), player.getY());

                            if (spawnDist > 260 * 260) {
                                actor.active = true;
                                actor.setState(8);
                                actor.setTurn(0);
                                actor.accel = calcEngineForce();

                                actor.speed = player.speed;
                                actor.setAccel(18, 20);

                                targetNode = canvas.nextNode(targetNode);
                                actor.node = targetNode;
                                actor.snapTo(canvas.nodeX[targetNode], canvas.nodeY[targetNode]);
                            }
                        }
                    }

                    // distAhead and distBehind pick leaderIndex as the nearer neighbour.
                    // leaderIndex is left unchanged when the distances are equal or neither
                    // neighbour exists.
                    distAhead = CacheLoader.distanceSq(player.getX(), player.getY(), actor.getX(), actor.getY());
                }

                int distBehind = Integer.MAX_VALUE;

                // The car behind is opponents[playerRank - 1] and exists while playerRank <=
                // rankLimit. If it was retired, the last state 9 car after it is retired and the
                // last state 4 or 6 car after it goes to state 12.
                if (playerRank < rankLimit + 1) {
                    r2 = (playerRank - 1);
                    actor = opponents[r2];

                    if (!actor.active) {
                        int z = -1;
                        for (int i = r2 + 1; i < opponents.length; ++i) {
                            if (opponents[i].getState() == 9) {
                                z = i;
                            }
                        }

                        if (z != -1) {
                            opponents[z].setState(10);
                        }

                        // disable slide state
                        z = -1;
                        for (int i = r2 + 1; i < opponents.length; ++i) {
                            if (opponents[i].getState() == 4) {
                                z = i;
                            }
                            if (opponents[i].getState() == 6) {
                                z = i;
                            }
                        }

                        if (z != -1) {
                            opponents[z].setState(12);
                            opponents[z].setAccel(20, 20);
                        }

                        // spawn the car on a recent node behind the player
                        short targetNode = recentNodes[0];
                        actor.setPosition(canvas.nodeX[targetNode], canvas.nodeY[targetNode]);

                        int spawnDist = CacheLoader.distanceSq(actor.getX(), actor.getY(), player.getX(), player.getY());

                        // If the oldest recent node is more than 500 units off, the car moves to
                        // the next-oldest node instead, while revival still uses the distance
                        // measured at the oldest one. A revived car starts with a full 25600
                        // energy, the player's speed and a 22/20 ratio.
                        if (spawnDist > 500 * 500) {
                            targetNode = recentNodes[1];
                            actor.setPosition(canvas.nodeX[targetNode], canvas.nodeY[targetNode]);
                        }

                        if (spawnDist > 260 * 260) {
                            actor.active = true;
                            actor.setState(9);
                            actor.setTurn(0);
                            actor.accel = calcEngineForce();

                            actor.energy = 25600;
                            actor.speed = player.speed;
                            actor.setAccel(22, 20);

                            targetNode = canvas.nextNode(targetNode);
                            actor.node = targetNode;
                            actor.snapTo(canvas.nodeX[targetNode], canvas.nodeY[targetNode]);
                        }
                    }

                    distBehind = CacheLoader.distanceSq(player.getX(), player.getY(), actor.getX(), actor.getY());
                }

                if (distAhead < distBehind && r1 != -1) {
                    leaderIndex = r1;
                } else if (distAhead > distBehind && r2 != -1) {
                    leaderIndex = r2;

                }
            }
        }

        if (phase == 2) {
            switch (player.getState()) {
                // State 1 drives by itself until any key is held, which hands control to the keys
                // (phase 1, state 0).
                case 1: {
                    player.updatePhysics();
                    steerTowardNode(player);

                    if (GameScreen.keyBits != 0) {
                        phase = 1;
                        player.setState(0);
                    }
                    break;
                }

                case 2: {
                    player.accelerate(1, 1);
                    steerTowardNode(player);
                    break;
                }

                case 7: {
                    player.updatePhysics();
                    steerTowardNode(player);

                    break;
                }

                // State 13 waits 12 ticks before respawning, keeping the wreck on layer 3
                // meanwhile. If the chosen node, the node after it, or the event 38 point has an
                // active opponent within allClear's range, waitTicks is stepped back so the check
                // repeats on the next tick.
                case 13: {
                    waitTicks++;

                    if (waitTicks > 12) {
                        if (targetX == 0 && targetY == 0) {
                            // respawn on a recent node that no opponent is close to
                            short node = recentNodes[recentNodes.length - 2];

                            if (!allClear(canvas.nodeX[node], canvas.nodeY[node])) {
                                node = canvas.nextNode(node);

                                if (!allClear(canvas.nodeX[node], canvas.nodeY[node])) {
                                    waitTicks--;
                                    break;
                                }
                            }

                            canvas.placeRacer(player, node, -1);
                            player.snapTo(canvas.nodeX[player.node], canvas.nodeY[player.node]);
                        } else {
                            if (!allClear(targetX, targetY)) {
                                waitTicks--;
                                break;
                            }

                            player.setPosition(targetX, targetY);
                            player.setHeading(targetHeading);
                        }
                        player.setTurn(0);

                        player.setAccel(1, 1);
                        player.accel = calcEngineForce();

                        player.advance();
                        player.setActive(true);
                        // revive player
                        player.setState(14);
                        waitTicks = 0;
                    } else {
                        player.setLayer((byte) 3);

                    }
                    break;
                }

                // State 14 blinks for ten ticks by setting active on even ticks and clearing it on
                // odd ones, then gives control back to the keys.
                case 14: {
                    waitTicks++;
                    if (waitTicks > 10) {
                        player.setState(0);
                        phase = 1;
                        break;
                    }

                    if (waitTicks % 2 == 0) {
                        player.setActive(true);
                    } else {
                        player.setActive(false);
                    }

                    player.halt();
                    break;
                }

                case 19: {
                    player.halt();
                    break;
                }
                case 20: {
                    // In state 20 savedSpeed is used as the direction value for applyInput.
                    applyInput(savedSpeed);

                    break;
                }
                case 21: {
                    // State 21 brakes toward speedCap and stops the car if its speed reaches 0.
                    if (player.speed > speedCap) {
                        player.turnTo(1, speedCap);
                        if (player.speed == 0) {
                            player.stop();
                        }
                    }
                    break;
                }

                default: {
                    break;
                }
            }

            // Prompts are answered in both branches, scripted or key-driven.
            processSpecialInput();
        } else {
            // Outside phase 2, bits 4 and 8 steer or pan left and right, and bits 16 and 32 pan up
            // and down in phase 0. While driving, bit 32 calls turnTo(2, 360), bit 16 calls drive,
            // and with neither the car slows down. The camera pans half a tile per tick.
            int keys = GameScreen.keyBits | GameScreen.currentKeyBit;
            boolean skipTurn = true;
            if (keys != 0) {

                switch (phase) {
                    case 0: {
                        int step = (canvas.tileSize / 2);
                        // camera dragging
                        if ((keys & 4) != 0) {
                            camX -= step;
                        } else if ((keys & 8) != 0) {

                            camX += step;
                        }

                        if ((keys & 16) != 0) {

                            camY -= step;
                        } else if ((keys & 32) != 0) {
                            camY += step;
                        }
                        break;
                    }
                    case 1: {
                        if ((keys & 4) != 0) {
                            applyInput(-1);
                            skipTurn = false;
                        } else if ((keys & 8) != 0) {
                            applyInput(1);
                            skipTurn = false;
                        }

                        if ((keys & 32) != 0) {
                            player.turnTo(2, 360);
                            skipTurn = false;
                        } else if ((keys & 16) != 0) {
                            skipTurn = false;
                            // A drive that returns true raises nitroOn for the tutorial and asks
                            // render for one burst of speed streaks.
                            if (player.drive()) {
                                nitroOn = true;
                                showConfetti = true;
                                player.syncShadow();
                            }
                        } else {
                            player.slowDown();
                        }

                        processSpecialInput();

                        break;
                    }
                    default: {
                        break;
                    }
                }

                GameScreen.currentKeyBit = 0;
            }
            if (skipTurn) {
                player.halt();
            }

            // lastKey and heldKeys count down by one per tick here. A collision sets lastKey to 1,
            // so for the next two ticks applyInput only gives turn hints.
            GameScreen.lastKey--;
            GameScreen.heldKeys--;
        }

        // collision detection
        int hit;
        // Collision bits from probe. Bit 0x200000 brakes a finished, demo or tutorial run in state
        // 7 and snaps it toward the next node; in any other case it crashes the player. Bit
        // 0x800000 pushes the car with side arguments 2 and -1. Other hits push with 2 and 1 (in
        // state 7 the car only steers) and spawn dust.
        if (player.getState() != 13 && (hit = player.probe(canvas, 3)) != 0) {
            if ((hit & 0x200000) != 0) {
                // check end condition
                if ((finished || demoMode || tutorialMode) && player.getState() == 7) {
                    player.brakeTo(10, 120);
                    moveToNodeOnly(player, player.getX() + (0 * canvas.tileSize), player.getY());
                    player.advance();
                } else {
                    crash();
                    sideSwitchOn = false;
                }
            } else {
                if ((hit & 0x800000) != 0) {
                    moveToNode(player, player.getX() + (0 * canvas.tileSize), player.getY(), 2, -1);
                    GameScreen.lastKey = 1;
                    GameScreen.heldKeys = 0;
                } else {
                    if (player.getState() == 7) {
                        steerTowardNode(player);
                    } else {
                        moveToNode(player, player.getX() + (0 * canvas.tileSize), player.getY(), 2, 1);
                    }

                    GameScreen.lastKey = 1;
                    GameScreen.heldKeys = 0;

                    // Each hit side takes the next two actors from its half of dust; with
                    // effectIndexA at 7 the increments wrap to 0 and then 1. The first actor goes
                    // to the sector's offset from shapeData, the second to half the sum of the
                    // predicted position and that offset.
                    if (player.hits[0] != 0) {
                        if (++effectIndexA >= 8) {
                            effectIndexA = 0;
                        }
                        Actor effect1 = dust[effectIndexA];
                        if (++effectIndexA >= 8) {
                            effectIndexA = 0;
                        }
                        Actor effect2 = dust[effectIndexA];

                        effect1.setPosition(player.getX() + TrigTables.shapeData[player.sector][0], player.getY() + TrigTables.shapeData[player.sector][1]);
                        effect1.setVisible(true);
                        effect1.setLevel(0);
                        effect2.setPosition((player.predictX(1) + TrigTables.shapeData[player.sector][0]) / 2, (player.predictY(1) + TrigTables.shapeData[player.sector][1]) / 2);
                        effect2.setVisible(true);
                        effect2.setLevel(0);
                    }

                    if (player.hits[1] != 0) {
                        if (++effectIndexB >= 16) {
                            effectIndexB = 8;
                        }
                        Actor effect1 = dust[effectIndexB];
                        if (++effectIndexB >= 16) {
                            effectIndexB = 8;
                        }
                        Actor effect2 = dust[effectIndexB];

                        effect1.setPosition(player.getX() + TrigTables.shapeData[player.sector][2], player.getY() + TrigTables.shapeData[player.sector][3]);
                        effect1.setVisible(true);
                        effect1.setLevel(0);
                        effect2.setPosition((player.predictX(1) + TrigTables.shapeData[player.sector][2]) / 2, (player.predictY(1) + TrigTables.shapeData[player.sector][3]) / 2);
                        effect2.setVisible(true);
                        effect2.setLevel(0);
                    }
                }

                sideSwitchOn = false;
            }
        }

        handleEvents(player);
        canvas.updateTarget(player);

        // script events of the track
        while (canvas.hasEvents()) {
            // Each event reads its own arguments from the script in order, so every case must read
            // exactly the shorts it was written with, including any it ignores.
            switch (canvas.nextEvent()) {
                case 0: {
                    canvas.readShort();
                    break;
                }
                // Event 1 sets up prompt targetSlot for one watched actor and sets pressCount. The
                // prompt appears only if that actor exists and isDone(1); otherwise pressCount
                // goes back to 0. Event 3 does the same with two watched actors.
                case 1: {
                    for (int i = 0; i < slotIndex.length; i++) {
                        slotIndex[i] = -1;
                    }
                    targetSlot = canvas.readShort();
                    slotIndex[0] = canvas.readShort();
                    GameScreen.pressCount = canvas.readShort();
                    Actor slotActor;
                    if (((slotActor = canvas.getActor(slotIndex[0])) != null) && slotActor.isDone(1)) {
                        canvas.getActor(targetSlot).setVisible(true);
                    } else {
                        GameScreen.pressCount = 0;
                    }
                    break;
                }
                case 2: {
                    // Event 2 starts a speed bonus: boostCounter ticks of a rising bonus, capped
                    // at boostLimit.
                    boostLimit = canvas.readShort();
                    boostCounter = canvas.readShort();
                    break;
                }

                case 3: {
                    for (int i = 0; i < slotIndex.length; i++) {
                        slotIndex[i] = -1;
                    }
                    targetSlot = canvas.readShort();
                    slotIndex[0] = canvas.readShort();
                    slotIndex[1] = canvas.readShort();
                    GameScreen.pressCount = canvas.readShort();
                    Actor slotActor;
                    if (((slotActor = canvas.getActor(slotIndex[0])) != null) && slotActor.isDone(1)) {
                        canvas.getActor(targetSlot).setVisible(true);
                    } else {
                        GameScreen.pressCount = 0;
                    }
                    break;
                }
                case 4: {
                    // Event 4 sets the camera mode and stops any camera motion.
                    subPhase = canvas.readShort();
                    canvas.readShort();
                    velX = 0;
                    velY = 0;
                    break;
                }
                case 5: {
                    // Events 5 and 7 set the player's state. States 0 and 1 are ignored while the
                    // player is crashed or reviving (13 or 14); any other state is applied. Event
                    // 5 also sets phase, and event 7 stops the car for state 10.
                    short newPhase = canvas.readShort();
                    int state = canvas.readShort() & 0xFF;

                    if (state != 0 && state != 1 || player.getState() != 13 && player.getState() != 14) {
                        phase = newPhase;
                        player.setState(state);
                        player.setActive(true);
                    }
                    break;
                }
                case 6: {
                    canvas.skipStep();
                    break;
                }
                case 7: {
                    int state = canvas.readShort() & 0xFF;

                    if (state != 0 && state != 1 || player.getState() != 13 && player.getState() != 14) {
                        player.setState(state);
                        player.setActive(true);

                        if (player.getState() == 10) {
                            player.stop();
                        } else {
                            player.accel = calcEngineForce();
                        }
                    }
                    break;
                }
                case 8: {
                    // Event 8 moves the small letterbox to 32 or 0. t < 0 uses step 4, t = 0
                    // jumps, t = 1 covers the whole gap on the next tick, and a larger t splits
                    // the gap over t - 1 ticks: 0 to 32 with t = 5 gives step 8, taking four
                    // ticks.
                    letterboxTarget = canvas.readShort() == 1 ? 32 : 0;
                    short t = canvas.readShort();
                    if (t < 0) {
                        letterboxStep = 4;
                    } else {
                        if (t == 0) {
                            letterboxHeight = letterboxTarget;
                        } else if (t == 1) {
                            letterboxStep = Math.abs(letterboxHeight - letterboxTarget);
                        } else {
                            letterboxStep = Math.abs(letterboxHeight - letterboxTarget) / (t - 1);
                        }
                    }
                    player.setTurn(0);
                    break;
                }
                case 9: {
                    canvas.readShort();

                    // setup opponent behaviour
                    if (opponents != null) {
                        // Event 9 sends cars in front of the player to state 11 and cars behind to
                        // state 12, then makes the two direct neighbours states 3 and 4.
                        for (int i = 0; i < playerRank - 1; i++) {
                            opponents[i].setState(11);
                        }

                        for (int i = playerRank - 1; i < opponents.length; i++) {
                            opponents[i].setState(12);
                        }

                        int t;
                        if ((t = playerRank - 2) >= 0) {
                            opponents[t].setState(3);
                        }
                        if ((t = playerRank - 1) < opponents.length) {
                            opponents[t].setState(4);
                        }
                    }
                    break;
                }
                case 10: {
                    // Event 10 steers the player at a node and makes the node after it the
                    // player's target.
                    short node = canvas.readShort();
                    node = canvas.nodeFor(node);
                    player.steerTo(canvas.nodeX[node], canvas.nodeY[node], 0, 2);
                    player.node = canvas.nextNode(node);
                    break;
                }

                case 11: {
                    // Event 11: a negative time sets the focus point from tile coordinates, 0
                    // jumps the camera to the stored focus, and a positive time in subPhase 5
                    // starts a flight from the current view centre. The flight's velocity is
                    // distance / time, so 400 units over 20 ticks moves 20 per tick.
                    subPhase = canvas.readShort();

                    short x = canvas.readShort();
                    short y = canvas.readShort();
                    short time = canvas.readShort();

                    velX = 0;
                    velY = 0;

                    if (time < 0) {
                        camX = (x * canvas.tileSize) + canvas.offsetX;
                        camY = (y * canvas.tileSize) + canvas.offsetY;
                    } else if (time == 0) {
                        canvas.cameraX = (camX - halfWidth);
                        canvas.cameraY = (camY - halfHeight);
                    } else if (time > 0 && subPhase == 5) {
                        camX = canvas.cameraX + halfWidth;
                        camY = canvas.cameraY + halfHeight + (screenHeight / 6);

                        int tx = (x * canvas.tileSize) + canvas.offsetX;
                        int ty = (y * canvas.tileSize) + canvas.offsetY;
                        velX = (tx - camX) / time;
                        velY = (ty - camY) / time;
                    }
                    break;
                }

                case 12: {
                    // follow an actor with an offset, or move with a set speed
                    subPhase = canvas.readShort();
                    short id = canvas.readShort();
                    short x = canvas.readShort();
                    short y = canvas.readShort();
                    short time = canvas.readShort();

                    // A positive time moves the follow offset by x / time and y / time per tick.
                    // Otherwise the offset is fixed, followTarget is set, and if it is found the
                    // focus point is set too; time 0 also jumps the camera there. subPhase 3 reads
                    // followTarget, so it must not be null there.
                    if (time > 0) {
                        velX = x / time;
                        velY = y / time;

                    } else {
                        velX = 0;
                        velY = 0;

                        followDX = x;
                        followDY = y;
                        followTarget = canvas.getActor(id);

                        if (followTarget != null) {
                            camX = followTarget.sprite.positionX + followDX + canvas.offsetX;
                            camY = followTarget.sprite.positionY + followDY + canvas.offsetY;
                        }

                        if (time == 0) {
                            canvas.cameraX = camX - halfWidth;
                            canvas.cameraY = camY - halfHeight;
                        }
                    }

                    break;
                }
                case 13: {
                    // Event 13 hides the prompt and drops its pending press.
                    canvas.getActor(targetSlot).setVisible(false);
                    GameScreen.pressCount = 0;
                    break;
                }
                case 14: {
                    // Event 14 works like event 8, but the target bar height is half the screen
                    // plus 10 and any t <= 0 jumps at once.
                    letterboxTarget = canvas.readShort() == 1 ? GameScreen2.height / 2 + 10 : 0;
                    short t = canvas.readShort();

                    if (t <= 0) {
                        letterboxHeight = letterboxTarget;
                    } else {
                        if (t == 1) {
                            letterboxStep = Math.abs(letterboxHeight - letterboxTarget);
                        } else {
                            letterboxStep = Math.abs(letterboxHeight - letterboxTarget) / (t - 1);
                        }
                    }

                    player.setTurn(0);

                    break;
                }

                case 15: {
                    // Event 15 prepares a duel. The player is parked at endNode, and the nearer
                    // neighbour is chosen, with the distance to the car ahead halved so that car
                    // wins while its squared distance is under twice the other's. leaderAhead
                    // records whether the car behind was chosen, and then every opponent is
                    // retired. With 10000 ahead (halved to 5000) and 8000 behind, the car ahead is
                    // chosen.
                    startNode = canvas.readShort();
                    endNode = canvas.readShort();

                    startNode = canvas.nodeFor(startNode);
                    endNode = canvas.nodeFor(endNode);

                    player.setState(10);
                    player.stop();
                    player.setTurn(0);
                    player.setActive(true);

                    canvas.placeRacer(player, endNode, -1);

                    int distL = Integer.MAX_VALUE;
                    int distR = distL;

                    int r1 = -1;
                    int r2 = -1;

                    if (playerRank > 1) {
                        r1 = (playerRank - 1) - 1;
                        Racer actor = opponents[r1];

                        distL = CacheLoader.distanceSq(player.getX(), player.getY(), actor.getX(), actor.getY());
                        distL /= 2;
                    }

                    if (playerRank < rankLimit + 1) {
                        r2 = (playerRank - 1);
                        Racer actor = opponents[r2];
                        distR = CacheLoader.distanceSq(player.getX(), player.getY(), actor.getX(), actor.getY());
                    }

                    if (distL < distR && r1 != -1) {
                        leaderIndex = r1;
                    } else if (distL > distR && r2 != -1) {
                        leaderIndex = r2;
                    }

                    leaderAhead = leaderIndex == playerRank - 1;

                    for (int i = 0; i < opponents.length; ++i) {
                        opponents[i].setState(10);
                        opponents[i].active = false;
                        opponents[i].setTurn(0);
                        opponents[i].setAccel(20, 20);
                    }
                    break;
                }

                case 16: {
                    // Event 16 starts the round if the watched actor isDone(1). Both cars get 1/1
                    // ratios, the prompt hides, and the two cars are placed on startNode and the
                    // node after endNode in an order given by leaderAhead. Otherwise race mode 1
                    // marks the level in extraFlags and the script variable of the matching branch
                    // is set to 0.
                    short scriptIfAhead = canvas.readShort();
                    short scriptIfBehind = canvas.readShort();
                    leaderIndex = leaderAhead ? playerRank - 1 : playerRank - 2;

                    Racer actor = opponents[leaderIndex];

                    Actor slotActor;
                    if (((slotActor = canvas.getActor(slotIndex[0])) != null) && slotActor.isDone(1)) {
                        // start round
                        player.setState(7);
                        player.setAccel(1, 1);
                        player.setSteerRate(1, 1);
                        player.accel = calcEngineForce();

                        player.setActive(true);

                        actor.setAccel(1, 1);
                        actor.setSteerRate(1, 1);
                        actor.active = true;

                        canvas.getActor(targetSlot).setVisible(false);
                        GameScreen.pressCount = 0;

                        if (leaderAhead) {
                            // place player before leader and opponent behind leader
                            short prev = canvas.nextNode(endNode);

                            canvas.placeRacer(player, prev, -1);
                            player.snapTo(canvas.nodeX[player.node], canvas.nodeY[player.node]);

                            canvas.placeRacer(actor, startNode, -1);
                            actor.snapTo(canvas.nodeX[actor.node], canvas.nodeY[actor.node]);
                            actor.setState(4);
                        } else {

                            player.snapTo(canvas.nodeX[player.node], canvas.nodeY[player.node]);

                            short prev = canvas.nextNode(startNode);

                            canvas.placeRacer(actor, prev, -1);
                            actor.snapTo(canvas.nodeX[actor.node], canvas.nodeY[actor.node]);
                            actor.setState(3);
                        }
                    } else {
                        if (TradeScreen.raceMode == 1) {
                            TradeScreen.extraFlags |= (1 << (GameScreen.levelNumber - 1));
                        }

                        short scriptIndex = leaderAhead ? scriptIfAhead : scriptIfBehind;
                        canvas.setVariable(scriptIndex, (short) 0);
                    }
                    break;
                }
                case 17: {
                    // Event 17 places either the player or the duel opponent at a node with a
                    // given state. The player is chosen when the flag (true when the argument is
                    // 0) matches leaderAhead; otherwise the opponent is chosen, and its sideFlag
                    // takes leaderAhead.
                    short act = canvas.readShort();
                    boolean b = canvas.readShort() == 0;
                    short state = canvas.readShort();
                    short node = canvas.nodeFor(act);

                    Racer actor;
                    if (leaderAhead && b || !leaderAhead && !b) {
                        actor = player;
                        player.setActive(true);
                    } else {
                        leaderIndex = leaderAhead ? playerRank - 1 : playerRank - 2;
                        actor = opponents[leaderIndex];
                        actor.sideFlag = leaderAhead;
                    }

                    // engine force computed for a normalized top speed
                    final int savedMaxSpeed = maxSpeed;
                    maxSpeed = 1000;
                    actor.accel = calcEngineForce();

                    actor.setAccel(1, 1);
                    actor.setSteerRate(1, 1);

                    canvas.placeRacer(actor, node, -1);
                    actor.snapTo(canvas.nodeX[actor.node], canvas.nodeY[actor.node]);

                    actor.setState(state);

                    actor.active = true;
                    maxSpeed = savedMaxSpeed;
                    break;
                }
                case 18: {
                    // Event 18 sets an actor's frame level if the actor exists.
                    short act = canvas.readShort();
                    short frame = canvas.readShort();
                    Actor target;
                    if ((target = canvas.getActor((int) act)) != null) {
                        target.setLevel(frame);
                    }
                    break;
                }
                case 19: {
                    // Event 19 moves the player's target node and sets its state.
                    short act = canvas.readShort();
                    short node = canvas.nodeFor(act);

                    player.node = node;
                    player.setState(canvas.readShort());
                    break;
                }
                case 20: {

                    // Event 20: state 20 makes update call applyInput(savedSpeed) on every tick,
                    // and heldKeys 4 sends applyInput into its held-turn branch.
                    savedSpeed = canvas.readShort();

                    player.turnTo(1, 360);
                    player.setState(20);

                    flashCount = 0;

                    GameScreen.heldKeys = 4;
                    break;
                }
                case 21: {
                    // Event 21 marks the finish. It counts the retired cars from the one behind
                    // the player up to rankLimit - 1 and sends every opponent to state 15.
                    sweepCount = 0;
                    sweepStart = -1;
                    finished = true;

                    for (int i = playerRank - 1; i < rankLimit; i++) {
                        Racer actor = opponents[i];

                        if (actor.getState() == 10 || actor.getState() == 14) {
                            sweepCount++;

                            if (sweepStart == -1) {
                                sweepStart = (short) i;
                            }
                        }
                    }

                    for (int i = 0; i < opponents.length; ++i) {
                        Racer actor = opponents[i];
                        actor.setState(15);
                    }
                    break;
                }

                case 22: {
                    // Event 22 writes the swept count into a script variable.
                    short scriptIndex = canvas.readShort();
                    canvas.setVariable(scriptIndex, (short) sweepCount);
                    Display.repaintFlag = true;
                    break;
                }

                case 23: {
                    // a negative opponent id takes the next swept car
                    int id = canvas.readShort();

                    short node = canvas.readShort();
                    node = canvas.nodeFor(node);
                    short state = canvas.readShort();

                    // With no swept car sweepStart is -1, so id stays negative and no car is
                    // placed on that call.
                    if (id < 0) {
                        id = sweepStart;
                        sweepStart++;
                    }

                    if (id >= 0) {
                        Racer actor = opponents[id];
                        canvas.placeRacer(actor, node, -1);
                        actor.accel = calcEngineForce();
                        actor.setAccel(1, 1);
                        actor.setSteerRate(1, 1);
                        actor.snapTo(canvas.nodeX[actor.node], canvas.nodeY[actor.node]);
                        actor.setState(state);
                        actor.active = true;
                    }

                    break;
                }

                case 24: {
                    short id = canvas.readShort();
                    short frame = canvas.readShort();
                    short oX = canvas.readShort();
                    short oY = canvas.readShort();

                    // Event 24 splits the offset into per-move steps, and zero steps give no
                    // movement. The ring overwrites the oldest of its seven slots.
                    short steps = canvas.readShort();
                    short vX;
                    short vY;
                    if (steps == 0) {
                        vX = 0;
                        vY = 0;
                    } else {
                        vX = (short) (oX / steps);
                        vY = (short) (oY / steps);
                    }

                    if (++flashIndex >= flashes.length) {
                        flashIndex = 0;
                    }

                    flashes[flashIndex] = canvas.getActor(id);
                    flashes[flashIndex].setLevel(frame);
                    flashes[flashIndex].setOffset(vX, vY);
                    flashes[flashIndex].mode |= 1;
                    break;
                }

                case 25: {

                    // Event 25 restarts the race timer at one unit per tick.
                    tickCount = 0;
                    tickRate = 1;

                    break;
                }

                case 26: {

                    // Event 26 only counts on levels whose bit is set; level 2 needs the bit of
                    // value 2. The split is stored relative to the gate limit, and reaching the -1
                    // marker stops the timer and flags the finish.
                    short levelMask = canvas.readShort();
                    if ((levelMask & (1 << GameScreen.levelNumber - 1)) != 0) {
                        // record the split against the gate limit
                        gateTimes[gateIndex] = tickCount - gateLimits[gateIndex];
                        gateIndex++;

                        if (gateLimits[gateIndex] < 0) {
                            tickRate = 0;
                            finished = true;
                        }
                    }

                    break;
                }
                case 27: {
                    GameScreen.requestExit(4);
                    break;
                }

                case 28: {
                    // advance the script when the car ahead (positive range) or behind (negative range) is out of range
                    short range = canvas.readShort();
                    short behindNode = canvas.readShort();

                    boolean skipSegment = canvas.readShort() == 1;

                    // A non-negative node argument moves the car behind onto that node. When the
                    // checked car exists and is farther than range, the script advances, first
                    // skipping a segment if asked; when it is within range, idleTicks restarts.
                    // With no such car, the script advances only if the player leads (positive
                    // range) or is last (negative range).
                    if (behindNode >= 0 && playerRank < rankLimit + 1) {
                        int r2 = (playerRank - 1);
                        opponents[r2].node = canvas.nodeFor(behindNode);
                    }

                    if (range != 0) {
                        Racer a = null;
                        if (range > 0) {
                            if (playerRank > 1) {
                                int r2 = playerRank - 2;
                                a = opponents[r2];
                            }
                        } else if (playerRank < rankLimit + 1) {
                            int r2 = playerRank - 1;
                            a = opponents[r2];
                        }

                        if (a != null) {
                            int dist = CacheLoader.distanceSq(player.getX(), player.getY(), a.getX(), a.getY());

                            if (dist > range * range) {
                                if (skipSegment) {
                                    canvas.advancePrev();
                                }
                                canvas.advanceNode();

                            } else {
                                idleTicks = 0;
                            }
                        } else {
                            if ((range > 0 && playerRank == 1) || (range < 0 && playerRank > rankLimit)) {
                                if (skipSegment) {
                                    canvas.advancePrev();
                                }
                                canvas.advanceNode();
                            }
                        }

                    }

                    // Every event 28 bumps lastEventSlot, the bit that an answered prompt records.
                    lastEventSlot++;
                    break;
                }

                case 29: {
                    canvas.readShort();
                    // Event 29 shows tutorial text number textIndex, optionally followed by text 0
                    // after a "|" separator. Keys are cleared, and phase 3 holds the game until
                    // key bit 2 is pressed.
                    short textIndex = canvas.readShort();
                    boolean appendFirstText = canvas.readShort() == 1;

                    String message = TradeScreen.tutorialTexts[textIndex];

                    if (appendFirstText) {
                        message += "|" + TradeScreen.tutorialTexts[0];
                    }

                    GameScreen.keyBits = 0;
                    GameScreen.currentKeyBit = 0;
                    TileMapRenderer.reset(message, 200, 0, 12);

                    phase = 3;

                    subPhase = 4;
                    velX = 0;
                    velY = 0;

                    player.stop();
                    break;
                }
                case 30: {
                    // first argument 1 hands control back to the player
                    boolean giveControl = canvas.readShort() == 1;
                    short type = canvas.readShort();

                    // When control is handed back, the player drives in state 0 just under top
                    // speed, and the type argument resets or sets one tutorial flag (type 0 stops
                    // the car, type 6 exits). Without the hand-back, types 1, 2, 3 and 5 advance
                    // the script only if the matching flag is set.
                    if (giveControl) {
                        player.accel = calcEngineForce();
                        player.speed = maxSpeed - 1;
                        player.halt();

                        phase = 1;
                        player.setState(0);
                        player.setActive(true);

                        subPhase = 1;

                        switch (type) {
                            case 0: {
                                player.stop();
                                player.accel = calcEngineForce();
                                subPhase = 4;
                                break;
                            }
                            case 1: {
                                player.energy = 25600;
                                nitroOn = false;
                                break;
                            }
                            case 2: {
                                sideSwitchOn = true;
                                break;
                            }
                            case 3: {
                                pitOpen = false;
                                break;
                            }

                            case 5: {
                                brakeOn = false;
                                break;
                            }

                            case 6: {
                                GameScreen.requestExit(5);
                                break;
                            }
                        }

                    } else {
                        switch (type) {
                            case 0: {
                                player.stop();
                                player.accel = calcEngineForce();
                                break;
                            }
                            case 1: {
                                if (nitroOn) {
                                    canvas.advanceNode();
                                }
                                break;
                            }
                            case 2: {
                                if (sideSwitchOn) {
                                    canvas.advanceNode();
                                }
                                break;
                            }
                            case 3: {
                                if (pitOpen) {
                                    canvas.advanceNode();
                                }
                                break;
                            }
                            case 4: {
                                player.stop();
                                break;
                            }

                            case 5: {
                                if (brakeOn) {
                                    canvas.advanceNode();
                                }
                                break;
                            }
                            case 6: {
                                GameScreen.requestExit(5);
                                break;
                            }
                        }
                    }
                    break;
                }
                case 31: {
                    // Event 31 puts the player on a node at top speed under key control and jumps
                    // the camera to that spot.
                    short nodeId = canvas.readShort();

                    nodeId = canvas.nodeFor(nodeId);
                    player.accel = calcEngineForce();
                    player.speed = maxSpeed;
                    canvas.placeRacer(player, nodeId, -1);
                    player.snapTo(canvas.nodeX[player.node], canvas.nodeY[player.node]);

                    phase = 1;
                    player.setState(0);
                    player.setActive(true);
                    player.setTurn(0);

                    subPhase = 1;
                    velX = 0;
                    velY = 0;

                    int x = player.predictX(1);
                    int y = player.predictY(1);

                    canvas.cameraX = x - halfWidth;
                    canvas.cameraY = y - halfHeight - (screenHeight / 6);

                    break;
                }

                case 32: {
                    // Event 32 sets the shake offset that steerCamera adds.
                    shakeX = canvas.readShort();
                    shakeY = canvas.readShort();
                    break;
                }

                case 33: {
                    canvas.readShort();
                    canvas.readShort();

                    break;
                }
                case 34: {
                    // Event 34 sets how many units the timer gains per tick.
                    tickRate = canvas.readShort();
                    break;
                }

                case 35: {
                    // speed limit: -1 restores the normal top speed
                    boolean gradual = canvas.readShort() == 1;
                    speedCap = canvas.readShort();
                    // Values other than -1 and 0 are scaled by four like the file speeds, so 200
                    // gives 800. A gradual cap below top speed makes state 21 brake down to it; an
                    // immediate cap stops the car when it is 0.
                    speedCap = speedCap == -1 ? maxSpeed : speedCap == 0 ? speedCap : ((speedCap * 20) << 2) / 20;

                    player.setSpeeds(speedCap, maxBoost);

                    if (player.halt() == 0) {
                        player.accel = calcEngineForce();
                    }

                    if (!gradual) {
                        player.setSteerRate(1, 1);
                        if (speedCap == 0) {
                            player.stop();
                        }
                    } else {
                        if (speedCap < maxSpeed) {
                            player.setState(21);
                        }
                    }

                    player.turnBy(0);
                    break;
                }

                case 36: {
                    // Event 36: stage 0 brings in the small letterbox, stage 1 the tall one and
                    // loads image slot 23 for the lights, and stage 5 starts the light sequence
                    // with celebrateMax = steps / 3 frames per stage. A steps value of 1 or less
                    // makes the bars jump.
                    celebrateStage = canvas.readShort();
                    short steps = canvas.readShort();

                    switch (celebrateStage) {
                        case 0: {
                            letterboxTarget = 32;
                            if (steps > 1) {
                                letterboxStep = (Math.abs(letterboxHeight - letterboxTarget)) / (steps - 1);
                            } else {
                                letterboxHeight = letterboxTarget;
                            }
                            break;
                        }
                        case 1: {
                            letterboxTarget = GameScreen2.height / 2 + 10;
                            if (steps > 1) {
                                letterboxStep = Math.abs(letterboxHeight - letterboxTarget) / (steps - 1);
                            } else {
                                letterboxHeight = letterboxTarget;
                            }
                            player.setTurn(0);

                            TradeScreen.loadImage("/i8", 23);
                            break;
                        }

                        case 5: {
                            celebrateTicks = 0;
                            celebrateMax = steps / 3;
                            break;
                        }

                    }

                    break;
                }

                case 37: {
                    player.setAccel(1, 1);
                    break;
                }

                case 38: {
                    // Event 38 stores the respawn point, converting tiles to world units, and
                    // doubles the heading. (0, 0) is kept as it is, so state 13 falls back to a
                    // recent node.
                    targetX = canvas.readShort();
                    targetY = canvas.readShort();
                    targetHeading = canvas.readShort() << 1;

                    if (targetX != 0 || targetY != 0) {
                        targetX = (targetX * canvas.tileSize) + canvas.offsetX;
                        targetY = (targetY * canvas.tileSize) + canvas.offsetY;
                    }

                    break;
                }

                case 39: {
                    short heading = canvas.readShort();
                    short oX = canvas.readShort();
                    short oY = canvas.readShort();

                    // Event 39 freezes the player in state 19.
                    phase = 2;
                    player.setState(19);

                    // a given position places the player, otherwise only the angle is set
                    if (oX >= 0 && oY >= 0) {
                        int x = (oX * canvas.tileSize) + canvas.offsetX;
                        int y = (oY * canvas.tileSize) + canvas.offsetY;
                        player.snapTo(x, y);
                    } else {
                        player.setAngle(heading);
                    }
                    break;
                }

                case 99: {
                    GameScreen.requestExit(1);
                    break;
                }
            }
        }

        // After the events the player advances once and its node is tracked.
        idleTicks++;
        player.advance();
        updateNearestNodeInternal();

        // With boostLimit 3 and boostCounter 5, the bonus goes 1, 2, 3, 3, 3 over five ticks and
        // then falls by one per tick to 0.
        if (boostCounter-- > 0) {
            if (boostLimit > speedBonus) {
                speedBonus++;
            }
        } else if (speedBonus > 0) {
            speedBonus--;
        } else {
            speedBonus = 0;
        }
        {
            // set camera
            int minX = 2 * canvas.tileSize << 1;
            int minY = 2 * canvas.tileSize << 1;

            switch (subPhase) {
                case 0: {
                    steerCamera(camX, camY, minX, minY);
                    break;
                }

                case 1: {
                    minY = Math.abs(player.getDirY()) + (canvas.tileSize >> 1);
                    minX = Math.abs(player.getDirX()) + (canvas.tileSize >> 1);

                    steerCamera(player.predictX(1), player.predictY(1), minX, minY);
                    break;
                }

                case 2: {
                    steerCamera(camX, camY, minX, minY);
                    break;
                }

                case 3: {
                    // follow actor with a moving offset
                    followDX += velX;
                    followDY += velY;

                    camX = followTarget.sprite.positionX + followDX + canvas.offsetX;
                    camY = followTarget.sprite.positionY + followDY + canvas.offsetY;

                    steerCamera(camX, camY, minX, minY);

                    break;
                }

                case 5: {
                    // continuously fly coordinates
                    camX += velX;
                    camY += velY;

                    // subPhase 5 passes 9999 as the limit, so the camera jumps straight to the
                    // flight point on every tick.
                    steerCamera(camX, camY, 9999, 9999);
                    break;
                }
            }

            // A step that overshoots is clamped to the target, so uneven gaps still end exactly
            // there.
            if (letterboxHeight != letterboxTarget) {
                if (letterboxHeight < letterboxTarget) {
                    letterboxHeight += letterboxStep;

                    if (letterboxHeight > letterboxTarget) {
                        letterboxHeight = letterboxTarget;
                    }
                }

                if (letterboxHeight > letterboxTarget) {
                    letterboxHeight -= letterboxStep;

                    if (letterboxHeight < letterboxTarget) {
                        letterboxHeight = letterboxTarget;
                    }
                }
            }

            tickCount += tickRate;
        }
    }

    /**
     * Handles single key codes. 68 toggles between a free camera (phase 0, car stopped) and
     * driving, 85 sends the car ahead to state 11, 102 ends the race according to the mode, 119
     * wrecks the car ahead, 136 starts automatic driving until a key is held, and 153 fills the
     * energy bar.
     */
    public final void onKey(int key) {
        switch (key) {
            case 68: {
                // switch between free camera and driving
                if (phase == 1) {
                    phase = 0;
                    subPhase = 0;
                    player.stop();
                    camX = canvas.cameraX + halfWidth;
                    camY = canvas.cameraY + halfHeight;
                    return;
                }

                phase = 1;
                subPhase = 1;

                player.setState(0);
                player.accel = calcEngineForce();
                break;
            }

            case 85: {
                if (player.getState() == 0 && playerRank > 1 && racerCount > 0) {
                    int index = (playerRank - 1) - 1;

                    Racer car = opponents[index];
                    car.setState(11);
                    return;
                }
                break;
            }

            case 102: {
                switch (TradeScreen.raceMode) {
                    case 0:
                    case 3: {
                        GameScreen.requestExit(4);
                        // Race modes 0 and 3 exit with code 4 and point gateIndex at the last
                        // gate; modes 1 and 2 set rank 3 and exit with code 1.
                        gateIndex = gateTimes.length - 1;
                        break;
                    }
                    case 1:
                    case 2: {
                        playerRank = 3;
                        GameScreen.requestExit(1);
                        return;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }

            case 119: {
                // force the car ahead off the track
                if (player.getState() == 0 && playerRank > 1 && racerCount > 0) {
                    int index = (playerRank - 1) - 1;
                    Racer car = opponents[index];
                    car.stop();
                    car.setState(13);
                    car.setTurn(2);

                    car.sideFlag = (car.getState() == 6 || car.getState() == 4 || car.getState() == 9);
                    TradeScreen.vibrate(200);
                    rankLimit--;
                    return;
                }
                break;
            }

            case 136: {
                phase = 2;
                player.setState(1);
                return;
            }

            case 153: {
                player.energy = 0x6400;
                return;
            }

            default: {
                break;
            }

        }
    }

    /**
     * Reacts to the bits canvas.collide returns for a racer, and does nothing unless bit 1 is set.
     * Bit 0x200 wrecks an opponent by braking (state 17), and checking then goes on. Next, in
     * order: bit 0x100 hands an opponent to the anchor; 0x20, 0x40 or 8 crash the player or wreck
     * an opponent; 0x80 pushes the car sideways; bit 4 alone turns it. The first of these that
     * matches returns true, and false is returned when none apply.
     */
    private boolean handleEvents(Racer input) {
        int hit;
        if (((hit = canvas.collide(input)) & 1) != 0) {
            if ((hit & 0x200) != 0 && input != player) {
                input.setState(17);
                input.setTurn(2);

                TradeScreen.vibrate(200);
                rankLimit--;
            }

            if ((hit & 0x100) != 0) {
                if (input != player && input.getState() != 16) {
                    // the car rides along with the anchor actor
                    input.setState(16);
                    input.stop();
                    input.setTurn(2);

                    TradeScreen.vibrate(200);
                    rankLimit--;
                    // A car carried off from ahead of the player (sideFlag false) moves the player
                    // up one place.
                    if (!input.sideFlag) {
                        playerRank--;
                    }

                    cameraAnchor = canvas.anchor;
                    anchorDX = input.getX() - cameraAnchor.sprite.positionX;
                    anchorDY = input.getY() - cameraAnchor.sprite.positionY;
                }

                return true;
            }

            if ((hit & 0x20) != 0 || (hit & 0x40) != 0 || (hit & 8) != 0) {
                if (input.getState() != 13) {
                    if (input == player) {
                        crash();
                    } else {
                        input.stop();
                        input.setState(13);
                        input.setTurn(2);
                        TradeScreen.vibrate(200);
                        rankLimit--;
                    }
                }

                return true;
            }

            if ((hit & 0x80) != 0) {
                // do sideway push
                int direction = (hit & 4) != 0 ? 2 : 0;
                moveToNode(input, input.getX() + (0 * canvas.tileSize), input.getY(), direction, 2);
                return true;
            }

            if ((hit & 4) != 0) {
                input.turnTo(4, 360);
                return true;
            }
        }

        return false;
    }

    /**
     * Turns the player into a wreck (state 13), which update respawns after 12 ticks. It returns
     * at once if the player is already crashed, so repeated hits change nothing. Energy is kept
     * across the stop, the letterbox opens, the prompt clears and the camera goes back to
     * following the player.
     */
    private void crash() {
        if (player.getState() == 13) {
            return;
        }

        canvas.advanceNode();
        letterboxTarget = 0;
        GameScreen.pressCount = 0;
        waitTicks = 0;

        int energy = player.energy;
        player.stop();
        player.energy = energy;
        player.setTurn(2);

        subPhase = 1;
        phase = 2;

        player.setState(13);

        TradeScreen.vibrate(200);
    }

    private boolean allClear(int x, int y) {
        // true when no active opponent is close to the point
        if (tutorialMode | demoMode) {
            return true;
        }

        Racer actor;
        boolean clear = true;
        for (int i = 0; i < opponents.length; ++i) {
            if ((actor = opponents[i]).active) {
                // Close means a squared distance of 1200 or less, about 34.6 units.
                clear &= CacheLoader.distanceSq(x, y, actor.getX(), actor.getY()) > 1200;
            }
        }

        return clear;
    }

    /**
     * Tests whether the player and a neighbour swapped places, using the sign of the dot product
     * with dirX/dirY. For the car ahead (direction false), a negative value means it fell behind.
     * It takes state 6, the player takes its rank, and the car that was behind is queued for state
     * 12: with playerRank 4, opponents[2] (index 3) passes back, playerRank becomes 3, and
     * opponents[2] is now the car behind. An overtaking car behind mirrors this, making playerRank
     * its index + 1 and queuing the old car ahead for state 11.
     */
    private boolean checkPassing(Racer actor, boolean direction) {
        int i = (actor.getX() - player.getX()) * dirX + (actor.getY() - player.getY()) * dirY;
        if (i < 0 && !direction) {
            actor.setState(6);

            pendingIndex = playerRank - 1;
            pendingAction = 12;
            playerRank = actor.index;
            actor.sideFlag = true;

            return true;
        }

        if (i > 0 && direction) {
            actor.setState(5);

            pendingIndex = playerRank - 2;
            pendingAction = 11;
            playerRank = actor.index + 1;
            actor.sideFlag = false;
            return true;
        }

        return false;
    }

    /**
     * Runs an opponent's track events and then its probe. Bit 0x200000 wrecks the car, taking
     * sideFlag from the caller (true for cars behind); any other hit pushes it back toward the
     * next node.
     */
    private void updateRacer(Racer actor, boolean classDir) {
        handleEvents(actor);

        int hit;
        if ((hit = actor.probe(canvas, 3)) != 0) {
            if ((hit & 0x200000) != 0) {
                actor.stop();
                actor.setState(13);

                actor.setTurn(2);
                actor.sideFlag = classDir;

                TradeScreen.vibrate(200);
                rankLimit--;
                return;
            }

            // sideway push
            moveToNode(actor, actor.getX() + (0 * canvas.tileSize), actor.getY(), 2, 1);
        }
    }

    /**
     * Chooses the node a racer steers at and points the racer at it. Nothing happens without node
     * data, during a cooldown, or past the node list. At a blocked node, the racer switches to its
     * neighbour if it is nearer the node than the node is to the neighbour, or nearer the
     * neighbour than the node. At any other node it moves on to the next index. Reaching the last
     * node stops the racer.
     */
    private void steerTowardNode(Racer player) {
        if (player == null) {
            return;
        }

        if (canvas.nodeX == null) {
            return;
        }

        if (player.cooldown > 0) {
            return;
        }

        short thisNodeId = player.node;

        if (thisNodeId >= canvas.nodeCount) {
            return;
        }
        if (canvas.nodeBlocked[thisNodeId] > 0) {
            int distToCurrent = CacheLoader.distanceSq(canvas.nodeX[thisNodeId], canvas.nodeY[thisNodeId], player.getX(), player.getY());
            short lastid = canvas.getNeighbour(thisNodeId);
            int distCurrentToLast = CacheLoader.distanceSq(canvas.nodeX[thisNodeId], canvas.nodeY[thisNodeId], canvas.nodeX[lastid], canvas.nodeY[lastid]);
            int distPlayerToLast = CacheLoader.distanceSq(canvas.nodeX[lastid], canvas.nodeY[lastid], player.getX(), player.getY());

            if (distToCurrent < distCurrentToLast || distPlayerToLast < distToCurrent) {
                thisNodeId = lastid;
                player.node = lastid;
            }
        } else {
            thisNodeId++;
            player.node = thisNodeId;
        }

        if (thisNodeId >= canvas.nodeCount - 1) {
            player.stop();
            return;
        }

        player.steerTo(canvas.nodeX[thisNodeId], canvas.nodeY[thisNodeId], 0, 1);
    }

    /**
     * Finds the node near (x, y), searching within 10 nodes of the racer's current one. It makes
     * that node current, steers at the node after it with the given side arguments, and returns
     * that next node, or -1 when there is no node data.
     */
    private int moveToNode(Racer player, int x, int y, int dxSide, int dySide) {
        if (canvas.nodeX == null) {
            return -1;
        }

        short thisNodeId = canvas.findNodeNear(x, y, player.node, (short) 10);
        short nextNodeId = canvas.nextNode(thisNodeId);

        player.node = thisNodeId;
        player.steerTo(canvas.nodeX[nextNodeId], canvas.nodeY[nextNodeId], dxSide, dySide);

        return nextNodeId;
    }

    /**
     * Same search as moveToNode, but snaps the racer onto the next node, clamped to the last node.
     */
    private void moveToNodeOnly(Racer player, int x, int y) {
        if (canvas.nodeX == null) {
            return;
        }

        short thisNodeId = canvas.findNodeNear(x, y, player.node, (short) 10);
        short nextNodeId = canvas.nextNode(thisNodeId);

        if (nextNodeId >= canvas.nodeCount) {
            nextNodeId = (short) (canvas.nodeCount - 1);
        }

        player.node = thisNodeId;
        player.snapTo(canvas.nodeX[nextNodeId], canvas.nodeY[nextNodeId]);
    }

    private void updateNearestNodeInternal() {
        // finds out current node position
        short nodeId = canvas.findNode(player.getX(), player.getY(), lastNode, (short) 4);
        short next = canvas.nextNode(nodeId);
        short lnext = canvas.nextNode(next);

        // On entering a new node the reference direction is updated: the track direction over two
        // nodes while the player drives, the car's own direction otherwise. The node is appended
        // to recentNodes, dropping the oldest, unless it is already in the list, so backing over
        // nodes does not refill it.
        if (lastNode != nodeId) {
            lastNode = nodeId;

            if (player.getState() == 0) {
                dirX = canvas.nodeX[lnext] - canvas.nodeX[nodeId];
                dirY = canvas.nodeY[lnext] - canvas.nodeY[nodeId];
            } else {
                dirX = (player.getDirX());
                dirY = (player.getDirY());
            }

            if (nodeId != recentNodes[recentNodes.length - 1]) {
                boolean found = false;
                for (int i = 0; i < recentNodes.length - 1; i++) {
                    found |= recentNodes[i] == nodeId;
                }

                if (!found) {
                    for (int i = 0; i < recentNodes.length - 1; i++) {
                        recentNodes[i] = recentNodes[i + 1];
                    }
                    recentNodes[recentNodes.length - 1] = nodeId;
                }
            }
        }

        // The * 360 / 255 treats the angle as 0 to 255 and converts it to degrees, and the sector
        // limit is divided by 1000. An angle of 128 gives 180 degrees, so against a limit of 0 the
        // error is 180, inside the backwards range.
        angleError = Math.abs(CacheLoader.angle(dirY, dirX) * 360 / 255 - (TrigTables.angleLimits[player.sector]) / 1000);

        // facing backwards: put the player back on the track direction
        if (150 < angleError && angleError < 210) {
            player.setSteerRate(1, 5);
            player.setTurn(5);
            GameScreen.heldKeys = 0;
            moveToNodeOnly(player, player.getX(), player.getY());
        }
    }

    /**
     * Moves the camera toward the view that puts (x, y) plus shake a sixth of the screen height
     * below the centre. On each axis a gap under the limit closes at once, a gap over four tiles
     * moves two tiles, and any other gap moves by the limit. With 16-pixel tiles and a limit of
     * 18, a gap of 10 jumps, 30 moves 18, and 100 moves 32.
     */
    private void steerCamera(int x, int y, int minX, int minY) {
        int cX = x + shakeX - halfWidth;
        int cY = y + shakeY - halfHeight - (screenHeight / 6);
        int sX = (cX - canvas.cameraX);
        int sY = (cY - canvas.cameraY);

        if (Math.abs(sX) < minX) {
            canvas.cameraX = (cX);
        } else {
            if (Math.abs(sX) > canvas.tileSize << 2) {
                canvas.cameraX += sX < 0 ? -2 * canvas.tileSize : 2 * canvas.tileSize;
            } else {
                canvas.cameraX += sX < 0 ? -minX : minX;
            }
        }

        if (Math.abs(sY) < minY) {
            canvas.cameraY = (cY);
        } else {
            if (Math.abs(sY) > canvas.tileSize << 2) {
                canvas.cameraY += sY < 0 ? -2 * canvas.tileSize : 2 * canvas.tileSize;
            } else {
                canvas.cameraY += sY < 0 ? -minY : minY;
            }
        }

        canvas.setCamera(canvas.cameraX, canvas.cameraY);
    }

    /**
     * Turns the player for a direction value. While heldKeys is positive the turn is held:
     * recoverTurn runs, heldKeys is pinned at 2, one more trail dot shows per call up to eight,
     * and pitOpen is raised. Otherwise, once lastKey is below 0, the car turns; a fresh press
     * resets the repeat count, and the third following call in the same direction without a new
     * press starts a held turn. While lastKey is 0 or more only a turn hint is given.
     */
    private void applyInput(int value) {
        if (GameScreen.heldKeys > 0) {
            player.recoverTurn(value);
            GameScreen.heldKeys = 2;

            if (++flashCount > trailLeft.length) {
                flashCount = trailLeft.length;
            }

            for (int i = 0; i < flashCount; i++) {
                trailLeft[i].setVisible(true);
                trailLeft[i].timer = i;

                trailRight[i].setVisible(true);
                trailRight[i].timer = i;
            }

            pitOpen = true;
            return;
        }

        if (GameScreen.lastKey < 0) {
            player.turnBy(value);

            if (GameScreen.currentKeyBit != 0) {
                GameScreen.lastKey = 0;
                GameScreen.repeatCount = 0;
                lastInput = value;
                return;
            }

            // repeated taps in the same direction enable a hard turn
            if (value == lastInput && ++GameScreen.repeatCount > 2) {
                GameScreen.heldKeys = 2;
                GameScreen.repeatCount = 0;
                flashCount = 0;
                return;
            }
        } else {
            player.setTurnHint(value);
        }
    }

    /**
     * Answers a prompt. Key bit 2 with pressCount 1 sets each watched actor that isDone(1) to
     * level 1, hides the prompt and raises brakeOn. In race mode 1, an answer within 40 ticks of
     * the last in-range check sets bit lastEventSlot of this track's trade count. Key bit 2 is
     * consumed whether or not a prompt was open.
     */
    private void processSpecialInput() {

        if (GameScreen.currentKeyBit == 2) {
            switch (GameScreen.pressCount) {
                case 1: {
                    for (int i = 0; i < slotIndex.length; i++) {
                        Actor slotActor;
                        if (slotIndex[i] >= 0 && (slotActor = canvas.getActor(slotIndex[i])) != null && slotActor.isDone(1)) {
                            slotActor.setLevel(1);
                        }
                    }
                    canvas.getActor(targetSlot).setVisible(false);

                    GameScreen.pressCount = 0;
                    brakeOn = true;

                    if (TradeScreen.raceMode == 1) {
                        int track = GameScreen.levelNumber - 1;

                        if (idleTicks < 40) {
                            TradeScreen.tradeCounts[track] |= (1 << lastEventSlot);
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            GameScreen.currentKeyBit = 0;
        }
    }

    /**
     * Draws the map and its layer under the current camera, black bands along the top and bottom,
     * and the frame corners from image 19. Each lower corner is left out when its flag is set.
     */
    public final void paintScreen(Graphics2 g2, boolean showWest, boolean showEast) {
        if (canvas != null) {
            g2.translate(0, 0 - canvas.tileSize);
            canvas.drawWorld(g2, canvas.cameraX, canvas.cameraY);
            g2.translate(-g2.graphics.getTranslateX(), -g2.graphics.getTranslateY());
        }

        canvas.drawCount = 0;
        canvas.drawPass = 0;
        g2.setClip(0, 0, GameScreen2.width, GameScreen2.height);
        canvas.drawLayer(g2, -canvas.cameraX, -canvas.cameraY, Integer.MAX_VALUE);

        g2.setClip(0, 0, GameScreen2.width, GameScreen2.height);
        g2.setColor(0);

        int sideMargin = Math.max(40 - 8, 0);
        int verMargin = Math.max(40 - 8, 0);

        g2.fillRect(0, 0, GameScreen2.width, sideMargin);
        g2.fillRect(0, 0, 0, screenHeight);
        g2.fillRect(GameScreen2.width, 0, 0, screenHeight);
        g2.fillRect(0, GameScreen2.height - verMargin, GameScreen2.width, verMargin);

        Image2 img;
        // off is the height of image 19 and sets the size of each corner tile.
        int off = (img = TradeScreen.getImage(19)).image.getHeight();

        // draw corners
        CacheLoader.drawTile(img, 2, 2, 10, 1, 0, 0);
        CacheLoader.drawTile(img, GameScreen2.width - 2 - off, 2, 10, 1, 1, 0);

        if (!showWest) {
            CacheLoader.drawTile(img, 2, GameScreen2.height - 2 - off, 10, 1, 2, 0);
        }
        if (!showEast) {
            CacheLoader.drawTile(img, GameScreen2.width - 2 - off, GameScreen2.height - 2 - off, 10, 1, 3, 0);
        }

        g2.setClip(0, 0, GameScreen2.width, GameScreen2.height);
    }

    /**
     * Draws one frame: the map, the cars interleaved with the map's sprite layer by screen depth,
     * the player's gauges and trails, the overlay layer, speed streaks, the letterbox or tutorial
     * time bar, the lights and frame, any message, and image 2 in the corner. It also advances
     * effect state (trail shift, skid and dust ticks, flash moves, celebrateStage), so these
     * effects move at the frame rate.
     */
    protected final void render(Graphics2 g2) {
        g2.setClip(0, 0, screenWidth, screenHeight);
        g2.setColor(0);
        g2.fillRect(0, 0, screenWidth, screenHeight);

        if (canvas != null) {
            final int cX = canvas.cameraX;
            final int cY = canvas.cameraY;

            g2.translate(0, 0 - canvas.tileSize);
            canvas.drawWorld(g2, cX, cY);
            g2.translate(-g2.graphics.getTranslateX(), -g2.graphics.getTranslateY());
            g2.setClip(0, 0, screenWidth, screenHeight);

            // Unused entries get depth Integer.MAX_VALUE, so the slot search below stops at the
            // first free entry at the latest.
            for (int i = 0; i < drawOrder.length; i++) {
                drawOrder[i] = -2;
                drawDepth[i] = 0x7fffffff;
            }

            drawOrder[0] = -1;
            drawDepth[0] = player.getY() - cY;
            int j = 1;

            if (opponents != null) {

                // sort by the screen y position
                for (int i = 0; i < opponents.length; i++) {
                    if (opponents[i].active) {
                        int newDepth = opponents[i].getY() - cY;

                        int slot;
                        // Insertion sort by depth. The first slot with a greater depth is freed by
                        // shifting later entries right by one, and equal depths go after the
                        // entries already there. With the player at depth 50, a car at depth 30
                        // takes slot 0 and the player moves to slot 1.
                        for (slot = 0; newDepth >= drawDepth[slot]; slot++) {
                        }

                        for (int k = j; k > slot; --k) {
                            drawOrder[k] = drawOrder[k - 1];
                            drawDepth[k] = drawDepth[k - 1];
                        }

                        drawOrder[slot] = i;
                        drawDepth[slot] = newDepth;
                        j++;
                    }
                }
            }

            canvas.drawGround(g2, -cX, -cY);
            canvas.drawCount = 0;
            canvas.drawPass = 0;

            // Before each car, the map layer is drawn up to that car's depth, and the rest of the
            // layer after the loop, so cars and layer sprites overlap by screen y.
            for (int i = 0; i < j; i++) {
                canvas.drawLayer(g2, -cX, -cY, drawDepth[i]);

                if (drawOrder[i] == -1) {
                    // draw player
                    Graphics2 g = g2;

                    int rX = -cX;
                    int rY = -cY;

                    int dX = player.getX() + rX;
                    int dY = player.getY() + rY;
                    int angle = player.sector;

                    g.setClip(0, 0, GameScreen2.width, GameScreen2.height);

                    Image2 img = TradeScreen.getImage(14);

                    // The rank number and its image are shown only in a race with opponents.
                    if (opponents != null) {
                        // rank display
                        CacheLoader.drawNumber(img, playerRank, 1, dX - 30, dY - 30, 0, false);

                        int w = GameScreen2.getImageWidth(15) / 3;
                        g.setClip(dX - 30 + 1, dY - 30, w * 2, w * 2);
                        g.drawImage(TradeScreen.getImage(15), dX - 30 + 1 - w, dY - 30, 20);
                        g.setClip(0, 0, GameScreen2.width, GameScreen2.height);
                    }

                    // speed display
                    if (letterboxHeight == 0) {
                        int len = 280;

                        if (player.speed < maxSpeed) {
                            len = player.speed * 280 / maxSpeed;
                        } else {
                            if (player.speed > maxSpeed) {
                                len = 280 + (player.speed - maxSpeed) * 40 / (maxBoost - maxSpeed);
                            }
                        }
                        len = (len * speedScale) / 100;
                        CacheLoader.drawNumber(img, len, 3, dX + 25, dY - 30, 1, true);
                        g.setClip(0, 0, GameScreen2.width, GameScreen2.height);
                        g.drawImage(TradeScreen.getImage(16), dX + 25 + 1, dY - 30, 20);
                    }
                    g.setClip(0, 0, GameScreen2.width, GameScreen2.height);
                    g.drawImage(TradeScreen.getImage(17), dX - 34, dY + 10, 20);

                    // The energy bar is clipped to 68 * energy / 25600 pixels, so half energy
                    // shows 34.
                    g.setClip(dX - 34, dY + 10, 68 * player.energy / 25600, 31);
                    g.drawImage(TradeScreen.getImage(18), dX - 34, dY + 10, 20);

                    g.setClip(0, 0, GameScreen2.width, GameScreen2.height);

                    drawTrailDots(g, rX, rY, 0, 8);

                    // Dust 0 to 7 and skid marks 0 and 3 are drawn before the car, and skid marks
                    // 1 and 2 and dust 8 to 15 after it, over the car.
                    drawSkidAt(g, 0, angle, dX, dY);
                    drawSkidAt(g, 3, angle, dX, dY);
                    player.drawCar(g, rX, rY);
                    drawSkidAt(g, 1, angle, dX, dY);
                    drawSkidAt(g, 2, angle, dX, dY);

                    drawTrailDots(g, rX, rY, 8, 16);

                    // Going backward reads every source before it is overwritten: slots 7 and 6
                    // take 5 and 4, then 5 and 4 take 3 and 2, then 3 and 2 take 1 and 0.
                    for (int n = trailLeft.length - 1; n > 1; n -= 2) {
                        // shift the trail by two points
                        trailLeft[n].setPosition(trailLeft[n - 2].sprite.positionX, trailLeft[n - 2].sprite.positionY);
                        trailRight[n].setPosition(trailRight[n - 2].sprite.positionX, trailRight[n - 2].sprite.positionY);
                        trailLeft[n - 1].setPosition(trailLeft[n - 3].sprite.positionX, trailLeft[n - 3].sprite.positionY);
                        trailRight[n - 1].setPosition(trailRight[n - 3].sprite.positionX, trailRight[n - 3].sprite.positionY);
                    }

                    // The new head of each trail is the player's anchor point, from shapeData
                    // columns 6-7 on the left and 4-5 on the right. Slot 1 gets the midpoint with
                    // last frame's point, and the current points are kept for the next frame.
                    anchorPos[0] = player.getX() + TrigTables.shapeData[player.sector][6];
                    anchorPos[1] = player.getY() + TrigTables.shapeData[player.sector][7];
                    anchorPos[2] = player.getX() + TrigTables.shapeData[player.sector][4];
                    anchorPos[3] = player.getY() + TrigTables.shapeData[player.sector][5];
                    trailLeft[0].setPosition(anchorPos[0], anchorPos[1]);
                    trailRight[0].setPosition(anchorPos[2], anchorPos[3]);
                    trailLeft[1].setPosition((anchorPos[0] + anchorPrev[0]) >> 1, (anchorPos[1] + anchorPrev[1]) >> 1);
                    trailRight[1].setPosition((anchorPos[2] + anchorPrev[2]) >> 1, (anchorPos[3] + anchorPrev[3]) >> 1);
                    anchorPrev[0] = anchorPos[0];
                    anchorPrev[1] = anchorPos[1];
                    anchorPrev[2] = anchorPos[2];
                    anchorPrev[3] = anchorPos[3];

                    for (int n = 0; n < trailLeft.length; n++) {
                        trailLeft[n].drawFrame(rX, rY);
                        trailLeft[n].tick();
                        trailRight[n].drawFrame(rX, rY);
                        trailRight[n].tick();
                    }
                } else {
                    opponents[drawOrder[i]].drawCar(g2, -cX, -cY);
                }
            }

            canvas.drawLayer(g2, -cX, -cY, Integer.MAX_VALUE);

            for (int i = 0; i < flashes.length; i++) {
                if (flashes[i] != null) {
                    flashes[i].move();
                }
            }
        }

        // draw particles
        Graphics2 g = g2;

        // Speed streaks are 15 random lines along the player's normal divided by 50. They are
        // drawn when showConfetti is set, the player is driving and its speed is within 10 of
        // boost speed; the flag stays set until a frame meets those conditions.
        if (showConfetti && player.speed >= maxBoost - 10 && player.getState() == 0) {
            int dx = player.getNormalX() / 50;
            int dy = player.getNormalY() / 50;

            for (int i = 0; i < 15; i++) {
                g.setColor(confettiColors[CacheLoader.randomRange(0, 3)]);
                int y = CacheLoader.randomRange(-halfHeight, screenHeight);
                int x = CacheLoader.randomRange(-halfWidth, screenWidth);
                g.drawLine(x, y, x + dx, y + dy);
            }

            showConfetti = false;
        }

        g2.setClip(0, 0, GameScreen2.width, GameScreen2.height);

        g2.setColor(0);
        g2.fillRect(0, 0, GameScreen2.width, 0);
        g2.fillRect(0, 0 + screenHeight, GameScreen2.width, GameScreen2.height - screenHeight);

        if (letterboxHeight > 0) {
            g2.setClip(0, 0, GameScreen2.width, GameScreen2.height);
            g2.setColor(0);

            g2.fillRect(0, 0, screenWidth, letterboxHeight);
            g2.fillRect(0, 0 + screenHeight - letterboxHeight, screenWidth, letterboxHeight);
        } else {

            if (tutorialMode) {
                // time bar split by the gates
                int liveShown = 0;
                // Gates whose limit tickCount has passed are drawn full, with image 22 if their
                // recorded time was under the limit and 21 otherwise. The first gate not yet
                // passed shows its progress and the running time, and the gates after it show only
                // their caps. With limits 300 and 600 at tick 450, the first segment is full and
                // the second half full.
                for (int gate = 0; gate < gateBounds.length / 2; gate++) {
                    int offX = gateBounds[(gate << 1)];
                    int len = gateBounds[1 + (gate << 1)];

                    if (liveShown == 0) {
                        if (tickCount > gateLimits[gate]) {
                            drawBar(g, gateTimes[gate] < 0 ? 22 : 21, offX, 4, len);
                        } else {
                            liveShown = 1;

                            // draw live distance
                            int limit;
                            int timer;
                            if (gate == 0) {
                                limit = gateLimits[gate];
                                timer = tickCount;
                            } else {
                                limit = gateLimits[gate] - gateLimits[gate - 1];
                                timer = tickCount - gateLimits[gate - 1];
                            }
                            int barWidth = (timer * len / limit);

                            barWidth = barWidth > len ? len : barWidth;

                            drawBar(g, 22, offX, 4, barWidth);

                            // The time label sits 31 pixels past the end of the live bar, kept
                            // between x 63 and 4 pixels from the right edge.
                            int overlap = barWidth + (offX + 31);
                            overlap = overlap < 63 ? 63 : overlap;
                            overlap = overlap > GameScreen2.width - 4 ? GameScreen2.width - 4 : overlap;

                            drawTime(g, 20, tickCount, overlap, 20, true, true);
                        }
                    }

                    // draw end bars
                    Image2 edge;
                    CacheLoader.drawTile(edge = TradeScreen.getImage(23), offX - gateCapWidth, 3, 2, 1, 0, 0);
                    CacheLoader.drawTile(edge, offX + len - 1, 3, 2, 1, 1, 0);
                }

                // Once every gate has been passed, the time is shown at the right edge.
                if (liveShown == 0) {
                    drawTime(g, 20, tickCount, GameScreen2.width - 4, 20, true, true);
                }
            }

        }

        // The frame and the lights are drawn only while the bars are at least 32 high.
        if (letterboxHeight >= 32) {
            Image2 img;
            int off = (img = TradeScreen.getImage(19)).image.getHeight();

            countdown:
            {
                Image2 lights;
                // Stage 1 blinks the row, drawing it on two of every three frames. Stages 5 to 8
                // show the row with one, two, three and three cells lit (7 and 8 fall through into
                // 6), each stage lasting celebrateMax frames. Any other stage draws the bare row
                // and leaves the labelled block, so the sequence stops advancing at stage 9.
                if (celebrateStage != -1 && (lights = TradeScreen.getImage(23)) != null) {
                    int cellWidth = lights.image.getWidth() / 5;

                    // x centres five cells by starting two and a half cells left of the middle;
                    // lightX starts at the second cell.
                    int x = GameScreen2.width / 2 - cellWidth * 2 - cellWidth / 2;
                    int lightX = x + cellWidth;
                    int y = GameScreen2.height / 2 - lights.image.getHeight() / 2;

                    if (celebrateStage == 1) {
                        if ((GameScreen.frameCount % 3) != 0) {
                            drawCountdown(lights, x, y, cellWidth);
                            CacheLoader.drawTile(lights, x + (cellWidth * 2), y, 5, 1, 3, 0);
                        }
                    } else if (celebrateStage != 0) {
                        drawCountdown(lights, x, y, cellWidth);

                        switch (celebrateStage) {
                            case 5: {
                                break;
                            }
                            case 7:
                            case 8: {
                                CacheLoader.drawTile(lights, lightX, y, 5, 1, 4, 0);
                                lightX += cellWidth;
                            }
                            // falls through
                            case 6: {
                                CacheLoader.drawTile(lights, lightX, y, 5, 1, 4, 0);
                                lightX += cellWidth;
                                break;
                            }
                            default: {
                                break countdown;
                            }
                        }

                        CacheLoader.drawTile(lights, lightX, y, 5, 1, 4, 0);

                        if (++celebrateTicks >= celebrateMax) {
                            celebrateTicks = 0;

                            celebrateStage++;
                        }
                    }
                }
            }

            CacheLoader.drawTile(img, 2, 2, 10, 1, 0, 0);
            CacheLoader.drawTile(img, GameScreen2.width - 2 - off, 2, 10, 1, 1, 0);

            CacheLoader.drawTile(img, 2, GameScreen2.height - 2 - off, 10, 1, 2, 0);
            CacheLoader.drawTile(img, GameScreen2.width - 2 - off, GameScreen2.height - 2 - off, 10, 1, 3, 0);

            // One frame tile alternates, showing tile 4 on every fifth frame and tile 5 otherwise.
            if ((GameScreen.frameCount % 5) == 0) {
                CacheLoader.drawTile(img, GameScreen2.width - 10 - off, 10, 10, 1, 4, 0);
            } else {
                CacheLoader.drawTile(img, GameScreen2.width - 10 - off, 10, 10, 1, 5, 0);
            }

            CacheLoader.drawTile(img, GameScreen2.width - 10 - off * 3, 10, 10, 1, 6, 0);
            CacheLoader.drawTile(img, GameScreen2.width - 10 - off * 2, 10, 10, 1, 7, 0);

            CacheLoader.drawTile(img, 2, 0 + halfHeight - off / 2, 10, 1, 9, 0);
            CacheLoader.drawTile(img, GameScreen2.width - 2 - off, 0 + halfHeight - off / 2, 10, 1, 9, 0);

            CacheLoader.drawTile(img, (GameScreen2.width - off) / 2, 2, 10, 1, 8, 0);
            CacheLoader.drawTile(img, (GameScreen2.width - off) / 2, GameScreen2.height - 2 - off, 10, 1, 8, 0);

        }

        if (!TileMapRenderer.isEmpty()) {
            TileMapRenderer.paint(g2, GameScreen2.width - 200 >> 1, 100);
        }
        g2.setClip(0, 0, GameScreen2.width, GameScreen2.height);

        g2.drawImage(TradeScreen.getImage(2), GameScreen2.width - 2, GameScreen2.height - 2, 40);

    }

    /**
     * Five cells from the lights image: frame 0 on the left, frame 1 on the three middle cells and
     * frame 2 on the right.
     */
    private static void drawCountdown(Image2 img, int x, int y, int cellWidth) {
        CacheLoader.drawTile(img, x, y, 5, 1, 0, 0);
        CacheLoader.drawTile(img, x + cellWidth, y, 5, 1, 1, 0);
        CacheLoader.drawTile(img, x + cellWidth * 2, y, 5, 1, 1, 0);
        CacheLoader.drawTile(img, x + cellWidth * 3, y, 5, 1, 1, 0);
        CacheLoader.drawTile(img, x + cellWidth * 4, y, 5, 1, 2, 0);
    }

    /**
     * A set touched flag at this index restarts the skid mark at level 0 and clears the flag. The
     * mark is drawn at the offset in shapeData columns 2 * index and 2 * index + 1 for the given
     * sector, six pixels higher, and then ticked.
     */
    private void drawSkidAt(Graphics2 g, int index, int angle, int dX, int dY) {
        if (player.touched[index]) {
            player.touched[index] = false;
            skidMarks[index].setLevel(0);
            skidMarks[index].setVisible(true);
        }

        skidMarks[index].drawFrame(dX + TrigTables.shapeData[angle][(index << 1)], dY + TrigTables.shapeData[angle][(index << 1) + 1] - 6);
        skidMarks[index].tick();
    }

    /**
     * Draws and ticks dust actors fromIndex up to toIndex - 1.
     */
    private void drawTrailDots(Graphics2 g, int dX, int dY, int fromIndex, int toIndex) {
        for (int i = fromIndex; i < toIndex; ++i) {
            dust[i].drawFrame(dX, dY);
            dust[i].tick();
        }
    }

    /**
     * Tiles image img across len pixels starting at offset: whole copies first, then one more copy
     * clipped to what is left. With a 16-pixel image and len 50, three copies cover 48 pixels and
     * the clip shows the last 2.
     */
    private static void drawBar(Graphics2 g, int img, int offset, int top, int len) {
        Image2 c = TradeScreen.getImage(img);

        int iw = c.image.getWidth();

        // draw one by one
        int times = len / iw;
        int limit = len + offset;

        for (int x = 0; x < times; x++) {
            g.drawImage(c, offset, 4, 20);
            offset += iw;
        }

        g.setClip(offset, 4, limit - offset, iw);
        g.drawImage(c, offset, 4, 20);
        g.setClip(0, 0, GameScreen2.width, GameScreen2.height);
    }

    /**
     * Draws a tick count as minutes, seconds and hundredths, right to left from x, with a minus
     * bar for negative values. The * 208 / 20 converts ticks to hundredths at 10.4 per tick, so
     * 100 ticks give 1040, shown as 00:10 and 40.
     */
    private static void drawTime(Graphics2 g, int img, int time, int x, int y, boolean large, boolean min) {
        Image2 firstImage = TradeScreen.getImage(20);

        if (time < 0) {
            time = -time;
            // minus sign
            g.setColor(221);
            g.fillRect(x - 63 - 3, 20 + firstImage.image.getHeight() / 2, 4, 2);
        }

        int t = time * 208 / 20;

        int minutes = t / 6000;
        int rest = t % 6000;
        int seconds = rest / 100;

        CacheLoader.drawNumber(firstImage, rest % 100, 2, x, 20, 1, true);
        CacheLoader.drawTile(firstImage, x - 23, 20 + firstImage.image.getHeight() / 2, 11, 2, 10, 1);
        x -= 21;
        CacheLoader.drawNumber(firstImage, seconds, 2, x, 20, 1, true);
        CacheLoader.drawTile(firstImage, x - 23, 20, 11, 1, 10, 0);
        x -= 21;
        CacheLoader.drawNumber(firstImage, minutes, 2, x, 20, 1, true);
    }

    /**
     * Text form of the same conversion. 600 ticks give 6240 hundredths, shown as "01:02.40"; each
     * part is padded to two digits, and a negative time gets a leading "-".
     */
    public static String formatTime(int time, boolean hide) {
        String msg = "";
        if (time < 0) {
            msg = "-";
            time = -time;
        }

        time = time * (208) / 20;

        int minutes = time / 6000;
        int seconds = (time % 6000) / 100;
        int millis = (time % 100);

        if (minutes == 0) {
            msg += "00:";
        } else if (minutes < 10) {
            msg += "0" + minutes + ":";
        } else {
            msg += "" + minutes + ":";
        }

        if (seconds == 0) {
            msg += "00";
        } else if (seconds < 10) {
            msg += "0" + seconds + "";
        } else {
            msg += "" + seconds + "";
        }

        if (millis == 0) {
            msg += ".00";
        } else if (millis < 10) {
            msg += ".0" + millis;
        } else {

            msg += "." + millis;
        }

        return msg;
    }
};

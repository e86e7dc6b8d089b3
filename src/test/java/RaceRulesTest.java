/*
 * Checks race rules directly against game classes, with the game started to the menu once for the
 * whole class. The tests cover a racer's speed, energy, heading and step arithmetic; the track
 * display's node chain, event script and first drawing; tile layer hit values; a mirrored sprite
 * script and its reference-counted sheet; and the results screen's points, cup outcomes, awards
 * and qualification. Private fields are read by name through the harness. Several tests set shared
 * static fields before calling the code they check, so those values stay set for later tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceRulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startToMenu();
    }

    /**
     * Reads a private int field of the racer by name.
     */
    static int step(Racer r, String name) {
        return (Integer) GameHarness.get(r, name);
    }

    @Test
    public void racerSpeedAndHeadingSteps() {
        RaceScreen.maxSpeed = 1000;
        Racer r = new Racer((short) 5, (byte) 0, 1);
        // The expected speeds below follow from these two values: boosting stops at 1140, and 1000
        // is the speed it eases back toward.
        r.setSpeeds(1000, 1140);
        r.setPosition(100, 100);
        r.setHeading(12);
        assertEquals(6, r.sector);
        // From rest the first drive jumps to 120 and costs one grip rate from the full 25600 of
        // energy.
        assertTrue(r.drive());
        assertEquals("a start from rest is lifted to 120", 120, r.speed);
        assertEquals(25600 - RaceScreen.calcGripRate(), r.energy);
        r.setSteerRate(1, 1);
        r.turnBy(0);
        // Traced with integer division: 10112000 / 31 = 326193, / 10 = 32619, / 4 = 8154.
        assertEquals("1264 * 1000 * 8 / 31 / 10 / 4", 8154, step(r, "stepX"));
        assertEquals(0, step(r, "stepY"));
        // The position lags one advance behind the step, so x moves only on the second advance
        // (100 to 131).
        r.advance();
        assertEquals("a step reaches the position on the second advance", 100, r.getX());
        r.advance();
        assertEquals(131, r.getX());
        assertEquals(100, r.getY());
        for (int i = 0; i < 20; i++) {
            r.drive();
        }
        assertEquals("boost stops at the top speed", 1140, r.speed);
        // 1140 - 64 = 1076 after braking; halt then takes 3 more, to 1073.
        r.turnTo(2, 360);
        assertEquals("brake: 2 * 32 a tick", 1076, r.speed);
        r.halt();
        assertEquals("above cruise speed it eases down by accel / 4", 1073, r.speed);
        r.energy = 0;
        assertFalse("no boost without energy", r.drive());

        r.setHeading(6);
        r.setSteerRate(1, 1);
        r.turnBy(0);
        // At heading 6 the x step is exactly minus twice the y step.
        assertEquals("diagonals step exactly 2:1", -2 * step(r, "stepY"), step(r, "stepX"));
        r.turnBy(-1);
        assertEquals(2, r.sector);
        // turnBy(-1) moves one sector (3 to 2), and recoverTurn(-1) moves a whole further sector,
        // to 1.
        r.recoverTurn(-1);
        assertEquals("a hard turn takes a whole sector", 1, r.sector);
        r.setHeading(0);
        r.turnBy(-1);
        assertEquals("the heading wraps", 23, r.sector);
        r.release();
    }

    @Test
    public void displaySlotLinksAndScripts() {
        Display d = new Display();
        // The stream's first short is read and dropped before the display loads from it.
        DataReader in = Platform.openResourceStream("/l1");
        in.readShort();
        d.load(in);
        in.close();
        d.clearScene();
        Display.flush();
        d.setViewport(320, 240);
        // The level has 130 nodes, 96 apart in x, all at y 176, each linking to the next and the
        // last to itself.
        assertEquals(130, d.nodeCount);
        for (short s = 0; s < d.nodeCount - 1; s++) {
            assertEquals("each slot links to the next, across segments", s + 1, d.nextNode(s));
            assertEquals(96, d.nodeX[s + 1] - d.nodeX[s]);
            assertEquals(176, d.nodeY[s]);
        }
        assertEquals("the last slot links to itself", 129, d.nextNode((short) 129));
        // Searching from node 38 over 4 nodes, a point 30 right of node 40 resolves to node 40.
        assertEquals(40, d.findNode(d.nodeX[40] + 30, 170, (short) 38, (short) 4));

        RaceScreen.demoMode = false;
        RaceScreen.tutorialMode = false;
        Racer r = new Racer((short) 5, (byte) 0, 1);
        // Placing at node 5 puts the racer at that node's x with its target node already 6.
        d.placeRacer(r, 5, -1);
        assertEquals(d.nodeX[5], r.getX());
        assertEquals(6, r.node);
        d.updateTarget(r);
        // The script read after the first target update mixes events (8, 9, 25, 5, 6), taken
        // through nextEvent, with the plain shorts read between them.
        int[] start = {8, 0, 0, 9, 0, 25, 5, 1, 0, 6};
        for (int i = 0; i < start.length; i++) {
            if (i == 0 || i == 3 || i == 5 || i == 6 || i == 9) {
                assertTrue(d.hasEvents());
                assertEquals(start[i], d.nextEvent());
            } else {
                assertEquals(start[i], d.readShort());
            }
        }
        assertEquals(3, d.nodeFor((short) 3));
        d.skipStep();
        assertFalse("one pass, then the lock is dropped", d.hasEvents());
        d.updateTarget(r);
        assertFalse("event 6 made the start trigger one-shot", d.hasEvents());
        r.setPosition(200, 176);
        d.updateTarget(r);
        assertFalse("a timed run's trigger is skipped in a race", d.hasEvents());
        // The camera at 0,0 draws the first view; the pixel at the middle of cell 10,9 (168,152)
        // must already be grey.
        d.setCamera(0, 0);
        int[] rgb = new int[1];
        ((Image2) GameHarness.get(d, "cacheLayer")).image.getRGB(rgb, 0, 1, 10 * 16 + 8, 9 * 16 + 8, 1, 1);
        assertEquals("the first view is drawn whole, not one column", 0x808080, rgb[0] & 0xFFFFFF);
        d.clear();
        r.release();
    }

    @Test
    public void tileLayerHits() {
        // Loaded from "/a": cells of 16 with a width of 96.
        TileLayer t = TileLayer.create("/a", (short) 0);
        assertEquals(16, t.cellSize);
        assertEquals(96, t.width);
        // Hit values: 0 is free, 1 for kerb and grass, 0x200000 for a wall and 0x800000 off the
        // map.
        assertEquals("road", 0, t.sampleCell(30, 12, 0, 0));
        assertEquals("kerb", 1, t.sampleCell(0, 7, 0, 0));
        assertEquals("gap in the kerb", 0, t.sampleCell(2, 7, 0, 0));
        assertEquals("grass", 1, t.sampleCell(30, 17, 0, 0));
        assertEquals("wall", 0x200000, t.sampleCell(30, 3, 0, 0));
        assertEquals("the finish line does not push", 0, t.sampleCell(61, 8, 0, 0));
        assertEquals("off the map", 0x800000, t.sampleCell(30, -1, 0, 0));
        Image2 cell = Platform.createBlankImage(16, 16);
        int[] rgb = new int[1];
        t.drawCell(cell.getGraphics(), 0, 7, 0, 0);
        cell.image.getRGB(rgb, 0, 1, 8, 8, 1, 1);
        assertEquals("the kerb is drawn in the row it is hit", 0xC03030, rgb[0] & 0xFFFFFF);
        // Cells are found by point, and a hidden cell is no longer found there.
        assertEquals(0, t.findCell(12, 5));
        assertEquals(1, t.findCell(20, 5));
        assertEquals(-1, t.findCell(70, 5));
        t.setCellVisible(1, false);
        assertEquals(-1, t.findCell(20, 5));
        t.setCellVisible(4, false);
        t.clear();
        t.dispose();
    }

    @Test
    public void spriteWithAMirroredPart() throws Exception {
        // Builds a small sprite in memory, ending with a script of the shorts 1, 2, 3, 0, and
        // loads it through a DataReader.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(0);
        out.writeLong(0);
        out.writeShort(1);
        out.writeShort(1);
        out.write(new byte[] {0, -8, -8, 8, 8, -8, -8, (byte) 0x80, 8});
        out.writeShort(1);
        out.writeShort(1);
        out.write(new byte[] {0, 0, 0});
        for (int v : new int[] {1, 2, 3, 0}) {
            out.writeShort(v);
        }
        SpriteFrame s = new SpriteFrame();
        s.loadFrom(new DataReader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        s.mirrorMode = 1;
        s.startScript(0);
        s.advanceScript();
        // With mirrorMode 1, one script step gives x -2 and y 3.
        assertEquals("a mirrored script moves the other way across", -2, s.positionX);
        assertEquals("but still down", 3, s.positionY);

        // Borrows the first instance slot whose reference count is zero and puts it back at the
        // end. Two acquires and one release leave the cache count one above its start; the last
        // release returns it to the start.
        int[] counts = (int[]) GameHarness.get(SpriteFrame.class, "refCounts");
        int k = 0;
        while (counts[k] != 0) {
            k++;
        }
        SpriteFrame kept = SpriteFrame.instances[k];
        SpriteFrame.instances[k] = s;
        int[] refs = (int[]) GameHarness.get(SpriteFrame.class, "cacheRefs");
        int free = refs[0];
        SpriteFrame.acquire(k);
        SpriteFrame.acquire(k);
        SpriteFrame.release(k);
        assertEquals("the sheet stays held while one holder is left", free + 1, refs[0]);
        SpriteFrame.release(k);
        assertEquals(free, refs[0]);
        SpriteFrame.instances[k] = kept;
    }

    /**
     * Sets up a finished race and calls enterPlay, so the current screen must be a TradeScreen.
     * The field always says 7 racers and idleTicks is set to 4 before entering.
     */
    static void finish(int exitCode, int mode, int stage, int rank) {
        TradeScreen.raceMode = mode;
        TradeScreen.stage = (byte) stage;
        RaceScreen.playerRank = rank;
        RaceScreen.racerCount = 7;
        GameScreen.exitCode = exitCode;
        GameScreen2.idleTicks = 4;
        ((TradeScreen) GameScreen2.instance).enterPlay();
    }

    /**
     * Starts a fresh cup: slots 9 to 16 in order and all scores 0, in the live arrays and in
     * savedOrder (order in the first eight bytes, scores in the next eight). The player is slot 9.
     */
    static void newCup() {
        byte[] saved = (byte[]) GameHarness.get(TradeScreen.class, "savedOrder");
        for (int i = 0; i < 8; i++) {
            saved[i] = TradeScreen.slotOrder[i] = (byte) (9 + i);
            saved[8 + i] = TradeScreen.slotScores[i] = 0;
        }
        TradeScreen.selectedSlot = 9;
    }

    static byte coins() {
        return (Byte) GameHarness.get(TradeScreen.class, "savedCoins");
    }

    @Test
    public void resultsPointsAndCups() {
        newCup();
        finish(1, 1, 1, 3);
        assertEquals("third place scores 6", 6, TradeScreen.slotScores[2]);
        assertEquals(9, TradeScreen.slotOrder[2]);
        // One race hands out 10+8+6+5+4+3+2+1 = 39 points across the eight drivers.
        assertEquals(10 + 8 + 6 + 5 + 4 + 3 + 2 + 1, sum(TradeScreen.slotScores));
        assertEquals(2, TradeScreen.stage);
        // The new stage is saved too: byte 5 of record 0 becomes 2.
        assertEquals(2, Platform.readRecord(0)[5]);

        newCup();
        byte coins = coins();
        finish(1, 1, 5, 1);
        assertEquals("the sixth race's winner takes the cup", 6, TradeScreen.stage);
        assertEquals(9, TradeScreen.slotOrder[0]);
        // Winning the cup adds 2 coins to the saved count.
        assertEquals(coins + 2, coins());
        assertSame(GameHarness.get(TradeScreen.class, "cupWonOption"), GameHarness.focus().focus);

        newCup();
        finish(1, 1, 5, 8);
        assertEquals("last place restarts the cup", 0, TradeScreen.stage);
        assertEquals(0, sum(TradeScreen.slotScores));
        assertSame(GameHarness.get(TradeScreen.class, "cupLostOption"), GameHarness.focus().focus);

        newCup();
        // Winning at stage 17 ends the championship: stage 18, the first and last of the four
        // award bits set, and 6 tracks unlocked.
        finish(1, 1, 17, 1);
        assertEquals(18, TradeScreen.stage);
        short awards = (Short) GameHarness.get(TradeScreen.class, "flagBits");
        assertEquals("finished the championship, first", 1024 | 8192, awards & (1024 | 2048 | 4096 | 8192));
        assertEquals(6, TradeScreen.unlockedCount);

        TradeScreen.unlockedCount = 0;
        // In mode 0 with exit code 4, a time of 100 ticks qualifies and the stage goes from 0 to
        // 1; at 5000 ticks the stage stays at 2.
        RaceScreen.tickCount = 100;
        finish(4, 0, 0, 6);
        assertEquals("qualified", 1, TradeScreen.stage);
        assertTrue(GameHarness.labels().contains("Qualified!"));
        RaceScreen.tickCount = 5000;
        finish(4, 0, 2, 6);
        assertEquals("too slow", 2, TradeScreen.stage);
        assertTrue(GameHarness.labels().contains("Too slow, try again."));
    }

    /**
     * Adds into an int, so eight byte scores cannot overflow the result.
     */
    static int sum(byte[] values) {
        int s = 0;
        for (int i = 0; i < values.length; i++) {
            s += values[i];
        }
        return s;
    }
}

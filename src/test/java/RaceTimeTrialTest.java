/*
 * Runs a time trial on the first track and checks that beating the record replaces it. The record
 * is read before starting. The race must run with tutorialMode on, no opponents and gate limits at
 * thirds of the record. After driving, all three gates must be passed, the result panel must show
 * the formatted time, and the time must be stored both in memory and in the save record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTimeTrialTest {
    @Test
    public void aBetterTimeBecomesTheSavedTrackRecord() throws Exception {
        GameHarness.startToMenu();
        short record = TradeScreen.slotPrices[0];
        GameHarness.choose("Time trial");
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("track choice", () -> GameHarness.focus().focus != null);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("garage", () -> GameHarness.get(TradeScreen.class, "roundPanel") == GameHarness.focus());
        GameHarness.press(GameHarness.FIRE);

        GameHarness.waitFor("race", () -> GameScreen2.state == 4);
        assertTrue(RaceScreen.tutorialMode);
        assertNull("alone on the track", GameHarness.get(RaceScreen.instance, "opponents"));
        // Integer division: a record of 3000 gives 1000, 2000, 3000, and 3001 also ends at 3000;
        // -1 closes the list.
        assertArrayEquals("the gate bar splits the record in thirds",
                new int[] {record / 3, record / 3 * 2, record / 3 * 3, -1}, (int[]) GameHarness.get(RaceScreen.class, "gateLimits"));
        assertEquals(4, GameHarness.raceToEnd());
        int time = RaceScreen.tickCount;
        assertEquals("every gate passed", 3, GameHarness.get(RaceScreen.class, "gateIndex"));
        assertTrue(time > 0 && time < record);
        GameHarness.waitFor("result", () -> GameHarness.labels().contains("Record"));
        assertTrue(GameHarness.labels().toString().contains(RaceScreen.formatTime(time, true)));
        assertEquals(time, TradeScreen.slotPrices[0]);
        byte[] saved = Platform.readRecord(0);
        // The record is held as two big-endian bytes at 54 and 55, with each byte masked so it is
        // not sign-extended.
        assertEquals(time, (saved[54] & 0xFF) << 8 | saved[55] & 0xFF);
    }
}

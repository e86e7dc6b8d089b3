/*
 * Checks that the save record is written at each save point and read back at a later start. It
 * starts from a 75-byte record with byte 5 at -2 and byte 6 at 9. Changing an option writes 2 to
 * byte 1. Choosing Championship writes -1 to byte 5, and starting the cup writes 0 to byte 5 and
 * 10 to byte 6. It then changes the in-memory values and restarts the state machine, expecting the
 * saved ones back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {
    static void waitForMenu() {
        GameHarness.waitFor("main menu", () -> GameHarness.focus() == GameScreen2.instance.leftSoftWidget);
    }

    @Test
    public void progressIsSavedAtEachSavePointAndReadAtTheNextStart() throws Exception {
        GameHarness.startToMenu();
        byte[] saved = Platform.readRecord(0);
        assertEquals(75, saved.length);
        assertEquals(-2, saved[5]);
        assertEquals(9, saved[6]);
        GameHarness.choose("Options");
        // Two RIGHT presses change the option, and leaving with SOFT_RIGHT saves 2 into byte 1.
        GameHarness.press(GameHarness.RIGHT, 2);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        waitForMenu();
        assertEquals(2, Platform.readRecord(0)[1]);
        GameHarness.choose("Championship");
        assertEquals(-1, Platform.readRecord(0)[5]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("championship saved", () -> Platform.readRecord(0)[5] == 0);
        assertEquals(10, Platform.readRecord(0)[6]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        waitForMenu();

        // Overwrites flag 1, stage and slot in memory, then resets the step and state to 0 so
        // startup runs again. The saved stage 0, slot 10 and flag 2 must come back.
        GameScreen2.flags[1] = 0;
        TradeScreen.stage = 5;
        TradeScreen.selectedSlot = 12;
        GameScreen2.stepIndex = 0;
        GameScreen2.state = 0;
        GameHarness.waitFor("sound prompt after restart", () -> GameScreen2.state == 2 && GameHarness.focus() != null
                && (GameHarness.focus().flags & 0x2000) != 0);
        assertEquals(0, TradeScreen.stage);
        assertEquals(10, TradeScreen.selectedSlot);
        GameHarness.press(GameHarness.SOFT_LEFT);
        waitForMenu();
        assertEquals(2, GameScreen2.getFlag(1));
    }
}

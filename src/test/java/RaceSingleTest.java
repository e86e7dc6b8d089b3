/*
 * Plays a single race on Hard. In the track choice, moving right reaches a locked track with no
 * focus, so the test steps back left and goes through the garage to start. It checks level 1, a
 * starting rank of 6 or 7 and a top speed of 1040, drives to the end (the harness returns 1) and
 * checks the standings.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceSingleTest {
    @Test
    public void singleRaceOnAnUnlockedTrackEndsInTheStandings() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose("Single race");
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("track choice", () -> GameHarness.focus().focus != null);
        GameHarness.press(GameHarness.RIGHT);
        assertNull("a locked track cannot be chosen", GameHarness.focus().focus);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("garage", () -> GameHarness.get(TradeScreen.class, "roundPanel") == GameHarness.focus());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.choose("Hard");

        GameHarness.waitFor("race", () -> GameScreen2.state == 4);
        assertEquals(1, GameScreen.levelNumber);
        assertTrue(RaceScreen.playerRank >= 6 && RaceScreen.playerRank <= 7);
        assertEquals(1040, RaceScreen.maxSpeed);
        assertEquals(1, GameHarness.raceToEnd());
        GameHarness.waitFor("standings", () -> GameHarness.get(TradeScreen.class, "statePanel") == GameHarness.focus());
        byte[] places = (byte[]) GameHarness.get(TradeScreen.class, "slotValues");
        assertEquals(TradeScreen.selectedSlot, places[RaceScreen.playerRank - 1]);
        // Slots are numbered from 9, so each place sets bit slot minus 9; the mask is 0xFF only if
        // all of 9 to 16 appear.
        int all = 0;
        for (int i = 0; i < places.length; i++) {
            all |= 1 << places[i] - 9;
        }
        assertEquals("every driver has one place", 0xFF, all);
    }
}

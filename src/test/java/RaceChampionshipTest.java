/*
 * Plays a championship from driver choice through the qualifier and one scored race, then, after
 * cheats skip three stages, the race that decides the cup, checking coins, points, stage and the
 * saved record at each step.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceChampionshipTest {
    /**
     * Fire, then wait until the text appears anywhere in the printed options list, so part of a
     * line is enough.
     */
    static void next(String what) {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(what, () -> GameHarness.labels().toString().contains(what));
    }

    /**
     * The player's standing is the index of the chosen slot in slotOrder; if the slot is absent,
     * the index runs past the array and throws.
     */
    static int place() {
        int i = 0;
        while (TradeScreen.slotOrder[i] != TradeScreen.selectedSlot) {
            i++;
        }
        return i;
    }

    /**
     * Each panel opens on fire; raceToEnd holds up one second at a time until the race exit code
     * is set, which must be 1.
     */
    static void garageAndRace() {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("garage", () -> GameHarness.get(TradeScreen.class, "roundPanel") == GameHarness.focus());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("race", () -> GameScreen2.state == 4);
        assertEquals("seven opponents", 7, ((Object[]) GameHarness.get(RaceScreen.instance, "opponents")).length);
        assertEquals(1, GameHarness.raceToEnd());
    }

    @Test
    public void qualifierRaceAndTheCupThatTheSixthRaceCloses() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose("Championship");
        GameHarness.waitFor("practice offer", () -> GameHarness.labels().contains("Play the practice first?"));
        // Declining practice leads to driver choice, where right moves from slot 9 to 10.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("drivers", () -> GameHarness.get(TradeScreen.class, "sellPanel") == GameHarness.focus());
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(10, TradeScreen.selectedSlot);
        next("Three cups of six events.");
        next("Time limit: 02:04.80");

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("garage", () -> GameHarness.get(TradeScreen.class, "roundPanel") == GameHarness.focus());
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("an engine upgrade for a coin", 2, TradeScreen.initialCounts[0]);
        assertEquals((byte) 2, GameHarness.get(TradeScreen.class, "savedCoins"));
        assertTrue(RaceScreen.tutorialMode);
        // The qualifier runs in tutorial mode and ends with exit code 4, raising the stage to 1
        // and saving it in byte 5.
        assertEquals(4, GameHarness.raceToEnd());
        GameHarness.waitFor("qualified", () -> GameHarness.labels().contains("Qualified!"));
        assertEquals(1, TradeScreen.stage);
        assertEquals(1, Platform.readRecord(0)[5]);

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("times", () -> GameHarness.get(TradeScreen.class, "statePanel") == GameHarness.focus());
        next("Race on Harbour Run.");
        garageAndRace();
        GameHarness.waitFor("standings", () -> GameHarness.get(TradeScreen.class, "statePanel") == GameHarness.focus());
        // Points by rank: 1st gets 10, 3rd gets 6, 8th gets 1; after one race the player's total
        // equals that race's points.
        assertEquals(new byte[] {10, 8, 6, 5, 4, 3, 2, 1}[RaceScreen.playerRank - 1], TradeScreen.slotScores[place()]);
        assertEquals(2, TradeScreen.stage);
        assertEquals(2, Platform.readRecord(0)[5]);

        next("Continue");
        // Cheat mode on, then code 33 three times, moves the stage from 2 to 5.
        GameHarness.press(GameHarness.POUND);
        GameHarness.press('0', 3);
        GameHarness.press(GameHarness.STAR);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.POUND);
            GameHarness.press('3', 2);
            GameHarness.press(GameHarness.STAR);
        }
        GameHarness.waitFor("stage 5", () -> TradeScreen.stage == 5);
        next("Race on Forest Road.");
        garageAndRace();
        GameHarness.waitFor("standings", () -> GameHarness.get(TradeScreen.class, "statePanel") == GameHarness.focus());
        // Stage 6 means the cup was won from a top-three place, and bonusFlags then give the
        // second car, extra coins on top of the two saved ones, and 20 at index 2; otherwise the
        // stage drops to 0 and the player's points clear.
        if (TradeScreen.stage == 6) {
            assertTrue("a podium place wins the cup", place() < 3);
            next("Bronze Cup won!");
            assertNotNull("podium picture", GameScreen2.images[24]);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitFor("awards", () -> GameHarness.get(TradeScreen.class, "detailPanel") == GameHarness.focus());
            byte[] awards = (byte[]) GameHarness.get(TradeScreen.class, "bonusFlags");
            assertEquals("the second car", 1, awards[0]);
            assertEquals("bonus coins", 2 + awards[1], (Byte) GameHarness.get(TradeScreen.class, "savedCoins") + 0);
            assertEquals("Silver Cup", 20, awards[2]);
        } else {
            next("Cup lost. Try again.");
            assertEquals(0, TradeScreen.stage);
            assertEquals("the cup restarts from its saved standings", 0, TradeScreen.slotScores[place()]);
        }
        assertEquals(TradeScreen.stage, Platform.readRecord(0)[5]);
    }
}

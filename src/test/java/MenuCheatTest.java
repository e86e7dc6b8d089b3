/*
 * Enters cheat codes in the Options menu and then during a practice race, checking that each code
 * changes the unlocks, coins, stage, cup result or race phase.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuCheatTest {
    /**
     * A code is pound, two digits and star; the digits are sent as their character key codes.
     */
    static void cheat(char first, char second) {
        GameHarness.press(GameHarness.POUND);
        GameHarness.press(first);
        GameHarness.press(second);
        GameHarness.press(GameHarness.STAR);
    }

    static int racePhase() {
        return (Integer) GameHarness.get(RaceScreen.class, "phase");
    }

    @Test
    public void cheatModeAppliesMenuAndRaceCodes() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose("Options");
        // Pound, three zeros and star switch cheat mode on before any other code is tried.
        GameHarness.press(GameHarness.POUND);
        GameHarness.press('0', 3);
        GameHarness.press(GameHarness.STAR);
        assertEquals(Boolean.TRUE, GameHarness.get(GameScreen2.class, "cheatToggled"));
        cheat('1', '1');
        GameHarness.waitFor("tracks unlocked", () -> TradeScreen.unlockedCount == 6);
        // Byte 7 of record 0 holds the unlocked count, so the unlock is also saved.
        assertEquals(6, Platform.readRecord(0)[7]);
        byte coins = (Byte) GameHarness.get(TradeScreen.class, "coins");
        cheat('2', '2');
        GameHarness.waitFor("a coin", () -> (Byte) GameHarness.get(TradeScreen.class, "coins") == coins + 1);
        int stage = TradeScreen.stage;
        cheat('3', '3');
        GameHarness.waitFor("next stage", () -> TradeScreen.stage == stage + 1);
        cheat('6', '1');
        GameHarness.waitFor("cup won", () -> GameHarness.labels().contains("Bronze Cup won!"));
        cheat('6', '9');
        GameHarness.waitFor("cup lost", () -> GameHarness.labels().contains("Cup lost. Try again."));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("main menu", () -> GameHarness.focus() == GameScreen2.instance.leftSoftWidget);

        GameHarness.choose("Help");
        GameHarness.choose("Practice");
        GameHarness.waitFor("race", () -> GameScreen2.state == 4);
        // Holding up starts the car so the race reaches phase 1 before code 44 sets phase 0.
        GameHarness.hold(GameHarness.UP, 300);
        GameHarness.waitFor("driving", () -> racePhase() == 1);
        cheat('4', '4');
        GameHarness.waitFor("free camera", () -> racePhase() == 0);
    }
}

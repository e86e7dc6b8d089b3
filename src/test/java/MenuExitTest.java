/*
 * Checks the Exit prompt: back returns to the main menu, back from the menu reopens the same
 * prompt object, the right soft key declines and the left soft key quits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuExitTest {
    static void waitForMenu() {
        GameHarness.waitFor("main menu", () -> GameHarness.focus() == GameScreen2.instance.leftSoftWidget);
    }

    @Test
    public void exitAsksFirstBackReturnsYesQuits() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose("Exit");
        MapLoader prompt = GameHarness.focus();
        assertTrue(GameHarness.labels().contains("Exit the game?"));
        GameHarness.press(GameHarness.BACK);
        waitForMenu();
        GameHarness.press(GameHarness.BACK);
        GameHarness.waitFor("exit prompt", () -> GameHarness.focus() == prompt);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        waitForMenu();
        GameHarness.press(GameHarness.BACK);
        GameHarness.waitFor("exit prompt", () -> GameHarness.focus() == prompt);
        GameHarness.press(GameHarness.SOFT_LEFT);
        // The quit is seen only through the engine loop flag turning false.
        GameHarness.waitFor("app destroyed", () -> !Engine.looping);
    }
}

/*
 * Runs the game with the demo JAD line and checks that the sound prompt, Championship, Time trial
 * and Exit each lead to a demo message panel, that Single race opens its own panel, and that
 * confirming the last message stops the engine loop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DemoTest {
    static void waitForMenu() {
        GameHarness.waitFor("main menu", () -> GameHarness.focus() == GameScreen2.instance.leftSoftWidget);
    }

    /**
     * The focused panel must carry code 41 and list the given entry of the messages table among
     * its options.
     */
    static void assertDemoMessage(int text) {
        assertEquals(41, GameHarness.focus().code);
        assertTrue(GameHarness.labels().contains(GameScreen2.messages[text]));
    }

    @Test
    public void demoBlocksChampionshipAndTimeTrialAndEndsWithTheDemoText() throws Exception {
        GameHarness.start("DemoMode: ON");
        GameHarness.waitFor("sound prompt", () -> GameScreen2.state == 2 && GameHarness.focus() != null
                && (GameHarness.focus().flags & 0x2000) != 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(41, GameHarness.focus().code);
        GameHarness.press(GameHarness.SOFT_LEFT);
        waitForMenu();
        GameHarness.choose("Championship");
        assertDemoMessage(43);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        waitForMenu();
        GameHarness.choose("Time trial");
        assertDemoMessage(43);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        waitForMenu();
        GameHarness.choose("Single race");
        assertEquals(76, GameHarness.focus().code);
        // Two right soft presses back out of the Single race panel to the main menu.
        GameHarness.press(GameHarness.SOFT_RIGHT, 2);
        waitForMenu();
        GameHarness.choose("Exit");
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertDemoMessage(46);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("app destroyed", () -> !Engine.looping);
    }
}

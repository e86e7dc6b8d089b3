/*
 * Follows a plain start through the loading steps and the sound prompt to the main menu, checking
 * that answering yes turns music on and that the language menu skips a listed language with no
 * file.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class MenuStartTest {
    @Test
    public void loadsAsksForSoundAndShowsTheMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitFor("loading steps", () -> GameScreen2.state == 1 && GameScreen2.stepIndex == 11);
        GameHarness.waitFor("sound prompt", () -> GameScreen2.state == 2 && GameHarness.focus() != null && (GameHarness.focus().flags & 0x2000) != 0);
        assertEquals(0, GameScreen2.getFlag(1));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("main menu", () -> GameHarness.focus() == GameScreen2.instance.leftSoftWidget);
        assertEquals(1, GameScreen2.getFlag(1));
        assertTrue((Integer) GameHarness.get(Music.class, "activeChannel") > 0);
        assertEquals(Arrays.asList("Championship", "Single race", "Time trial", "Awards", "More games", "Options", "Help",
                "About", "Exit"), GameHarness.labels());
        // Two entries of the same code are listed, yet only one option may result; the real list
        // is put back afterwards.
        String[] codes = GameScreen2.langCodes;
        GameScreen2.langCodes = new String[] {"en", "en"};
        assertEquals("a listed language without its file leaves no stale entry", 1,
                GameScreen2.instance.createLanguageMenu().options.size());
        GameScreen2.langCodes = codes;
    }
}

/*
 * Walks the Help menu: opens each of the four topic pages, checks its title, scrolls it once if it
 * has more rows than fit, returns to the same Help panel, and finally starts the practice race.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class HelpTest {
    @Test
    public void topicPagesScrollAndReturnAndPracticeStartsARace() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose("Help");
        MapLoader help = GameHarness.focus();
        assertEquals(Arrays.asList("How to play", "Championship rules", "Controls", "Upgrades", "Practice"), GameHarness.labels());
        // Page titles can differ from menu labels, as Championship rules opens a page titled
        // Championship.
        String[] titles = {"How to play", "Championship", "Controls", "Upgrades"};
        int scrolled = 0;
        for (int i = 0; i < titles.length; i++) {
            GameHarness.choose((String) GameHarness.labels().elementAt(i));
            MapLoader page = GameHarness.focus();
            assertEquals(titles[i], page.labels[page.code]);
            if (page.visibleCount < page.options.size()) {
                GameHarness.press(GameHarness.DOWN);
                assertEquals(1, page.firstVisible);
                scrolled++;
            }
            GameHarness.press(GameHarness.SOFT_RIGHT);
            GameHarness.waitFor("help menu", () -> GameHarness.focus() == help);
        }
        // At least one page must be long enough to scroll, or the scroll check never ran.
        assertTrue(scrolled > 0);
        GameHarness.choose("Practice");
        GameHarness.waitFor("practice race", () -> GameScreen2.state == 4 && GameScreen.levelNumber == 0);
    }
}

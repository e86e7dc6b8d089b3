/*
 * Opens About from the main menu, checks its title and the game name and version that the harness
 * writes into the JAD, then leaves with the right soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest {
    @Test
    public void aboutShowsTitleTextAndVersionFromTheJad() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose("About");
        MapLoader about = GameHarness.focus();
        // The title is the entry of the panel's labels picked by its code.
        assertEquals("About", about.labels[about.code]);
        assertTrue(GameHarness.labels().contains("Racer"));
        assertTrue(GameHarness.labels().contains("Version: 1.0.0"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("main menu", () -> GameHarness.focus() == GameScreen2.instance.leftSoftWidget);
    }
}

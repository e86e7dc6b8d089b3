/*
 * Confirms the More games prompt, then checks that the emulator was asked to open the site link,
 * as caught by the harness's log appender after the app quits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuLinkTest {
    @Test
    public void moreGamesHandsTheUrlToThePhoneAndQuits() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose("More games");
        assertEquals("More games", GameHarness.focus().labels[GameHarness.focus().code]);
        assertTrue(GameHarness.labels().contains("Visit our site for more games?"));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("app destroyed", () -> !Engine.looping);
        assertTrue(GameHarness.logged("handle the following URL: http://localhost/games"));
    }
}

/*
 * With the licence check enabled, the game shows an alert whose first line starts with the licence
 * result; the left soft key then ends the engine loop, leaving state 1 and no focused panel.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LicenceTest {
    @Test
    public void unansweredLicenceCheckShowsTheResultAndQuits() throws Exception {
        GameHarness.start("EnableMRC: ON");
        GameHarness.waitFor("licence alert", () -> (Boolean) GameHarness.get(GameScreen2.class, "alertVisible"));
        assertTrue(((String[]) GameHarness.get(GameScreen2.class, "alertLines"))[0].startsWith("License: "));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("app destroyed", () -> !Engine.looping);
        assertEquals(1, GameScreen2.state);
        assertNull(GameHarness.focus());
    }
}

/*
 * Turns the screen to portrait while Awards is open, expecting the orientation message in state 6,
 * then back to landscape for the continue screen in state 7, after which the right soft key
 * restores the same Awards panel at width 320.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OrientationTest {
    @Test
    public void portraitShowsTheMessageAndLandscapeResumes() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose("Awards");
        MapLoader awards = GameHarness.focus();
        GameScreen2.instance.sizeChanged(240, 320);
        GameHarness.waitFor("orientation message", () -> GameScreen2.state == 6);
        assertEquals("Please hold the phone sideways.", ((String[]) GameHarness.get(GameScreen2.class, "messageLines"))[0]);
        GameScreen2.instance.sizeChanged(320, 240);
        GameHarness.waitFor("continue screen", () -> GameScreen2.state == 7);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("awards again", () -> GameScreen2.state == 2 && GameHarness.focus() == awards);
        assertEquals(320, GameScreen2.width);
    }
}

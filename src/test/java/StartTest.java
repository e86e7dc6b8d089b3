import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsToMainMenuAndExits() throws Exception {
        GameHarness.startToMenu();
        assertEquals("Championship", GameHarness.label(GameHarness.focus().selected));
        GameHarness.press(GameHarness.BACK);
        GameHarness.waitFor("exit prompt", () -> GameHarness.focus() != GameScreen2.instance.leftSoftWidget);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("app destroyed", () -> !Engine.looping);
    }
}

/*
 * Runs the practice race twice, first by taking the offer shown when Championship is chosen and
 * then from the Help menu. Each run is driven to its end by the harness, which must return 5, and
 * must show the "Practice complete!" panel. The first run also checks the level number is 0 and
 * that the cup stage is left at -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RacePracticeTest {
    @Test
    public void practiceFromTheOfferAndFromHelpEndsInItsPanel() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose("Championship");
        GameHarness.waitFor("practice offer", () -> GameHarness.labels().contains("Play the practice first?"));
        // SOFT_LEFT takes up the practice offer and the race starts.
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(5, GameHarness.raceToEnd());
        assertEquals(0, GameScreen.levelNumber);
        GameHarness.waitFor("practice complete", () -> GameHarness.labels().contains("Practice complete!"));
        assertEquals(-1, TradeScreen.stage);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("main menu", () -> GameHarness.focus() == GameScreen2.instance.leftSoftWidget);

        GameHarness.choose("Help");
        GameHarness.choose("Practice");
        assertEquals(5, GameHarness.raceToEnd());
        GameHarness.waitFor("practice complete", () -> GameHarness.labels().contains("Practice complete!"));
    }
}

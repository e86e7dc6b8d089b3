/*
 * Marks one award as earned and swaps the tick image for a two-colour test image, then checks the
 * Awards list, the description that follows the cursor, and which half of the image each row drew.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AwardsTest {
    @Test
    public void awardsTickEarnedBitsAndDescribeTheHighlightedOne() throws Exception {
        GameHarness.startToMenu();
        // Value 2 sets only bit 1, so the test expects the second award ticked and the first not.
        GameHarness.field(TradeScreen.class, "flagBits").setShort(null, (short) 2);
        int[] ticks = new int[28 * 14];
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = i % 28 < 14 ? 0xFF0000 : 0x00FF00;
        }
        GameScreen2.images[4] = new Image2(Image.createRGBImage(ticks, 28, 14, false));
        GameHarness.choose("Awards");
        assertEquals(14, GameHarness.labels().size());
        assertEquals("Explorer", GameHarness.labels().firstElement());
        assertEquals("Champion", GameHarness.labels().lastElement());
        assertEquals("Find one extra.", ((String[]) GameHarness.get(TileMapRenderer.class, "rows"))[0]);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("Find three extras.", ((String[]) GameHarness.get(TileMapRenderer.class, "rows"))[0]);
        MenuOption first = (MenuOption) GameHarness.focus().options.elementAt(0);
        // Both samples use one column, 70 pixels in from the right edge (250 on the 320-wide
        // screen); the second row starts one option height plus gap below the first row at 23.
        int x = GameScreen2.width - 70;
        int y = 23 + first.getHeight() + first.gap;
        GameHarness.waitFor("no tick, then a tick", () -> GameHarness.pixel(x, 23) == 0xFF0000 && GameHarness.pixel(x, y) == 0x00FF00);
    }
}

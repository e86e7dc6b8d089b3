/*
 * Changes music, vibration and units in Options, resets progress, checks the saved record, then
 * repeats a shorter options check from the pause menu of a practice race.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void optionsChangeSaveAndResetFromMainAndPauseMenu() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose("Options");
        MapLoader options = GameHarness.focus();
        assertEquals(Arrays.asList("Music: Off", "Vibration: On", "Units: mph", "Reset game"), GameHarness.labels());
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("Music: //", GameHarness.label(options.selected));
        assertTrue((Integer) GameHarness.get(Music.class, "activeChannel") > 0);
        // Two more rights set flag 1 to 3 and Music's volume to 100.
        GameHarness.press(GameHarness.RIGHT, 2);
        assertEquals(3, GameScreen2.getFlag(1));
        assertEquals(100, GameHarness.get(Music.class, "volume"));
        // At volume 0 play leaves no active channel (-1); volume 3 then restores the level.
        Music.setVolume(0);
        Music.play(0);
        assertEquals("switched off, nothing plays", -1, GameHarness.get(Music.class, "activeChannel"));
        Music.setVolume(3);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, GameScreen2.getFlag(0));
        // Switching units must load a different, non-null image into slot 16.
        Image2 unit = GameScreen2.images[16];
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("Units: km/h", GameHarness.label(options.selected));
        assertTrue(GameScreen2.images[16] != unit && GameScreen2.images[16] != null);

        TradeScreen.stage = 7;
        TradeScreen.unlockedCount = 4;
        GameHarness.choose("Reset game");
        assertEquals("Yes", GameHarness.label(GameHarness.focus().focus));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("options", () -> GameHarness.focus() == options);
        // Reset sets stage to -1, clears unlocks and picks slot 9.
        assertEquals(-1, TradeScreen.stage);
        assertEquals(0, TradeScreen.unlockedCount);
        assertEquals(9, TradeScreen.selectedSlot);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("main menu", () -> GameHarness.focus() == GameScreen2.instance.leftSoftWidget);
        byte[] saved = Platform.readRecord(0);
        // Byte 1 holds the music level 3, byte 5 the stage -1 and byte 7 the unlocked count 0.
        assertArrayEquals(new byte[] {0, 3, 0, 1, 0, -1, 9, 0}, Arrays.copyOf(saved, 8));

        GameHarness.choose("Help");
        GameHarness.choose("Practice");
        GameHarness.waitFor("race", () -> GameScreen2.state == 4);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("pause menu", () -> GameHarness.focus() == GameScreen2.instance.rightSoftWidget);
        GameHarness.choose("Options");
        // The pause menu offers only music and vibration, showing the level 3 and the Off set
        // earlier.
        assertEquals(Arrays.asList("Music: //////", "Vibration: Off"), GameHarness.labels());
        // Left lowers music to 2, and leaving the panel writes it to byte 1 of record 0.
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("pause menu", () -> GameHarness.focus() == GameScreen2.instance.rightSoftWidget);
        assertEquals(2, Platform.readRecord(0)[1]);
    }
}

/*
 * Shares one running game across tests of list keys, value cycling, state saving and progress
 * reset; each test must end back at the main menu, which the after-hook waits for, because the
 * next test starts from there.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.startToMenu();
    }

    /**
     * Fails after the harness's 20-second wait if a test left another panel focused.
     */
    @After
    public void backAtTheMainMenu() {
        GameHarness.waitFor("main menu", () -> GameHarness.focus() == GameScreen2.instance.leftSoftWidget);
    }

    static String selected() {
        return GameHarness.label(GameHarness.focus().selected);
    }

    @Test
    public void listKeysMoveWithinTheListScrollAndActivate() {
        MapLoader menu = GameHarness.focus();
        // Up and left on the first option keep Championship selected, so the list does not wrap at
        // the top.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.LEFT);
        assertEquals("Championship", selected());
        // Ten downs from the first of nine options stop at Exit and scroll the list; eight ups
        // from Exit return to index 0 and scroll back to the top.
        GameHarness.press(GameHarness.DOWN, 10);
        assertEquals("Exit", selected());
        assertTrue(menu.firstVisible > 0);
        GameHarness.press(GameHarness.UP, 8);
        assertEquals("Championship", selected());
        assertEquals(0, menu.firstVisible);
        // Five downs reach Options, and the left soft key opens it as fire would.
        GameHarness.press(GameHarness.DOWN, 5);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals("Music: Off", selected());
        GameHarness.press(GameHarness.BACK);
        GameHarness.waitFor("main menu", () -> GameHarness.focus() == menu);
        GameHarness.choose("Help");
        GameHarness.choose("Upgrades");
        MapLoader page = GameHarness.focus();
        // The Upgrades page scrolls one row per key: two downs give first row 2, one up gives 1.
        GameHarness.press(GameHarness.DOWN, 2);
        assertEquals(2, page.firstVisible);
        GameHarness.press(GameHarness.UP);
        assertEquals(1, page.firstVisible);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("main menu", () -> GameHarness.focus() == menu);
        // Fire on About leaves it, which the after-hook waits for.
        GameHarness.choose("About");
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void multiValueOptionsCycleAndWrap() {
        GameHarness.choose("Options");
        // Left on Off wraps to the last value, //////, and right wraps back; fire steps forward
        // like right, setting flag 1 to 1.
        GameHarness.press(GameHarness.LEFT);
        assertEquals("Music: //////", selected());
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("Music: Off", selected());
        GameHarness.press(GameHarness.FIRE);
        assertEquals("Music: //", selected());
        assertEquals(1, GameScreen2.getFlag(1));
        // Left returns music to Off in the shared game.
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("Vibration: Off", selected());
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("Vibration: On", selected());
        GameHarness.press(GameHarness.BACK);
    }

    @Test
    public void saveRecordRoundTrip() {
        TradeScreen game = (TradeScreen) GameScreen2.instance;
        TradeScreen.stage = 3;
        TradeScreen.unlockedCount = 2;
        GameScreen2.flags[3] = 1;
        byte[] first = new byte[1024];
        StateStream out = new StateStream();
        out.setBuffer(first, 0, first.length);
        game.writeState(out);
        // The state record is 75 bytes; writing again after reading must give the same bytes in a
        // fresh buffer, zero tail included.
        assertEquals(75, out.getLength());
        TradeScreen.stage = 0;
        TradeScreen.unlockedCount = 0;
        GameScreen2.flags[3] = 0;
        StateStream in = new StateStream();
        in.setBuffer(first, 0, out.getLength());
        game.readState(in);
        assertEquals(3, TradeScreen.stage);
        assertEquals(2, TradeScreen.unlockedCount);
        assertEquals(1, GameScreen2.getFlag(3));
        byte[] second = new byte[1024];
        out.setBuffer(second, 0, second.length);
        game.writeState(out);
        assertArrayEquals(first, second);
    }

    @Test
    public void resetProgressGivesTheFirstDriver() {
        GameHarness.choose("Options");
        // The left soft key confirms the reset and back leaves Options; drivers return to slot 9
        // and order 9 to 16.
        GameHarness.choose("Reset game");
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.press(GameHarness.BACK);
        assertEquals(9, TradeScreen.selectedSlot);
        for (int i = 0; i < 8; i++) {
            assertEquals(9 + i, TradeScreen.slotOrder[i]);
        }
        GameHarness.choose("Championship");
        assertTrue(GameHarness.labels().contains("Choose your driver"));
        // Left from the first driver wraps to slot 16 and right wraps back to 9.
        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitFor("last driver", () -> TradeScreen.selectedSlot == 16);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor("first driver", () -> TradeScreen.selectedSlot == 9);
        GameHarness.press(GameHarness.SOFT_RIGHT);
    }
}

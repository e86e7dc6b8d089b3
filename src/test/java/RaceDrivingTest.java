/*
 * Plays one single race end to end through the game harness: it goes from the main menu to a race
 * on Easy, waits until the player's racer is under control, and drives it by holding and releasing
 * keys. Along the way it checks a clash between two separate racers, boosting, steering, skid
 * marks, a wall crash and recovery, braking and being overtaken. It ends by pausing, resuming,
 * pausing again and quitting through the confirmation back to the main menu. The helpers fetch the
 * player again on every call and pace every key event with a sleep.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceDrivingTest {
    /**
     * Reads the racer from the screen's private field by name on each call, so polls always see
     * the screen's current value.
     */
    static Racer player() {
        return (Racer) GameHarness.get(RaceScreen.instance, "player");
    }

    /**
     * Presses without releasing; with 0 ms the key stays held while the later waits poll, until
     * up() sends the release.
     */
    static void down(int key, int ms) {
        GameScreen2.instance.keyPressed(key);
        GameHarness.sleep(ms);
    }

    /**
     * The fixed 100 ms pause after the release lets the game see it before the next step.
     */
    static void up(int key) {
        GameScreen2.instance.keyReleased(key);
        GameHarness.sleep(100);
    }

    @Test
    public void thePlayerDrivesCrashesIsOvertakenAndQuitsFromThePauseMenu() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose("Single race");
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("track choice", () -> GameHarness.focus().focus != null);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.choose("Easy");
        // All four conditions are polled together, so the driving steps start only once the
        // harness reports control handed over.
        GameHarness.waitFor("control handed over", () -> GameScreen2.state == 4 && player() != null
                && (Integer) GameHarness.get(RaceScreen.class, "phase") == 1 && player().getState() == 0);
        int rank = RaceScreen.playerRank;
        assertTrue(rank == 2 || rank == 3);
        // These two racers are built apart from the race: same heading 12, placed 8 apart in y,
        // with b faster. The clash turns them apart to headings 13 and 11 and leaves a's speed at
        // 500; both are released afterwards.
        Racer a = new Racer((short) 5, (byte) 0, 1);
        Racer b = new Racer((short) 5, (byte) 0, 1);
        a.setPosition(100, 100);
        a.setHeading(12);
        a.speed = 500;
        b.setPosition(100, 92);
        b.setHeading(12);
        b.speed = 800;
        assertTrue(a.clashWith(b));
        assertEquals("side by side, the two turn apart", 13, GameHarness.get(a, "heading"));
        assertEquals(11, GameHarness.get(b, "heading"));
        assertEquals(500, a.speed);
        a.release();
        b.release();

        GameHarness.waitFor("cruising", () -> player().speed == RaceScreen.maxSpeed);
        // UP stays held while speed is polled for up to 5 s; boosting must also take energy below
        // the 25600 it starts from.
        down(GameHarness.UP, 0);
        GameHarness.waitFor("boost", () -> player().speed > RaceScreen.maxSpeed, 5000);
        assertTrue("boost drains energy", player().energy < 25600);
        up(GameHarness.UP);
        int sector = player().sector;
        // A single tap of LEFT lowers the sector number.
        GameHarness.press(GameHarness.LEFT);
        assertTrue("steer", player().sector < sector);
        // Holding LEFT raises the held-key count and starts the skid sprite; it stays held until
        // the racer hits the wall (state 13).
        down(GameHarness.LEFT, 0);
        GameHarness.waitFor("a held key turns harder, with skid marks", () -> GameScreen.heldKeys > 0
                && ((Actor[]) GameHarness.get(RaceScreen.instance, "trailLeft"))[1].sprite.isRunning(), 3000);
        GameHarness.waitFor("crash into the wall", () -> player().getState() == 13, 8000);
        up(GameHarness.LEFT);
        GameHarness.waitFor("back on the track", () -> player().getState() == 0, 10000);
        // After recovery the racer must be back with y strictly between 112 and 240.
        assertTrue(player().getY() > 112 && player().getY() < 240);
        // DOWN is held for 1.5 s, enough to bring speed to 400 or lower.
        down(GameHarness.DOWN, 1500);
        assertTrue("brake", player().speed <= 400);
        up(GameHarness.DOWN);
        // The starting rank was captured before driving; a higher number means the player was
        // passed.
        GameHarness.waitFor("overtaken", () -> RaceScreen.playerRank > rank, 30000);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("pause menu", () -> GameHarness.focus() == GameScreen2.instance.rightSoftWidget);
        assertTrue(GameHarness.labels().containsAll(java.util.Arrays.asList("Resume", "Restart race", "Options", "Help",
                "Quit race")));
        GameHarness.choose("Resume");
        GameHarness.waitFor("racing again", () -> GameScreen2.state == 4);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("pause menu", () -> GameHarness.focus() == GameScreen2.instance.rightSoftWidget);
        GameHarness.choose("Quit race");
        GameHarness.waitFor("confirmation", () -> GameHarness.labels().contains("Quit the race?"));
        // SOFT_LEFT answers the quit prompt; the main menu must then have no scene left.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("main menu", () -> GameHarness.focus() == GameScreen2.instance.leftSoftWidget);
        assertNull(GameScreen2.scene);
    }
}

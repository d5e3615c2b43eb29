/*
 * Checks that pausing stops the game clock and that each pause item works. Settings first turns
 * sound on and vibration off, and the pause menu's Sound and Vibration labels (items 2 and 3) must
 * show that. The clock must stand still while paused and run again after Continue. Toggling in the
 * pause menu flips the flags and relabels the items, and the menu stays open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    private static long gameTime() throws Exception {
        return ((Long) Phone.read(GameScreen.class, "gameTime")).longValue();
    }

    private static String[] labels() throws Exception {
        // The pause menu is menus[1]; its labels array is read by reflection.
        return (String[]) Phone.read(GameScreen.menus[1], "labels");
    }

    @Test
    public void pauseStopsTimeAndItsItemsWork() throws Exception {
        Phone.startToMenu();
        // No to the sound question, then sound on and vibration off in Settings: the pause menu shows both.
        Phone.choose(4);
        Phone.opened(false);
        Phone.press(Phone.FIRE, "sound on", () -> Boolean.TRUE.equals(Phone.read(GameScreen.class, "soundOn")));
        Phone.press(Phone.DOWN, "cursor on vibration", () -> Phone.selected(GameScreen.menus[2]) == 1);
        Phone.press(Phone.FIRE, "vibration off", () -> Boolean.FALSE.equals(Phone.read(GameScreen.class, "vibrateOn")));
        Phone.press(Phone.SOFT_RIGHT, "box closed", () -> GameScreen.dialog == null);
        // Gives the main menu's carousel time to settle after the box closes.
        Thread.sleep(450);
        Phone.fight();
        Phone.pause(0);
        assertArrayEquals(new String[] { "Звук вкл", "Вибрация выкл" }, new String[] { labels()[2], labels()[3] });
        // gameTime must not move across 300 ms of pause.
        long stopped = gameTime();
        Thread.sleep(300);
        assertEquals(stopped, gameTime());
        // Continue, Main menu, Sound, Vibration.
        Phone.press(Phone.FIRE, "time runs again", () -> gameTime() > stopped + 200);

        Phone.pause(2);
        Phone.press(Phone.FIRE, "sound off", () -> Boolean.FALSE.equals(Phone.read(GameScreen.class, "soundOn")));
        assertEquals("Звук выкл", labels()[2]);
        Phone.press(Phone.DOWN, "cursor on vibration", () -> Phone.selected(GameScreen.menus[1]) == 3);
        Phone.press(Phone.FIRE, "vibration on", () -> Boolean.TRUE.equals(Phone.read(GameScreen.class, "vibrateOn")));
        assertEquals("Вибрация вкл", labels()[3]);
        // Status 3: toggling leaves the pause menu open.
        assertEquals(3, GameScreen.menuDialog.getStatus());
    }
}

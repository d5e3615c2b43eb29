import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    private static long gameTime() throws Exception {
        return ((Long) Phone.read(GameScreen.class, "gameTime")).longValue();
    }

    private static String[] labels() throws Exception {
        return (String[]) Phone.read(GameScreen.actors[1], "labels");
    }

    @Test
    public void pauseStopsTimeAndItsItemsWork() throws Exception {
        Phone.startToMenu();
        Phone.choose(0);
        Phone.opened(false);
        Phone.press(Phone.SOFT_RIGHT, "fight loading", () -> Phone.screen() == 6);
        Phone.waitFor("fight", 6000, () -> Phone.screen() == 5);
        Phone.press(Phone.SOFT_LEFT, "pause", () -> GameScreen.menuDialog.getStatus() != 1);
        Phone.opened(true);
        // No to the sound question at the start shows here too.
        assertEquals("Звук выкл", labels()[2]);
        long stopped = gameTime();
        Thread.sleep(300);
        assertEquals(stopped, gameTime());
        // Continue, Main menu, Sound, Vibration.
        Phone.press(Phone.FIRE, "time runs again", () -> gameTime() > stopped + 200);

        Phone.press(Phone.SOFT_LEFT, "pause", () -> GameScreen.menuDialog.getStatus() != 1);
        Phone.opened(true);
        Phone.press(Phone.DOWN, "cursor on Main menu", () -> Phone.selected(GameScreen.actors[1]) == 1);
        Phone.press(Phone.DOWN, "cursor on Sound", () -> Phone.selected(GameScreen.actors[1]) == 2);
        Phone.press(Phone.FIRE, "sound on", () -> Boolean.TRUE.equals(Phone.read(GameScreen.class, "soundOn")));
        assertEquals("Звук вкл", labels()[2]);
        Phone.press(Phone.DOWN, "cursor on Vibration", () -> Phone.selected(GameScreen.actors[1]) == 3);
        Phone.press(Phone.FIRE, "vibration off", () -> Boolean.FALSE.equals(Phone.read(GameScreen.class, "vibrateOn")));
        assertEquals("Вибрация выкл", labels()[3]);
        assertEquals(3, GameScreen.menuDialog.getStatus());
    }
}

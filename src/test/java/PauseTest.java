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
        Phone.fight();
        Phone.pause(0);
        // No to the sound question at the start shows here too.
        assertEquals("Звук выкл", labels()[2]);
        long stopped = gameTime();
        Thread.sleep(300);
        assertEquals(stopped, gameTime());
        // Continue, Main menu, Sound, Vibration.
        Phone.press(Phone.FIRE, "time runs again", () -> gameTime() > stopped + 200);

        Phone.pause(2);
        Phone.press(Phone.FIRE, "sound on", () -> Boolean.TRUE.equals(Phone.read(GameScreen.class, "soundOn")));
        assertEquals("Звук вкл", labels()[2]);
        Phone.press(Phone.DOWN, "cursor on vibration", () -> Phone.selected(GameScreen.actors[1]) == 3);
        Phone.press(Phone.FIRE, "vibration off", () -> Boolean.FALSE.equals(Phone.read(GameScreen.class, "vibrateOn")));
        assertEquals("Вибрация выкл", labels()[3]);
        assertEquals(3, GameScreen.menuDialog.getStatus());
    }
}

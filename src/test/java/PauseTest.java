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
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("fight", 6000, () -> Phone.screen() == 5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.opened(true);
        long stopped = gameTime();
        Thread.sleep(300);
        assertEquals(stopped, gameTime());
        // Continue, Main menu, Sound, Vibration.
        Phone.press(Phone.FIRE);
        Phone.waitFor("time runs again", 2000, () -> gameTime() > stopped + 200);

        Phone.press(Phone.SOFT_LEFT);
        Phone.opened(true);
        Phone.press(Phone.DOWN);
        Thread.sleep(200);
        Phone.press(Phone.DOWN);
        Thread.sleep(200);
        Phone.press(Phone.FIRE);
        Phone.waitFor("sound on", 1000, () -> Boolean.TRUE.equals(Phone.read(GameScreen.class, "soundOn")));
        assertEquals("Звук вкл", labels()[2]);
        Phone.press(Phone.DOWN);
        Thread.sleep(200);
        Phone.press(Phone.FIRE);
        Phone.waitFor("vibration off", 1000, () -> Boolean.FALSE.equals(Phone.read(GameScreen.class, "vibrateOn")));
        assertEquals("Вибрация выкл", labels()[3]);
        assertEquals(3, GameScreen.menuDialog.getStatus());
    }
}

/*
 * Starts the phone and checks the start sequence. Screen 1 must show the logo colour at the centre
 * pixel and still be showing 1.5 s later, then screen 2 must show a black pixel near the top.
 * Screen 7 must show text. The cursor of menus[3] starts on 1 and moves between 1 and 2, and
 * picking 2 reaches the main menu with sound off.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenLoadingThenTheSoundQuestion() throws Exception {
        Phone.start();
        Phone.waitFor("logo", 3000, () -> Phone.screen() == 1);
        Phone.waitFor("logo drawn", 1000, () -> Phone.pixel(120, 160) == 0x3a9a4a);
        // This checks that the logo stays up at least 1.5 s after it is first drawn.
        Thread.sleep(1500);
        assertEquals(1, Phone.screen());
        Phone.waitFor("loading", 2000, () -> Phone.screen() == 2);
        Phone.waitFor("loading screen drawn", 1000, () -> Phone.pixel(120, 40) == 0);
        Phone.waitFor("sound question", 5000, () -> Phone.screen() == 7);
        // More than 20 dark pixels in the 240 by 30 band starting at y 100 are taken as proof that
        // the question was drawn.
        Phone.waitFor("question text drawn", 1000, () -> Phone.darkPixels(0, 100, 240, 30) > 20);
        assertEquals(1, GameScreen.menus[3].getValue());
        Phone.press(Phone.DOWN, "cursor on no", () -> GameScreen.menus[3].getValue() == 2);
        Phone.press(Phone.UP, "cursor on yes", () -> GameScreen.menus[3].getValue() == 1);
        Phone.press(Phone.DOWN, "cursor on no", () -> GameScreen.menus[3].getValue() == 2);
        Phone.press(Phone.FIRE, "main menu", () -> Phone.screen() == 4);
        assertEquals(Boolean.FALSE, Phone.read(GameScreen.class, "soundOn"));
    }
}

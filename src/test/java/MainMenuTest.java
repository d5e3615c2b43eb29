/*
 * Checks that the main menu's carousel turns both ways and wraps. The item values follow the label
 * order 0, 2, 4, 3, 5, and value 1 never comes up here.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    private static void turn(int key, final int expected) throws Exception {
        Phone.press(key, "menu item " + expected, () -> GameScreen.menus[0].getValue() == expected);
        // The wait lets the carousel finish turning, so the next key is not lost during the
        // animation.
        Thread.sleep(450);
    }

    @Test
    public void carouselOverTheCoverWrapsBothWays() throws Exception {
        Phone.start();
        Phone.waitFor("sound question", 8000, () -> Phone.screen() == 7);
        // SOFT_LEFT also answers the sound question and leads to the menu.
        Phone.press(Phone.SOFT_LEFT, "main menu", () -> Phone.screen() == 4);
        Phone.waitFor("cover drawn", 1000, () -> Phone.pixel(120, 100) == 0xf0e6c8);
        // New game, Tutorial, Settings, Help, Exit: the label stands on the carousel's panel.
        assertEquals(0, GameScreen.menus[0].getValue());
        Phone.waitFor("label drawn", 1000, () -> Phone.darkPixels(20, 272, 200, 30) > 20);
        // LEFT from New game (0) wraps to Exit (5).
        turn(Phone.LEFT, 5);
        turn(Phone.RIGHT, 0);
        turn(Phone.RIGHT, 2);
        turn(Phone.RIGHT, 4);
        turn(Phone.RIGHT, 3);
        turn(Phone.RIGHT, 5);
        // RIGHT from Exit (5) wraps back to New game (0).
        turn(Phone.RIGHT, 0);
    }
}

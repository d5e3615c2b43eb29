/*
 * Checks the timer and the round bell. The helper moves roundStart so a 120-second round ends
 * soon. The test then watches the timer blink and checks that the bell leads to round 1's card.
 * Ending the round numbered 2 loses the fight, and SOFT_RIGHT restarts the enemy from round 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundsTest {
    /**
     * Moves roundStart back so the round ends in millis; gameTime 30000 and millis 5000 give
     * roundStart -85000, so 115000 ms of 120000 have run.
     */
    private static void endRoundIn(long millis) throws Exception {
        long gameTime = ((Long) Phone.read(GameScreen.class, "gameTime")).longValue();
        Phone.write("roundStart", Long.valueOf(gameTime - 120000 + millis));
    }

    @Test
    public void theBellEndsEachRoundAndThreeAreAFightLost() throws Exception {
        Phone.startToMenu();
        Phone.fight();
        Phone.fixRandom(99);
        // In its last ten seconds the timer blinks.
        endRoundIn(5000);
        boolean shown = false;
        boolean hidden = false;
        // Forty samples 25 ms apart span about a second, long enough to see the timer both drawn
        // and blanked.
        for (int i = 0; i < 40; ++i, Thread.sleep(25)) {
            int dark = Phone.darkPixels(96, 2, 48, 14);
            shown |= dark > 20;
            hidden |= dark == 0;
        }
        assertTrue(shown && hidden);
        Phone.waitFor("bell", 6000, () -> Phone.action() == 13);
        Phone.waitFor("second round card", 5000, () -> Phone.action() == 8);
        assertEquals(1, Phone.number("round"));

        Phone.waitFor("countdown", 12000, () -> Phone.action() == 12);
        Phone.press(Phone.FIRE, "play", () -> Phone.action() == 0);
        // With round set to 2, the third round in 0-based counting, its bell ends the fight as
        // lost (action 19).
        Phone.write("round", Integer.valueOf(2));
        endRoundIn(500);
        Phone.waitFor("fight lost", 6000, () -> Phone.action() == 19);
        Phone.opened(false);
        Phone.press(Phone.SOFT_RIGHT, "same enemy from round one", () -> Phone.action() == 8);
        assertEquals(0, Phone.number("round"));
    }
}

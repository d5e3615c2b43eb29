/*
 * Checks the knockdown path: a fixed random makes the enemy attack, and strength 1 lets one hit
 * knock the player down. The balance game brings the player back up. With phase forced on, the
 * next knockdown loses the fight and the same enemy starts again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KnockdownTest {
    @Test
    public void knockedDownTheBalanceGameGetsYouUpUntilTheFourthTime() throws Exception {
        Phone.startToMenu();
        Phone.fight();
        // The enemy attacks whenever it may; one more hit knocks the player down.
        Phone.fixRandom(0);
        Phone.write("strength", Integer.valueOf(1));
        Phone.waitFor("knocked down", 10000, () -> Phone.action() == 10);
        Phone.waitFor("balance game", 3000, () -> Phone.action() == 9);
        Phone.balance();
        Phone.waitFor("up again", 1000, () -> Phone.action() == 12);
        // Getting up through the balance game sets strength to 75.
        assertEquals(75, Phone.number("strength"));
        Phone.waitFor("play", 5000, () -> Phone.action() == 0);

        // With phase at 3, the next knockdown leads to a lost fight (action 19), not to the
        // balance game.
        Phone.write("phase", Integer.valueOf(3));
        Phone.write("strength", Integer.valueOf(1));
        Phone.waitFor("fight lost", 10000, () -> Phone.action() == 19);
        Phone.opened(false);
        // SOFT_LEFT in the lost-fight box restarts the same enemy from round 0.
        Phone.press(Phone.SOFT_LEFT, "same enemy again", () -> Phone.action() == 8);
        assertEquals(0, Phone.number("round"));
        assertEquals("enemyPoet.png", Phone.read(GameScreen.class, "imageFile"));
    }
}

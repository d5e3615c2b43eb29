/*
 * Checks that emptying the enemy's gauge sends it down, and that a winning recovery roll brings it
 * back with 75 gauge.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecoveryTest {
    @Test
    public void anEmptyGaugeSendsTheEnemyDownAndItsRollBringsItBack() throws Exception {
        Phone.startToMenu();
        Phone.fight();
        // Poet's recovery roll always wins; no blocks, no attacks.
        Phone.fixRandom(99);
        // Gauge 5 is emptied by one landed punch of 5, so the enemy goes down (action 11).
        Phone.write("gauge", Integer.valueOf(5));
        Phone.press(Phone.LEFT, "enemy down", () -> Phone.action() == 11);
        // The marker must pass at least once before the enemy can get up.
        Phone.waitFor("the marker's passes", 5000, () -> Phone.number("misses") > 0);
        Phone.waitFor("back up: countdown", 15000, () -> Phone.action() == 12);
        assertEquals(75, Phone.number("gauge"));
        Phone.waitFor("play", 5000, () -> Phone.action() == 0);
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {
    @Test
    public void punchesLandOrAreBlockedAndTheEnemyHitsBack() throws Exception {
        Phone.startToMenu();
        Phone.fight();
        // The enemy neither blocks nor attacks: both punches land, high and low.
        Phone.fixRandom(99);
        // Each landed punch takes 5 from the gauge (100 to 95 to 90) and adds 7 to progress.
        Phone.press(Phone.LEFT, "hit lands", () -> Phone.number("gauge") == 95);
        Phone.waitFor("progress rises", 2000, () -> Phone.number("progress") == 7);
        Phone.waitFor("back to guard", 2000, () -> Phone.action() == 0);
        Phone.press(Phone.DOWN, "low side", () -> Phone.number("side") == 2);
        Phone.press(Phone.RIGHT, "low hit lands", () -> Phone.number("gauge") == 90);
        // moveType 1 marks the enemy back on guard.
        Phone.waitFor("back to guard", 2000, () -> Phone.action() == 0 && Phone.number("moveType") == 1);

        // Now it blocks, and answers a blocked punch with a counter that costs full damage (5).
        Phone.fixRandom(0);
        // moveType 11 is the enemy's block. A blocked punch leaves the gauge at 90.
        Phone.press(Phone.LEFT, "enemy blocks", () -> Phone.number("moveType") == 11);
        Phone.waitFor("counter lands", 3000, () -> Phone.number("strength") == 95);
        assertEquals(90, Phone.number("gauge"));
        Phone.waitFor("back to guard", 3000, () -> Phone.action() == 0 && Phone.number("moveType") == 1);

        // Held on the side it attacks, a block takes a third: 5 / 3 = 1.
        Phone.press(Phone.UP, "high side", () -> Phone.number("side") == 1);
        // Holding FIRE keeps the player blocking (action 1) until it is released.
        Phone.hold(Phone.FIRE);
        Phone.waitFor("blocking", 1000, () -> Phone.action() == 1);
        // moveType 5 is the enemy's high attack, on the side being blocked.
        Phone.waitFor("high attack", 8000, () -> Phone.number("moveType") == 5);
        Phone.waitFor("attack over", 3000, () -> Phone.number("moveType") == 1);
        assertEquals(94, Phone.number("strength"));
        Phone.release(Phone.FIRE);
        Phone.waitFor("back to guard", 2000, () -> Phone.action() == 0);
    }
}

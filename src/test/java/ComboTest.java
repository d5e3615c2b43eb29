/*
 * Drives one fight through the Phone helpers: four punches raise progress to 28, then the right
 * soft key starts a combo that must halve timeScale while it runs, restore it to 100, spend all
 * progress and leave gauge at 80 or 70.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class ComboTest {
    @Test
    public void comboNeedsAQuarterOfProgressThenPlaysAtHalfSpeed() throws Exception {
        Phone.startToMenu();
        Phone.fight();
        Phone.fixRandom(99);
        Phone.press(Phone.SOFT_RIGHT);
        Thread.sleep(200);
        // The right soft key with no progress yet must not start an action.
        assertEquals(0, Phone.action());
        for (int i = 0; i < 4; ++i) {
            Phone.waitFor("guard", 3000, () -> Phone.action() == 0);
            Phone.press(Phone.LEFT, "punch", () -> Phone.action() == 2);
        }
        Phone.waitFor("a quarter of progress", 3000, () -> Phone.number("progress") == 28 && Phone.action() == 0);
        // Seeding the generator that GfxUtil.random draws from makes the combo's random outcomes
        // repeat from run to run.
        GfxUtil.rng = new Random(3);
        Phone.press(Phone.SOFT_RIGHT, "combo", () -> Phone.action() == 7);
        assertEquals(50, Phone.number("timeScale"));
        // 2 + 4 * 28 % = 3 hits: the enemy turns the first into its special block and the combo ends
        // there, or the other two land for 5 gauge each.
        Phone.waitFor("combo over", 8000, () -> Phone.action() == 0);
        assertEquals(100, Phone.number("timeScale"));
        Phone.waitFor("progress spent", 3000, () -> Phone.number("progress") == 0);
        int gauge = Phone.number("gauge");
        assertEquals("gauge " + gauge, true, gauge == 80 || gauge == 70);
    }
}

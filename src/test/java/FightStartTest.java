import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FightStartTest {
    @Test
    public void introRoundCardCountdownThenPlayWithTheHud() throws Exception {
        Phone.startToMenu();
        Phone.choose(0);
        Phone.opened(false);
        // SOFT_RIGHT answers no to the tutorial question. Screen 6 is the fight loading.
        Phone.press(Phone.SOFT_RIGHT, "fight loading", () -> Phone.screen() == 6);
        Phone.waitFor("intro", 6000, () -> Phone.screen() == 5 && Phone.action() == 15);
        // The first opponent's intro card on black.
        Phone.waitFor("intro drawn", 2000, () -> Phone.pixel(120, 160) == Phone.pixel(30, 110) && Phone.pixel(5, 5) == 0);
        Phone.waitFor("round card", 4000, () -> Phone.action() == 8);
        Phone.waitFor("countdown", 8000, () -> Phone.action() == 12);
        // FIRE during the countdown goes straight to the bell (action 14).
        Phone.press(Phone.FIRE, "fight bell", () -> Phone.action() == 14);
        Phone.waitFor("play", 2000, () -> Phone.action() == 0);
        // Health bar, gauge bar, both names, the timer, and the board with its labels.
        Phone.waitFor("health bar", 1000, () -> Phone.pixel(10, 24) == 0xe04040 && Phone.pixel(230, 24) == 0xe04040);
        Phone.waitFor("names", 1000, () -> Phone.darkPixels(2, 2, 90, 14) > 20 && Phone.darkPixels(148, 2, 90, 14) > 20);
        Phone.waitFor("timer", 1000, () -> Phone.darkPixels(96, 2, 48, 14) > 20);
        Phone.waitFor("board labels", 1000, () -> Phone.darkPixels(28, 302, 64, 16) > 20);
        // The first of the progress bar's four marks, unlit.
        Phone.waitFor("progress marks", 1000, () -> Phone.pixel(86, 288) == 0x808080);
        // Strength and gauge both start full at 100.
        assertEquals(100, Phone.number("strength"));
        assertEquals(100, Phone.number("gauge"));
    }
}

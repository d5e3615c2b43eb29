/*
 * Runs the tutorial from the main menu and checks each lesson in order: the punch, the low punch,
 * the high block, the combo and the balance game, then the closing text. The lesson helper waits
 * for a stage's dialog and dismisses it. The punchThrough helper keeps punching from guard until
 * the stage number changes. At the end the tutorial flag is cleared and the main menu is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Random;

import org.junit.Test;

public class TutorialTest {
    /** Waits for the stage's text and closes it with the left soft key. */
    private static void lesson(final int stage) throws Exception {
        // The dialog must be present as well as the stage number, since the stage can change
        // before its text appears.
        Phone.waitFor("lesson " + stage, 10000, () -> GameScreen.stage == stage && GameScreen.dialog != null);
        Phone.opened(false);
        assertEquals(2, GameScreen.dialog.getKind());
        Phone.press(Phone.SOFT_LEFT, "lesson closed", () -> GameScreen.dialog == null || GameScreen.dialog.getStatus() == 1);
        // Play resumes only when paused is false, so the moves that follow are not lost.
        Phone.waitFor("play on", 15000, () -> !((Boolean) Phone.read(GameScreen.class, "paused")).booleanValue());
    }

    /** Punches with the left hand until the enemy's gauge is empty and the next lesson comes. */
    private static void punchThrough(final int stage) throws Exception {
        // The stage is checked again after every punch, and the wait also ends on a stage change,
        // so the final punch does not leave the loop waiting for a guard that never comes.
        while (GameScreen.stage == stage) {
            Phone.waitFor("guard", 5000, () -> Phone.action() == 0 || GameScreen.stage != stage);
            Phone.press(Phone.LEFT);
            Thread.sleep(150);
        }
    }

    @Test
    public void yesToTheTutorialTeachesEachMoveAndEndsInTheMenu() throws Exception {
        Phone.startToMenu();
        // A fixed seed makes the enemy's random choices repeat on every run.
        GfxUtil.rng = new Random(5);
        Phone.choose(0);
        Phone.opened(false);
        Phone.press(Phone.SOFT_LEFT, "tutorial loading", () -> Phone.screen() == 6);
        assertEquals(true, GameScreen.tutorial);
        lesson(0);
        punchThrough(0);
        lesson(1);
        // High punches do not count here.
        Phone.waitFor("guard", 5000, () -> Phone.action() == 0);
        Phone.press(Phone.LEFT);
        assertEquals(40, Phone.number("gauge"));
        // Side 2 is the low side, where punches lower the gauge.
        Phone.press(Phone.DOWN, "low side", () -> Phone.number("side") == 2);
        punchThrough(1);
        lesson(2);
        Phone.waitFor("guard", 5000, () -> Phone.action() == 0);
        Phone.press(Phone.UP, "high side", () -> Phone.number("side") == 1);
        // Block until a high attack has been blocked.
        while (GameScreen.stage == 2) {
            // Fire is held through one attack: the first wait ends when moveType leaves 1, and the
            // second ends when it returns to 1. If the lesson passes first, the second wait
            // returns at once.
            Phone.hold(Phone.FIRE);
            Phone.waitFor("attack or lesson passed", 15000,
                    () -> GameScreen.stage != 2 || Phone.number("moveType") != 1);
            Phone.waitFor("attack over", 3000, () -> Phone.number("moveType") == 1);
            Phone.release(Phone.FIRE);
        }
        lesson(3);
        Phone.waitFor("guard", 3000, () -> Phone.action() == 0);
        // The wait accepts either the combo action 7 or an already reached stage 4, since the
        // combo may end the lesson before it is seen.
        Phone.press(Phone.SOFT_RIGHT, "combo", () -> Phone.action() == 7 || GameScreen.stage == 4);
        lesson(4);
        Phone.waitFor("balance game", 3000, () -> Phone.action() == 9);
        Phone.balance();
        // Stage 40 carries the closing text after the balance game.
        lesson(40);
        Phone.waitFor("main menu", 3000, () -> Phone.screen() == 4);
        assertFalse(GameScreen.tutorial);
    }
}

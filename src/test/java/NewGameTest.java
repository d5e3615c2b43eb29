/*
 * Checks that answering no to the tutorial starts the fight without a tutorial. Back in the main
 * menu, New game loads the fight again with no box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void noToTheTutorialStartsTheFightAndIsNotAskedAgain() throws Exception {
        Phone.startToMenu();
        Phone.choose(0);
        Phone.opened(false);
        assertEquals(3, GameScreen.dialog.getKind());
        // SOFT_RIGHT answers no in the kind-3 tutorial box.
        Phone.press(Phone.SOFT_RIGHT, "fight loading", () -> Phone.screen() == 6);
        assertFalse(GameScreen.tutorial);
        Phone.waitFor("fight", 5000, () -> Phone.screen() == 5);
        // Pause item 1 is Main menu.
        Phone.pause(1);
        Phone.press(Phone.FIRE, "main menu", () -> Phone.screen() == 4);
        // Choosing waits for the pause menu to finish closing, so the carousel takes the next
        // keys.
        Phone.waitFor("pause menu closed", 2000, () -> GameScreen.menuDialog.getStatus() == 1);
        Phone.choose(0);
        Phone.waitFor("fight loading", 2000, () -> Phone.screen() == 6);
        // The question was answered, so no box is open this time.
        assertNull(GameScreen.dialog);
    }
}

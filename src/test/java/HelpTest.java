/*
 * Opens Help from the main menu twice and closes it once with each soft key, checking that its
 * text is drawn each time.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpTextClosesWithEitherSoftKey() throws Exception {
        Phone.startToMenu();
        int[] keys = { Phone.SOFT_LEFT, Phone.SOFT_RIGHT };
        // The same Help box (kind 3) is reopened for each key, so either soft key must leave
        // GameScreen.dialog null.
        for (int i = 0; i < keys.length; ++i) {
            Phone.choose(3);
            Phone.opened(false);
            assertEquals(3, GameScreen.dialog.getKind());
            Phone.waitFor("help text drawn", 1000, () -> Phone.darkPixels(0, 60, 240, 40) > 100);
            Phone.press(keys[i], "box closed", () -> GameScreen.dialog == null);
        }
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void yesToTheTutorialStartsIt() throws Exception {
        Phone.startToMenu();
        Phone.choose(0);
        Phone.opened(false);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("tutorial loading", 2000, () -> Phone.screen() == 6);
        assertEquals(true, GameScreen.restarting);
        Phone.waitFor("first lesson", 6000, () -> Phone.screen() == 5 && GameScreen.dialog != null);
        Phone.opened(false);
        assertEquals(0, GameScreen.stage);
        assertEquals(2, GameScreen.dialog.getKind());
    }
}

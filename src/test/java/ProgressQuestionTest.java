/*
 * Checks that New game asks first when a fight is saved partway. The test writes a record with the
 * third enemy reached and restarts. SOFT_RIGHT in the box keeps the saved level and returns to the
 * menu. SOFT_LEFT starts over from the first enemy.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ProgressQuestionTest {
    @Test
    public void newGameOverASavedFightAsksFirst() throws Exception {
        Phone.startToMenu();
        // Exit closes the MIDlet, so the record store exists to be edited.
        Phone.choose(5);
        Phone.waitFor("MIDlet closed", 3000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet));
        RecordStore store = RecordStore.openRecordStore("db_nvka_save", false);
        // Sound off, vibration on, enemy index 2, tutorial question answered.
        store.setRecord(1, new byte[] { 0, 1, 2, 1 }, 0, 4);
        store.closeRecordStore();
        Phone.restart();
        Phone.waitFor("sound question", 8000, () -> Phone.screen() == 7);
        Phone.press(Phone.DOWN, "cursor on no", () -> GameScreen.menus[3].getValue() == 2);
        Phone.press(Phone.FIRE, "main menu", () -> Phone.screen() == 4);
        Phone.choose(0);
        Phone.opened(false);
        // SOFT_RIGHT closes the box without starting a fight.
        Phone.press(Phone.SOFT_RIGHT, "back in the menu", () -> GameScreen.dialog == null);
        assertEquals(4, Phone.screen());
        // The saved index is kept as it was.
        assertEquals(Byte.valueOf((byte) 2), Phone.read(GameScreen.class, "levelIndex"));
        Phone.choose(0);
        Phone.opened(false);
        // SOFT_LEFT resets levelIndex to 0 and loads the first fight.
        Phone.press(Phone.SOFT_LEFT, "first fight loading", () -> Phone.screen() == 6);
        assertEquals(Byte.valueOf((byte) 0), Phone.read(GameScreen.class, "levelIndex"));
    }
}

/*
 * Checks that the settings record written on exit is the one read at the next start. The test
 * answers the sound question with FIRE, turns the carousel left to Exit and leaves. It then finds
 * one record, overwrites it with other values and restarts the MIDlet. The new settings must show
 * in the game's fields and in the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitWritesTheSettingsRecordThatTheNextStartReads() throws Exception {
        Phone.start();
        Phone.waitFor("sound question", 8000, () -> Phone.screen() == 7);
        Phone.press(Phone.FIRE, "main menu", () -> Phone.screen() == 4);
        Phone.press(Phone.LEFT, "Exit selected", () -> GameScreen.menus[0].getValue() == 5);
        // The carousel turns for a while after the key; this wait lets it settle before FIRE.
        Thread.sleep(450);
        Phone.press(Phone.FIRE, "MIDlet closed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet));
        // Layout: sound, vibration, opponent reached, tutorial question answered.
        RecordStore store = RecordStore.openRecordStore("db_nvka_save", false);
        assertEquals(1, store.getNumRecords());
        // FIRE on the sound question turned sound on, so the first byte is 1.
        assertArrayEquals(new byte[] { 1, 1, 0, 0 }, store.enumerateRecords(null, null, false).nextRecord());
        // Sound off, vibration off, the third opponent reached (index 2), question answered: read
        // back after the restart.
        store.setRecord(1, new byte[] { 0, 0, 2, 1 }, 0, 4);
        store.closeRecordStore();

        Phone.restart();
        Phone.waitFor("sound question", 8000, () -> Phone.screen() == 7);
        // Both flags follow bytes 0 and 1 of the edited record, not the defaults.
        assertFalse((Boolean) Phone.read(GameScreen.class, "soundOn"));
        assertFalse((Boolean) Phone.read(GameScreen.class, "vibrateOn"));
        Phone.press(Phone.FIRE, "main menu", () -> Phone.screen() == 4);
        // A fight saved partway puts Continue first.
        assertEquals(1, GameScreen.menus[0].getValue());
    }
}

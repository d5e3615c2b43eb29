/*
 * Checks the Settings box and how its settings are saved. FIRE toggles sound and SOFT_LEFT toggles
 * vibration, each relabelling its item. Closing the box hands keys back to the carousel. Exit
 * writes the record, and after a restart the box shows the saved values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest {
    private static String[] labels() throws Exception {
        // The Settings list is menus[2]; its labels show each setting's state.
        return (String[]) Phone.read(GameScreen.menus[2], "labels");
    }

    @Test
    public void settingsToggleTheirLabelsAndAreSavedOnExit() throws Exception {
        Phone.startToMenu();
        Phone.choose(4);
        // Keys wait while the box opens.
        Phone.press(Phone.FIRE);
        Phone.opened(false);
        // The Settings box is kind 4.
        assertEquals(4, GameScreen.dialog.getKind());
        assertArrayEquals(new String[] { "Звук выкл", "Вибрация вкл" }, labels());
        Phone.press(Phone.FIRE, "sound on", () -> labels()[0].equals("Звук вкл"));
        Phone.press(Phone.DOWN, "cursor on Vibration", () -> Phone.selected(GameScreen.menus[2]) == 1);
        // SOFT_LEFT toggles the item under the cursor, as FIRE does.
        Phone.press(Phone.SOFT_LEFT, "vibration off", () -> labels()[1].equals("Вибрация выкл"));
        Phone.press(Phone.SOFT_RIGHT, "box closed", () -> GameScreen.dialog == null);
        // RIGHT from Settings (4) goes to Help (3), so the carousel has the keys again.
        Phone.press(Phone.RIGHT, "menu takes keys", () -> GameScreen.menus[0].getValue() == 3);
        Thread.sleep(450);
        Phone.choose(5);
        Phone.waitFor("MIDlet closed", 3000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet));
        RecordStore store = RecordStore.openRecordStore("db_nvka_save", false);
        // Sound on, vibration off, no enemy progress, tutorial not answered.
        assertArrayEquals(new byte[] { 1, 0, 0, 0 }, store.enumerateRecords(null, null, false).nextRecord());
        store.closeRecordStore();

        Phone.restart();
        Phone.waitFor("sound question", 8000, () -> Phone.screen() == 7);
        // The question resets nothing: after FIRE the box shows sound on and vibration off, both
        // from the record.
        Phone.press(Phone.FIRE, "main menu", () -> Phone.screen() == 4);
        Phone.choose(4);
        Phone.opened(false);
        assertArrayEquals(new String[] { "Звук вкл", "Вибрация выкл" }, labels());
    }
}

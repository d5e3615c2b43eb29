/*
 * Checks Dialog's timing and choice rules with no phone. The helper builds a dialog from loaded
 * sheets and text tables. The first test drives the status by the time given to draw: 1 closed, 2
 * opening, 3 open, 4 closing. The second checks how confirm, cancel and setSelection set the
 * choice.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Dialog's own rules, without a phone: its sheet has no image bound, so nothing is drawn. */
public class DialogTest {
    /**
     * The text sheet and tables are loaded before the Dialog is built, since its text is set
     * straight away.
     */
    private static Dialog dialog() {
        GfxUtil.openObj("gfx.obj");
        GfxUtil.textAtlas = GfxUtil.loadAtlas("gfx.obj", "txt.png");
        GfxUtil.resetTables();
        Dialog dialog = new Dialog(GfxUtil.loadAtlas("gfx.obj", "menu.png"), 240, 272, "yes", "no", 400, 0);
        dialog.setMode((byte) 3);
        dialog.setText("question", 0);
        return dialog;
    }

    @Test
    public void opensAndClosesOverItsDuration() {
        Dialog dialog = dialog();
        assertEquals(1, dialog.getStatus());
        // Opened at 1000 with a 400 ms duration, it is still opening at 1399 and open from 1400
        // on; closing at 2000 follows the same 400 ms.
        dialog.open(1000);
        dialog.draw(null, 120, 160, 1399);
        assertEquals(2, dialog.getStatus());
        dialog.draw(null, 120, 160, 1400);
        assertEquals(3, dialog.getStatus());
        dialog.close(2000);
        dialog.draw(null, 120, 160, 2399);
        assertEquals(4, dialog.getStatus());
        dialog.draw(null, 120, 160, 2400);
        assertEquals(1, dialog.getStatus());
        // Closed, closing leaves it closed.
        dialog.close(3000);
        assertEquals(1, dialog.getStatus());
    }

    @Test
    public void choiceIsTheLastOneMadeSinceItOpened() {
        Dialog dialog = dialog();
        dialog.setSelection((byte) 2);
        // Opening resets the choice to 0, whatever selection was set before it.
        dialog.open(0);
        assertEquals(0, dialog.getChoice());
        dialog.confirm();
        assertEquals(1, dialog.getChoice());
        dialog.cancel();
        assertEquals(2, dialog.getChoice());
        // A selection made after opening replaces the earlier confirm or cancel, so the choice is
        // the last one made.
        dialog.setSelection((byte) 1);
        assertEquals(1, dialog.getChoice());
    }
}

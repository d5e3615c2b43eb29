/*
 * Checks knockouts and what follows them. The helper empties the enemy's gauge for the fourth time
 * with one punch. After the first knockout the record must show the second enemy reached, and its
 * intro must load. With levelIndex forced to the last enemy, a knockout returns to the main menu
 * with a closing box. The index stays at 5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class KnockoutTest {
    /**
     * With random 99 the enemy neither blocks nor attacks, so the punch lands.
     */
    private static void knockOut() throws Exception {
        Phone.fixRandom(99);
        // A landed punch costs 5 gauge, so gauge 5 empties it.
        Phone.write("gauge", Integer.valueOf(5));
        // Three counts already made mean this empty gauge is the fourth, a knockout (action 16).
        Phone.write("counterCount", Integer.valueOf(3));
        Phone.press(Phone.LEFT, "knockout", () -> Phone.action() == 16);
    }

    @Test
    public void aFourthEmptyGaugeIsAKnockoutAndTheNextEnemyComes() throws Exception {
        Phone.startToMenu();
        Phone.fight();
        knockOut();
        Phone.waitFor("next fight loads", 5000, () -> Phone.screen() == 6);
        // Sound off, vibration on, the second enemy reached, the tutorial question answered.
        RecordStore store = RecordStore.openRecordStore("db_nvka_save", false);
        // Byte 2 is 1: the second enemy (index 1) is the one reached.
        assertArrayEquals(new byte[] { 0, 1, 1, 1 }, store.enumerateRecords(null, null, false).nextRecord());
        store.closeRecordStore();
        Phone.waitFor("its intro", 5000, () -> Phone.screen() == 5 && Phone.action() == 15);
        assertEquals("enemyTrener.png", Phone.read(GameScreen.class, "imageFile"));

        // After the last enemy: the closing message, then the main menu.
        Phone.write("levelIndex", Byte.valueOf((byte) 5));
        Phone.waitFor("countdown", 12000, () -> Phone.action() == 12);
        Phone.press(Phone.FIRE, "play", () -> Phone.action() == 0);
        knockOut();
        Phone.waitFor("main menu", 5000, () -> Phone.screen() == 4);
        Phone.opened(false);
        // The closing message is a kind-3 box shown over the main menu.
        assertEquals(3, GameScreen.dialog.getKind());
        assertEquals(Byte.valueOf((byte) 5), Phone.read(GameScreen.class, "levelIndex"));
    }
}

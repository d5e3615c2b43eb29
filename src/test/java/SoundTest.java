/*
 * Plays through a fight and checks that each moment starts its own sound while the other four are
 * stopped. The moments are the title, the start jingle, the gong, a knockout win and a loss. The
 * test reaches each moment quickly by writing game fields and fixing the random source. It then
 * turns sound off in the pause menu and checks that the next bell starts no sound. It reads the
 * player array of GameScreen's sound object after each step.
 */
import static org.junit.Assert.assertFalse;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    /** Whether the player of a sound group, in soundNames order, is playing. */
    private static boolean playing(int group) throws Exception {
        // The array is indexed by group, and an empty slot counts as silent rather than failing.
        Player player = ((Player[]) Phone.read(Phone.read(GameScreen.class, "sound"), "players"))[group];
        return player != null && player.getState() == Player.STARTED;
    }

    /**
     * Waits up to 2000 ms for the group's player to start, then asserts that each other index from
     * 0 to 4 is not in the STARTED state.
     */
    private static void only(final int group, String what) throws Exception {
        Phone.waitFor(what, 2000, () -> playing(group));
        for (int i = 0; i < 5; ++i) {
            assertFalse("sound " + i + " stopped", i != group && playing(i));
        }
    }

    @Test
    public void eachMomentStartsItsSoundAndStopsTheOneBefore() throws Exception {
        Phone.start();
        Phone.waitFor("sound question", 8000, () -> Phone.screen() == 7);
        // Fire without moving the cursor keeps choice 1, which StartTest shows leaves soundOn
        // true, so music is expected.
        Phone.press(Phone.FIRE, "main menu", () -> Phone.screen() == 4);
        only(0, "title music");
        Phone.choose(0);
        Phone.opened(false);
        Phone.press(Phone.SOFT_RIGHT, "fight loading", () -> Phone.screen() == 6);
        Phone.waitFor("intro", 6000, () -> Phone.screen() == 5 && Phone.action() == 15);
        only(1, "start jingle");
        Phone.skipCountdown();
        Phone.fixRandom(99);
        long gameTime = ((Long) Phone.read(GameScreen.class, "gameTime")).longValue();
        // Backdating roundStart by 119500 ms from the current gameTime makes the bell, action 13,
        // arrive within the 3000 ms wait.
        Phone.write("roundStart", Long.valueOf(gameTime - 119500));
        Phone.waitFor("bell", 3000, () -> Phone.action() == 13);
        only(2, "gong");
        Phone.skipCountdown();
        // A gauge of 5 and three counters set beforehand make the single left press end in a
        // knockout, action 16.
        Phone.write("gauge", Integer.valueOf(5));
        Phone.write("counterCount", Integer.valueOf(3));
        Phone.press(Phone.LEFT, "knockout", () -> Phone.action() == 16);
        only(3, "win jingle");
        Phone.waitFor("next intro", 8000, () -> Phone.screen() == 5 && Phone.action() == 15);
        Phone.skipCountdown();
        // Phase 3, strength 1 and random 0 together make the fight lost within the 10 s wait.
        Phone.write("phase", Integer.valueOf(3));
        Phone.write("strength", Integer.valueOf(1));
        Phone.fixRandom(0);
        Phone.waitFor("fight lost", 10000, () -> Phone.action() == 19);
        only(4, "loss jingle");

        // Sound off in the pause menu: what plays stops, and nothing starts until it is on again.
        Phone.press(Phone.SOFT_RIGHT, "lost dialog closed", () -> Phone.action() == 8);
        Phone.pause(2);
        Phone.press(Phone.FIRE, "sound off", () -> Boolean.FALSE.equals(Phone.read(GameScreen.class, "soundOn")));
        Phone.press(Phone.SOFT_RIGHT, "pause closed", () -> GameScreen.menuDialog.getStatus() == 1);
        Phone.skipCountdown();
        gameTime = ((Long) Phone.read(GameScreen.class, "gameTime")).longValue();
        Phone.write("roundStart", Long.valueOf(gameTime - 119500));
        Phone.waitFor("bell", 3000, () -> Phone.action() == 13);
        // This gives the gong time to start if muting failed, so that the check below is
        // meaningful.
        Thread.sleep(300);
        for (int i = 0; i < 5; ++i) {
            assertFalse("sound " + i + " silent", playing(i));
        }
    }
}

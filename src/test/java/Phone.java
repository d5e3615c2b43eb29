import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Random;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs the game's MIDlet in MicroEmulator in-process, with no window, sends keys as a
 * player presses them and reads what the game shows.
 */
final class Phone {
    /**
     * Negative codes, as the emulator's device reports its game keys and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Phone() {
    }

    static void start() {
        // The system class loader makes the test and the game share one GameScreen, so its statics
        // can be read directly. The device is 240 by 320.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "Midlet" });
    }

    /** Starts the game and answers no to the sound question: the main menu is up. */
    static void startToMenu() throws Exception {
        start();
        waitFor("sound question", 8000, () -> screen() == 7);
        // menus[3] is the sound question, and value 2 is no.
        press(DOWN, "cursor on no", () -> GameScreen.menus[3].getValue() == 2);
        press(FIRE, "main menu", () -> screen() == 4);
    }

    /** Turns the main menu's carousel to the item and chooses it. */
    static void choose(final int item) throws Exception {
        // Turns only to the right. The carousel wraps, so every item can be reached this way.
        while (GameScreen.menus[0].getValue() != item) {
            final int from = GameScreen.menus[0].getValue();
            press(RIGHT, "carousel turned", () -> GameScreen.menus[0].getValue() != from);
            Thread.sleep(450);
        }
        // Chosen once the screen leaves the menu or the action changes.
        press(FIRE, "item chosen", () -> screen() != 4 || action() != 0);
    }

    /** Opens the pause menu (Continue, Main menu, Sound, Vibration) with the cursor on the item. */
    static void pause(final int item) throws Exception {
        // Status 1 is closed. Any other status means the pause menu has begun opening.
        press(SOFT_LEFT, "pause", () -> GameScreen.menuDialog.getStatus() != 1);
        opened(true);
        while (selected(GameScreen.menus[1]) != item) {
            final int from = selected(GameScreen.menus[1]);
            // Moves the cursor one step at a time towards the item.
            press(from < item ? DOWN : UP, "cursor moved", () -> selected(GameScreen.menus[1]) != from);
        }
    }

    /** Waits until the dialog is open for keys. */
    static void opened(final boolean menu) throws Exception {
        // Status 3 means fully open. The dialog checked depends on the argument: the pause menu or
        // the current box.
        waitFor("dialog open", 2000, () -> {
            Dialog dialog = menu ? GameScreen.menuDialog : GameScreen.dialog;
            return dialog != null && dialog.getStatus() == 3;
        });
    }

    /** Starts the MIDlet again in the same phone, whose record stores are kept. */
    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    /** Presses and releases a key, each once the game has taken the one before. */
    static void press(int keyCode) throws Exception {
        hold(keyCode);
        release(keyCode);
    }

    /**
     * Presses a key until the game shows its effect. The game reads and clears its key in two
     * steps, so a key that comes between them is lost, as on a phone, and is pressed again.
     */
    static void press(int keyCode, String effect, Condition condition) throws Exception {
        // Tries up to three presses. The third failure is thrown to the caller.
        for (int i = 0;; ++i) {
            press(keyCode);
            try {
                waitFor(effect, 1500, condition);
                return;
            } catch (AssertionError e) {
                if (i == 2) {
                    throw e;
                }
            }
        }
    }

    /** Presses a key and keeps it down. */
    static void hold(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // The game sets lastKey back to 0 once it has read the key. Waiting for that stops presses
        // from running ahead of the game.
        waitFor("key taken", 2000, () -> ((Integer) read(GameScreen.class, "lastKey")).intValue() == 0);
    }

    /** Lets a key go; a game that has ended takes no more keys. */
    static void release(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        // Once the MIDlet has ended, releasedKey is never cleared, so running becoming false also
        // ends the wait.
        waitFor("key taken", 2000, () -> ((Integer) read(GameScreen.class, "releasedKey")).intValue() == 0
                || !((Boolean) read(GameScreen.class, "running")).booleanValue());
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // On timeout the error includes the game's state, to show where it stopped.
                byte[] state = (byte[]) read(GameScreen.class, "state");
                throw new AssertionError("timed out waiting for " + what + " in state " + state[0] + "/" + state[1]
                        + "/" + state[2] + ", tutorial stage " + GameScreen.stage + " paused " + read(GameScreen.class, "paused") + " busy " + read(GameScreen.class, "busy") + " gt " + read(GameScreen.class, "gameTime") + " side " + read(GameScreen.class, "side"));
            }
            Thread.sleep(20);
        }
    }

    /** The RGB colour of a pixel on the phone's screen. */
    static int pixel(int x, int y) {
        MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // Drops the alpha byte so callers can compare plain 0xRRGGBB values.
        return ((BufferedImage) ((J2SEMutableImage) screen).getImage()).getRGB(x, y) & 0xffffff;
    }

    /** How many pixels of the area are dark, as the glyphs are. */
    static int darkPixels(int x, int y, int width, int height) {
        int count = 0;
        for (int i = x; i < x + width; ++i) {
            for (int j = y; j < y + height; ++j) {
                int rgb = pixel(i, j);
                // A pixel is dark when its channel sum is under 200. For example, 0x404040 sums to
                // 192 and counts as dark.
                count += ((rgb >> 16) + (rgb >> 8 & 0xff) + (rgb & 0xff)) < 200 ? 1 : 0;
            }
        }
        return count;
    }

    /** A static field of the game, read as the test sees it. */
    static Object read(Class owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // Opens private fields for reading.
        field.setAccessible(true);
        return field.get(null);
    }

    /** A field of one of the game's objects. */
    static Object read(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The index of a menu's selected item. */
    static int selected(ScrollMenu menu) throws Exception {
        return ((Integer) read(menu, "selected")).intValue();
    }

    /** The screen: GameScreen's state[0]. */
    static int screen() throws Exception {
        return ((byte[]) read(GameScreen.class, "state"))[0];
    }

    /** The action within the screen: GameScreen's state[1]. */
    static int action() throws Exception {
        return ((byte[]) read(GameScreen.class, "state"))[1];
    }

    /**
     * Reads any numeric field as an int, whatever its boxed type.
     */
    static int number(String name) throws Exception {
        return ((Number) read(GameScreen.class, name)).intValue();
    }

    /** Sets a static field of the game, to reach a rare moment without playing minutes to it. */
    static void write(String name, Object value) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Makes GfxUtil.random(n) answer min(value, n - 1) from now on. */
    static void fixRandom(final int value) {
        // Capping at n - 1 keeps the answer in range for any n. A value of 99 always picks the
        // highest result, and 0 the lowest.
        GfxUtil.rng = new Random() {
            public int nextInt(int n) {
                return Math.min(value, n - 1);
            }
        };
    }

    /** Plays the balance minigame: pushes the marker back towards the centre until it ends. */
    static void balance() throws Exception {
        while (action() == 9) {
            long position = ((Long) read(GameScreen.class, "position")).longValue();
            // Steers towards 120000: LEFT when above it, otherwise RIGHT.
            press(position > 120000 ? LEFT : RIGHT);
            Thread.sleep(30);
        }
    }

    /** From the main menu: New game, no tutorial, the intro, the round card, the countdown skipped. */
    static void fight() throws Exception {
        choose(0);
        opened(false);
        // SOFT_RIGHT answers no to the tutorial question.
        press(SOFT_RIGHT, "fight loading", () -> screen() == 6);
        waitFor("intro", 6000, () -> screen() == 5 && action() == 15);
        skipCountdown();
    }

    static void skipCountdown() throws Exception {
        waitFor("countdown", 12000, () -> action() == 12);
        // FIRE during the countdown goes straight to the bell.
        press(FIRE, "countdown skipped", () -> action() == 14);
        waitFor("play", 3000, () -> action() == 0);
    }
}

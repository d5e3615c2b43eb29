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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Phone() {
    }

    static void start() {
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "Midlet" });
    }

    /** Starts the game and answers no to the sound question: the main menu is up. */
    static void startToMenu() throws Exception {
        start();
        waitFor("sound question", 8000, () -> screen() == 7);
        press(DOWN);
        waitFor("cursor on no", 1000, () -> GameScreen.actors[3].getValue() == 2);
        Thread.sleep(200);
        press(FIRE);
        waitFor("main menu", 2000, () -> screen() == 4);
    }

    /** Turns the main menu's carousel to the item and chooses it. */
    static void choose(int item) throws Exception {
        while (GameScreen.actors[0].getValue() != item) {
            press(RIGHT);
            Thread.sleep(450);
        }
        press(FIRE);
    }

    /** Waits until the dialog is open for keys. */
    static void opened(final boolean menu) throws Exception {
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
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        waitFor("key taken", 2000, () -> ((Integer) read(GameScreen.class, "lastKey")).intValue() == 0);
        display.keyReleased(keyCode);
        waitFor("key taken", 2000, () -> ((Integer) read(GameScreen.class, "releasedKey")).intValue() == 0);
    }

    /** Presses a key and keeps it down. */
    static void hold(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        waitFor("key taken", 2000, () -> ((Integer) read(GameScreen.class, "lastKey")).intValue() == 0);
    }

    static void release(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        waitFor("key taken", 2000, () -> ((Integer) read(GameScreen.class, "releasedKey")).intValue() == 0);
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The RGB colour of a pixel on the phone's screen. */
    static int pixel(int x, int y) {
        MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((BufferedImage) ((J2SEMutableImage) screen).getImage()).getRGB(x, y) & 0xffffff;
    }

    /** How many pixels of the area are dark, as the glyphs are. */
    static int darkPixels(int x, int y, int width, int height) {
        int count = 0;
        for (int i = x; i < x + width; ++i) {
            for (int j = y; j < y + height; ++j) {
                int rgb = pixel(i, j);
                count += ((rgb >> 16) + (rgb >> 8 & 0xff) + (rgb & 0xff)) < 200 ? 1 : 0;
            }
        }
        return count;
    }

    /** A static field of the game, read as the test sees it. */
    static Object read(Class owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** A field of one of the game's objects. */
    static Object read(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The screen: GameScreen's state[0]. */
    static int screen() throws Exception {
        return ((byte[]) read(GameScreen.class, "state"))[0];
    }

    /** The action within the screen: GameScreen's state[1]. */
    static int action() throws Exception {
        return ((byte[]) read(GameScreen.class, "state"))[1];
    }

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
        GfxUtil.rng = new Random() {
            public int nextInt(int n) {
                return Math.min(value, n - 1);
            }
        };
    }

    /** From the main menu: New game, no tutorial, the intro, the round card, the countdown skipped. */
    static void fight() throws Exception {
        choose(0);
        opened(false);
        press(SOFT_RIGHT);
        waitFor("intro", 6000, () -> screen() == 5 && action() == 15);
        waitFor("countdown", 12000, () -> action() == 12);
        press(FIRE);
        waitFor("play", 3000, () -> action() == 0);
    }
}

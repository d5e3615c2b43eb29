import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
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

    /** Presses and releases a key, leaving the game a few frames for each. */
    static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(80);
        display.keyReleased(keyCode);
        Thread.sleep(80);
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

    /** A static field of the game, read as the test sees it. */
    static Object read(Class owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The screen: GameScreen's state[0]. */
    static int screen() throws Exception {
        return ((byte[]) read(GameScreen.class, "state"))[0];
    }
}

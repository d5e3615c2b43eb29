/*
 * Checks that a hit taken in a fight vibrates the phone, and that no vibration follows once
 * vibration is turned off in the pause menu. It wraps the emulator's current device in a proxy
 * that forwards every call and counts calls named vibrate. One hit is taken before the setting
 * changes and one after. The count must stay at one throughout.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class VibrationTest {
    /**
     * This count only ever grows, and every overload named vibrate adds one.
     */
    private static int vibrations;

    /** Counts the phone's vibrations: the device answers as before, and each vibrate is counted. */
    private static void countVibrations() {
        // The device in use at this moment is captured, so calls made through the proxy reach the
        // same object as before.
        final Device device = DeviceFactory.getDevice();
        InvocationHandler counter = (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) {
                ++vibrations;
            }
            return method.invoke(device, args);
        };
        // Proxy can only implement interfaces, so the new device is typed by the Device interface
        // alone.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] { Device.class }, counter));
    }

    private static void takeAHit() throws Exception {
        // Strength is read before waiting, so a drop below it marks one new hit. The return to
        // guard keeps the next call from seeing the same hit twice.
        final int strength = Phone.number("strength");
        Phone.waitFor("a hit taken", 10000, () -> Phone.number("strength") < strength);
        Phone.waitFor("back to guard", 3000, () -> Phone.action() == 0 && Phone.number("moveType") == 1);
    }

    @Test
    public void aHitTakenVibratesOnlyWhileVibrationIsOn() throws Exception {
        Phone.startToMenu();
        Phone.fight();
        // Counting starts only after the fight has begun, so only hits taken in the fight are
        // counted.
        countVibrations();
        Phone.fixRandom(0);
        takeAHit();
        assertEquals(1, vibrations);
        // Pause menu entry 3 is vibration, and fire toggles vibrateOn to false.
        Phone.pause(3);
        Phone.press(Phone.FIRE, "vibration off", () -> Boolean.FALSE.equals(Phone.read(GameScreen.class, "vibrateOn")));
        Phone.press(Phone.SOFT_RIGHT, "pause closed", () -> GameScreen.menuDialog.getStatus() == 1);
        takeAHit();
        assertEquals(1, vibrations);
    }
}

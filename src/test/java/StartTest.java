import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenLoadingThenSoundQuestion() throws Exception {
        Phone.start();
        Phone.waitFor("logo", 3000, () -> Phone.screen() == 1);
        Thread.sleep(300);
        assertEquals(0x3a9a4a, Phone.pixel(120, 160));
        Phone.waitFor("loading", 4000, () -> Phone.screen() == 2);
        Phone.waitFor("sound question", 5000, () -> Phone.screen() == 7);
        System.out.println("screen " + Integer.toHexString(Phone.pixel(120, 160)));
    }
}

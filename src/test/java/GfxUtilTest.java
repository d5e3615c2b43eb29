import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of GfxUtil that the screens rest on, without a phone: nothing here is drawn. */
public class GfxUtilTest {
    @Test
    public void oneShotClipEndsAfterItsFramesAndLoopsGoOn() {
        GfxUtil.loadAnim("hands.anm2");
        // Punch "4" has 4 frames of frameMs each.
        GfxUtil.playAnim("4", "hands.anm2", 1000);
        // The clip ends exactly at start + 4 * frameMs. drawAnim returns true one ms before that
        // time and false at it.
        assertTrue(GfxUtil.drawAnim(null, "4", "hands.anm2", 0, 0, 1000 + 4 * GfxUtil.frameMs - 1, -1, false));
        assertFalse(GfxUtil.drawAnim(null, "4", "hands.anm2", 0, 0, 1000 + 4 * GfxUtil.frameMs, -1, false));
        // An explicit start wins over playAnim's.
        assertTrue(GfxUtil.drawAnim(null, "4", "hands.anm2", 0, 0, 1500, 1200, false));
        // A looping clip still draws at any time.
        assertTrue(GfxUtil.drawAnim(null, "2", "hands.anm2", 0, 0, 99999, 0, true));
        // An unknown clip name draws nothing and returns false.
        assertFalse(GfxUtil.drawAnim(null, "none", "hands.anm2", 0, 0, 0, 0, true));
    }

    @Test
    public void pointsReadPerFrameAndHoldPastTheEnd() {
        GfxUtil.loadAnim("hands.anm2");
        FrameData punch = GfxUtil.findAnim("hands.anm2", "4", false);
        int kick = GfxUtil.findLocator("hands.anm2", "4", "kick", false);
        // Locators are looked up within the clip: kick is at index 1, and an unknown name gives
        // -1.
        assertEquals(1, kick);
        assertEquals(-1, GfxUtil.findLocator("hands.anm2", "4", "FACE", false));
        // Measured from frame 0 to the last frame, the kick point moves 100.
        GfxUtil.measure(punch.bytes, punch.bytes, kick, kick, 0, punch.length - 1, GfxUtil.measureBuf);
        assertEquals(100, GfxUtil.measured);
        // Frames past the end read as the last frame, so length + 1 is accepted and gives -80.
        GfxUtil.measure(punch.bytes, punch.bytes, kick, kick, 1, punch.length + 1, GfxUtil.measureBuf);
        assertEquals(-80, GfxUtil.measured);
        // A locator of -1 measures 0 rather than failing.
        GfxUtil.measure(punch.bytes, punch.bytes, -1, -1, 1, 0, GfxUtil.measureBuf);
        assertEquals(0, GfxUtil.measured);
        // Unloaded, the file is loaded again only on request.
        GfxUtil.unloadAnim("hands.anm2");
        assertNull(GfxUtil.findAnim("hands.anm2", "4", false));
        assertEquals(4, GfxUtil.findAnim("hands.anm2", "4", true).length);
    }

    @Test
    public void sheetsKeepTheirRectsByIndex() {
        GfxUtil.openObj("gfx.obj");
        Atlas ui = GfxUtil.loadAtlas("gfx.obj", "interface.png");
        // Rects are indexed by id. An id with no rect, such as 7, holds null.
        assertNull(ui.rects[7]);
        // The timer lies inside the top panel, where drawPanel reads its place.
        Rect panel = ui.rects[1];
        Rect timer = ui.rects[2];
        assertTrue(timer.x >= panel.x && timer.x + timer.width <= panel.x + panel.width);
        assertTrue(timer.y >= panel.y && timer.y + timer.height <= panel.y + panel.height);
        // The minigame walks markers 1..11 and targets 11..21.
        Rect[] minigame = GfxUtil.loadAtlas("gfx.obj", "minigame.png").rects;
        // Every index from 1 to 21 must hold a rect, because the markers and targets share index
        // 11.
        for (int i = 1; i <= 21; ++i) {
            assertNotNull("minigame rect " + i, minigame[i]);
        }
    }

    @Test
    public void textWrapsToItsWidthWithCyrillicGlyphs() {
        GfxUtil.openObj("gfx.obj");
        GfxUtil.textAtlas = GfxUtil.loadAtlas("gfx.obj", "txt.png");
        GfxUtil.resetTables();
        assertEquals(17, GfxUtil.fontSizes[0]);
        assertEquals(14, GfxUtil.fontSizes[1]);
        // Ж is wider than ? and has its own glyph; a character outside the sheet draws as ?.
        assertTrue(GfxUtil.measureText("\u0416", 0) > GfxUtil.measureText("?", 0));
        assertEquals(GfxUtil.measureText("?", 1), GfxUtil.measureText("\u20ac", 1));
        // A '|' forces a line break, so "nine" ends up alone on the last line.
        String[] lines = GfxUtil.wrapText("one two three four five six seven eight|nine", 0, 100);
        assertEquals("nine", lines[lines.length - 1]);
        for (int i = 0; i < lines.length; ++i) {
            assertTrue(lines[i], GfxUtil.measureText(lines[i], 0) <= 100);
        }
        // Words are kept whole, so the first line breaks at a space.
        assertEquals("one two three", lines[0]);
    }

    @Test
    public void numbers() {
        // scale(240, 70) = 240 * 70 / 100 = 168, and ratio(30, 120) = 30 * 100 / 120 = 25. sinOf
        // takes degrees and returns 1024 for one.
        assertEquals(168, GfxUtil.scale(240, 70));
        assertEquals(25, GfxUtil.ratio(30, 120));
        assertEquals(1024, GfxUtil.sinOf(90));
        // drawColorFade's channel stays on its sine: clamp(k, 10, 0) leaves the top open.
        assertEquals(200, GfxUtil.clamp(200, 10, 0));
        // An upper bound of 0 means no top: 200 is kept and 3 is raised to 10. With an upper bound
        // of 255, 300 is cut to 255.
        assertEquals(10, GfxUtil.clamp(3, 10, 0));
        assertEquals(255, GfxUtil.clamp(300, 0, 255));
    }
}

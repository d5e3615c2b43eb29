import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Drawing, text, animation and number helpers, all static.
 *
 * Sprite sheets are described by .obj text files: a line holding one name starts the rects of that
 * sheet image, and each line "index x y width height" adds one rect.
 *
 * Animations (.anm2, and the .mov2 movies, which use the same format) are text files: "sheet OBJ
 * IMAGE" names the sheet that all its clips draw from; "clip NAME" starts a clip; "f" lists its
 * frames, each "rect,dx,dy" (rect -1 draws nothing) with an optional "xN" repeat; "p NAME" lists a
 * point's "x,y" per frame, the last one holding for the remaining frames. Every frame lasts
 * frameMs, and offsets are from the position the clip is drawn at.
 */
public final class GfxUtil {
    /** Milliseconds that one animation frame lasts. */
    public static final int frameMs = 100;
    /** Height of fonts 0 and 1, set by resetTables. */
    public static int[] fontSizes = new int[2];
    /** The glyph sheet: glyph i of font f is rect f * (rect count / 2) + i. */
    public static Atlas textAtlas;
    /** What the last measure call found. */
    public static int measured;
    /** Scratch space for measure. */
    public static int[] measureBuf = new int[2];
    /** Whether setClip has bounded the drawing of this class. */
    public static boolean clipActive;
    /** The source of random numbers; a test may seed it. */
    static Random rng = new Random();

    /**
     * One shared clip; getClip hands out a copy so callers cannot change it.
     */
    private static final Rect clip = new Rect(0, 0, 0, 0);
    /**
     * Glyphs per font: half the glyph sheet's rects.
     */
    private static int glyphCount;
    private static String[] strings;
    private static String movieFile;
    /** Each opened .obj file to a Hashtable of its image names to their Atlas. */
    private static Hashtable objs = new Hashtable();
    /** Animation file to Hashtable of clip name to FrameData. */
    private static Hashtable anims = new Hashtable();
    /** Animation file to Hashtable of clip name to its point names. */
    private static Hashtable points = new Hashtable();
    /** Animation file to its sheet: { obj, image }. */
    private static Hashtable sheets = new Hashtable();
    /** Animation file to Hashtable of clip name to its start time, set by playAnim. */
    private static Hashtable starts = new Hashtable();

    private GfxUtil() {
    }

    // Numbers

    /** Percent of a value: scale(240, 70) is 168. */
    public static int scale(int value, int percent) {
        // Integer division truncates: scale(7, 50) is 3.
        return value * percent / 100;
    }

    /** A as a percentage of b: ratio(30, 120) is 25. */
    public static int ratio(int a, int b) {
        // b must not be 0, or the division throws ArithmeticException.
        return a * 100 / b;
    }

    /** A number in 0..n-1. */
    public static int random(int n) {
        // n must be positive; Random.nextInt throws otherwise.
        return rng.nextInt(n);
    }

    /** Sine of an angle in degrees, scaled by 1024. */
    public static int sinOf(int degrees) {
        // The cast truncates toward zero; sinOf(90) is 1024.
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
    }

    /** Bounds value to min..max; a max below min leaves the top open. */
    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        // clamp(5, 0, -1) is 5, and clamp(-2, 0, -1) is 0.
        if (max >= min && value > max) {
            return max;
        }
        return value;
    }

    // Resources

    private static byte[] readBytes(InputStream in, String name) {
        // getResourceAsStream gives null for a missing resource; this turns that into an error
        // that names it.
        if (in == null) {
            throw new RuntimeException("missing resource " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read gives -1 at the end of the stream, which ends the loop.
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e.getMessage());
        }
    }

    /** The lines of a UTF-8 text resource, without line ends. */
    private static String[] readLines(InputStream in, String name) {
        try {
            // UnsupportedEncodingException is an IOException, so the catch below also covers the
            // decoding.
            String text = new String(readBytes(in, name), "UTF-8");
            String[] lines = split(text, '\n');
            for (int i = 0; i < lines.length; ++i) {
                // Trimming also removes the '\r' that CRLF line ends leave behind.
                lines[i] = lines[i].trim();
            }
            return lines;
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e.getMessage());
        }
    }

    /** Splits s at every sep; runs of sep give no empty parts when sep is a space. */
    private static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int from = 0;
        // The pass at i == length emits the last part. split("a,,b", ',') gives "a", "", "b";
        // split("a  b", ' ') gives "a", "b"; an empty s with ' ' gives no parts.
        for (int i = 0; i <= s.length(); ++i) {
            if (i == s.length() || s.charAt(i) == sep) {
                if (sep != ' ' || i > from) {
                    parts.addElement(s.substring(from, i));
                }
                from = i + 1;
            }
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    public static Image loadImage(String name) {
        try {
            // The leading slash looks the image up from the root of the jar.
            return Image.createImage("/" + name);
        } catch (IOException e) {
            throw new RuntimeException("missing image " + name);
        }
    }

    public static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    /** Reads the strings, one a line, that text(i) returns. */
    public static void loadStrings(MIDlet midlet, String name) {
        // text(i) is line i of the file, blank lines counted.
        strings = readLines(midlet.getClass().getResourceAsStream("/" + name), name);
    }

    public static String text(int index) {
        return strings[index];
    }

    // Sheets

    /** Reads an .obj file: the rects of each sheet it describes, with no image bound yet. */
    public static void openObj(String obj) {
        String[] lines = readLines(GfxUtil.class.getResourceAsStream("/" + obj), obj);
        Hashtable atlases = new Hashtable();
        String image = null;
        Vector rects = new Vector();
        // Blank lines split into no parts and are skipped, so the extra pass hands in a one-part
        // array itself, which stores the last sheet. Lines of other part counts are ignored.
        for (int i = 0; i <= lines.length; ++i) {
            String[] parts = i < lines.length ? split(lines[i], ' ') : new String[] { "" };
            if (parts.length == 5) {
                rects.addElement(parts);
                continue;
            }
            if (parts.length == 1) {
                // Rect lines before the first name are dropped when that name clears the list.
                if (image != null) {
                    atlases.put(image, new Atlas(toRects(rects)));
                }
                image = parts[0];
                rects.removeAllElements();
            }
        }
        // Opening a file again replaces its atlases with new ones that have no image bound.
        objs.put(obj, atlases);
    }

    private static Rect[] toRects(Vector lines) {
        int count = 0;
        for (int i = 0; i < lines.size(); ++i) {
            // The array runs to the highest index plus one: indices 0, 1 and 4 give 5 rects, with
            // 2 and 3 left null, which drawSpriteClip skips.
            count = Math.max(count, Integer.parseInt(((String[]) lines.elementAt(i))[0]) + 1);
        }
        Rect[] rects = new Rect[count];
        for (int i = 0; i < lines.size(); ++i) {
            String[] p = (String[]) lines.elementAt(i);
            // When an index appears twice, the later line wins.
            rects[Integer.parseInt(p[0])] = new Rect(Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                    Integer.parseInt(p[3]), Integer.parseInt(p[4]));
        }
        return rects;
    }

    public static Atlas loadAtlas(String obj, String image) {
        Hashtable atlases = (Hashtable) objs.get(obj);
        return atlases == null ? null : (Atlas) atlases.get(image);
    }

    /** Binds a loaded image to its sheet. */
    public static void loadObj(String obj, String image, Image loaded) {
        // The obj must be open and list this image, or loadAtlas gives null and this throws
        // NullPointerException.
        loadAtlas(obj, image).image = loaded;
    }

    /** Unbinds a sheet's image; its rects stay. */
    public static void unloadImage(String obj, String image) {
        Atlas atlas = loadAtlas(obj, image);
        if (atlas != null) {
            atlas.image = null;
        }
    }

    public static void unloadObj(String obj) {
        // Atlas objects already handed out keep their rects and image.
        objs.remove(obj);
    }

    // Drawing. The clip set by setClip bounds all of it.

    public static Rect getClip() {
        return new Rect(clip.x, clip.y, clip.width, clip.height);
    }

    public static void setClip(int x, int y, int width, int height) {
        clip.x = x;
        clip.y = y;
        clip.width = width;
        clip.height = height;
        clipActive = true;
    }

    public static void resetClip() {
        // The clip's values are kept; only the flag turns it off.
        clipActive = false;
    }

    public static void drawSprite(Graphics g, Atlas atlas, int index, int x, int y) {
        // The whole sprite is the area, so only the clip set by setClip can cut it.
        drawSpriteClip(g, atlas, index, x, y, x, y, atlas.rects[index].width, atlas.rects[index].height);
    }

    /** Draws the part of a sprite at (x, y) that lies inside the given area. */
    public static void drawSpriteClip(Graphics g, Atlas atlas, int index, int x, int y, int clipX, int clipY,
            int clipW, int clipH) {
        Rect r = atlas.rects[index];
        if (atlas.image == null || r == null) {
            return;
        }
        // The visible part is the overlap of the sprite and the given area, then of the clip set
        // by setClip.
        int left = Math.max(x, clipX);
        int top = Math.max(y, clipY);
        int right = Math.min(x + r.width, clipX + clipW);
        int bottom = Math.min(y + r.height, clipY + clipH);
        if (clipActive) {
            left = Math.max(left, clip.x);
            top = Math.max(top, clip.y);
            right = Math.min(right, clip.x + clip.width);
            bottom = Math.min(bottom, clip.y + clip.height);
        }
        // An empty overlap draws nothing.
        if (right > left && bottom > top) {
            // The source is shifted by how far the overlap starts inside the sprite: a sprite at x
            // 10 cut from x 14 reads from r.x + 4. Transform 0 draws it unrotated.
            g.drawRegion(atlas.image, r.x + left - x, r.y + top - y, right - left, bottom - top, 0, left, top,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    // Text

    /** Takes the font heights and the glyph count from textAtlas, which holds two fonts. */
    public static void resetTables() {
        // The glyph order below uses indices 0 to 160, so each font needs 161 rects, 322 in all,
        // with font 1 starting at rect 161.
        glyphCount = textAtlas.rects.length / 2;
        fontSizes[0] = textAtlas.rects[0].height;
        // A font's height is that of its first glyph, the space.
        fontSizes[1] = textAtlas.rects[glyphCount].height;
    }

    /** Glyph order: ASCII 32..126, Cyrillic А..я, Ё, ё; anything else shows as '?'. */
    private static int glyph(char c, int font) {
        int i;
        if (c >= ' ' && c <= '~') {
            // 'A' (65) is glyph 33.
            i = c - ' ';
        } else if (c >= '\u0410' && c <= '\u044f') {
            // 'А' is glyph 95 and 'я' glyph 158.
            i = 95 + c - '\u0410';
        } else if (c == '\u0401') {
            i = 159;
        } else if (c == '\u0451') {
            i = 160;
        } else {
            // Glyph 31.
            i = '?' - ' ';
        }
        // With 161 glyphs per font, 'A' in font 1 is rect 194.
        return font * glyphCount + i;
    }

    public static int measureText(String s, int font) {
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            // Widths add with no spacing between glyphs.
            width += textAtlas.rects[glyph(s.charAt(i), font)].width;
        }
        return width;
    }

    public static void drawText(Graphics g, int x, int y, String s, int font) {
        for (int i = 0; i < s.length(); ++i) {
            int index = glyph(s.charAt(i), font);
            drawSprite(g, textAtlas, index, x, y);
            x += textAtlas.rects[index].width;
        }
    }

    /** Breaks s into lines no wider than width, at spaces and at each '|', which ends a line. */
    public static String[] wrapText(String s, int font, int width) {
        Vector lines = new Vector();
        // Each '|' ends a line; "a||b" gives a blank line between a and b, since an empty part has
        // no words and adds an empty line.
        String[] paragraphs = split(s, '|');
        for (int p = 0; p < paragraphs.length; ++p) {
            String[] words = split(paragraphs[p], ' ');
            String line = "";
            for (int i = 0; i < words.length; ++i) {
                String next = line.length() == 0 ? words[i] : line + ' ' + words[i];
                // A word wider than width on its own still gets a line, wider than width.
                if (line.length() > 0 && measureText(next, font) > width) {
                    lines.addElement(line);
                    next = words[i];
                }
                line = next;
            }
            lines.addElement(line);
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * Draws lines from index first on, one under another from y; lines above top are skipped, and
     * drawing stops at the bottom of area when one is given. Centred lines are centred on x.
     */
    public static void drawLines(Graphics g, String[] lines, int x, int y, int top, int first, int font,
            boolean centred, Rect area) {
        // y moves on for every line, drawn or not, so skipped lines keep their space.
        for (int i = first; i < lines.length; ++i, y += fontSizes[font]) {
            // Stops at the first line whose bottom would cross the area; no partial line is drawn.
            if (area != null && y + fontSizes[font] > area.y + area.height) {
                return;
            }
            if (y >= top) {
                drawText(g, centred ? x - measureText(lines[i], font) / 2 : x, y, lines[i], font);
            }
        }
    }

    /** An image of the text in one colour, the glyphs' alpha kept. */
    public static Image loadTinted(String s, int color, int font) {
        // At least 1 wide, since createRGBImage rejects a width of 0; an empty string gives a
        // transparent one-pixel-wide image.
        int width = Math.max(1, measureText(s, font));
        int height = fontSizes[font];
        int[] out = new int[width * height];
        int x = 0;
        for (int i = 0; i < s.length(); ++i) {
            Rect r = textAtlas.rects[glyph(s.charAt(i), font)];
            int[] px = new int[r.width * r.height];
            // Reads the glyph's pixels from the sheet, so textAtlas.image must be bound.
            textAtlas.image.getRGB(px, 0, r.width, r.x, r.y, r.width, r.height);
            for (int j = 0; j < px.length; ++j) {
                int alpha = px[j] >>> 24;
                // Rows below the font height are cut; pixels with no alpha stay transparent.
                if (alpha != 0 && j / r.width < height) {
                    // color is 0xRRGGBB; any alpha bits in it are ORed into the glyph's alpha.
                    out[(j / r.width) * width + x + j % r.width] = (alpha << 24) | color;
                }
            }
            x += r.width;
        }
        return Image.createRGBImage(out, width, height, true);
    }

    // Animation

    /** Reads an .anm2 file: its sheet and each clip's frames and points. */
    public static void loadAnim(String file) {
        String[] lines = readLines(GfxUtil.class.getResourceAsStream("/" + file), file);
        Hashtable clips = new Hashtable();
        Hashtable names = new Hashtable();
        String clipName = null;
        Vector frames = new Vector();
        Vector pointLines = new Vector();
        for (int i = 0; i <= lines.length; ++i) {
            // Blank lines split into no parts and are skipped; the extra pass reads as a nameless
            // "clip" line, which stores the last clip.
            String[] parts = split(i < lines.length ? lines[i] : "clip", ' ');
            if (parts.length == 0) {
                continue;
            }
            if (parts[0].equals("sheet")) {
                // One sheet serves the whole file; a later sheet line replaces an earlier one.
                sheets.put(file, new String[] { parts[1], parts[2] });
            } else if (parts[0].equals("f")) {
                for (int j = 1; j < parts.length; ++j) {
                    // "2,-4,0x3" adds the frame "2,-4,0" three times.
                    String[] repeat = split(parts[j], 'x');
                    int count = repeat.length > 1 ? Integer.parseInt(repeat[1]) : 1;
                    for (int k = 0; k < count; ++k) {
                        frames.addElement(split(repeat[0], ','));
                    }
                }
            } else if (parts[0].equals("p")) {
                pointLines.addElement(parts);
            } else if (parts[0].equals("clip")) {
                if (clipName != null) {
                    clips.put(clipName, toFrameData(frames, pointLines));
                    String[] pointNames = new String[pointLines.size()];
                    for (int j = 0; j < pointNames.length; ++j) {
                        pointNames[j] = ((String[]) pointLines.elementAt(j))[1];
                    }
                    names.put(clipName, pointNames);
                }
                // After a nameless clip line, frames and points up to the next clip line are
                // dropped.
                clipName = parts.length > 1 ? parts[1] : null;
                frames.removeAllElements();
                pointLines.removeAllElements();
            }
        }
        // Loading a file again replaces its clips and point names; their start times stay.
        anims.put(file, clips);
        points.put(file, names);
    }

    /**
     * indices holds rect, dx, dy for each frame. bytes holds the point count, then for each frame
     * and point its x and y as 16-bit values.
     */
    private static FrameData toFrameData(Vector frames, Vector pointLines) {
        FrameData data = new FrameData();
        data.length = frames.size();
        // 12 frames last 1200 ms.
        data.duration = (long) data.length * frameMs;
        data.indices = new short[data.length * 3];
        for (int i = 0; i < data.length; ++i) {
            String[] f = (String[]) frames.elementAt(i);
            for (int j = 0; j < 3; ++j) {
                data.indices[i * 3 + j] = (short) Integer.parseInt(f[j]);
            }
        }
        int count = pointLines.size();
        // 10 frames with 2 points take 1 + 10 * 2 * 4 = 81 bytes.
        data.bytes = new byte[1 + data.length * count * 4];
        data.bytes[0] = (byte) count;
        for (int p = 0; p < count; ++p) {
            String[] values = (String[]) pointLines.elementAt(p);
            for (int i = 0; i < data.length; ++i) {
                // values[0] is "p" and values[1] the name; frame i reads values[i + 2], or the
                // last value once they run out.
                String[] xy = split(values[Math.min(i + 2, values.length - 1)], ',');
                for (int axis = 0; axis < 2; ++axis) {
                    int v = Integer.parseInt(xy[axis]);
                    // Frame-major layout: frame 1, point 0, x with 2 points sits at 1 + ((2 + 0) *
                    // 2 + 0) * 2 = 9.
                    int at = 1 + ((i * count + p) * 2 + axis) * 2;
                    // High byte first; values outside -32768..32767 wrap.
                    data.bytes[at] = (byte) (v >> 8);
                    data.bytes[at + 1] = (byte) v;
                }
            }
        }
        return data;
    }

    public static void unloadAnim(String file) {
        anims.remove(file);
        points.remove(file);
        sheets.remove(file);
        starts.remove(file);
    }

    /** A clip's record, or null; with load set, a file not loaded yet is loaded first. */
    public static FrameData findAnim(String file, String clipName, boolean load) {
        if (load && anims.get(file) == null) {
            loadAnim(file);
        }
        Hashtable clips = (Hashtable) anims.get(file);
        return clips == null ? null : (FrameData) clips.get(clipName);
    }

    /** The id of a named point in a clip, or -1. */
    public static int findLocator(String file, String clipName, String name, boolean load) {
        // Called only to load the file when load is set; its result is not needed.
        findAnim(file, clipName, load);
        Hashtable names = (Hashtable) points.get(file);
        String[] list = names == null ? null : (String[]) names.get(clipName);
        for (int i = 0; list != null && i < list.length; ++i) {
            // The id is the point's place among its clip's p lines, the same order toFrameData
            // stores points in.
            if (list[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts into measured the x (axis 0) or y (axis 1) of the point midway between point fromId of
     * from and point toId of to, at the given frame. A frame past a clip's end reads its last
     * frame; a missing point reads 0.
     */
    public static void measure(byte[] from, byte[] to, int fromId, int toId, int axis, int frame, int[] buf) {
        buf[0] = pointAt(from, fromId, axis, frame);
        buf[1] = pointAt(to, toId, axis, frame);
        // Integer division truncates toward zero: 3 and 6 give 4, -3 and -6 give -4.
        measured = (buf[0] + buf[1]) / 2;
    }

    private static int pointAt(byte[] bytes, int id, int axis, int frame) {
        int count = bytes[0];
        // Also covers a clip with no points, so the division below never divides by 0.
        if (id < 0 || id >= count) {
            return 0;
        }
        // The frame count follows from the byte length: 81 bytes with 2 points is 10 frames.
        int frames = (bytes.length - 1) / (count * 4);
        // A negative frame reads frame 0.
        frame = Math.max(0, Math.min(frame, frames - 1));
        int at = 1 + ((frame * count + id) * 2 + axis) * 2;
        // Masking the low byte stops its sign from spilling into the high byte; the short cast
        // restores the sign, so bytes FF FE read as -2.
        return (short) ((bytes[at] << 8) | (bytes[at + 1] & 0xff));
    }

    /** Starts a clip: drawAnim with start -1 measures its time from here. */
    public static void playAnim(String clipName, String file, long time) {
        Hashtable clips = (Hashtable) starts.get(file);
        if (clips == null) {
            clips = new Hashtable();
            starts.put(file, clips);
        }
        // Playing a clip again restarts it.
        clips.put(clipName, new Long(time));
    }

    /**
     * Draws a clip at the frame for time since start (-1: since its playAnim). A looping clip
     * wraps; a one-shot clip holds its last frame and this returns false once it has ended.
     */
    public static boolean drawAnim(Graphics g, String clipName, String file, int x, int y, long time, long start,
            boolean loop) {
        FrameData data = findAnim(file, clipName, false);
        if (data == null || data.length == 0) {
            return false;
        }
        if (start < 0) {
            Hashtable clips = (Hashtable) starts.get(file);
            Long played = clips == null ? null : (Long) clips.get(clipName);
            // A clip never played counts from time 0.
            start = played == null ? 0 : played.longValue();
        }
        // A time before start shows frame 0; 250 ms after start is frame 2.
        int frame = (int) (Math.max(0, time - start) / frameMs);
        boolean playing = true;
        if (frame >= data.length) {
            if (loop) {
                // A 12-frame looping clip at frame 13 shows frame 1.
                frame %= data.length;
            } else {
                frame = data.length - 1;
                playing = false;
            }
        }
        String[] sheet = (String[]) sheets.get(file);
        Atlas atlas = loadAtlas(sheet[0], sheet[1]);
        // A rect of -1 draws nothing, but the clip still counts as playing.
        int rect = data.indices[frame * 3];
        if (atlas != null && rect >= 0) {
            drawSprite(g, atlas, rect, x + data.indices[frame * 3 + 1], y + data.indices[frame * 3 + 2]);
        }
        return playing;
    }

    // Movies: a movie file is an animation file, its clips the movies.

    public static void loadMovies(String file) {
        // Movie calls use only the file loaded last; an earlier movie file stays loaded.
        movieFile = file;
        loadAnim(file);
    }

    /** Makes sure the movie's file is loaded before it starts. */
    public static void prepareMovie(String clipName) {
        findAnim(movieFile, clipName, true);
    }

    public static void startMovie(String clipName, long time) {
        playAnim(clipName, movieFile, time);
    }

    public static boolean drawMovie(Graphics g, String clipName, int x, int y, long time, long start, boolean loop) {
        return drawAnim(g, clipName, movieFile, x, y, time, start, loop);
    }

    /** Leaving a fight: frees the movie and forgets every clip's start. */
    public static void clearAll() {
        if (movieFile != null) {
            unloadAnim(movieFile);
        }
        // Start times of every file are forgotten, but only the movie file's clips are unloaded.
        starts.clear();
    }
}

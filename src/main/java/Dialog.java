import javax.microedition.lcdui.Graphics;

/**
 * A modal box drawn from the menu sheet. It opens and closes over its duration;
 * getStatus is 1 while closed, 2 while opening, 3 while open for keys and 4 while closing. Kinds:
 * 1 the pause menu and 4 the settings menu, which show GameScreen.menus[1] and menus[2]; 2
 * tutorial text and 3 a message or yes/no question, which show the text.
 */
public final class Dialog {
    /** Menu sheet rects: the header strip, the body tile, and the panel whose height the foot takes. */
    private static final int HEADER = 5, BODY = 6, FOOT = 7;
    private final Atlas atlas;
    private final int width;
    private int height;
    private final String leftLabel;
    private final String rightLabel;
    private final int duration;
    private final int font;
    private byte kind;
    private byte status = 1;
    private long changeTime;
    private byte choice;
    private String text;
    private int textFont;
    private String[] lines;
    private boolean leftShown = true;
    private boolean rightShown = true;

    /** The labels go to the left and right soft keys; rightLabel may be null. */
    public Dialog(Atlas atlas, int width, int height, String leftLabel, String rightLabel, int duration, int font) {
        this.atlas = atlas;
        this.width = width;
        this.height = height;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.duration = duration;
        this.font = font;
    }

    public final void setMode(byte kind) {
        this.kind = kind;
    }

    public final byte getKind() {
        return kind;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setHeight(int height) {
        this.height = height;
        // Dropping the wrapped lines makes the next open draw wrap the text again.
        lines = null;
    }

    public final void setText(String text, int font) {
        this.text = text;
        this.textFont = font;
        // Dropping the wrapped lines makes the next open draw wrap the text again.
        lines = null;
    }

    /** Which soft-key labels are shown. */
    public final void setButtons(boolean left, boolean right) {
        leftShown = left;
        rightShown = right;
    }

    /** Starts opening, with no choice made. */
    public final void open(long time) {
        status = 2;
        changeTime = time;
        // Choice 0 marks neither label.
        choice = 0;
    }

    /** Starts closing. */
    public final void close(long time) {
        // A closed box stays closed instead of playing a closing animation from nothing.
        if (status != 1) {
            status = 4;
            changeTime = time;
        }
    }

    public final byte getStatus() {
        return status;
    }

    /** 1 for the left soft key (yes), 2 for the right (no). */
    public final void setSelection(byte choice) {
        this.choice = choice;
    }

    public final byte getChoice() {
        return choice;
    }

    public final void cancel() {
        choice = 2;
    }

    public final void confirm() {
        choice = 1;
    }

    /** Draws the box centred on (x, y) as it stands at time, moving on its status. */
    public final void draw(Graphics g, int x, int y, long time) {
        int shown = height;
        // The status only moves on here, so a box that is not drawn stays opening or closing
        // however much time passes.
        long elapsed = time - changeTime;
        if (status == 2 || status == 4) {
            if (elapsed >= duration) {
                status = status == 2 ? (byte) 3 : (byte) 1;
            } else {
                // The shown height grows or shrinks in step with time: height 120 and duration 300
                // show 40 after 100 ms of opening and 80 after 100 ms of closing.
                shown = (int) (height * (status == 2 ? elapsed : duration - elapsed) / duration);
            }
        }
        if (status == 1) {
            return;
        }
        int left = x - width / 2;
        int top = y - shown / 2;
        fill(g, BODY, left, top, width, shown);
        // The header is cut to the shown height, so an opening box never draws past its own
        // bottom.
        fill(g, HEADER, left, top, width, Math.min(shown, atlas.rects[HEADER].height));
        // Content and labels appear only once the box is fully open.
        if (status != 3) {
            return;
        }
        int footHeight = atlas.rects[FOOT].height;
        if (kind == 1 || kind == 4) {
            GameScreen.menus[kind == 1 ? 1 : 2].paint(g, time);
        } else if (text != null) {
            if (lines == null) {
                // The text keeps 8 pixels from each side, the same margin as the labels.
                lines = GfxUtil.wrapText(text, textFont, width - 16);
            }
            int textTop = top + atlas.rects[HEADER].height + 4;
            GfxUtil.drawLines(g, lines, x, textTop, textTop, 0, textFont, true,
                    new Rect(left, textTop, width, shown - (textTop - top) - footHeight));
        }
        // Centres the labels in the foot strip: a foot of 20 and a font of 10 put them 15 above
        // the bottom, 5 clear of the foot's top and of the bottom.
        int labelY = top + shown - (footHeight + GfxUtil.fontSizes[font]) / 2;
        if (leftShown && leftLabel != null) {
            GfxUtil.drawText(g, left + 8, labelY, mark(leftLabel, 1), font);
        }
        if (rightShown && rightLabel != null) {
            String label = mark(rightLabel, 2);
            // The right label is measured with its brackets, so it stays 8 pixels from the right
            // edge when chosen.
            GfxUtil.drawText(g, left + width - 8 - GfxUtil.measureText(label, font), labelY, label, font);
        }
    }

    /** The chosen label is shown in brackets. */
    private String mark(String label, int which) {
        return choice == which ? "[" + label + "]" : label;
    }

    private void fill(Graphics g, int index, int left, int top, int w, int h) {
        Rect tile = atlas.rects[index];
        // Tiles the area; each tile is clipped to it, so the last row and column are cut to fit.
        for (int ty = top; ty < top + h; ty += tile.height) {
            for (int tx = left; tx < left + w; tx += tile.width) {
                GfxUtil.drawSpriteClip(g, atlas, index, tx, ty, left, top, w, h);
            }
        }
    }
}

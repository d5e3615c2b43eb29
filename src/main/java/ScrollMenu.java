/*
 * A menu of text labels with two layouts: layout 1 shows one label per page of the bounds width
 * and wraps around at either end, and layout 2 is a vertical list with an animated cursor that
 * scrolls one row at a time. The constructor copies the labels and values, measures label widths
 * and derives speeds and spacing, then layoutItems computes every item's offset and resets the
 * selection. moveSelection only sets targets and a start time; updateAnimation must be called with
 * the current time each frame to move the scroll and cursor toward those targets, and paint draws
 * the background, the clipped labels and the arrows. The static sharedOffset is computed by the
 * first vertical menu and reused by every later instance.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollMenu {
    /**
     * -1 means not yet computed; once set by a vertical menu in initBounds it is never recomputed,
     * even for a different atlas.
     */
    private static int sharedOffset = -1;
    /**
     * Indices into atlas.rects; they are public so callers can change them before painting.
     */
    public short upArrowFrame = 8, upArrowPressedFrame = 14, downArrowFrame = 9, downArrowPressedFrame = 15, panelFrame = 7, panelEdgeFrame = 3;
    private String[] labels;
    private int[] values;
    private int[] labelWidths;
    /**
     * Layout 1: x position of each label within a strip of pages, one bounds width apiece; layout
     * 2: y position of each row from the top of the content.
     */
    private int[] itemOffsets;
    // 1: horizontal carousel, 2: vertical list
    private byte layout;
    private int font;
    private Rect bounds;
    private long startTime;
    /**
     * scroll is the current content offset, where negative values move labels left or up;
     * scrollStart is its value when the current move began.
     */
    private int scrollStart, scrollTarget, scroll;
    /**
     * Inclusive index range that paint draws; in layout 1 it can briefly be -1 or labels.length
     * while wrapping around.
     */
    private int firstVisible, lastVisible;
    private int selected;
    private int spacing;
    private int scrollSpeed;
    private int cursorSpeed;
    /**
     * cursorX is fixed at half the width; cursorY moves from cursorStart to cursorTarget, the
     * centre of the selected row.
     */
    private int cursorX, cursorY, cursorStart, cursorTarget;
    private int tag = -1;
    private Atlas atlas;

    private ScrollMenu() {
    }

    /**
     * initBounds runs first because it may replace the copied bounds, and every later size uses
     * this.bounds. values is indexed by the selection, so it needs at least as many entries as
     * labels.
     */
    public ScrollMenu(String[] labels, int[] values, Rect bounds, byte layout, int fontId, int selectedTag, int speed, int spacing, Atlas atlas, long time) {
        int height;
        this.bounds = new Rect(bounds.x, bounds.y, bounds.width, bounds.height);
        this.font = fontId;
        this.layout = layout;
        this.tag = selectedTag;
        this.atlas = atlas;
        height = GfxUtil.fontSizes[this.font];
        this.initBounds(bounds, atlas, time, selectedTag);
        this.values = new int[values.length];
        System.arraycopy(values, 0, this.values, 0, this.values.length);
        this.cursorSpeed = speed;
        this.labels = new String[labels.length];
        this.labelWidths = new int[this.labels.length];
        this.itemOffsets = new int[this.labels.length];
        for (int i = 0; i < labels.length; ++i) {
            this.labels[i] = labels[i];
            this.labelWidths[i] = GfxUtil.measureText(this.labels[i], this.font);
        }
        if (layout == 1) {
            // The spacing argument is ignored in layout 1, and spacing keeps its default of 0.
            this.scrollSpeed = GfxUtil.scale(speed, this.bounds.width);
        }
        else {
            this.scrollSpeed = GfxUtil.scale(speed, this.bounds.height);
            // A negative spacing shares the height left over after whole rows among the gaps: with
            // height 110, font 14 and 3 labels, 110/14 = 7 rows use 98, and (110 - 98) / 4 = 3.
            this.spacing = ((spacing < 0) ? ((this.bounds.height - height * (this.bounds.height / height)) / (this.labels.length + 1)) : spacing);
        }
        // Must run after labelWidths and spacing are set, since offsets depend on both.
        this.layoutItems();
    }

    public final int getTag() {
        return this.tag;
    }

    public final int getValue() {
        return this.values[this.selected];
    }

    public final void updateAnimation(long time) {
        if (this.scroll != this.scrollTarget) {
            // Linear motion from scrollStart, rounded to the nearest unit by adding ±500 before
            // dividing by 1000: with speed 240 and 250 elapsed, (60000 + 500) / 1000 = 60. The
            // scroll and the cursor share startTime.
            this.scroll = this.scrollStart + (this.scrollSpeed * (int)(time - this.startTime) + ((this.scrollSpeed > 0) ? 500 : -500)) / 1000;
            // Arrival is detected from the sign of the speed, which moveSelection points toward
            // the target.
            if ((this.scrollSpeed > 0 && this.scroll >= this.scrollTarget) || (this.scrollSpeed < 0 && this.scroll <= this.scrollTarget)) {
                if (this.layout == 2) {
                    this.scroll = this.scrollTarget;
                    // While scrolling one row, both the leaving and the entering row are drawn; on
                    // arrival the row that scrolled out is dropped from the opposite end of the
                    // range.
                    if (this.scrollSpeed >= 0) {
                        --this.lastVisible;
                    }
                    else {
                        ++this.firstVisible;
                    }
                }
                else {
                    // Snaps to the selected page's own position, which undoes a wrap: after
                    // wrapping forward to 0 the target was -labels.length * width, and it becomes
                    // 0 here.
                    this.scroll = this.scrollTarget = -this.selected * this.bounds.width;
                    this.firstVisible = this.lastVisible = this.selected;
                }
            }
        }
        // The cursor only moves in layout 2 and never wraps, so it is simply clamped to its
        // target.
        if (this.cursorY != this.cursorTarget) {
            this.cursorY = this.cursorStart + (this.cursorSpeed * (int)(time - this.startTime) + ((this.cursorSpeed > 0) ? 500 : -500)) / 1000;
            if ((this.cursorSpeed > 0 && this.cursorY >= this.cursorTarget) || (this.cursorSpeed < 0 && this.cursorY <= this.cursorTarget)) {
                this.cursorY = this.cursorTarget;
            }
        }
    }

    public final int getContentEnd() {
        // Layout 2 adds sharedOffset and the panel frame height to the bottom of the last row: row
        // offset 34, font 14, offset 12 and panel 20 give 80.
        return this.adjustHeight((this.layout == 1) ? this.bounds.height : this.itemOffsets[this.labels.length - 1] + GfxUtil.fontSizes[this.font]);
    }

    private int adjustHeight(int height) {
        int n = height;
        switch (this.layout) {
            case 2: {
                n = n + sharedOffset + this.atlas.rects[this.panelFrame].height;
                break;
            }
        }
        return n;
    }

    public final void paint(Graphics graphics, long time) {
        this.drawBackground(graphics, time);
        // Saves any active clip so it can be restored after the labels are drawn inside the
        // bounds.
        final Rect rect = GfxUtil.clipActive ? GfxUtil.getClip() : null;
        GfxUtil.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        switch (this.layout) {
            case 1: {
                final int top = this.bounds.y + (this.bounds.height - GfxUtil.fontSizes[this.font]) / 2;
                for (int i = this.firstVisible; i <= this.lastVisible; ++i) {
                    // Maps a virtual index onto a real label: with 5 labels, i = -1 gives (5 + (-1
                    // % 5)) % 5 = 4, and i = 5 gives 0.
                    final int index = (i < 0) ? ((this.labels.length + i % this.labels.length) % this.labels.length) : (i % this.labels.length);
                    final int left = this.bounds.x + this.scroll + this.itemOffsets[index];
                    int x;
                    // Virtual copies are shifted by a whole strip so that label 0 appears right
                    // after the last page, and the last label appears just left of page 0.
                    if (i >= this.labels.length) {
                        x = left + this.bounds.width * this.labels.length;
                    }
                    else if (i < 0) {
                        x = left - this.bounds.width * this.labels.length;
                    }
                    else {
                        x = left;
                    }
                    GfxUtil.drawText(graphics, x, top, this.labels[index], this.font);
                }
                break;
            }
            default: {
                for (int j = this.firstVisible; j <= this.lastVisible; ++j) {
                    // Each row is centred horizontally using its measured width, then moved
                    // vertically by the scroll.
                    GfxUtil.drawText(graphics, this.bounds.x + ((this.bounds.width - this.labelWidths[j]) >> 1), this.bounds.y + this.scroll + this.itemOffsets[j], this.labels[j], this.font);
                }
                break;
            }
        }
        if (rect != null) {
            GfxUtil.setClip(rect.x, rect.y, rect.width, rect.height);
        }
        else {
            GfxUtil.resetClip();
        }
        this.drawArrows(graphics);
    }

    private void drawArrows(Graphics graphics) {
        switch (this.layout) {
            case 2: {
                // No arrows when the rows that fit match the label count.
                if (!this.isScrollable()) {
                    return;
                }
                // Up and down arrows sit side by side, centred just below the bounds; both use the
                // up arrow's width.
                final int arrowsWidth = this.atlas.rects[this.upArrowFrame].width * 2;
                final int left = this.bounds.x + (this.bounds.width - arrowsWidth) / 2;
                final int top = this.bounds.y + this.bounds.height;
                // While the cursor is moving, the arrow for the direction of travel uses its
                // pressed frame: a positive cursorSpeed (moving down) shows the pressed down
                // arrow.
                if (this.cursorY != this.cursorTarget) {
                    if (this.firstVisible != 0) {
                        GfxUtil.drawSprite(graphics, this.atlas, (this.cursorSpeed > 0) ? this.upArrowFrame : this.upArrowPressedFrame, left, top);
                    }
                    if (this.lastVisible != this.labels.length - 1) {
                        GfxUtil.drawSprite(graphics, this.atlas, (this.cursorSpeed < 0) ? this.downArrowFrame : this.downArrowPressedFrame, left + this.atlas.rects[this.upArrowFrame].width, top);
                    }
                    break;
                }
                if (this.firstVisible != 0) {
                    GfxUtil.drawSprite(graphics, this.atlas, this.upArrowFrame, left, top);
                }
                if (this.lastVisible != this.labels.length - 1) {
                    GfxUtil.drawSprite(graphics, this.atlas, this.downArrowFrame, left + this.atlas.rects[this.upArrowFrame].width, top);
                }
                break;
            }
        }
    }

    private void drawBackground(final Graphics graphics, final long time) {
        switch (this.layout) {
            case 2: {
                // In layout 2 the animation follows the cursor and the scroll, so it stays on the
                // selected row.
                GfxUtil.drawAnim(graphics, "1", "menu.anm2", this.bounds.x + this.cursorX, this.bounds.y + this.scroll + this.cursorY, time, -1L, true);
                break;
            }
            default: {
                GfxUtil.drawAnim(graphics, "2", "menu.anm2", this.bounds.x + this.bounds.width / 2, this.bounds.y + this.bounds.height / 2, time, -1L, true);
                break;
            }
        }
    }

    public final void moveSelection(final byte direction, final long time) {
        // Input is ignored until the current scroll finishes; a cursor move still in progress does
        // not block it.
        if (this.scroll == this.scrollTarget) {
            this.startTime = time;
            // Direction 1 moves forward, and any other value moves backward.
            switch (direction) {
                case 1: {
                    switch (this.layout) {
                        case 1: {
                            if (this.selected != this.labels.length - 1) {
                                // Both the old and the new page stay visible so the slide between
                                // them is drawn.
                                this.firstVisible = this.selected;
                                ++this.selected;
                                this.lastVisible = this.selected;
                                this.scrollTarget = -this.lastVisible * this.bounds.width;
                                break;
                            }
                            // Wrapping forward from the last label scrolls one page past the end,
                            // and updateAnimation then snaps the position back to page 0.
                            this.firstVisible = this.selected;
                            this.lastVisible = this.firstVisible + 1;
                            this.selected = 0;
                            this.scrollTarget = -this.labels.length * this.bounds.width;
                            break;
                        }
                        default: {
                            ++this.selected;
                            // The vertical list does not wrap: it steps back and returns at either
                            // end.
                            if (this.selected == this.labels.length) {
                                --this.selected;
                                return;
                            }
                            this.cursorTarget = this.itemOffsets[this.selected] + GfxUtil.fontSizes[this.font] / 2;
                            this.cursorStart = this.cursorY;
                            this.startTime = time;
                            if (this.cursorSpeed < 0) {
                                this.cursorSpeed = -this.cursorSpeed;
                            }
                            // If the new row is already on screen only the cursor moves, and the
                            // scroll state is left alone.
                            if (this.selected <= this.lastVisible) {
                                return;
                            }
                            ++this.lastVisible;
                            // Scrolls down by exactly one row, so the row after firstVisible
                            // reaches the top.
                            this.scrollTarget = -this.itemOffsets[this.firstVisible + 1];
                            break;
                        }
                    }
                    break;
                }
                default: {
                    switch (this.layout) {
                        case 1: {
                            if (this.selected > 0) {
                                --this.selected;
                                this.firstVisible = this.selected;
                                this.lastVisible = this.selected + 1;
                                this.scrollTarget = -this.firstVisible * this.bounds.width;
                                break;
                            }
                            this.selected = this.labels.length - 1;
                            // Wrapping back from label 0 shows a copy of the last label at index
                            // -1, one page to the left; updateAnimation then snaps scroll to
                            // -(length - 1) * width.
                            this.firstVisible = -1;
                            this.lastVisible = 0;
                            this.scrollTarget = this.bounds.width;
                            break;
                        }
                        default: {
                            --this.selected;
                            if (this.selected == -1) {
                                ++this.selected;
                                return;
                            }
                            this.cursorTarget = this.itemOffsets[this.selected] + GfxUtil.fontSizes[this.font] / 2;
                            this.cursorStart = this.cursorY;
                            this.startTime = time;
                            if (this.cursorSpeed > 0) {
                                this.cursorSpeed = -this.cursorSpeed;
                            }
                            if (this.selected >= this.firstVisible) {
                                return;
                            }
                            --this.firstVisible;
                            this.scrollTarget = -this.itemOffsets[this.firstVisible];
                            break;
                        }
                    }
                    break;
                }
            }
            // Only reached when the scroll actually moves, since the vertical cursor-only cases
            // return earlier.
            this.scrollStart = this.scroll;
            this.startTime = time;
            // The scroll speed's sign is made to point toward the target, because updateAnimation
            // uses that sign to detect arrival.
            if ((this.scrollTarget < this.scrollStart && this.scrollSpeed > 0) || (this.scrollTarget > this.scrollStart && this.scrollSpeed < 0)) {
                this.scrollSpeed = -this.scrollSpeed;
            }
        }
    }

    private boolean isScrollable() {
        if (this.layout == 1) {
            return this.labels.length != 1;
        }
        // Number of rows that fit, counting one gap fewer than rows: height 110, font 14, spacing
        // 3 gives 113 / 17 = 6.
        final int rows = (this.bounds.height + this.spacing) / (GfxUtil.fontSizes[this.font] + this.spacing);
        return rows != this.labels.length;
    }

    private void initBounds(final Rect rect, final Atlas atlas, final long time, final int tag) {
        switch (this.layout) {
            case 2: {
                // Atlas frame 5's height, scaled with 60, is computed once and shared by every
                // instance.
                if (ScrollMenu.sharedOffset < 0) {
                    ScrollMenu.sharedOffset = GfxUtil.scale(atlas.rects[5].height, 60);
                }
                // Moves the list area down by sharedOffset and shortens it by the same amount.
                this.bounds = new Rect(rect.x, rect.y + ScrollMenu.sharedOffset, rect.width, rect.height - ScrollMenu.sharedOffset);
                break;
            }
            default: {
                // Only a tag of 0 resizes a layout 1 menu, to the panel frame's height and its
                // width minus the edge frame's width, and starts animation "2".
                if (tag == 0) {
                    final int width = atlas.rects[this.panelFrame].width - atlas.rects[this.panelEdgeFrame].width;
                    // Subtraction binds tighter than the shift, so x = (240 - width) >> 1; a width
                    // of 200 gives 20.
                    this.bounds = new Rect(240 - width >> 1, rect.y, width, atlas.rects[this.panelFrame].height);
                    GfxUtil.playAnim("2", "menu.anm2", time);
                }
                break;
            }
        }
    }

    private void layoutItems() {
        final int n = GfxUtil.fontSizes[this.font];
        if (this.layout == 2) {
            // In layout 2 the visible range starts as the rows that fit, capped at the last label;
            // in layout 1 lastVisible stays 0, so only page 0 is shown.
            this.lastVisible = (this.bounds.height + this.spacing) / (n + this.spacing) - 1;
            if (this.lastVisible >= this.labels.length) {
                this.lastVisible = this.labels.length - 1;
            }
        }
        for (int i = 0; i < this.labels.length; ++i) {
            if (this.layout == 1) {
                // Each label is centred within its own page: width 200, label 60, i = 2 gives 400
                // + 70 = 470.
                this.itemOffsets[i] = i * this.bounds.width + (this.bounds.width - this.labelWidths[i]) / 2;
            }
            else {
                this.itemOffsets[i] = i * (n + this.spacing);
                if (i == 0) {
                    this.cursorX = this.bounds.width >> 1;
                    // The cursor starts at the centre of row 0, already at its target, so nothing
                    // animates yet.
                    this.cursorY = this.cursorTarget = this.itemOffsets[i] + n / 2;
                }
            }
        }
        // firstVisible keeps its default of 0, which matches selection 0 and scroll 0.
        this.selected = 0;
        this.scroll = 0;
    }

    public final void setLabels(String[] labels) {
        // Has an effect only in layout 2; it keeps the given array itself, and labelWidths and
        // itemOffsets stay as they were computed in the constructor.
        if (this.layout == 2) {
            this.labels = labels;
        }
    }
}

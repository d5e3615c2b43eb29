import javax.microedition.lcdui.Image;

/**
 * One sprite sheet: its rects by index, as its .obj file lists them, and its image while one is
 * bound. The rects outlive the image, which GfxUtil binds and unbinds.
 */
public final class Atlas {
    public Rect[] rects;
    /**
     * Null while no image is bound; drawSpriteClip then draws nothing from this sheet.
     */
    public Image image;

    public Atlas(Rect[] rects) {
        this.rects = rects;
    }
}

/* Stand-in for MicroEmulator 2.0.4's Sprite, which keeps the untransformed size and reference
   point when it transforms and so draws a rotated frame off the screen. This one follows MIDP 2.0
   for the members the game calls; it must come before MicroEmulator's jar on the class path. */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Layer {
    public static final int TRANS_NONE = 0;
    public static final int TRANS_ROT90 = 5;
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_ROT270 = 6;

    private final Image image;
    private int transform = TRANS_NONE;

    public Sprite(Image image) {
        super(0, 0, image.getWidth(), image.getHeight(), true);
        this.image = image;
    }

    /** Turns the frame about the reference pixel (the frame's top left corner), which stays put. */
    public void setTransform(int transform) {
        int refX = getRefPixelX(), refY = getRefPixelY();
        this.transform = transform;
        boolean turned = transform == TRANS_ROT90 || transform == TRANS_ROT270;
        setSize(turned ? image.getHeight() : image.getWidth(), turned ? image.getWidth() : image.getHeight());
        setRefPixelPosition(refX, refY);
    }

    public void setRefPixelPosition(int x, int y) {
        setPosition(x - refOffsetX(), y - refOffsetY());
    }

    public final void paint(Graphics g) {
        if (isVisible()) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, getX(), getY(), Graphics.TOP | Graphics.LEFT);
        }
    }

    private int getRefPixelX() {
        return getX() + refOffsetX();
    }

    private int getRefPixelY() {
        return getY() + refOffsetY();
    }

    // where the untransformed frame's 0,0 lands inside the transformed frame
    private int refOffsetX() {
        return (transform == TRANS_ROT90 || transform == TRANS_ROT180) ? getWidth() - 1 : 0;
    }

    private int refOffsetY() {
        return (transform == TRANS_ROT180 || transform == TRANS_ROT270) ? getHeight() - 1 : 0;
    }
}

/* Stand-in for Mobile 3D Graphics (JSR-184), which no registry serves: only the members the game calls. */
package javax.microedition.m3g;

public class Texture2D {
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;

    private final Image2D image;
    private int blending = FUNC_MODULATE;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setBlending(int function) {
        blending = function;
    }
}

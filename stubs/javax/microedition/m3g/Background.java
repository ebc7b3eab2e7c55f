/* Stand-in for Mobile 3D Graphics (JSR-184), which no registry serves: only the members the game calls. */
package javax.microedition.m3g;

public class Background {
    /**
     * Stored but never read here; in M3G this flag decides whether rendering clears the color
     * buffer.
     */
    private boolean colorClearEnable = true;

    public void setColorClearEnable(boolean enable) {
        colorClearEnable = enable;
    }
}

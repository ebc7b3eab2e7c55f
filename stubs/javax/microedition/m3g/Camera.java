/* Stand-in for Mobile 3D Graphics (JSR-184), which no registry serves: only the members the game calls. */
package javax.microedition.m3g;

public class Camera {
    private float fovy, aspectRatio, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    /** Writes the perspective projection matrix into the given transform. */
    public void getProjection(Transform transform) {
        float h = (float) Math.tan(Math.toRadians(fovy) / 2);
        float depth = far - near;
        transform.set(new float[] {
            1 / (aspectRatio * h), 0, 0, 0,
            0, 1 / h, 0, 0,
            0, 0, -(near + far) / depth, -2 * near * far / depth,
            0, 0, -1, 0});
    }
}

/* Stand-in for Mobile 3D Graphics (JSR-184), which no registry serves: only the members the game calls. */
package javax.microedition.m3g;

/** Keeps the components it is given: numComponents per vertex, of componentSize bytes each. */
public class VertexArray {
    private final int numComponents;
    private final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.numComponents = numComponents;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] source) {
        System.arraycopy(source, 0, values, firstVertex * numComponents, numVertices * numComponents);
    }

    public void set(int firstVertex, int numVertices, byte[] source) {
        for (int i = 0; i < numVertices * numComponents; i++) {
            values[firstVertex * numComponents + i] = source[i];
        }
    }
}

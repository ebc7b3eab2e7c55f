/*
 * Pairs a per-vertex colour byte array with the M3G VertexArray built from it.
 */
import javax.microedition.m3g.VertexArray;

class ColorStrip {
    byte[] colorBytes;
    VertexArray colorArray;
}

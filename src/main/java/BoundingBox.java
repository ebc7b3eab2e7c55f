/**
 * Axis-aligned box stored as min and max corners; contains tests a point on the X and Z axes only,
 * ignoring Y, and counts points on the edges as inside.
 */
class BoundingBox {
    Vector4 min = new Vector4();
    Vector4 max = new Vector4();

    boolean contains(Vector4 vector) {
        if (vector.components[0] < min.components[0]) {
            return false;
        } else if (vector.components[2] < min.components[2]) {
            return false;
        } else if (vector.components[0] > max.components[0]) {
            return false;
        } else {
            return !(vector.components[2] > max.components[2]);
        }
    }
}

/**
 * Inputs that buildSegment reads for one track piece; the constructor creates both Vector4 fields
 * and leaves every number zero until set.
 */
class SegmentParams {
    Vector4 center;
    Vector4 offset;
    short leftShape;
    short rightShape;
    float baseHeight;
    float slope;
    float curvature;
    float angle;
    short kind;
    short leftSpriteIndex;
    short leftDepth;
    short rightSpriteIndex;
    short rightDepth;
    float spacing;

    SegmentParams() {
        center = new Vector4();
        offset = new Vector4();
    }
}

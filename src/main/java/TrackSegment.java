/*
 * Builds one piece of road as seven M3G triangle strips across its width, draws it, and places
 * side sprites on the 2D screen. Static setup runs in order: setDetailLevel sizes every buffer,
 * setViewport fixes the screen mapping, and initialize creates the shared index strips, grey
 * colour sets and appearance, which release later drops. Each instance owns its vertex buffer,
 * which buildSegment fills from a SegmentParams and tileTable cross-sections using shared static
 * scratch vectors. After a build, render draws the strips and drawMarkers projects the chosen
 * sprites onto the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

class TrackSegment {
    /**
     * Each row is one cross-section shape picked by leftShape or rightShape. Columns 0–7 are four
     * (x, y) offsets at the segment start and 8–15 the same four at its end; column 16 divided by
     * 4 gives an edge width, 18–20 pick texture bands and 21–23 fill sideIndices. Rows are read
     * mirrored for the left and right halves.
     */
    static final int[][] tileTable = new int[][]{
            {8, 3, 6, 2, 3, 1, 2, 0, 8, 3, 6, 2, 3, 1, 2, 0, 30, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0},
            {8, 3, 6, 2, 3, 1, 2, 0, 6, 5, 6, 5, 3, 2, 2, 0, 25, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0},
            {6, 5, 6, 5, 3, 2, 2, 0, 8, 3, 6, 2, 3, 1, 2, 0, 25, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0},
            {6, 13, 6, 5, 3, 2, 2, 0, 6, 13, 6, 5, 3, 2, 2, 0, 25, 1, 1, 2, 3, 0, 1, 1, 1, 0, 0},
            {6, 5, 3, 2, 3, 2, 2, 0, 6, 18, 3, 12, 3, 6, 2, 0, 12, 1, 4, 1, 2, 0, 1, 1, 0, 0, 0},
            {6, 18, 3, 12, 3, 6, 2, 0, 6, 5, 3, 2, 3, 2, 2, 0, 12, 1, 4, 1, 2, 0, 1, 1, 0, 0, 0},
            {6, 18, 3, 12, 3, 6, 2, 0, 6, 18, 3, 12, 3, 6, 2, 0, 12, 1, 4, 1, 2, 0, 0, 1, 0, 0, 0},
            {5, -20, 4, -6, 3, -1, 2, 0, 5, -20, 4, -6, 3, -1, 2, 0, 37, 0, 2, 2, 2, 1, 1, 1, 0, 0, 0},
            {5, -20, 4, -6, 3, -1, 2, 0, 8, 3, 6, 2, 3, 1, 2, 0, 29, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0},
            {8, 3, 6, 2, 3, 1, 2, 0, 5, -20, 4, -6, 3, -1, 2, 0, 29, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0},
            {5, 15, 4, 6, 3, 1, 2, 0, 5, 15, 4, 6, 3, 1, 2, 0, 17, 1, 4, 4, 4, 1, 1, 1, 0, 0, 0},
            {3, 0, 3, 3, 2, 3, 2, 0, 3, 0, 3, 3, 2, 3, 2, 0, 12, 1, 6, 6, 6, 0, 0, 0, 0, 0, 0},
            {3, -1, 3, -1, 2, 0, 2, 0, 3, 0, 3, 3, 2, 3, 2, 0, 12, 1, 6, 6, 6, 0, 0, 0, 0, 0, 0},
            {3, 0, 3, 3, 2, 3, 2, 0, 3, -1, 3, -1, 2, 0, 2, 0, 12, 1, 6, 6, 6, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0}};
    /**
     * Forced to 3 or 4 by setDetailLevel; the sizes below follow from it.
     */
    static int detailLevel;
    /**
     * Number of row-to-row steps across one segment; tile offsets and widths move in this many
     * equal increments.
     */
    static int stepCount;
    /**
     * Twice the number of height and turn updates applied between consecutive rows.
     */
    static int subSteps;
    /**
     * Vertices in each of the seven strips: two per row over stepCount + 1 rows.
     */
    static int rowVertexCount;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int halfViewWidth;
    static int halfViewHeight;
    /**
     * Scratch cross-section of the current row, ordered right0 to right3 then left3 to left0, so
     * strip x spans corners x and x + 1.
     */
    static Vector4[] corners;
    static Vector4 upVector;
    static Vector4 sideVector;
    static Vector4 center;
    static Vector4 lateral;
    /**
     * Index runs and their lengths for the seven strips, shared by every segment.
     */
    static int[] indexBuffer;
    static int[] stripLengths;
    static TriangleStripArray stripArray;
    static CompositingMode alphaBlend;
    static CompositingMode replaceBlend;
    static Transform rollTransform;
    static Appearance appearance;
    static PolygonMode polygonMode;
    static PolygonMode altPolygonMode;
    static Sprite2[] sprites;
    /**
     * Eight precomputed colour sets; a segment uses set cachedIndex % 8.
     */
    static ColorStrip[] colorStrips;
    static boolean useColors;
    /**
     * Per-strip texture band chosen in buildSegment; entry 3 is the centre strip.
     */
    static int[] lanePickups;
    /**
     * Two-slot history of edge points at y = 0: slot 0 holds the previous row, slot 1 the current
     * one.
     */
    static Vector4[] leftEdges;
    static Vector4[] rightEdges;
    /**
     * Index the geometry was last built for; -1 means never built.
     */
    int cachedIndex;
    /**
     * Extent of the built geometry, grown from corners 0 and 7 of each row.
     */
    BoundingBox bounds = new BoundingBox();
    /**
     * Sprite slot (-1 for none) and corner choice read by drawMarkers.
     */
    short leftSpriteIndex;
    short leftDepth;
    short rightSpriteIndex;
    short rightDepth;
    /**
     * Per-vertex s and t in units of 1/256, strip by strip.
     */
    short[] texCoordShorts;
    VertexArray texCoordArray;
    /**
     * Per-vertex x, y and z in eighths of a world unit, laid out strip by strip.
     */
    short[] positionShorts;
    VertexArray positionArray;

    VertexBuffer vertexBuffer;

    /**
     * Per-strip values from tileTable columns 21–23, mirrored left to right with 1 for the centre
     * strip.
     */
    int[] sideIndices;

    /**
     * Entries written to topPoints and bottomPoints by the last build: two per row after the
     * first, so 2 * stepCount.
     */
    int pairIndex;
    Vector4[] topPoints;
    Vector4[] bottomPoints;

    /**
     * Shared homogeneous point (x, y, z, w) overwritten by every projection in drawMarkers.
     */
    static float[] scratchPoint = new float[]{0.0F, 0.0F, 0.0F, 0.0F};

    /**
     * Level 4 gives one step of 16 sub-steps; any other value becomes level 3 with two steps of 8,
     * so rowVertexCount is 4 or 6. Must run before initialize and before any TrackSegment is
     * constructed, because both size arrays from it; changing it later leaves existing buffers at
     * the old size.
     */
    static void setDetailLevel(int level) {
        detailLevel = level;
        switch (detailLevel) {
            case 4:
                subSteps = 16;
                stepCount = 1;
                detailLevel = 4;
                break;

            default:
                subSteps = 8;
                stepCount = 2;
                detailLevel = 3;
        }

        rowVertexCount = stepCount * 2 + 2;
    }

    /**
     * Stores the rectangle drawMarkers maps onto; the halves use integer division, so a width of
     * 175 gives 87.
     */
    static void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        halfViewWidth = width / 2;
        halfViewHeight = height / 2;
    }

    /**
     * Needs setDetailLevel first; creates every shared static object and must run again after
     * release before any build or render.
     */
    static void initialize(Texture2D texture, Sprite2[] spriteArray, boolean colors) {
        useColors = colors;
        corners = new Vector4[8];

        for (int i = 0; i < 8; i++) {
            corners[i] = new Vector4();
        }

        upVector = new Vector4(0.0F, 1.0F, 0.0F);
        sideVector = new Vector4();
        center = new Vector4();
        lateral = new Vector4();
        // One consecutive index run per strip, e.g. with rowVertexCount 6 strip 2 uses vertices 12
        // to 17, so the seven strips share no vertices.
        indexBuffer = new int[rowVertexCount * 7];
        stripLengths = new int[7];

        int i;
        int j;
        for (i = 0; i < 7; i++) {
            stripLengths[i] = stepCount * 2 + 2;

            for (j = 0; j < stepCount * 2 + 2; j++) {
                indexBuffer[j + (stepCount * 2 + 2) * i] = j + (stepCount * 2 + 2) * i;
            }
        }

        stripArray = new TriangleStripArray(indexBuffer, stripLengths);
        leftEdges = new Vector4[2];
        rightEdges = new Vector4[2];

        for (i = 0; i < 2; i++) {
            leftEdges[i] = new Vector4();
            rightEdges[i] = new Vector4();
        }

        // colorTemp holds one shade per cross-section corner; strip s gives shade s + 1 to its
        // first vertex of a row and shade s to its second, so neighbouring strips agree at shared
        // corners.
        byte[] colorTemp = new byte[8];
        colorStrips = new ColorStrip[8];

        // i walks the eight colour sets, j walks rows in steps of 6 bytes (two RGB vertices), and
        // strip s starts s * rowVertexCount * 3 bytes in.
        for (i = 0; i < 8; i++) {
            colorStrips[i] = new ColorStrip();
            colorStrips[i].colorBytes = new byte[rowVertexCount * 3 * 7];

            for (j = 0; j < rowVertexCount * 3; j += 6) {
                // Fresh shades are drawn for every row except the first row of sets 1–7, which
                // keeps the previous set's last-row shades so consecutive sets join without a
                // jump.
                if (i <= 0 || j != 0) {
                    for (int k = 0; k < 8; k++) {
                        // Each shade is 64 plus randomPositive() % 192, written equally to R, G
                        // and B, so vertices are grey.
                        colorTemp[k] = (byte) (64 + GameScreen.randomPositive() % 192);
                    }
                }

                for (int strip = 0; strip < 7; strip++) {
                    colorStrips[i].colorBytes[j + 0 + strip * rowVertexCount * 3] = colorTemp[strip + 1];
                    colorStrips[i].colorBytes[j + 1 + strip * rowVertexCount * 3] = colorTemp[strip + 1];
                    colorStrips[i].colorBytes[j + 2 + strip * rowVertexCount * 3] = colorTemp[strip + 1];
                    colorStrips[i].colorBytes[j + 3 + strip * rowVertexCount * 3] = colorTemp[strip];
                    colorStrips[i].colorBytes[j + 4 + strip * rowVertexCount * 3] = colorTemp[strip];
                    colorStrips[i].colorBytes[j + 5 + strip * rowVertexCount * 3] = colorTemp[strip];

                    // the last row of the last strip wraps around to the first strip's colors
                    if (i == 7 && j == rowVertexCount * 3 - 6) {
                        colorStrips[i].colorBytes[j + 0 + strip * rowVertexCount * 3] = colorStrips[0].colorBytes[0 + strip * rowVertexCount * 3];
                        colorStrips[i].colorBytes[j + 1 + strip * rowVertexCount * 3] = colorStrips[0].colorBytes[1 + strip * rowVertexCount * 3];
                        colorStrips[i].colorBytes[j + 2 + strip * rowVertexCount * 3] = colorStrips[0].colorBytes[2 + strip * rowVertexCount * 3];
                        colorStrips[i].colorBytes[j + 3 + strip * rowVertexCount * 3] = colorStrips[0].colorBytes[3 + strip * rowVertexCount * 3];
                        colorStrips[i].colorBytes[j + 4 + strip * rowVertexCount * 3] = colorStrips[0].colorBytes[4 + strip * rowVertexCount * 3];
                        colorStrips[i].colorBytes[j + 5 + strip * rowVertexCount * 3] = colorStrips[0].colorBytes[5 + strip * rowVertexCount * 3];
                    } else {
                        colorStrips[i].colorBytes[j + 0 + strip * rowVertexCount * 3] = colorTemp[strip + 1];
                        colorStrips[i].colorBytes[j + 1 + strip * rowVertexCount * 3] = colorTemp[strip + 1];
                        colorStrips[i].colorBytes[j + 2 + strip * rowVertexCount * 3] = colorTemp[strip + 1];
                        colorStrips[i].colorBytes[j + 3 + strip * rowVertexCount * 3] = colorTemp[strip];
                        colorStrips[i].colorBytes[j + 4 + strip * rowVertexCount * 3] = colorTemp[strip];
                        colorStrips[i].colorBytes[j + 5 + strip * rowVertexCount * 3] = colorTemp[strip];
                    }
                }
            }

            // Three one-byte components per vertex, copied from colorBytes.
            colorStrips[i].colorArray = new VertexArray(rowVertexCount * 7, 3, 1);
            colorStrips[i].colorArray.set(0, rowVertexCount * 7, colorStrips[i].colorBytes);
        }

        lanePickups = new int[7];
        appearance = new Appearance();
        replaceBlend = new CompositingMode();
        // Both modes skip depth testing and depth writes, so whatever renders later covers earlier
        // pixels; only colour is written, with REPLACE ignoring source alpha and ALPHA blending by
        // it.
        replaceBlend.setDepthTestEnable(false);
        replaceBlend.setDepthWriteEnable(false);
        replaceBlend.setColorWriteEnable(true);
        replaceBlend.setAlphaWriteEnable(false);
        replaceBlend.setBlending(CompositingMode.REPLACE);
        alphaBlend = new CompositingMode();
        alphaBlend.setDepthTestEnable(false);
        alphaBlend.setDepthWriteEnable(false);
        alphaBlend.setColorWriteEnable(true);
        alphaBlend.setAlphaWriteEnable(false);
        alphaBlend.setBlending(CompositingMode.ALPHA);
        // Segments start out with the opaque mode.
        appearance.setCompositingMode(replaceBlend);
        polygonMode = new PolygonMode();
        polygonMode.setPerspectiveCorrectionEnable(true);
        appearance.setPolygonMode(polygonMode);
        // Texture unit 0 gets the road texture, matching the coordinates buildSegment writes for
        // unit 0.
        appearance.setTexture(0, texture);
        rollTransform = new Transform();
        sprites = spriteArray;
    }

    /**
     * Drops every shared static object; initialize must run again before buildSegment or render
     * use them.
     */
    static void release() {
        corners = null;
        upVector = null;
        sideVector = null;
        center = null;
        lateral = null;
        indexBuffer = null;
        stripLengths = null;
        stripArray = null;
        alphaBlend = null;
        replaceBlend = null;
        rollTransform = null;
        appearance = null;
        polygonMode = null;
        altPolygonMode = null;
        sprites = null;
        colorStrips = null;
        lanePickups = null;
        leftEdges = null;
        rightEdges = null;
    }

    /**
     * Sizes every per-segment buffer from rowVertexCount, so setDetailLevel must already have run;
     * cachedIndex -1 makes the first build with any other index run in full.
     */
    TrackSegment() {
        cachedIndex = -1;
        vertexBuffer = new VertexBuffer();

        // Seven strips of rowVertexCount vertices, three shorts each: 126 shorts when
        // rowVertexCount is 6.
        positionShorts = new short[7 * rowVertexCount * 3];
        positionArray = new VertexArray(7 * rowVertexCount, 3, 2);
        texCoordShorts = new short[7 * rowVertexCount * 2];
        // Two-byte components in both arrays match the short buffers.
        texCoordArray = new VertexArray(7 * rowVertexCount, 2, 2);

        sideIndices = new int[7];
        topPoints = new Vector4[16];
        bottomPoints = new Vector4[16];

        for (int i = 0; i < 16; i++) {
            topPoints[i] = new Vector4();
            bottomPoints[i] = new Vector4();
        }
    }

    /**
     * Min starts at 10000 and max at -10000, so the first point passed to expandBounds sets both
     * ends.
     */
    void resetBounds() {
        bounds.min.components[0] = 10000.0F;
        bounds.min.components[1] = 10000.0F;
        bounds.min.components[2] = 10000.0F;
        bounds.max.components[0] = -10000.0F;
        bounds.max.components[1] = -10000.0F;
        bounds.max.components[2] = -10000.0F;
    }

    void expandBounds(Vector4 point) {
        if (point.components[0] < bounds.min.components[0]) {
            bounds.min.components[0] = point.components[0];
        }

        if (point.components[1] < bounds.min.components[1]) {
            bounds.min.components[1] = point.components[1];
        }

        if (point.components[2] < bounds.min.components[2]) {
            bounds.min.components[2] = point.components[2];
        }

        if (point.components[0] > bounds.max.components[0]) {
            bounds.max.components[0] = point.components[0];
        }

        if (point.components[1] > bounds.max.components[1]) {
            bounds.max.components[1] = point.components[1];
        }

        if (point.components[2] > bounds.max.components[2]) {
            bounds.max.components[2] = point.components[2];
        }
    }

    /**
     * Fills positions, texture coordinates, optional colours, bounds and edge points from params;
     * prev and next may be null and only ease the edge widths. Row by row it places eight corners
     * around center, then moves center along lateral while lateral turns and height follows a
     * slope that changes by curvature. Shares the static scratch vectors, so calls must not
     * overlap.
     */
    void buildSegment(int index, SegmentParams params, SegmentParams prev, SegmentParams next) {
        float initialAngle = params.angle;
        float height = params.baseHeight;
        float verticalDelta = params.slope;
        float curvature = params.curvature;
        short leftType = params.leftShape;
        short rightType = params.rightShape;
        // Sprite data is copied before the cache check, so it updates even when geometry is
        // reused.
        leftSpriteIndex = params.leftSpriteIndex;
        leftDepth = params.leftDepth;
        rightSpriteIndex = params.rightSpriteIndex;
        rightDepth = params.rightDepth;

        // The cache is keyed only by index, so new params under the same index are ignored; on a
        // fresh segment an index of -1 matches and nothing is built.
        if (cachedIndex == index) {
            return;
        }

        cachedIndex = index;
        resetBounds();

        // Start offsets: x counts in multiples of sideVector (4 units), y is added straight to the
        // row height.
        float left0x = tileTable[leftType][0];
        float left0y = tileTable[leftType][1];
        float left1x = tileTable[leftType][2];
        float left1y = tileTable[leftType][3];
        float left2x = tileTable[leftType][4];
        float left2y = tileTable[leftType][5];
        float left3x = tileTable[leftType][6];
        float left3y = tileTable[leftType][7];
        float right0x = tileTable[rightType][0];
        float right0y = tileTable[rightType][1];
        float right1x = tileTable[rightType][2];
        float right1y = tileTable[rightType][3];
        float right2x = tileTable[rightType][4];
        float right2y = tileTable[rightType][5];
        float right3x = tileTable[rightType][6];
        float right3y = tileTable[rightType][7];
        // Per-row increments moving each offset from columns 0–7 to columns 8–15; e.g. shape 1
        // left x0 goes from 8 to 6, so with stepCount 2 the slope is -1 and rows get 8, 7, 6.
        float slopeLeft0x = (float) (tileTable[leftType][8] - left0x) / stepCount;
        float slopeLeft1x = (float) (tileTable[leftType][10] - left1x) / stepCount;
        float slopeLeft2x = (float) (tileTable[leftType][12] - left2x) / stepCount;
        float slopeLeft3x = (float) (tileTable[leftType][14] - left3x) / stepCount;
        float slopeLeft0y = (float) (tileTable[leftType][9] - left0y) / stepCount;
        float slopeLeft1y = (float) (tileTable[leftType][11] - left1y) / stepCount;
        float slopeLeft2y = (float) (tileTable[leftType][13] - left2y) / stepCount;
        float slopeLeft3y = (float) (tileTable[leftType][15] - left3y) / stepCount;
        float slopeRight0x = (float) (tileTable[rightType][8] - right0x) / stepCount;
        float slopeRight1x = (float) (tileTable[rightType][10] - right1x) / stepCount;
        float slopeRight2x = (float) (tileTable[rightType][12] - right2x) / stepCount;
        float slopeRight3x = (float) (tileTable[rightType][14] - right3x) / stepCount;
        float slopeRight0y = (float) (tileTable[rightType][9] - right0y) / stepCount;
        float slopeRight1y = (float) (tileTable[rightType][11] - right1y) / stepCount;
        float slopeRight2y = (float) (tileTable[rightType][13] - right2y) / stepCount;
        float slopeRight3y = (float) (tileTable[rightType][15] - right3y) / stepCount;
        // Column 16 is divided as an int before widening, so 25 gives 6, not 6.25.
        float leftWidth = tileTable[leftType][16] / 4;
        float rightWidth = tileTable[rightType][16] / 4;
        float targetLeftWidth = tileTable[leftType][16] / 4;
        float targetRightWidth = tileTable[rightType][16] / 4;

        // Coming from a different, narrower shape, the edge starts at that width and widens; e.g.
        // prev shape 11 (12 / 4 = 3) into shape 0 (30 / 4 = 7) gives left widths 3, 5, 7 with
        // stepCount 2.
        if (prev != null) {
            if (prev.leftShape != params.leftShape && tileTable[prev.leftShape][16] < tileTable[params.leftShape][16]) {
                leftWidth = tileTable[prev.leftShape][16] / 4;
            }

            if (prev.rightShape != params.rightShape && tileTable[prev.rightShape][16] < tileTable[params.rightShape][16]) {
                rightWidth = tileTable[prev.rightShape][16] / 4;
            }
        }

        // Heading into a different, narrower shape, the edge narrows to that width by the last row
        // instead.
        if (next != null) {
            if (next.leftShape != params.leftShape && tileTable[params.leftShape][16] > tileTable[next.leftShape][16]) {
                targetLeftWidth = tileTable[next.leftShape][16] / 4;
            }

            if (next.rightShape != params.rightShape && tileTable[params.rightShape][16] > tileTable[next.rightShape][16]) {
                targetRightWidth = tileTable[next.rightShape][16] / 4;
            }
        }

        float leftWidthStep = (targetLeftWidth - leftWidth) / stepCount;
        float rightWidthStep = (targetRightWidth - rightWidth) / stepCount;

        // Working copies; params' own vectors are not written here.
        center.copyFrom(params.center);
        lateral.copyFrom(params.offset);
        pairIndex = 0;
        // Rotation of params.angle degrees about the Y axis, applied to lateral once per sub-step.
        rollTransform.setIdentity();
        rollTransform.postRotate(initialAngle, 0.0F, 1.0F, 0.0F);

        // One pass per row; i counts vertices within a strip at two per row, giving stepCount + 1
        // rows.
        for (int i = 0; i < rowVertexCount; i += 2) {
            // sideVector comes from upVector and lateral via cross and normalize, then is scaled
            // by 4 to form the across-track unit for tile x offsets.
            sideVector.cross(upVector, lateral);
            sideVector.normalize();
            sideVector.components[0] *= 4.0F;
            sideVector.components[1] *= 4.0F;
            sideVector.components[2] *= 4.0F;
            // Corners 0–3 step along -sideVector and corners 4–7 along +sideVector, each with its
            // own height offset.
            corners[0].components[0] = center.components[0] - right0x * sideVector.components[0];
            corners[0].components[1] = center.components[1] + right0y;
            corners[0].components[2] = center.components[2] - right0x * sideVector.components[2];
            corners[1].components[0] = center.components[0] - right1x * sideVector.components[0];
            corners[1].components[1] = center.components[1] + right1y;
            corners[1].components[2] = center.components[2] - right1x * sideVector.components[2];
            corners[2].components[0] = center.components[0] - right2x * sideVector.components[0];
            corners[2].components[1] = center.components[1] + right2y;
            corners[2].components[2] = center.components[2] - right2x * sideVector.components[2];
            corners[3].components[0] = center.components[0] - right3x * sideVector.components[0];
            corners[3].components[1] = center.components[1] + right3y;
            corners[3].components[2] = center.components[2] - right3x * sideVector.components[2];
            corners[4].components[0] = center.components[0] + left3x * sideVector.components[0];
            corners[4].components[1] = center.components[1] + left3y;
            corners[4].components[2] = center.components[2] + left3x * sideVector.components[2];
            corners[5].components[0] = center.components[0] + left2x * sideVector.components[0];
            corners[5].components[1] = center.components[1] + left2y;
            corners[5].components[2] = center.components[2] + left2x * sideVector.components[2];
            corners[6].components[0] = center.components[0] + left1x * sideVector.components[0];
            corners[6].components[1] = center.components[1] + left1y;
            corners[6].components[2] = center.components[2] + left1x * sideVector.components[2];
            corners[7].components[0] = center.components[0] + left0x * sideVector.components[0];
            corners[7].components[1] = center.components[1] + left0y;
            corners[7].components[2] = center.components[2] + left0x * sideVector.components[2];

            // positions are stored in fixed point, scaled by 8
            for (int x = 0; x < 7; x++) {
                // Strip x gets corner x + 1 then corner x for this row; after the ×8, coordinates
                // beyond about ±4096 world units wrap in the short cast.
                positionShorts[i * 3 + 0 + x * rowVertexCount * 3] = (short) (8.0F * corners[x + 1].components[0]);
                positionShorts[i * 3 + 1 + x * rowVertexCount * 3] = (short) (8.0F * corners[x + 1].components[1]);
                positionShorts[i * 3 + 2 + x * rowVertexCount * 3] = (short) (8.0F * corners[x + 1].components[2]);
                positionShorts[i * 3 + 3 + x * rowVertexCount * 3] = (short) (8.0F * corners[x].components[0]);
                positionShorts[i * 3 + 4 + x * rowVertexCount * 3] = (short) (8.0F * corners[x].components[1]);
                positionShorts[i * 3 + 5 + x * rowVertexCount * 3] = (short) (8.0F * corners[x].components[2]);
            }

            // Shift the edge history before writing this row; on the first row slot 0 still holds
            // an earlier build's data, which is why pairs are stored only when i > 0.
            leftEdges[0].copyFrom(leftEdges[1]);
            leftEdges[1].components[0] = center.components[0] + leftWidth * sideVector.components[0];
            leftEdges[1].components[1] = 0.0F;
            leftEdges[1].components[2] = center.components[2] + leftWidth * sideVector.components[2];
            rightEdges[0].copyFrom(rightEdges[1]);
            rightEdges[1].components[0] = center.components[0] - rightWidth * sideVector.components[0];
            rightEdges[1].components[1] = 0.0F;
            rightEdges[1].components[2] = center.components[2] - rightWidth * sideVector.components[2];

            // Each later row adds a left entry (top = previous row, bottom = current) and then a
            // right entry with the roles swapped.
            if (i > 0) {
                topPoints[pairIndex].copyFrom(leftEdges[0]);
                bottomPoints[pairIndex].copyFrom(leftEdges[1]);
                ++pairIndex;
                bottomPoints[pairIndex].copyFrom(rightEdges[0]);
                topPoints[pairIndex].copyFrom(rightEdges[1]);
                ++pairIndex;
            }

            // Only the two end corners of each row grow the bounds.
            expandBounds(corners[0]);
            expandBounds(corners[7]);
            // The first row keeps params.center's height; from here the running height is applied,
            // then center moves by the current lateral.
            center.components[1] = height;
            center.add(center, lateral);

            int step;
            // Each sub-step adds verticalDelta to height, grows verticalDelta by curvature and
            // turns lateral; e.g. slope 0.5 and curvature 0.1 over 4 sub-steps add 0.5 + 0.6 + 0.7
            // + 0.8 = 2.6.
            for (step = 0; step < subSteps / 2; step++) {
                height += verticalDelta;
                verticalDelta += curvature;
                rollTransform.transform(lateral.components);
            }

            // Move every tile offset and edge width one step toward its end value for the next
            // row.
            left0x += slopeLeft0x;
            left0y += slopeLeft0y;
            left1x += slopeLeft1x;
            left1y += slopeLeft1y;
            left2x += slopeLeft2x;
            left2y += slopeLeft2y;
            left3x += slopeLeft3x;
            left3y += slopeLeft3y;
            right0x += slopeRight0x;
            right0y += slopeRight0y;
            right1x += slopeRight1x;
            right1y += slopeRight1y;
            right2x += slopeRight2x;
            right2y += slopeRight2y;
            right3x += slopeRight3x;
            right3y += slopeRight3y;
            leftWidth += leftWidthStep;
            rightWidth += rightWidthStep;
        }

        // Scale 0.125 undoes the ×8 fixed point.
        positionArray.set(0, rowVertexCount * 7, positionShorts);
        vertexBuffer.setPositions(positionArray, 0.125F, null);

        // Strips 0–2 read right-shape columns 20, 19, 18, strips 4–6 read left-shape columns 18,
        // 19, 20, and the centre strip uses band 0 or 5 by params.kind.
        lanePickups[0] = tileTable[rightType][20];
        lanePickups[1] = tileTable[rightType][19];
        lanePickups[2] = tileTable[rightType][18];
        if (params.kind == 0) {
            lanePickups[3] = 0;
        } else {
            lanePickups[3] = 5;
        }
        lanePickups[4] = tileTable[leftType][18];
        lanePickups[5] = tileTable[leftType][19];
        lanePickups[6] = tileTable[leftType][20];

        // Each strip samples band p with s running from 1 + 32p to 31 + 32p, e.g. p 2 gives 65 to
        // 95, about 0.254 to 0.371 at scale 1/256; the ends are swapped for strips 0–2.
        for (int x = 0; x < 7; x++) {
            short texStride0;
            short texStride1;
            if (x < 3) {
                texStride0 = (short) (1 + lanePickups[x] * 32);
                texStride1 = (short) (31 + lanePickups[x] * 32);
            } else {
                texStride0 = (short) (31 + lanePickups[x] * 32);
                texStride1 = (short) (1 + lanePickups[x] * 32);
            }

            for (int u = 0; u < rowVertexCount; u += 2) {
                // Vertex u (corner x + 1) takes texStride1 and vertex u + 1 (corner x) texStride0;
                // both share the row's t.
                texCoordShorts[u * 2 + 0 + x * rowVertexCount * 2] = texStride1;
                texCoordShorts[u * 2 + 2 + x * rowVertexCount * 2] = texStride0;

                short texValue;
                // Integer maths: with colours t spans 0 to 511, e.g. stepCount 2 gives 0, 255,
                // 511; without colours the extra / 4 gives 0, 63, 127.
                if (useColors) {
                    texValue = (short) (511 * u / (2 * stepCount));
                } else {
                    texValue = (short) (511 * u / (2 * stepCount * 4));
                }

                // Odd indices shift t by 128, half a texture length at scale 1/256.
                if ((cachedIndex & 1) != 0) {
                    texValue += 128;
                }

                texCoordShorts[u * 2 + 3 + x * rowVertexCount * 2] = texValue;
                texCoordShorts[u * 2 + 1 + x * rowVertexCount * 2] = texValue;
            }
        }

        texCoordArray.set(0, rowVertexCount * 7, texCoordShorts);
        // Scale 0.00390625 is 1/256, so a stored 256 is one full texture length.
        vertexBuffer.setTexCoords(0, texCoordArray, 0.00390625F, null);

        // Set i + 1's first row repeats set i's last row and set 7 ends on set 0's first row, so
        // consecutive indices share shades at the rows where they join.
        if (useColors) {
            vertexBuffer.setColors(colorStrips[cachedIndex % 8].colorArray);
        }

        // Mirrored like lanePickups, with 1 fixed for the centre strip.
        sideIndices[0] = tileTable[rightType][21];
        sideIndices[1] = tileTable[rightType][22];
        sideIndices[2] = tileTable[rightType][23];
        sideIndices[3] = 1;
        sideIndices[4] = tileTable[leftType][23];
        sideIndices[5] = tileTable[leftType][22];
        sideIndices[6] = tileTable[leftType][21];
    }

    /**
     * Draws all seven strips with the shared appearance; buildSegment must have filled this
     * segment, and initialize must have set the statics.
     */
    void render(Graphics3D graphics3D, Transform transform) {
        graphics3D.render(vertexBuffer, stripArray, appearance, transform);
    }

    /**
     * For the left and then the right sprite, projects one corner of the segment's last row to the
     * screen and draws the sprite there, with a distance band from 0 to 5.
     */
    void drawMarkers(Graphics graphics, Transform projectionTransform, Transform viewTransform) {
        if (leftSpriteIndex > -1) {
            // Offset (rowVertexCount - 2) * 3 is the first vertex of the last row in strip 3 +
            // leftDepth, i.e. corner 4 + leftDepth, so leftDepth 0 to 3 reaches corners 4 to 7; /
            // 8 undoes the fixed point.
            scratchPoint[0] = positionShorts[(rowVertexCount - 2) * 3 + rowVertexCount * 3 * (3 + leftDepth) + 0] / 8.0F;
            scratchPoint[1] = positionShorts[(rowVertexCount - 2) * 3 + rowVertexCount * 3 * (3 + leftDepth) + 1] / 8.0F;
            scratchPoint[2] = positionShorts[(rowVertexCount - 2) * 3 + rowVertexCount * 3 * (3 + leftDepth) + 2] / 8.0F;
            scratchPoint[3] = 1.0F;
            viewTransform.transform(scratchPoint);
            // The camera looks down -Z, so only points between 6 and 128 units ahead are drawn.
            if (scratchPoint[2] < -6.0F && scratchPoint[2] > -128.0F) {
                // Bands of 16 units, e.g. z = -40 gives 2; 96 units or more clamps to 5.
                int depthIndex = (int) (-scratchPoint[2] / 16.0F);
                if (depthIndex > 5) {
                    depthIndex = 5;
                }

                if (depthIndex < 0) {
                    depthIndex = 0;
                }

                // Perspective divide to the -1..1 range, then map to pixels with y flipped; (0, 0)
                // lands at (viewX + halfViewWidth, viewY + halfViewHeight) and y = 1 at viewY.
                projectionTransform.transform(scratchPoint);
                scratchPoint[0] /= scratchPoint[3];
                scratchPoint[1] /= scratchPoint[3];
                scratchPoint[0] = (scratchPoint[0] + 1.0F) * halfViewWidth + viewX;
                scratchPoint[1] = (-scratchPoint[1] + 1.0F) * halfViewHeight + viewY;
                sprites[leftSpriteIndex].draw(graphics, (int) scratchPoint[0], (int) scratchPoint[1], depthIndex);
                // Restore the viewport clip after the sprite draw so later drawing is bounded by
                // the view rectangle.
                graphics.setClip(viewX, viewY, viewWidth, viewHeight);
            }
        }

        if (rightSpriteIndex > -1) {
            // The right sprite uses the second vertex of the last row (+3 to +5) in strip 3 -
            // rightDepth, i.e. corner 3 - rightDepth, so rightDepth 0 to 3 reaches corners 3 down
            // to 0.
            scratchPoint[0] = positionShorts[(rowVertexCount - 2) * 3 + rowVertexCount * 3 * (3 - rightDepth) + 3] / 8.0F;
            scratchPoint[1] = positionShorts[(rowVertexCount - 2) * 3 + rowVertexCount * 3 * (3 - rightDepth) + 4] / 8.0F;
            scratchPoint[2] = positionShorts[(rowVertexCount - 2) * 3 + rowVertexCount * 3 * (3 - rightDepth) + 5] / 8.0F;
            scratchPoint[3] = 1.0F;
            viewTransform.transform(scratchPoint);
            // Same visibility range, distance band and screen mapping as the left sprite.
            if (scratchPoint[2] < -6.0F && scratchPoint[2] > -128.0F) {
                int depthIndex = (int) (-scratchPoint[2] / 16.0F);
                if (depthIndex > 5) {
                    depthIndex = 5;
                }

                if (depthIndex < 0) {
                    depthIndex = 0;
                }

                projectionTransform.transform(scratchPoint);
                scratchPoint[0] /= scratchPoint[3];
                scratchPoint[1] /= scratchPoint[3];
                scratchPoint[0] = (scratchPoint[0] + 1.0F) * halfViewWidth + viewX;
                scratchPoint[1] = (-scratchPoint[1] + 1.0F) * halfViewHeight + viewY;
                sprites[rightSpriteIndex].draw(graphics, (int) scratchPoint[0], (int) scratchPoint[1], depthIndex);
                graphics.setClip(viewX, viewY, viewWidth, viewHeight);
            }
        }

    }
}

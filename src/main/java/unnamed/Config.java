/*
 * Defines, in 16.16 fixed point, the geometry of a rectangle whose edges carry round posts in
 * pairs, with six gaps between them, and the routines that test movement against those walls and
 * posts. Most sizes are derived from a few base lengths scaled by unitScale. The static block then
 * builds per-gap post pairs, midpoints and mirror tables from lineSegments and hexVertices, and
 * all of these share one index order for the six gaps. resolveBoundary drives the collision path:
 * it finds the first wall line crossed with rayParam, then either reports a flat wall hit or
 * passes the move to resolvePostCollision, which calls sweptCircleHit and reflectCircle. These
 * helpers pass intermediate results through shared static arrays, and segmentTable holds only
 * zeros until initSegments runs.
 */
package unnamed;

public final class Config {

    /**
     * Several lengths below are multiplied by this 16.16 factor: margin, clearance, fieldWidth,
     * fieldLength, circleRadius and wallThickness. Changing it rescales all of them together.
     */
    public static final int unitScale = FixedMath.parseFixed("0.39370");

    public static final int laneOffset = FixedMath.parseFixed("3.00");
    /**
     * Each ternary of this shape is a 16.16 product: the two values are multiplied in 64 bits and
     * shifted right by 16, negating around the shift in one branch. Here the result is 5.2 times
     * unitScale; padding and inset alias it.
     */
    public static final int margin = ((FixedMath.parseFixed("5.2") ^ unitScale) & 0x8000000) != 0
        ? -(int) ((long) -FixedMath.parseFixed("5.2") * unitScale >> 16)
        : (int) ((long) FixedMath.parseFixed("5.2") * unitScale >> 16);
    /**
     * initSegments copies this value into the third column of every segmentTable row.
     */
    public static final int clearance = ((FixedMath.parseFixed("4.5") ^ unitScale) & 0x8000000) != 0
        ? -(int) ((long) -FixedMath.parseFixed("4.5") * unitScale >> 16)
        : (int) ((long) FixedMath.parseFixed("4.5") * unitScale >> 16);
    public static final int padding = margin;
    public static final int inset = margin;
    public static final int gap = FixedMath.parseFixed("4.0");

    public static final int fieldWidth = ((FixedMath.parseFixed("364.9") ^ unitScale) & 0x8000000) != 0
        ? -(int) ((long) -FixedMath.parseFixed("364.9") * unitScale >> 16)
        : (int) ((long) FixedMath.parseFixed("364.9") * unitScale >> 16);
    public static final int fieldLength = ((FixedMath.parseFixed("186.0") ^ unitScale) & 0x8000000) != 0
        ? -(int) ((long) -FixedMath.parseFixed("186.0") * unitScale >> 16)
        : (int) ((long) FixedMath.parseFixed("186.0") * unitScale >> 16);
    public static final int strokeWidth = FixedMath.parseFixed("2.25");
    // rolling radius of a ball (PhysicsMath: spin of a rolling ball = speed / rollingRadius)
    public static final int rollingRadius = strokeWidth >> 1;

    /**
     * The outer extents add one margin on each side of the field.
     */
    public static final int outerWidth = fieldWidth + margin * 2;
    public static final int outerLength = fieldLength + margin * 2;
    /**
     * The x half extent comes from fieldLength and the y half extent from fieldWidth. With the
     * base values 364.9 and 186.0, the long axis therefore runs along y.
     */
    public static final int halfOuterX = outerLength >> 1;
    public static final int halfOuterY = outerWidth >> 1;
    /**
     * Shifting both operands left by 16 makes this a 16.16 division by 6.0, so dRadius is one
     * sixth of fieldLength.
     */
    public static final int dRadius = (int) (((long) fieldLength << 16) / (6L << 16));

    public static final int halfStroke = strokeWidth >> 1;
    public static final int penaltyDepth = halfOuterY - margin - FixedMath.parseFixed("29.0");
    public static final int blackSpotY = halfOuterY - margin - FixedMath.parseFixed("12.75");
    public static final int halfY = halfOuterY / 2;
    public static final int circleRadius = ((FixedMath.parseFixed("102.741") ^ unitScale) & 0x8000000) != 0
        ? -(int) ((long) -FixedMath.parseFixed("102.741") * unitScale >> 16)
        : (int) ((long) FixedMath.parseFixed("102.741") * unitScale >> 16);
    public static final int overheadBallScale = FixedMath.parseFixed("0.825");
    public static final int wallThickness = ((FixedMath.parseFixed("3.0") ^ unitScale) & 0x8000000) != 0
        ? -(int) ((long) -FixedMath.parseFixed("3.0") * unitScale >> 16)
        : (int) ((long) FixedMath.parseFixed("3.0") * unitScale >> 16);

    /**
     * The point lies on x = 0 at y = -penaltyDepth, which is measured inward from the margin line
     * at the top of the y range.
     */
    public static final int[] dCenter = new int[]{0, -penaltyDepth};
    public static final int boundX = halfOuterX;
    public static final int boundY = halfOuterY;
    /**
     * Only the two mid-edge entries of hexVertices use this; it pushes their x outward by
     * wallThickness.
     */
    public static final int boundXPlus = halfOuterX + wallThickness;
    /**
     * The 64 subtracted here is 64 raw units, or 64/65536 of one unit. It keeps clamped points
     * just inside the stroke-adjusted field; clampX and clampY are half of these sizes.
     */
    public static final int insetWidth = fieldWidth - strokeWidth - 64;
    public static final int insetLength = fieldLength - strokeWidth - 64;
    public static final int clampX = insetLength >> 1;
    public static final int clampY = insetWidth >> 1;
    /**
     * limitX and limitY sit 64 raw units inside the x and y of cornerPoints. A point that
     * resolveBoundary counts as inside is therefore strictly short of the wall lines it tests
     * against.
     */
    public static final int limitX = halfOuterX - halfStroke - margin - 64;
    public static final int limitY = halfOuterY - halfStroke - margin - 64;

    /**
     * Holds 24 rows of {x, y, clearance}. Every row stays zero until initSegments fills it.
     */
    public static int[][] segmentTable = new int[24][3];

    /**
     * Four axis vectors in 16.16, where 0x10000 is 1.0, indexed by wall: 0 and 1 are the walls at
     * negative and positive x, and 2 and 3 the walls at positive and negative y. rayParam uses
     * each as the direction of its wall line, and resolveBoundary copies it out as the hit normal.
     */
    public static final int[][] edgeNormals = new int[][]{
        {0, 0x10000}, {0, -0x10000}, {0x10000, 0}, {-0x10000, 0}
    };

    /**
     * Gives one point on each wall line, inset by halfStroke and margin from the outer bounds.
     * Entry i together with edgeNormals[i] defines wall i; for example, entry 0 with (0, 1) is the
     * vertical line x = -halfOuterX + halfStroke + margin.
     */
    public static final int[][] cornerPoints = new int[][]{
        {-halfOuterX + halfStroke + margin, -halfOuterY + halfStroke + margin},
        {halfOuterX - halfStroke - margin, halfOuterY - halfStroke - margin},
        {-halfOuterX + halfStroke + margin, halfOuterY - halfStroke - margin},
        {halfOuterX - halfStroke - margin, -halfOuterY + halfStroke + margin}
    };

    /**
     * Six points indexed like sides, midpoints, vertexPairs and nearestPocket's result. Entries 0
     * and 1 are the positive-y corners, 2 and 3 the mid-height points beyond the negative and
     * positive x edges, and 4 and 5 the negative-y corners. Each third value is laneOffset.
     */
    public static final int[][] hexVertices = new int[][]{
        {-boundX, boundY, laneOffset}, {boundX, boundY, laneOffset},
        {-boundXPlus, 0, laneOffset}, {boundXPlus, 0, laneOffset},
        {-boundX, -boundY, laneOffset}, {boundX, -boundY, laneOffset}
    };

    /**
     * Lists the posts of each edge as {x, y, radius}, where the radius is inset or padding, both
     * equal to margin. Edges 0 and 1 lie at x = -halfOuterX and +halfOuterX with four posts each:
     * 0 and 3 near the corners, 1 and 2 at y = -(laneOffset + padding) and +(laneOffset +
     * padding). Edges 2 and 3 lie at y = +halfOuterY and -halfOuterY, with posts 0 and 1 near the
     * corners.
     */
    public static final int[][][] lineSegments = new int[][][]{
        {{-halfOuterX, -halfOuterY + gap + inset, inset},
         {-halfOuterX, -laneOffset - padding, padding},
         {-halfOuterX, laneOffset + padding, padding},
         {-halfOuterX, halfOuterY - gap - inset, inset}},
        {{halfOuterX, -halfOuterY + gap + inset, inset},
         {halfOuterX, -laneOffset - padding, padding},
         {halfOuterX, laneOffset + padding, padding},
         {halfOuterX, halfOuterY - gap - inset, inset}},
        {{-halfOuterX + gap + inset, halfOuterY, inset},
         {halfOuterX - gap - inset, halfOuterY, inset}},
        {{-halfOuterX + gap + inset, -halfOuterY, inset},
         {halfOuterX - gap - inset, -halfOuterY, inset}}
    };

    /**
     * Holds the two posts bounding each of the six gaps, in hexVertices order.
     */
    public static final int[][][] sides;
    public static final int[][] midpoints;
    public static final int[][] vertexPairs;

    /**
     * Row 0 maps each gap index to the gap with y mirrored, and row 1 to the gap with x mirrored.
     * Gaps 2 and 3 lie at y = 0, so row 0 holds -1 for them.
     */
    private static final int[][] sideTable;
    /**
     * Six values each, read through getSideOffset and getSideExtent; sideExtents holds sideOffsets
     * in reverse order.
     */
    public static final int[] sideOffsets;
    public static final int[] sideExtents;

    static {
        int[][] t = new int[4][];
        t[0] = new int[]{0, 22, 20, 18};
        t[1] = new int[]{6, 8, 10, 12};
        t[2] = new int[]{16, 14};
        t[3] = new int[]{2, 4};

        // Entry 0 pairs post 3 of edge 0 with post 0 of edge 2, both beside the (-x, +y) corner,
        // matching hexVertices[0]; the other entries follow the same pattern.
        sides = new int[][][]{
            {lineSegments[0][3], lineSegments[2][0]},
            {lineSegments[2][1], lineSegments[1][3]},
            {lineSegments[0][1], lineSegments[0][2]},
            {lineSegments[1][2], lineSegments[1][1]},
            {lineSegments[3][0], lineSegments[0][0]},
            {lineSegments[1][0], lineSegments[3][1]}
        };

        // (a + b) << 16 divided by 2 << 16 halves the sum in 16.16. For entries 2 and 3, x then
        // moves toward the centre by halfStroke times 2.0, that is by strokeWidth. Both posts of
        // entry 2 sit at x = -halfOuterX, so its midpoint lands at -halfOuterX + strokeWidth.
        midpoints = new int[][]{
            {(int) (((long) (sides[0][0][0] + sides[0][1][0]) << 16) / (2L << 16)),
             (int) (((long) (sides[0][0][1] + sides[0][1][1]) << 16) / (2L << 16))},
            {(int) (((long) (sides[1][0][0] + sides[1][1][0]) << 16) / (2L << 16)),
             (int) (((long) (sides[1][0][1] + sides[1][1][1]) << 16) / (2L << 16))},
            {(int) (((long) (sides[2][0][0] + sides[2][1][0]) << 16) / (2L << 16))
                + (((halfStroke ^ 0x20000) & 0x8000000) != 0
                    ? -(int) (-halfStroke * (2L << 16) >> 16)
                    : (int) (halfStroke * (2L << 16) >> 16)),
             (int) (((long) (sides[2][0][1] + sides[2][1][1]) << 16) / (2L << 16))},
            {(int) (((long) (sides[3][0][0] + sides[3][1][0]) << 16) / (2L << 16))
                - (((halfStroke ^ 0x20000) & 0x8000000) != 0
                    ? -(int) (-halfStroke * (2L << 16) >> 16)
                    : (int) (halfStroke * (2L << 16) >> 16)),
             (int) (((long) (sides[3][0][1] + sides[3][1][1]) << 16) / (2L << 16))},
            {(int) (((long) (sides[4][0][0] + sides[4][1][0]) << 16) / (2L << 16)),
             (int) (((long) (sides[4][0][1] + sides[4][1][1]) << 16) / (2L << 16))},
            {(int) (((long) (sides[5][0][0] + sides[5][1][0]) << 16) / (2L << 16)),
             (int) (((long) (sides[5][0][1] + sides[5][1][1]) << 16) / (2L << 16))}
        };

        // Copies hexVertices' x and y, with the third value set to 0 instead of laneOffset.
        vertexPairs = new int[][]{
            {hexVertices[0][0], hexVertices[0][1], 0},
            {hexVertices[1][0], hexVertices[1][1], 0},
            {hexVertices[2][0], hexVertices[2][1], 0},
            {hexVertices[3][0], hexVertices[3][1], 0},
            {hexVertices[4][0], hexVertices[4][1], 0},
            {hexVertices[5][0], hexVertices[5][1], 0}
        };

        pocketAngles = new int[]{6291456, 10485760, 4194304, 12582912, 2097152, 14680064};

        // The three band values equal post coordinates. sideBandLow is the y of posts 1 and 2 on
        // edges 0 and 1, sideBandHigh the y of their posts 0 and 3, and endBandX the x of the
        // posts on edges 2 and 3. resolveBoundary uses them to decide which posts a hit could
        // reach.
        minCornerX = -halfOuterX + margin;
        minCornerY = -halfOuterY + margin;
        sideBandLow = laneOffset + padding;
        sideBandHigh = halfOuterY - gap - inset;
        endBandX = halfOuterX - gap - inset;

        int[][] st = new int[4][];
        st[0] = new int[]{0, 2, 4};
        st[1] = new int[]{0, 1};
        st[2] = new int[]{1, 3, 5};
        st[3] = new int[]{4, 5};

        // Row 1 swaps 0↔1, 2↔3 and 4↔5; for example, the (-x, +y) corner 0 becomes the (+x, +y)
        // corner 1. Row 0 swaps 0↔4 and 1↔5.
        int[][] ptab = new int[][]{
            {4, 5, -1, -1, 0, 1},
            {1, 0, 3, 2, 5, 4}
        };

        sideTable = ptab;
        sideOffsets = new int[]{12, 9, 4, 1, 6, 3};
        sideExtents = new int[]{3, 6, 1, 4, 9, 12};
    }

    /**
     * Clamps the point in place to [-clampX, clampX] × [-clampY, clampY]; for example, (clampX +
     * 5, 0) becomes (clampX, 0).
     */
    public static void clampToBounds(int[] point) {
        if (point[0] < -clampX) {
            point[0] = -clampX;
        } else if (point[0] > clampX) {
            point[0] = clampX;
        }
        if (point[1] < -clampY) {
            point[1] = -clampY;
        } else if (point[1] > clampY) {
            point[1] = clampY;
        }
    }

    /**
     * This is an inclusive test against the outer bounds, margin included, so a point exactly on a
     * bound counts as inside.
     */
    public static final boolean isInside(int[] point) {
        return point[0] >= -halfOuterX
            && point[0] <= halfOuterX
            && point[1] >= -halfOuterY
            && point[1] <= halfOuterY;
    }

    /**
     * Uses the same inclusive test against the clampToBounds rectangle, so every point
     * clampToBounds leaves behind passes it.
     */
    public static final boolean isInsideInner(int[] point) {
        return point[0] >= -clampX
            && point[0] <= clampX
            && point[1] >= -clampY
            && point[1] <= clampY;
    }

    /**
     * Scratch vectors shared by every call of edgeDistance and sweptCircleHit; each call
     * overwrites them.
     */
    private static int[] tmpA = new int[2];
    private static int[] tmpB = new int[2];
    private static int[] tmpC = new int[2];
    private static int[] tmpD = new int[2];

    /**
     * Returns the dot product of the normalized counterclockwise perpendicular of (origin - point)
     * with (point - edgeStart). This is the signed distance of edgeStart from the line through
     * point and origin, positive when edgeStart lies to the right of the direction from point to
     * origin.
     */
    private static int edgeDistance(int[] point, int[] origin, int[] edgeStart) {
        tmpA[0] = point[0] - edgeStart[0];
        tmpA[1] = point[1] - edgeStart[1];
        tmpB[0] = -(origin[1] - point[1]);
        tmpB[1] = origin[0] - point[0];
        VectorMath.normalize(tmpB, tmpB);
        return (((tmpB[0] ^ tmpA[0]) & 0x8000000) != 0
            ? -(int) ((long) -tmpB[0] * tmpA[0] >> 16)
            : (int) ((long) tmpB[0] * tmpA[0] >> 16))
          + (((tmpB[1] ^ tmpA[1]) & 0x8000000) != 0
            ? -(int) ((long) -tmpB[1] * tmpA[1] >> 16)
            : (int) ((long) tmpB[1] * tmpA[1] >> 16));
    }

    // Fixed-point t at which pointA2 + t * pointB2 crosses the line through edgeStart
    // running along edgeEnd; 0 if the two are parallel.
    public static int rayParam(int[] edgeStart, int[] edgeEnd, int[] pointA2, int[] pointB2) {
        // The numerator is cross(edgeEnd, pointA2 - edgeStart) and the denominator is
        // cross(pointB2, edgeEnd). Example: for edgeStart (30, 0), edgeEnd (0, 1), pointA2 (0, 0)
        // and pointB2 (2, 0), this gives 30 / 2 = 15, and (0, 0) + 15 * (2, 0) = (30, 0) lies on
        // the line.
        int numerator = ((edgeEnd[0] ^ pointA2[1] - edgeStart[1]) & 0x8000000) != 0
            ? -(int) ((long) -edgeEnd[0] * (pointA2[1] - edgeStart[1]) >> 16)
            : (int) ((long) edgeEnd[0] * (pointA2[1] - edgeStart[1]) >> 16);
        numerator -= ((edgeEnd[1] ^ pointA2[0] - edgeStart[0]) & 0x8000000) != 0
            ? -(int) ((long) -edgeEnd[1] * (pointA2[0] - edgeStart[0]) >> 16)
            : (int) ((long) edgeEnd[1] * (pointA2[0] - edgeStart[0]) >> 16);
        int denominator = ((edgeEnd[1] ^ pointB2[0]) & 0x8000000) != 0
            ? -(int) ((long) -edgeEnd[1] * pointB2[0] >> 16)
            : (int) ((long) edgeEnd[1] * pointB2[0] >> 16);
        denominator -= ((edgeEnd[0] ^ pointB2[1]) & 0x8000000) != 0
            ? -(int) ((long) -edgeEnd[0] * pointB2[1] >> 16)
            : (int) ((long) edgeEnd[0] * pointB2[1] >> 16);
        // The numerator is shifted left by 16 so the quotient stays in 16.16. A parallel pair
        // returns 0, which callers' t > 0 tests treat as a miss, the same as a crossing exactly at
        // pointA2.
        return denominator != 0 ? (int) (((long) numerator << 16) / denominator) : 0;
    }

    /**
     * Treats edgeEnd and pointB2 as directions. It writes pointA2 + t * pointB2 only when the
     * crossing lies ahead (t > 0) and applies no upper limit on t; otherwise result is left
     * unchanged and the method returns false.
     */
    public static boolean intersectSegments(int[] result, int[] pointA2, int[] pointB2, int[] edgeStart, int[] edgeEnd) {
        int t = rayParam(edgeStart, edgeEnd, pointA2, pointB2);
        if (t > 0) {
            result[0] = pointA2[0] + (((pointB2[0] ^ t) & 0x8000000) != 0
                ? -(int) ((long) -pointB2[0] * t >> 16)
                : (int) ((long) pointB2[0] * t >> 16));
            result[1] = pointA2[1] + (((pointB2[1] ^ t) & 0x8000000) != 0
                ? -(int) ((long) -pointB2[1] * t >> 16)
                : (int) ((long) pointB2[1] * t >> 16));
            return true;
        }
        return false;
    }

    /**
     * Tests whether a circle moving from pointA2 to pointB2 touches a circle at center when their
     * radii are radiusA and radiusB. On a hit it writes the first contact point to result. On a
     * miss result is left unchanged.
     */
    private static boolean sweptCircleHit(int[] result, int[] pointA2, int[] pointB2, int[] center, int radiusA, int radiusB) {
        tmpC[0] = pointB2[0] - pointA2[0];
        tmpC[1] = pointB2[1] - pointA2[1];
        // tmpC becomes the move direction, and the value normalize returns serves as the move's
        // length when the contact distance is checked.
        int segLen = VectorMath.normalize(tmpC, tmpC);
        tmpD[0] = -tmpC[1];
        tmpD[1] = tmpC[0];
        // tmpD is perpendicular to the move, so t is the distance along the move to the point
        // nearest center. A t of 0 or less means the path is moving away from center or runs
        // parallel to it.
        int t = rayParam(center, tmpD, pointA2, tmpC);
        if (t > 0) {
            tmpE[0] = pointA2[0] + (((tmpC[0] ^ t) & 0x8000000) != 0
                ? -(int) ((long) -tmpC[0] * t >> 16)
                : (int) ((long) tmpC[0] * t >> 16));
            tmpE[1] = pointA2[1] + (((tmpC[1] ^ t) & 0x8000000) != 0
                ? -(int) ((long) -tmpC[1] * t >> 16)
                : (int) ((long) tmpC[1] * t >> 16));
            // The sum of the squared 16.16 components, each shifted right by 16, gives the squared
            // distance, and sqrtFixed turns it into the distance between center and the closest
            // approach.
            int d = FixedMath.sqrtFixed((int) ((long) (center[0] - tmpE[0]) * (center[0] - tmpE[0]) >> 16)
                + ((int) ((long) (center[1] - tmpE[1]) * (center[1] - tmpE[1]) >> 16)));
            // Contact is possible only when the closest approach is nearer than the summed radii.
            // reflectCircle then overwrites tmpE with the contact point, using the
            // closest-approach point it replaces only as a buffer.
            if (d < radiusA + radiusB) {
                reflectCircle(tmpE, pointA2, pointB2, center, radiusA, radiusB);
                d = FixedMath.sqrtFixed((int) ((long) (pointA2[0] - tmpE[0]) * (pointA2[0] - tmpE[0]) >> 16)
                    + ((int) ((long) (pointA2[1] - tmpE[1]) * (pointA2[1] - tmpE[1]) >> 16)));
                // The hit counts only if the contact lies within the move. Example: from (0,0) to
                // (10,0) with center (6,2) and radii summing to 2.5, the contact at (4.5,0) lies
                // 4.5 along the move, which is within 10.
                if (d <= segLen) {
                    result[0] = tmpE[0];
                    result[1] = tmpE[1];
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Public scratch written by each reflectCircle call. After a call, these fields hold that
     * call's foot point, offset point, raw delta, unit direction and clockwise normal.
     */
    public static int[] footPoint = new int[2];
    public static int[] offsetPoint = new int[2];
    public static int[] segmentDelta = new int[2];
    public static int[] segmentDir = new int[2];
    public static int[] segmentNormal = new int[2];
    /**
     * resolvePostCollision sets this to the edge index on each post hit. Misses and flat wall hits
     * leave it unchanged.
     */
    public static int lastSide = -1;
    private static int[] tmpE = new int[2];
    private static int[] tmpF = new int[2];

    /**
     * Writes the point on line pointA2→pointB2 where the moving centre is exactly radiusA +
     * radiusB from center, approaching from pointA2. The method reads its direction from pointB2,
     * so pointB2 must differ from pointA2.
     */
    public static void reflectCircle(int[] result, int[] pointA2, int[] pointB2, int[] center, int radiusA, int radiusB) {
        int totalRadius = radiusA + radiusB;
        segmentDelta[0] = pointB2[0] - pointA2[0];
        segmentDelta[1] = pointB2[1] - pointA2[1];
        VectorMath.normalize(segmentDir, segmentDelta);
        segmentNormal[0] = segmentDir[1];
        segmentNormal[1] = -segmentDir[0];
        offsetPoint[0] = center[0] + (((segmentNormal[0] ^ totalRadius) & 0x8000000) != 0
            ? -(int) ((long) -segmentNormal[0] * totalRadius >> 16)
            : (int) ((long) segmentNormal[0] * totalRadius >> 16));
        offsetPoint[1] = center[1] + (((segmentNormal[1] ^ totalRadius) & 0x8000000) != 0
            ? -(int) ((long) -segmentNormal[1] * totalRadius >> 16)
            : (int) ((long) segmentNormal[1] * totalRadius >> 16));
        // Negating edgeDistance here yields dot(segmentNormal, pointA2 - center). footPoint is
        // thus the projection of center onto the line.
        int edgeDist = -edgeDistance(pointA2, pointB2, center);
        footPoint[0] = center[0] + (((segmentNormal[0] ^ edgeDist) & 0x8000000) != 0
            ? -(int) ((long) -segmentNormal[0] * edgeDist >> 16)
            : (int) ((long) segmentNormal[0] * edgeDist >> 16));
        footPoint[1] = center[1] + (((segmentNormal[1] ^ edgeDist) & 0x8000000) != 0
            ? -(int) ((long) -segmentNormal[1] * edgeDist >> 16)
            : (int) ((long) segmentNormal[1] * edgeDist >> 16));
        // u is the distance from pointA2 to the foot minus the half chord sqrt(R² - edgeDist²). A
        // real root needs |edgeDist| < R, and the first distance is unsigned, so the foot must lie
        // ahead of pointA2; sweptCircleHit checks both before calling. Example: with pointA2
        // (0,0), direction (1,0), center (6,2) and R = 2.5, edgeDist is 2, the foot is (6,0) and u
        // = 6 - 1.5 = 4.5.
        int u = FixedMath.sqrtFixed((int) ((long) (pointA2[0] - footPoint[0]) * (pointA2[0] - footPoint[0]) >> 16)
            + ((int) ((long) (pointA2[1] - footPoint[1]) * (pointA2[1] - footPoint[1]) >> 16)))
            - FixedMath.sqrtFixed((int) ((long) totalRadius * totalRadius >> 16)
            - ((int) ((long) edgeDist * edgeDist >> 16)));
        result[0] = pointA2[0] + (((segmentDir[0] ^ u) & 0x8000000) != 0
            ? -(int) ((long) -segmentDir[0] * u >> 16)
            : (int) ((long) segmentDir[0] * u >> 16));
        result[1] = pointA2[1] + (((segmentDir[1] ^ u) & 0x8000000) != 0
            ? -(int) ((long) -segmentDir[1] * u >> 16)
            : (int) ((long) segmentDir[1] * u >> 16));
    }

    /**
     * Fills the 24 rows as four points per gap, which trace one closed loop counterclockwise with
     * +y up. The order runs: the (-x,-y) corner, the (+x,-y) corner, the +x middle, the (+x,+y)
     * corner, the (-x,+y) corner, the -x middle, then back to row 0. Rows 4 to 23 are copied from
     * rows 0 to 3 and 8 to 11, so those must be set first.
     */
    public static void initSegments() {
        segmentTable[0][0] = -halfOuterX + margin;
        segmentTable[1][0] = -halfOuterX;
        segmentTable[2][0] = -halfOuterX + gap;
        segmentTable[3][0] = -halfOuterX + gap + inset;
        segmentTable[0][1] = -halfOuterY + inset + gap;
        segmentTable[1][1] = -halfOuterY + gap;
        segmentTable[2][1] = -halfOuterY;
        segmentTable[3][1] = -halfOuterY + margin;
        // Rows 4 to 7 mirror rows 3 down to 0 in x. The reversed order keeps the loop running in
        // one direction.
        segmentTable[4][0] = -segmentTable[3][0];
        segmentTable[5][0] = -segmentTable[2][0];
        segmentTable[6][0] = -segmentTable[1][0];
        segmentTable[7][0] = -segmentTable[0][0];
        segmentTable[4][1] = segmentTable[3][1];
        segmentTable[5][1] = segmentTable[2][1];
        segmentTable[6][1] = segmentTable[1][1];
        segmentTable[7][1] = segmentTable[0][1];
        // Rows 8 to 11 outline the middle gap on the +x edge.
        segmentTable[8][0] = halfOuterX - margin;
        segmentTable[9][0] = halfOuterX;
        segmentTable[10][0] = halfOuterX;
        segmentTable[11][0] = halfOuterX - margin;
        segmentTable[8][1] = -laneOffset - padding;
        segmentTable[9][1] = -laneOffset;
        segmentTable[10][1] = laneOffset;
        segmentTable[11][1] = laneOffset + padding;
        // Rows 12 to 15 negate both coordinates of rows 0 to 3.
        segmentTable[12][0] = -segmentTable[0][0];
        segmentTable[13][0] = -segmentTable[1][0];
        segmentTable[14][0] = -segmentTable[2][0];
        segmentTable[15][0] = -segmentTable[3][0];
        segmentTable[12][1] = -segmentTable[0][1];
        segmentTable[13][1] = -segmentTable[1][1];
        segmentTable[14][1] = -segmentTable[2][1];
        segmentTable[15][1] = -segmentTable[3][1];
        // Rows 16 to 19 mirror rows 3 down to 0 in y.
        segmentTable[16][0] = segmentTable[3][0];
        segmentTable[17][0] = segmentTable[2][0];
        segmentTable[18][0] = segmentTable[1][0];
        segmentTable[19][0] = segmentTable[0][0];
        segmentTable[16][1] = -segmentTable[3][1];
        segmentTable[17][1] = -segmentTable[2][1];
        segmentTable[18][1] = -segmentTable[1][1];
        segmentTable[19][1] = -segmentTable[0][1];
        // Rows 20 to 23 negate both coordinates of rows 8 to 11, giving the -x middle gap.
        segmentTable[20][0] = -segmentTable[8][0];
        segmentTable[21][0] = -segmentTable[9][0];
        segmentTable[22][0] = -segmentTable[10][0];
        segmentTable[23][0] = -segmentTable[11][0];
        segmentTable[20][1] = -segmentTable[8][1];
        segmentTable[21][1] = -segmentTable[9][1];
        segmentTable[22][1] = -segmentTable[10][1];
        segmentTable[23][1] = -segmentTable[11][1];
        for (int i = 0; i < 24; i++) {
            segmentTable[i][2] = clearance;
        }
    }

    public static final int[] pocketAngles;

    // Unit vector perpendicular to the direction from 'from' to 'to'.
    private static void perpendicular(int[] result, int[] from, int[] to) {
        result[0] = to[0] - from[0];
        result[1] = to[1] - from[1];
        VectorMath.normalize(result, result);
        // Rotates the normalized vector clockwise, so (dx, dy) becomes (dy, -dx).
        int x = result[0];
        result[0] = result[1];
        result[1] = -x;
    }

    // Tests the two posts of a side; on a hit stores the contact point and a normal
    // facing along the side's edge normal, and returns the side, else moves to 'end'.
    private static int resolvePostCollision(int[] result, int[] normal, int side, int firstPost, int secondPost,
                                            int[] start, int[] end) {
        // The moving circle has radius halfStroke, and each post's radius is its third value. The
        // second post is tried only when the first reports no hit.
        if (sweptCircleHit(result, start, end, lineSegments[side][firstPost], halfStroke, lineSegments[side][firstPost][2])) {
            perpendicular(normal, result, lineSegments[side][firstPost]);
            // If the perpendicular has a negative dot product with edgeNormals[side], it is
            // flipped so it never points against that vector.
            if ((((normal[0] ^ edgeNormals[side][0]) & 0x8000000) != 0
                ? -(int) ((long) -normal[0] * edgeNormals[side][0] >> 16)
                : (int) ((long) normal[0] * edgeNormals[side][0] >> 16))
                + (((normal[1] ^ edgeNormals[side][1]) & 0x8000000) != 0
                    ? -(int) ((long) -normal[1] * edgeNormals[side][1] >> 16)
                    : (int) ((long) normal[1] * edgeNormals[side][1] >> 16)) < 0) {
                normal[0] = -normal[0];
                normal[1] = -normal[1];
            }
            lastSide = side;
            return lastSide;
        }
        if (sweptCircleHit(result, start, end, lineSegments[side][secondPost], halfStroke, lineSegments[side][secondPost][2])) {
            perpendicular(normal, result, lineSegments[side][secondPost]);
            if ((((normal[0] ^ edgeNormals[side][0]) & 0x8000000) != 0
                ? -(int) ((long) -normal[0] * edgeNormals[side][0] >> 16)
                : (int) ((long) normal[0] * edgeNormals[side][0] >> 16))
                + (((normal[1] ^ edgeNormals[side][1]) & 0x8000000) != 0
                    ? -(int) ((long) -normal[1] * edgeNormals[side][1] >> 16)
                    : (int) ((long) normal[1] * edgeNormals[side][1] >> 16)) < 0) {
                normal[0] = -normal[0];
                normal[1] = -normal[1];
            }
            lastSide = side;
            return lastSide;
        }
        // On a miss the move completes unobstructed: result becomes end, -1 is returned, and
        // normal and lastSide are left unchanged.
        result[0] = end[0];
        result[1] = end[1];
        return -1;
    }

    /**
     * Writes origin + direction * t for the smallest positive t at which the ray crosses one of
     * the four wall lines. Crossings with t at or above 0x1000000 are ignored, and if none
     * qualifies result is left unchanged.
     */
    public static void intersectWalls(int[] result, int[] origin, int[] direction) {
        int minT = 0x1000000;
        for (int i = 0; i < 4; i++) {
            int t = rayParam(cornerPoints[i], edgeNormals[i], origin, direction);
            if (t > 0 && t < minT) {
                minT = t;
                result[0] = origin[0] + (((direction[0] ^ t) & 0x8000000) != 0
                    ? -(int) ((long) -direction[0] * t >> 16)
                    : (int) ((long) direction[0] * t >> 16));
                result[1] = origin[1] + (((direction[1] ^ t) & 0x8000000) != 0
                    ? -(int) ((long) -direction[1] * t >> 16)
                    : (int) ((long) direction[1] * t >> 16));
            }
        }
    }

    /**
     * Assigned in the static block, to -halfOuterX + margin and -halfOuterY + margin.
     */
    public static final int minCornerX;
    public static final int minCornerY;
    public static final int sideBandLow;
    public static final int sideBandHigh;
    public static final int endBandX;

    // Returns the wall hit by the move from start to end, or -1 if there is none.
    public static int resolveBoundary(int[] result, int[] normal, int[] start, int[] end) {
        // An end point strictly inside the limits means no hit; result and normal are left
        // unchanged.
        if (Math.abs(end[0]) < limitX && Math.abs(end[1]) < limitY) {
            return -1;
        }
        int wallFlag = -1;
        if (Math.abs(start[0]) < limitX && Math.abs(start[1]) < limitY) {
            // start is inside: find the first wall crossed on the way to end
            int minT = 0x1000000;

            tmpF[0] = end[0] - start[0];
            tmpF[1] = end[1] - start[1];

            // Adding 64 raw units lets a crossing just past end still count. Example: with limitX
            // = 30, a move from (0,0) to (40,0) crosses wall 1 near t = 30, within 40 + 64 raw
            // units.
            int segLen = VectorMath.normalize(tmpF, tmpF) + 64;
            for (int i = 0; i < 4; i++) {
                int t = rayParam(cornerPoints[i], edgeNormals[i], start, tmpF);
                // Among all walls crossed within the move, the nearest one wins.
                if (t > 0 && t <= segLen && t < minT) {
                    minT = t;
                    wallFlag = i;
                }
            }

            if (wallFlag == -1) {
                return -1;
            }

            tmpE[0] = start[0] + (((tmpF[0] ^ minT) & 0x8000000) != 0
                ? -(int) ((long) -tmpF[0] * minT >> 16)
                : (int) ((long) tmpF[0] * minT >> 16));
            tmpE[1] = start[1] + (((tmpF[1] ^ minT) & 0x8000000) != 0
                ? -(int) ((long) -tmpF[1] * minT >> 16)
                : (int) ((long) tmpF[1] * minT >> 16));
        } else {
            // clamp the start point inside the wall limits
            tmpE[0] = start[0] < -limitX + 64 ? -limitX + 64
                : start[0] > limitX - 64 ? limitX - 64 : start[0];
            tmpE[1] = start[1] < -limitY + 64 ? -limitY + 64
                : start[1] > limitY - 64 ? limitY - 64 : start[1];

            int absX = Math.abs(start[0]);
            int absY = Math.abs(start[1]);

            // The start is already past an x limit. Its y decides whether the middle posts (1, 2)
            // or the corner posts (0, 3) can be reached before falling through to a flat wall hit.
            if (absX >= limitX) {
                wallFlag = start[0] < 0 ? 0 : 1;
                if (absY < sideBandLow) {
                    return resolvePostCollision(result, normal, wallFlag, 1, 2, start, end);
                }
                if (absY > sideBandHigh) {
                    return resolvePostCollision(result, normal, wallFlag, 0, 3, start, end);
                }
            } else {
                // Here start is inside the x limit, so it must be past a y limit. Beyond endBandX
                // only the corner posts of edge 2 or 3 apply.
                if (absX > endBandX) {
                    return resolvePostCollision(result, normal, start[1] < 0 ? 3 : 2, 0, 1, start, end);
                }
                // dx is negative here. The x wall is chosen when start is closer to the x limit
                // than it is beyond the y limit.
                int dx = absX - limitX;
                int dy = absY - limitY;
                wallFlag = Math.abs(dx) < Math.abs(dy)
                    ? (start[0] < 0 ? 0 : 1)
                    : (start[1] < 0 ? 3 : 2);
            }
        }

        // near a post the hit is resolved against the post, otherwise against the wall itself
        if (wallFlag != 0 && wallFlag != 1) {
            int absX = Math.abs(tmpE[0]);
            // On the y walls, only an |x| beyond endBandX can reach that edge's two corner posts.
            if (absX > endBandX) {
                return resolvePostCollision(result, normal, wallFlag, 0, 1, start, end);
            }
            result[0] = tmpE[0];
            result[1] = tmpE[1];
            normal[0] = edgeNormals[wallFlag][0];
            normal[1] = edgeNormals[wallFlag][1];
            return wallFlag;
        }
        // On the x walls, the crossing's y selects the middle posts, the corner posts or the flat
        // wall between them.
        int absY = Math.abs(tmpE[1]);
        if (absY < sideBandLow) {
            return resolvePostCollision(result, normal, wallFlag, 1, 2, start, end);
        }
        if (absY > sideBandHigh) {
            return resolvePostCollision(result, normal, wallFlag, 0, 3, start, end);
        }
        result[0] = tmpE[0];
        result[1] = tmpE[1];
        normal[0] = edgeNormals[wallFlag][0];
        normal[1] = edgeNormals[wallFlag][1];
        return wallFlag;
    }

    /**
     * Works like intersectWalls but returns the wall index and always writes result. If no wall
     * qualifies, it returns -1 and result becomes origin + direction * 0x1000000.
     */
    public static int closestEdge(int[] result, int[] origin, int[] direction) {
        int minT = 0x1000000;
        int flag = -1;
        for (int i = 0; i < 4; i++) {
            int t = rayParam(cornerPoints[i], edgeNormals[i], origin, direction);
            if (t > 0 && t < minT) {
                minT = t;
                flag = i;
            }
        }
        result[0] = origin[0] + (((direction[0] ^ minT) & 0x8000000) != 0
            ? -(int) ((long) -direction[0] * minT >> 16)
            : (int) ((long) direction[0] * minT >> 16));
        result[1] = origin[1] + (((direction[1] ^ minT) & 0x8000000) != 0
            ? -(int) ((long) -direction[1] * minT >> 16)
            : (int) ((long) direction[1] * minT >> 16));
        return flag;
    }

    /**
     * Builds outcode bits against the outer bounds shrunk by type: 1 for left, 4 for right, 8 for
     * below and 2 for above. Example: with type 0, a point beyond both -halfOuterX and -halfOuterY
     * gives 1 | 8 = 9, and 0 means inside.
     */
    public static int regionCode(int[] point, int type) {
        int code = 0;
        if (point[0] < -halfOuterX + type) {
            code |= 1;
        } else if (point[0] > halfOuterX - type) {
            code |= 4;
        }
        if (point[1] < -halfOuterY + type) {
            code |= 8;
        } else if (point[1] > halfOuterY - type) {
            code |= 2;
        }
        return code;
    }

    /**
     * Returns the side whose sideCoordinate is smallest and below halfOuterY. Ties keep the lower
     * index, and -1 is returned if no side is that close. Example: (halfOuterX - 1, 0) gives side
     * 2 at distance 1.
     */
    public static int nearestSide(int[] point) {
        int minDist = halfOuterY;
        int nearest = -1;
        for (int i = 0; i < 4; i++) {
            int dist = sideCoordinate(point, i);
            if (dist < minDist) {
                minDist = dist;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * index must be 0 to 5; sideExtents uses the same range.
     */
    public static int getSideOffset(int index) {
        return sideOffsets[index];
    }

    public static int getSideExtent(int index) {
        return sideExtents[index];
    }

    /**
     * Shifts midpoints[index] by a full insetLength or insetWidth. It uses sideCoordinate's side
     * numbering: 0 is -x, 1 is +y, 2 is +x, 3 is -y. Any other side leaves point unchanged.
     */
    public static void setPointOnSide(int[] point, int index, int side) {
        switch (side) {
            case 0:
                point[0] = midpoints[index][0] - insetLength;
                point[1] = midpoints[index][1];
                break;
            case 1:
                point[0] = midpoints[index][0];
                point[1] = midpoints[index][1] + insetWidth;
                break;
            case 2:
                point[0] = midpoints[index][0] + insetLength;
                point[1] = midpoints[index][1];
                break;
            case 3:
                point[0] = midpoints[index][0];
                point[1] = midpoints[index][1] - insetWidth;
                break;
        }
    }

    /**
     * Directions 1 and 3 are the y sides in sideCoordinate's numbering, so they select row 0, the
     * y mirror; every other direction selects the x mirror.
     */
    public static int sideTableLookup(int side, int direction) {
        int row = (direction == 1 || direction == 3) ? 0 : 1;
        return sideTable[row][side];
    }

    /**
     * Gives the distance inward from outer edge side, numbered 0 at -x, 1 at +y, 2 at +x and 3 at
     * -y. This order differs from the wall indices of edgeNormals and cornerPoints. Any other side
     * returns 0.
     */
    public static int sideCoordinate(int[] result, int side) {
        switch (side) {
            case 0: return halfOuterX + result[0];
            case 1: return halfOuterY - result[1];
            case 2: return halfOuterX - result[0];
            case 3: return halfOuterY + result[1];
        }
        return 0;
    }

    /**
     * Reflects the point in place across the line at ±clampX or ±clampY, using sideCoordinate's
     * numbering. Example: with clampX = 30, side 2 maps x = 10 to 50.
     */
    public static void mirrorAcrossSide(int[] result, int side) {
        switch (side) {
            case 0: result[0] -= (clampX + result[0]) * 2; break;
            case 1: result[1] += (clampY - result[1]) * 2; break;
            case 2: result[0] += (clampX - result[0]) * 2; break;
            case 3: result[1] -= (clampY + result[1]) * 2; break;
        }
    }

    // Direction angle of the vector, where a full turn is 16777216.
    public static int angleOf(int[] result) {
        // y divided by the length is a 16.16 ratio in [-1, 1]. If length returns 0, the long
        // division throws ArithmeticException.
        int len = VectorMath.length(result);
        int angle = 4194304 - FixedMath.interpolateCurve(
            (int) (((long) result[1] << 16) / len));
        // 4194304 is a quarter of the 16777216 full turn. Negative x mirrors the angle, so vectors
        // that are reflections across the y axis get angles that sum to a full turn.
        return result[0] < 0 ? 16777216 - angle : angle;
    }

    /**
     * Returns the hexVertices index of the region holding the point. x equal to 0 counts as the -x
     * group, and the split in y lies at ±halfOuterY / 2.
     */
    public static int nearestPocket(int[] result) {
        if (result[0] > 0) {
            if (result[1] > halfOuterY >> 1) return 1;
            if (result[1] < -(halfOuterY >> 1)) return 5;
            return 3;
        }
        if (result[1] > halfOuterY >> 1) return 0;
        if (result[1] < -(halfOuterY >> 1)) return 4;
        return 2;
    }
}

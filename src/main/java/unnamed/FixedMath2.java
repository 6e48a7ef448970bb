package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The 3-D camera of the game screen, in 16.16 fixed point. World: x across the table, y along it (baulk end
 * negative), z up, in inches. A pose is four rows: the screen-left axis, the screen-up axis, the view axis and
 * the eye position.
 */
public final class FixedMath2 {

    /** The active camera, set by transformInto; project, toScreen and depthOf see through it. */
    public static final FixedMath2 camera = new FixedMath2();

    /** Depth (8 in) nearer than which nothing is drawn. */
    public static final int nearPlane = 0x80000;

    /** Camera zooms read by parseRange, until flush. */
    public static int[] weights;

    /** Poses of the images cam_0..3: overhead; behind the baulk cushion; off the baulk-left corner; off the left middle pocket. */
    public static final int[][][] presets = {
        {{-65536, 0, 0}, {0, 65536, 0}, {0, 0, -65536}, {0, 0, 400 << 16}},
        {{-65536, 0, 0}, {0, 40347, 51644}, {0, 51644, -40347}, {0, -120 << 16, 100 << 16}},
        {{-55682, 34561, 0}, {13905, 22403, 59998}, {31641, 50977, -26367}, {-62 << 16, -100 << 16, 60 << 16}},
        {{0, 65536, 0}, {35818, 0, 54882}, {54882, 0, -35818}, {-95 << 16, 0, 62 << 16}}
    };

    private static int centreX;                 // screen point of the view axis
    private static int centreY;

    private final int[][] rows = new int[3][3]; // screen x, screen y and depth rows: the axes through the projection
    private final int[] eye = new int[3];
    private int focal;                          // focal length, 16.16 pixels

    private static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    /** Reads the comma-separated zooms of spec, in units of one and none below min, into weights; returns how many. */
    public static int parseRange(String spec, int min, int one) {
        int count = 1;
        for (int i = spec.indexOf(','); i >= 0; i = spec.indexOf(',', i + 1)) {
            count++;
        }
        weights = new int[count];
        for (int i = 0, start = 0; i < count; i++) {
            int end = spec.indexOf(',', start);
            if (end < 0) {
                end = spec.length();
            }
            weights[i] = Math.max(min, mul(FixedMath.parseFixed(spec.substring(start, end)), one));
            start = end + 1;
        }
        return count;
    }

    /** Drops what parseRange read. */
    public static void flush() {
        weights = null;
    }

    public static void copyMatrix(int[][] dst, int[][] src) {
        for (int i = 0; i < src.length; i++) {
            System.arraycopy(src[i], 0, dst[i], 0, src[i].length);
        }
    }

    /** A view pose m[4][3] from the eye and the three axes. */
    public static void setMatrix(int[][] m, int[] eye, int[] r0, int[] r1, int[] r2) {
        System.arraycopy(r0, 0, m[0], 0, 3);
        System.arraycopy(r1, 0, m[1], 0, 3);
        System.arraycopy(r2, 0, m[2], 0, 3);
        System.arraycopy(eye, 0, m[3], 0, 3);
    }

    /** A projection m[3][3]: focal length zoom * baseWidth / 2 pixels, view axis (ox, oy) pixels off the viewport centre. */
    public static void setOffsets(int[][] m, int ox, int oy, int zoom, int baseWidth) {
        m[0][0] = m[1][1] = -zoom * (baseWidth / 2); // the axes point left and up, the screen right and down
        m[0][2] = ox << 16;
        m[1][2] = oy << 16;
        m[2][2] = 65536;
    }

    /** Makes the pose a, seen through the projection b from eye, the active camera. */
    public static void transformInto(int[][] a, int[][] b, int[] eye) {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                camera.rows[i][j] = mul(b[i][0], a[0][j]) + mul(b[i][1], a[1][j]) + mul(b[i][2], a[2][j]);
            }
            camera.eye[i] = eye[i];
        }
        camera.focal = -b[0][0];
    }

    /** The screen rectangle; the overhead view scrolls by its y. */
    public static void setViewport(int x, int y, int width, int height) {
        centreX = x + width / 2;
        centreY = y + height / 2;
    }

    /** Depth of a point along the view axis, 16.16 inches. */
    public int depthOf(int[] p) {
        return mul(p[0] - eye[0], rows[2][0]) + mul(p[1] - eye[1], rows[2][1]) + mul(p[2] - eye[2], rows[2][2]);
    }

    /** Screen position of a point (16.16 pixels), far off screen if nearer than nearPlane; returns its depth. */
    public static int toScreen(int[] out, int[] p) {
        FixedMath2 c = camera;
        int z = c.depthOf(p);
        if (z < nearPlane) {
            out[0] = out[1] = 0x40000000;
            return z;
        }
        int dx = p[0] - c.eye[0];
        int dy = p[1] - c.eye[1];
        int dz = p[2] - c.eye[2];
        out[0] = (centreX << 16) + (int) (((long) dx * c.rows[0][0] + (long) dy * c.rows[0][1] + (long) dz * c.rows[0][2]) / z);
        out[1] = (centreY << 16) + (int) (((long) dx * c.rows[1][0] + (long) dy * c.rows[1][1] + (long) dz * c.rows[1][2]) / z);
        return z;
    }

    /** Screen position and out[2] = 2w/16 - 1 for a ball w pixels wide there: -1 far, +1 at 16 pixels and nearer. */
    public static void project(int[] out, int[] p) {
        int z = toScreen(out, p);
        out[2] = z < nearPlane ? -65536 : (int) ((long) camera.focal * 18432 / z) - 65536; // 18432 = 2.25 in / 8
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /** Turns v about the vertical by angle (full turn 1 << 24). */
    public static void rotateSpin(int[] v, int angle) {
        int s = FixedMath.interpolateSine(angle);
        int c = FixedMath.interpolateSine(angle + 0x400000);
        int x = v[0];
        v[0] = mul(x, c) - mul(v[1], s);
        v[1] = mul(x, s) + mul(v[1], c);
        VectorMath.normalize3D(v, v);           // keep the axis a unit vector over many turns
    }

    /** Turns v about the unit axis k by angle (Rodrigues). */
    public static void rotateAroundAxis(int[] v, int[] k, int angle) {
        int s = FixedMath.interpolateSine(angle);
        int c = FixedMath.interpolateSine(angle + 0x400000);
        int d = mul(mul(k[0], v[0]) + mul(k[1], v[1]) + mul(k[2], v[2]), 65536 - c);
        int x = v[0];
        int y = v[1];
        int z = v[2];
        v[0] = mul(x, c) + mul(mul(k[1], z) - mul(k[2], y), s) + mul(k[0], d);
        v[1] = mul(y, c) + mul(mul(k[2], x) - mul(k[0], z), s) + mul(k[1], d);
        v[2] = mul(z, c) + mul(mul(k[0], y) - mul(k[1], x), s) + mul(k[2], d);
        VectorMath.normalize3D(v, v);
    }
}

package unnamed;

// 16.16 vector helpers: normalize and length work on x, y only; normalize3D on x, y, z.
public final class VectorMath {

    // Writes the unit vector of src (x, y) to dst and returns its length; a zero vector gives {0, 0} and 0.
    public static int normalize(int[] dst, int[] src) {
        int x = src[0];
        int y = src[1];
        int len = FixedMath.sqrtLong(((long) x * x >> 16) + ((long) y * y >> 16));
        if (len == 0) {
            dst[0] = 0;
            dst[1] = 0;
            return 0;
        }
        dst[0] = (int) (((long) x << 16) / len);
        dst[1] = (int) (((long) y << 16) / len);
        return len;
    }

    // The same on three components.
    public static int normalize3D(int[] dst, int[] src) {
        int x = src[0];
        int y = src[1];
        int z = src[2];
        int len = FixedMath.sqrtLong(((long) x * x >> 16) + ((long) y * y >> 16) + ((long) z * z >> 16));
        if (len == 0) {
            dst[0] = 0;
            dst[1] = 0;
            dst[2] = 0;
            return 0;
        }
        dst[0] = (int) (((long) x << 16) / len);
        dst[1] = (int) (((long) y << 16) / len);
        dst[2] = (int) (((long) z << 16) / len);
        return len;
    }

    // Length of (x, y).
    public static int length(int[] v) {
        return FixedMath.sqrtLong(((long) v[0] * v[0] >> 16) + ((long) v[1] * v[1] >> 16));
    }
}

import java.util.Random;

/**
 * The game's fixed-point math. Angles have 256 steps to a turn (0 = +x, 64 = +y), and sine and
 * cosine are scaled so that 256 = 1.0. Lengths are in world units.
 */
public final class MathUtil {

    /** round(256 * sin) for the first quarter turn, 0 to 64. */
    private static final int[] QUARTER = new int[65];

    private static final Random RANDOM = new Random();

    // Built here, not on first use: UnitSprite's static constants call sine and cosine.
    static {
        for (int i = 0; i <= 64; i++) {
            // floor(x + 0.5) rounds to nearest. QUARTER[64] is 256 and QUARTER[32] is 181.
            QUARTER[i] = (int) Math.floor(256.0 * Math.sin(i * Math.PI / 128.0) + 0.5);
        }
    }

    private MathUtil() {
    }

    /** The sine of an angle of 256 steps to a turn, for any int angle. */
    public static int sine(int angle) {
        // The mask wraps any int, negatives included: -1 becomes 255.
        angle &= 255;
        if (angle < 64) {
            return QUARTER[angle];
        } else if (angle < 128) {
            // The second quarter mirrors the first: angle 100 reads QUARTER[28].
            return QUARTER[128 - angle];
        } else if (angle < 192) {
            return -QUARTER[angle - 128];
        }
        return -QUARTER[256 - angle];
    }

    /** The cosine of an angle of 256 steps to a turn, for any int angle. */
    public static int cosine(int angle) {
        return sine(angle + 64);
    }

    /** The angle, 0 to 255, of the vector (dx, dy): the inverse of (cosine, sine). (0, 0) gives 0. */
    public static int angleOf(int dx, int dy) {
        // Widened first so that negating Integer.MIN_VALUE does not overflow.
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = dy < 0 ? -(long) dy : dy;
        int best = 0;
        long bestError = Long.MAX_VALUE;
        // The step of the quarter turn whose direction lies closest to (ax, ay).
        for (int a = 0; a <= 64; a++) {
            // This is the cross product of (cos a, sin a) with (ax, ay); it is 0 when they are
            // parallel. Long products keep large vectors from overflowing.
            long error = QUARTER[64 - a] * ay - QUARTER[a] * ax;
            if (error < 0) {
                error = -error;
            }
            if (error < bestError) {
                bestError = error;
                best = a;
            }
        }
        if (dx < 0) {
            // Maps the first-quadrant step into the quadrant of (dx, dy); for example (-1, 1)
            // gives 128 - 32 = 96.
            best = dy < 0 ? 128 + best : 128 - best;
        } else if (dy < 0) {
            best = 256 - best;
        }
        // The mask turns 256, from a step of 0 with dy < 0, into 0.
        return best & 255;
    }

    /** The integer square root, rounded down; 0 for inputs of 0 or less. */
    public static int sqrt(int n) {
        return (int) sqrt((long) n);
    }

    private static long sqrt(long n) {
        if (n <= 0) {
            return 0;
        }
        long root = 0;
        // Digit-by-digit root: bit starts at the largest power of four not above n.
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /** The length of the vector (dx, dy), rounded down. */
    public static int distance(int dx, int dy) {
        // Long keeps squares over 46340 from overflowing int.
        return (int) sqrt((long) dx * dx + (long) dy * dy);
    }

    /** The length of the vector (x, y, z), rounded down. */
    public static int length3(int x, int y, int z) {
        return (int) sqrt((long) x * x + (long) y * y + (long) z * z);
    }

    /** A uniform random int in [0, n); 0 for n of 0 or less. */
    public static int randomBelow(int n) {
        return n <= 0 ? 0 : RANDOM.nextInt(n);
    }

    public static int absValue(int value) {
        return value < 0 ? -value : value;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    /** Does the segment (x1, y1)-(x2, y2) touch or cross the line through (px, py) with direction (dx, dy)? */
    public static boolean segmentCrosses(int x1, int y1, int x2, int y2, int px, int py, int dx, int dy) {
        long s1 = (long) (x1 - px) * dy - (long) (y1 - py) * dx;
        long s2 = (long) (x2 - px) * dy - (long) (y2 - py) * dx;
        // A product of 0 means an end lies on the line, which counts as crossing.
        return (s1 <= 0 && s2 >= 0) || (s1 >= 0 && s2 <= 0);
    }

    /** Is the point P within reach k of the line through A and B? */
    public static boolean nearLine(int ax, int ay, int az, int bx, int by, int bz, int px, int py, int pz, int k) {
        long ux = bx - ax, uy = by - ay, uz = bz - az;
        long vx = px - ax, vy = py - ay, vz = pz - az;
        long cx = uy * vz - uz * vy;
        long cy = uz * vx - ux * vz;
        long cz = ux * vy - uy * vx;
        long cross = sqrt(cx * cx + cy * cy + cz * cz);
        long axis = sqrt(ux * ux + uy * uy + uz * uz);
        // |u × v| equals |u| times P's distance from the line, so the test needs no division. With
        // A equal to B both sides are 0, so any P counts as near.
        return cross <= (long) k * axis;
    }
}

/**
 * Fixed-point maths in ints with a settable number of fractional bits (12 unless setPrecision
 * changes it). Angles are in fixed-point radians. Integer-only, since CLDC's Math has no atan or
 * sqrt; products and quotients go through long so they do not overflow.
 */
public final class FixedMath {

    /** Pi at the default 12 fractional bits. */
    public static final int PI = 12868;

    // the trigonometry works internally with 16 fractional bits
    private static final int Q = 16;
    private static final long ONE_Q = 1L << Q;
    /**
     * Pi, pi/2 and 2 pi times 65536, rounded: 3.14159 * 65536 = 205887.4.
     */
    private static final long PI_Q = 205887L;
    private static final long HALF_PI_Q = 102944L;
    private static final long TWO_PI_Q = 411775L;
    // atan(x) for 0 <= x <= 1: x * (c1 + x^2 * (c3 + x^2 * (c5 + x^2 * (c7 + x^2 * c9)))),
    // coefficients at 16 bits, error about 1e-5
    private static final long ATAN_C1 = 65527L;
    private static final long ATAN_C3 = -21646L;
    private static final long ATAN_C5 = 11806L;
    private static final long ATAN_C7 = -5579L;
    private static final long ATAN_C9 = 1365L;

    /**
     * Shared by every caller, so setPrecision changes the format for all later calls.
     */
    private static int bits = 12;

    private FixedMath() {
    }

    /**
     * Sets the number of fractional bits (1 to 16) for every later call.
     */
    public static void setPrecision(int fractionBits) {
        // Not checked: toQ and fromQ shift by 16 - fractionBits, which must not go negative.
        bits = fractionBits;
    }

    public static int toFixed(int n) {
        // Overflows for |n| of 2^(31 - bits) or more, which is 524288 at 12 bits.
        return n << bits;
    }

    /**
     * Drops the fraction, rounding down.
     */
    public static int toInt(int f) {
        // The arithmetic shift rounds toward negative infinity: -1.5 (-6144 at 12 bits) gives -2.
        return f >> bits;
    }

    public static int add(int a, int b) {
        return a + b;
    }

    public static int mul(int a, int b) {
        // 1.5 * 2 at 12 bits: 6144 * 8192 >> 12 = 12288, which is 3.0.
        return (int) (((long) a * b) >> bits);
    }

    public static int div(int a, int b) {
        // A b of 0 throws ArithmeticException; the quotient truncates toward zero.
        return (int) (((long) a << bits) / b);
    }

    /**
     * Square root of a fixed-point value; 0 for values below 0.
     */
    public static int sqrt(int f) {
        if (f <= 0) {
            return 0;
        }
        // sqrt(f / 2^bits) * 2^bits = sqrt(f * 2^bits)
        long n = (long) f << bits;
        // Newton's iteration from n stops once the estimate no longer falls, at floor(sqrt(n)).
        // sqrt(4.0) at 12 bits: n = 67108864, root 8192, which is 2.0.
        long r = n;
        long next = (r + 1) / 2;
        while (next < r) {
            r = next;
            next = (r + n / r) / 2;
        }
        return (int) r;
    }

    /**
     * Arc tangent of a fixed-point ratio, in fixed-point radians between -PI/2 and PI/2.
     */
    public static int atan(int ratio) {
        long x = toQ(ratio);
        boolean negative = x < 0;
        if (negative) {
            x = -x;
        }
        // Above 1.0 the reciprocal is used, which keeps the polynomial's input in 0..1.
        boolean inverted = x > ONE_Q;
        if (inverted) {
            // atan(x) = PI/2 - atan(1/x)
            x = (ONE_Q << Q) / x;
        }
        long x2 = (x * x) >> Q;
        long p = ATAN_C9;
        p = ATAN_C7 + ((p * x2) >> Q);
        p = ATAN_C5 + ((p * x2) >> Q);
        p = ATAN_C3 + ((p * x2) >> Q);
        p = ATAN_C1 + ((p * x2) >> Q);
        long angle = (p * x) >> Q;
        if (inverted) {
            angle = HALF_PI_Q - angle;
        }
        return fromQ(negative ? -angle : angle);
    }

    /**
     * Sine of an angle in fixed-point radians.
     */
    public static int sin(int angle) {
        return fromQ(sinQ(toQ(angle)));
    }

    /**
     * Cosine of an angle in fixed-point radians.
     */
    public static int cos(int angle) {
        return fromQ(sinQ(toQ(angle) + HALF_PI_Q));
    }

    // sine of a 16-bit angle, as a 16-bit value
    private static long sinQ(long a) {
        // Java's % keeps the dividend's sign, so negative angles are moved up by 2 pi.
        a %= TWO_PI_Q;
        if (a < 0) {
            a += TWO_PI_Q;
        }
        // sin(a) = -sin(a - pi) on pi..2 pi; then sin(a) = sin(pi - a) folds the rest into
        // 0..pi/2.
        boolean negative = a >= PI_Q;
        if (negative) {
            a -= PI_Q;
        }
        if (a > HALF_PI_Q) {
            a = PI_Q - a;
        }
        // Taylor series to x^9 on 0..PI/2: x * (1 - x^2/6 * (1 - x^2/20 * (1 - x^2/42 * (1 - x^2/72))))
        long x2 = (a * a) >> Q;
        long t = ONE_Q - x2 / 72;
        t = ONE_Q - ((x2 * t) >> Q) / 42;
        t = ONE_Q - ((x2 * t) >> Q) / 20;
        t = ONE_Q - ((x2 * t) >> Q) / 6;
        long s = (a * t) >> Q;
        return negative ? -s : s;
    }

    private static long toQ(int f) {
        return (long) f << (Q - bits);
    }

    private static int fromQ(long q) {
        int shift = Q - bits;
        if (shift == 0) {
            return (int) q;
        }
        // Adds half of the dropped unit, so the result rounds to nearest.
        return (int) ((q + (1L << (shift - 1))) >> shift);
    }
}

/**
 * Returns a long's absolute value; Long.MIN_VALUE has no positive counterpart and comes back
 * negative.
 */
public final class MathUtil {
    public static long abs(long value) {
        return value < 0L ? -value : value;
    }
}

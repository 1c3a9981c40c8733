// linear congruential random helper
public abstract class RandomUtil {

    private static long seed = System.currentTimeMillis();

    // returns a pseudo-random int in 0..99; the argument is not used
    public static int nextRandom100(int range) {
        int next;
        int r;
        do {
            // The seed is kept to 48 bits; its top 31 bits, shifted right by 17, are the value.
            seed = (seed * 25214903917L + 11L) & ((1L << 48) - 1);
            next = (int) (seed >>> 17);
            r = next % 100;
        } while (next - r + 99 < 0);
        return r;
    }
}

/**
 * 16.16 fixed-point helpers: toFixed packs a sign, an integer and a fraction in ten-thousandths
 * into a long, and toInt drops the fraction.
 */
public class FixedPoint
{
    public static final long ONE = toFixed(1, 1, 0);
    public static final long MINUS_ONE = toFixed(-1, 1, 0);
    public static final long ZERO = toFixed(1, 0, 0);
    
    public static long toFixed(int sign, int integer, int fraction)
    {
        return ((integer << 16) + (((long) fraction * 65535) / 10000)) * sign;
    }

    public static int toInt(long fixed)
    {
        return (int) (fixed >> 16);
    }
}

package c.x;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Every method here only forwards to the matching static in kotlin.ranges.RangesKt, so its
 * behaviour is whatever RangesKt defines for those arguments.
 */
public final class e {
    public static int a(int first, int second) {
        return RangesKt.coerceAtLeast(first, second);
    }

    public static int a(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static IntProgression a(int first, byte second) {
        return RangesKt.downTo(first, second);
    }

    public static int b(int first, int second) {
        return RangesKt.coerceAtMost(first, second);
    }

    public static IntRange c(int last, int first) {
        return RangesKt.until(last, first);
    }
    
    public static IntProgression d(int from, int to) {
        return RangesKt.downTo(from, to);
    }

}

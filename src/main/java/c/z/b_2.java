package c.z;

/**
 * Both methods only forward their arguments unchanged to the matching static in g.
 */
public final class b_2 extends g {
    public static <T, R> a_2<R> a(a_2<? extends T> source, c.w.c.b_2<? super T, ? extends R> transform) {
        return g.a(source, transform);
    }

    public static String a(a_2 input, CharSequence oldValue, CharSequence newValue, CharSequence prefix, int startIndex, CharSequence suffix, c.w.c.b_2 transform, int mask, Object bindFlags) {
        return g.a(input, oldValue, newValue, prefix, startIndex, suffix, transform, mask, bindFlags);
    }
}

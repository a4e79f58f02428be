package c.x;

/**
 * Every method here only forwards to the same-named static in h, so its behaviour is whatever h
 * defines for those arguments.
 */
public final class e extends h {
    public static int a(int first, int second) {
        return h.a(first, second);
    }

    public static int a(int value, int min, int max) {
        return h.a(value, min, max);
    }

    public static d a(int first, byte second) {
        return h.a(first, second);
    }

    public static int b(int first, int second) {
        return h.b(first, second);
    }

    public static b_2 c(int last, int first) {
        return h.c(last, first);
    }
    
    public static d d(int from, int to) {
        return h.d(from, to);
    }

}

package c.z;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Both methods only forward their arguments unchanged to the matching static in
 * kotlin.sequences.SequencesKt.
 */
public final class b_2 {
    public static <T, R> Sequence<R> a(Sequence<? extends T> source, Function1<? super T, ? extends R> transform) {
        return SequencesKt.map(source, transform);
    }

    public static String a(Sequence input, CharSequence oldValue, CharSequence newValue, CharSequence prefix, int startIndex, CharSequence suffix, Function1 transform, int mask, Object bindFlags) {
        return SequencesKt.joinToString(input, oldValue, newValue, prefix, startIndex, suffix, transform);
    }
}

package c.z;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Both methods forward their arguments to the matching static in
 * kotlin.sequences.SequencesKt; the second first applies the defaults selected by its mask.
 */
public final class b_2 {
    public static <T, R> Sequence<R> a(Sequence<? extends T> source, Function1<? super T, ? extends R> transform) {
        return SequencesKt.map(source, transform);
    }

    public static String a(Sequence input, CharSequence oldValue, CharSequence newValue, CharSequence prefix, int startIndex, CharSequence suffix, Function1 transform, int mask, Object bindFlags) {
        if ((mask & 1) != 0) oldValue = ", ";
        if ((mask & 2) != 0) newValue = "";
        if ((mask & 4) != 0) prefix = "";
        if ((mask & 8) != 0) startIndex = -1;
        if ((mask & 16) != 0) suffix = "...";
        if ((mask & 32) != 0) transform = null;
        return SequencesKt.joinToString(input, oldValue, newValue, prefix, startIndex, suffix, transform);
    }
}

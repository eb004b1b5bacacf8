/*
 * Joins integers into one string, mapping each through a function, with a separator and with a
 * prefix and postfix that bit flags can reset to empty.
 */
package collections;

import java.util.StringJoiner;
import java.util.function.IntFunction;

public final class CollectionUtils {

    /** defaults marks the arguments left at their defaults: 2 prefix, 4 postfix, each "". */
    public static String joinToString(Iterable<Integer> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, IntFunction<String> transform, int defaults) {
        // A set flag overrides whatever was passed; e.g. defaults 6 clears both, so items 1, 2
        // with separator "." and a decimal transform give "1.2".
        if ((defaults & 2) != 0) prefix = "";
        if ((defaults & 4) != 0) postfix = "";
        StringJoiner joiner = new StringJoiner(separator, prefix, postfix);
        for (int item : items) joiner.add(transform.apply(item));
        return joiner.toString();
    }
}

/*
 * Wraps a string array in an unmodifiable list; List.of rejects null elements.
 */
package collections;

import java.util.List;

public final class ListUtils {

    public static List<String> listOf(String[] items) {
        return List.of(items);
    }
}

/*
 * Iterable progression of ints that starts at first and steps while not past last, produced lazily
 * by IntStream.iterate on each iterator call.
 */
package ranges;

import java.util.Iterator;
import java.util.stream.IntStream;

/** first to last, last included, by step. */
public final class IndexRange implements Iterable<Integer> {

    private final int first;
    private final int last;
    private final int step;

    public IndexRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public final Iterator<Integer> iterator() {
        // A first above last yields nothing; (0, 6, 2) gives 0, 2, 4, 6; a step of zero with first
        // at or below last never ends.
        return IntStream.iterate(first, i -> i <= last, i -> i + step).iterator();
    }
}

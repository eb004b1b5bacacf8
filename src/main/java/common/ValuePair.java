/*
 * Immutable string and int pair; readName returns its name and an offset in one.
 */
package common;

public final class ValuePair {

    public final String first;
    public final int second;

    public ValuePair(String first, int second) {
        this.first = first;
        this.second = second;
    }
}

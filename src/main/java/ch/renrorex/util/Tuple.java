/*
 * Holds two values in final fields; no equals or hashCode is defined.
 */
package ch.renrorex.util;

/**
 * An immutable pair.
 */
public class Tuple<A, B> {
    public final A first;
    public final B second;

    public Tuple(A first, B second) {
        this.first = first;
        this.second = second;
    }
}

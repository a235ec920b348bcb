package j$;

import j$.util.stream.IntStream;

/**
 * An adapter exposing a {@code java.util.stream.IntStream} value as an
 * {@code j$.util.stream.IntStream} to desugared code.
 */
public abstract class $r8$wrapper$java$util$stream$IntStream$_V_WRP implements IntStream {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    java.util.stream.IntStream wrappedValue;
}

package j$;

import j$.util.stream.LongStream;

/**
 * An adapter exposing a {@code java.util.stream.LongStream} value as an
 * {@code j$.util.stream.LongStream} to desugared code.
 */
public abstract class $r8$wrapper$java$util$stream$LongStream$_V_WRP implements LongStream {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    java.util.stream.LongStream wrappedValue;
}

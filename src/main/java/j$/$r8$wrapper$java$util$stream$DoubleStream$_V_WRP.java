package j$;

import j$.util.stream.DoubleStream;

/**
 * An adapter exposing a {@code java.util.stream.DoubleStream} value as an
 * {@code j$.util.stream.DoubleStream} to desugared code.
 */
public abstract class $r8$wrapper$java$util$stream$DoubleStream$_V_WRP implements DoubleStream {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    java.util.stream.DoubleStream wrappedValue;
}

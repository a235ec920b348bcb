package j$;

import j$.util.stream.Stream;

/**
 * An adapter exposing a {@code java.util.stream.Stream} value as an
 * {@code j$.util.stream.Stream} to desugared code.
 */
public abstract class $r8$wrapper$java$util$stream$Stream$_V_WRP implements Stream {
    /**
     * Stream$_WRP.convert returns this value directly, so it must hold the java stream that the
     * adapter exposes.
     */
    java.util.stream.Stream wrappedValue;
}

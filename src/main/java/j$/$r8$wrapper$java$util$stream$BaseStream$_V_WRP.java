package j$;

import j$.util.stream.BaseStream;

/**
 * An adapter exposing a {@code java.util.stream.BaseStream} value as an
 * {@code j$.util.stream.BaseStream} to desugared code.
 */
public abstract class $r8$wrapper$java$util$stream$BaseStream$_V_WRP implements BaseStream {
    /**
     * BaseStream$_WRP.convert returns this value directly, so it must hold the java stream that
     * the adapter exposes.
     */
    java.util.stream.BaseStream wrappedValue;
}

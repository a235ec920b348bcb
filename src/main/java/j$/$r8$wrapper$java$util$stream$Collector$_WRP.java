package j$;

import java.util.stream.Collector;

/**
 * A wrapper exposing a {@code j$.util.stream.Collector} value as a
 * {@code java.util.stream.Collector}.
 */
public abstract class $r8$wrapper$java$util$stream$Collector$_WRP implements Collector {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    j$.util.stream.Collector wrappedValue;
}

package j$;

import java.util.function.IntUnaryOperator;

/**
 * A wrapper exposing a {@code j$.util.function.IntUnaryOperator} value as a
 * {@code java.util.function.IntUnaryOperator}.
 */
public abstract class $r8$wrapper$java$util$function$IntUnaryOperator$_WRP implements IntUnaryOperator {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    j$.util.function.IntUnaryOperator wrappedValue;
}

package j$;

import java.util.function.LongBinaryOperator;

/**
 * A wrapper exposing a {@code j$.util.function.LongBinaryOperator} value as a
 * {@code java.util.function.LongBinaryOperator}.
 */
public abstract class $r8$wrapper$java$util$function$LongBinaryOperator$_WRP implements LongBinaryOperator {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    j$.util.function.LongBinaryOperator wrappedValue;
}

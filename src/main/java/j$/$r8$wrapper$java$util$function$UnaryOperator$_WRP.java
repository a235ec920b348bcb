package j$;

import java.util.function.UnaryOperator;

/**
 * A wrapper exposing a {@code j$.util.function.UnaryOperator} value as a
 * {@code java.util.function.UnaryOperator}.
 */
public abstract class $r8$wrapper$java$util$function$UnaryOperator$_WRP implements UnaryOperator {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    j$.util.function.UnaryOperator wrappedValue;
}

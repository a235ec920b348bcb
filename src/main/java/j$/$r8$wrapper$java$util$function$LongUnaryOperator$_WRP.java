package j$;

import java.util.function.LongUnaryOperator;

/**
 * A wrapper exposing a {@code j$.util.function.LongUnaryOperator} value as a
 * {@code java.util.function.LongUnaryOperator}.
 */
public abstract class $r8$wrapper$java$util$function$LongUnaryOperator$_WRP implements LongUnaryOperator {
    /**
     * LongUnaryOperator$_V_WRP.convert returns this value directly, so it must hold the j$
     * operator that the wrapper exposes.
     */
    j$.util.function.LongUnaryOperator wrappedValue;
}

package j$;

import java.util.function.LongToDoubleFunction;

/**
 * A wrapper exposing a {@code j$.util.function.LongToDoubleFunction} value as a
 * {@code java.util.function.LongToDoubleFunction}.
 */
public abstract class $r8$wrapper$java$util$function$LongToDoubleFunction$_WRP implements LongToDoubleFunction {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    j$.util.function.LongToDoubleFunction wrappedValue;
}

package j$;

import java.util.function.LongFunction;

/**
 * A wrapper exposing a {@code j$.util.function.LongFunction} value as a
 * {@code java.util.function.LongFunction}.
 */
public abstract class $r8$wrapper$java$util$function$LongFunction$_WRP implements LongFunction {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    j$.util.function.LongFunction wrappedValue;
}

package j$;

import java.util.function.LongToIntFunction;

/**
 * A wrapper exposing a {@code j$.util.function.LongToIntFunction} value as a
 * {@code java.util.function.LongToIntFunction}.
 */
public abstract class $r8$wrapper$java$util$function$LongToIntFunction$_WRP implements LongToIntFunction {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    j$.util.function.LongToIntFunction wrappedValue;
}

package j$;

import java.util.function.ToLongFunction;

/**
 * A wrapper exposing a {@code j$.util.function.ToLongFunction} value as a
 * {@code java.util.function.ToLongFunction}.
 */
public abstract class $r8$wrapper$java$util$function$ToLongFunction$_WRP implements ToLongFunction {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    j$.util.function.ToLongFunction wrappedValue;
}

package j$;

import java.util.function.ToIntFunction;

/**
 * A wrapper exposing a {@code j$.util.function.ToIntFunction} value as a
 * {@code java.util.function.ToIntFunction}.
 */
public abstract class $r8$wrapper$java$util$function$ToIntFunction$_WRP implements ToIntFunction {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    j$.util.function.ToIntFunction wrappedValue;
}

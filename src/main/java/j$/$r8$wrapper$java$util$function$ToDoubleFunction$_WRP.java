package j$;

import java.util.function.ToDoubleFunction;

/**
 * A wrapper exposing a {@code j$.util.function.ToDoubleFunction} value as a
 * {@code java.util.function.ToDoubleFunction}.
 */
public abstract class $r8$wrapper$java$util$function$ToDoubleFunction$_WRP implements ToDoubleFunction {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    j$.util.function.ToDoubleFunction wrappedValue;
}

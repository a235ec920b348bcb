package j$;

import java.util.function.LongPredicate;

/**
 * A wrapper exposing a {@code j$.util.function.LongPredicate} value as a
 * {@code java.util.function.LongPredicate}.
 */
public abstract class $r8$wrapper$java$util$function$LongPredicate$_WRP implements LongPredicate {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    j$.util.function.LongPredicate wrappedValue;
}

package j$;

import java.util.function.Predicate;

/**
 * A wrapper exposing a {@code j$.util.function.Predicate} value as a
 * {@code java.util.function.Predicate}.
 */
public abstract class $r8$wrapper$java$util$function$Predicate$_WRP implements Predicate {
    /**
     * Predicate$_V_WRP.convert returns this value directly, so it must hold the j$ predicate that
     * the wrapper exposes.
     */
    j$.util.function.Predicate wrappedValue;
}

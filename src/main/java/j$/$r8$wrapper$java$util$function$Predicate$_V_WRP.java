package j$;

import j$.util.function.Predicate;

/**
 * An adapter exposing a {@code java.util.function.Predicate} value as an
 * {@code j$.util.function.Predicate} to desugared code.
 */
public final class $r8$wrapper$java$util$function$Predicate$_V_WRP implements Predicate {
    /**
     * Final and set once by the private constructor, so instances come only from convert and
     * always test with the same predicate.
     */
    final java.util.function.Predicate wrappedValue;

    private $r8$wrapper$java$util$function$Predicate$_V_WRP(java.util.function.Predicate delegate) {
        this.wrappedValue = delegate;
    }

    /**
     * Converts a Predicate value.
     *
     * @param delegate an object implementing {@code java.util.function.Predicate} (can be null).
     * @return an object implementing {@code j$.util.function.Predicate} which delegates to
     *         the given value.  If the given value is null then the result is null.  If the
     *         given value is itself a wrapper around a {@code j$.util.function.Predicate} then
     *         the wrapped value is returned.
     */
    public static Predicate convert(java.util.function.Predicate delegate) {
        // Null maps to null, so a stream method given a null predicate sees null rather than an
        // adapter that throws only later, on test.
        if (delegate == null) {
            return null;
        }

        // If the given value wraps a j$.util.function.Predicate then unwrap it.
        if (delegate instanceof $r8$wrapper$java$util$function$Predicate$_WRP) {
            // Unwrapping keeps a round trip from nesting adapters: converting to java and back
            // yields the original j$ predicate.
            return (($r8$wrapper$java$util$function$Predicate$_WRP) delegate).wrappedValue;
        }

        // Otherwise create a new adapter object for it.
        return new $r8$wrapper$java$util$function$Predicate$_V_WRP(delegate);
    }

    @Override
    public boolean test(Object object) {
        return wrappedValue.test(object);
    }
}

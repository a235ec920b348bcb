package j$;

import j$.util.function.LongUnaryOperator;

/**
 * An adapter exposing a {@code java.util.function.LongUnaryOperator} value as an
 * {@code j$.util.function.LongUnaryOperator} to desugared code.
 */
public final class $r8$wrapper$java$util$function$LongUnaryOperator$_V_WRP implements LongUnaryOperator {
    /**
     * Final and set once by the private constructor, so instances come only from convert and
     * always forward to the same operator.
     */
    final java.util.function.LongUnaryOperator wrappedValue;

    private $r8$wrapper$java$util$function$LongUnaryOperator$_V_WRP(java.util.function.LongUnaryOperator delegate) {
        this.wrappedValue = delegate;
    }

    /**
     * Converts a LongUnaryOperator value.
     *
     * @param delegate an object implementing {@code java.util.function.LongUnaryOperator} (can be null).
     * @return an object implementing {@code j$.util.function.LongUnaryOperator} which delegates to
     *         the given value.  If the given value is null then the result is null.  If the
     *         given value is itself a wrapper around a {@code j$.util.function.LongUnaryOperator}
     *         then the wrapped value is returned.
     */
    public static LongUnaryOperator convert(java.util.function.LongUnaryOperator delegate) {
        // Null maps to null, so an absent operator stays absent instead of becoming an adapter
        // that would throw a NullPointerException on its first applyAsLong.
        if (delegate == null) {
            return null;
        }

        // If the given value wraps a j$.util.function.LongUnaryOperator then unwrap it.
        if (delegate instanceof $r8$wrapper$java$util$function$LongUnaryOperator$_WRP) {
            // Unwrapping keeps a round trip from nesting adapters: converting to java and back
            // yields the original j$ operator, not a wrapper of a wrapper.
            return (($r8$wrapper$java$util$function$LongUnaryOperator$_WRP) delegate).wrappedValue;
        }

        // Otherwise create a new adapter object for it.
        return new $r8$wrapper$java$util$function$LongUnaryOperator$_V_WRP(delegate);
    }

    @Override
    public long applyAsLong(long operand) {
        return wrappedValue.applyAsLong(operand);
    }
}

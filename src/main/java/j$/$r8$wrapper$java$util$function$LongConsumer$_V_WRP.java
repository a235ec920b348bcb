package j$;

import j$.util.function.LongConsumer;

/**
 * An adapter exposing a {@code java.util.function.LongConsumer} value as an
 * {@code j$.util.function.LongConsumer} to desugared code.
 */
public final class $r8$wrapper$java$util$function$LongConsumer$_V_WRP implements LongConsumer {
    /**
     * Final and set once by the private constructor, so instances come only from convert and never
     * change target.
     */
    final java.util.function.LongConsumer wrappedValue;

    private $r8$wrapper$java$util$function$LongConsumer$_V_WRP(java.util.function.LongConsumer delegate) {
        this.wrappedValue = delegate;
    }

    /**
     * Converts a LongConsumer value.
     *
     * @param delegate an object implementing {@code java.util.function.LongConsumer} (can be null).
     * @return an object implementing {@code j$.util.function.LongConsumer} which delegates to
     *         the given value.  If the given value is null then the result is null.  If the
     *         given value is itself a wrapper around a {@code j$.util.function.LongConsumer} then
     *         the wrapped value is returned.
     */
    public static LongConsumer convert(java.util.function.LongConsumer delegate) {
        // Null maps to null, so an absent consumer stays absent instead of becoming an adapter
        // that would throw a NullPointerException on its first accept.
        if (delegate == null) {
            return null;
        }

        // If the given value wraps a j$.util.function.LongConsumer then unwrap it.
        if (delegate instanceof $r8$wrapper$java$util$function$LongConsumer$_WRP) {
            // Unwrapping keeps a round trip from nesting adapters: converting to java and back
            // yields the original j$ object, not a wrapper of a wrapper.
            return (($r8$wrapper$java$util$function$LongConsumer$_WRP) delegate).wrappedValue;
        }

        // Otherwise create a new adapter object for it.
        return new $r8$wrapper$java$util$function$LongConsumer$_V_WRP(delegate);
    }

    @Override
    public void accept(long value) {
        wrappedValue.accept(value);
    }
}

package j$;

import java.util.function.LongConsumer;

/**
 * A wrapper exposing a {@code j$.util.function.LongConsumer} value as a
 * {@code java.util.function.LongConsumer}.
 */
public abstract class $r8$wrapper$java$util$function$LongConsumer$_WRP implements LongConsumer {
    /**
     * LongConsumer$_V_WRP.convert returns this value directly, so it must hold the j$ object that
     * the wrapper exposes.
     */
    j$.util.function.LongConsumer wrappedValue;
}

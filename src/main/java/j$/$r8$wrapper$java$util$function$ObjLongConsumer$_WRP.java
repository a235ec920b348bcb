package j$;

import java.util.function.ObjLongConsumer;

/**
 * A wrapper exposing a {@code j$.util.function.ObjLongConsumer} value as a
 * {@code java.util.function.ObjLongConsumer}.
 */
public abstract class $r8$wrapper$java$util$function$ObjLongConsumer$_WRP implements ObjLongConsumer {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    j$.util.function.ObjLongConsumer wrappedValue;
}

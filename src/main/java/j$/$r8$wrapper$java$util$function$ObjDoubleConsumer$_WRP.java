package j$;

import java.util.function.ObjDoubleConsumer;

/**
 * A wrapper exposing a {@code j$.util.function.ObjDoubleConsumer} value as a
 * {@code java.util.function.ObjDoubleConsumer}.
 */
public abstract class $r8$wrapper$java$util$function$ObjDoubleConsumer$_WRP implements ObjDoubleConsumer {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    j$.util.function.ObjDoubleConsumer wrappedValue;
}

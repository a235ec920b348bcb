package j$;

import java.util.function.ObjIntConsumer;

/**
 * A wrapper exposing a {@code j$.util.function.ObjIntConsumer} value as a
 * {@code java.util.function.ObjIntConsumer}.
 */
public abstract class $r8$wrapper$java$util$function$ObjIntConsumer$_WRP implements ObjIntConsumer {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    j$.util.function.ObjIntConsumer wrappedValue;
}

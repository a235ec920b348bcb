package j$;

import java.util.function.Supplier;

/**
 * A wrapper exposing a {@code j$.util.function.Supplier} value as a
 * {@code java.util.function.Supplier}.
 */
public abstract class $r8$wrapper$java$util$function$Supplier$_WRP implements Supplier {
    /**
     * Never assigned in this class; a subclass or other code in package j$ must set it before any
     * call is forwarded.
     */
    j$.util.function.Supplier wrappedValue;
}

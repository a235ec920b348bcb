package j$;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.stream.BaseStream;

/**
 * A wrapper exposing a {@code j$.util.stream.BaseStream} value as a
 * {@code java.util.stream.BaseStream}.
 */
public final class $r8$wrapper$java$util$stream$BaseStream$_WRP implements BaseStream {
    /**
     * Final and set once by the private constructor, so instances come only from convert and
     * always forward to the same stream.
     */
    final j$.util.stream.BaseStream wrappedValue;

    private $r8$wrapper$java$util$stream$BaseStream$_WRP(j$.util.stream.BaseStream delegate) {
        this.wrappedValue = delegate;
    }

    /**
     * Converts a BaseStream value.
     *
     * @param delegate an object implementing {@code j$.util.stream.BaseStream} (can be null).
     * @return an object implementing {@code java.util.stream.BaseStream} which delegates to
     *         the given value.  If the given value is null then the result is null.  If the
     *         given value is itself an adapter around a {@code java.util.stream.BaseStream} then
     *         the adapted value is returned.
     */
    public static BaseStream convert(j$.util.stream.BaseStream delegate) {
        // Null maps to null, so no wrapper around a missing stream is ever created.
        if (delegate == null) {
            return null;
        }

        // If the given value adapts a java.util.stream.BaseStream then unwrap it.
        if (delegate instanceof $r8$wrapper$java$util$stream$BaseStream$_V_WRP) {
            // Unwrapping keeps a round trip from nesting wrappers: converting to j$ and back
            // yields the original java stream.
            return (($r8$wrapper$java$util$stream$BaseStream$_V_WRP) delegate).wrappedValue;
        }

        // Otherwise create a new wrapper object for it.
        return new $r8$wrapper$java$util$stream$BaseStream$_WRP(delegate);
    }

    @Override
    public void close() {
        wrappedValue.close();
    }

    @Override
    public boolean isParallel() {
        return wrappedValue.isParallel();
    }

    @Override
    public Iterator iterator() {
        // Returned without conversion, since the compiled type already satisfies
        // java.util.Iterator.
        return wrappedValue.iterator();
    }

    @Override
    public BaseStream onClose(java.lang.Runnable closeHandler) {
        // Stream-returning calls pass their result back through convert, so the caller always gets
        // a java BaseStream, unwrapped if it is an adapter.
        return $r8$wrapper$java$util$stream$BaseStream$_WRP.convert(
                wrappedValue
                        .onClose(closeHandler)
                );
    }

    @Override
    public BaseStream parallel() {
        return $r8$wrapper$java$util$stream$BaseStream$_WRP.convert(
                wrappedValue
                        .parallel()
                );
    }

    @Override
    public BaseStream sequential() {
        return $r8$wrapper$java$util$stream$BaseStream$_WRP.convert(
                wrappedValue
                        .sequential()
                );
    }

    @Override
    public Spliterator spliterator()
    {
        // The j$ spliterator must be converted as well, because the declared return type is
        // java.util.Spliterator.
        return $r8$wrapper$java$util$Spliterator$_WRP.convert(
                wrappedValue
                        .spliterator()
        );
    }

    @Override
    public BaseStream unordered() {
        return $r8$wrapper$java$util$stream$BaseStream$_WRP.convert(
                wrappedValue
                        .unordered()
                );
    }
}

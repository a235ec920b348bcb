/*
 * Presents a j$.util.stream.Stream to callers that expect a java.util.stream.Stream by forwarding
 * each call to the wrapped value. Arguments travel inward: each java.util.function or Collector
 * argument first goes through the matching _V_WRP.convert, so the j$ stream receives a j$
 * functional type. Comparators, sizes and identity values go across unchanged. Results travel
 * outward: stream results are rewrapped through the matching _WRP.convert, Optional results
 * through OptionalConversions.convert, and the spliterator through Spliterator$_WRP.convert.
 * Counts, booleans, arrays, iterators and collected objects are returned as the j$ stream gives
 * them.
 */
package j$;

import j$.util.OptionalConversions;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.stream.BaseStream;
import java.util.stream.Collector;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * A wrapper exposing a {@code j$.util.stream.Stream} value as a
 * {@code java.util.stream.Stream}.
 */
public final class $r8$wrapper$java$util$stream$Stream$_WRP implements Stream {
    /**
     * Set once by the private constructor and never reassigned, and it is the only state, so a
     * wrapper always forwards to the same j$ stream.
     */
    final j$.util.stream.Stream wrappedValue;

    /**
     * Private, so instances come only from convert, after its null check and its unwrapping check
     * have both passed.
     */
    private $r8$wrapper$java$util$stream$Stream$_WRP(j$.util.stream.Stream delegate) {
        this.wrappedValue = delegate;
    }

    /**
     * Converts a Stream value.
     *
     * @param delegate an object implementing {@code j$.util.stream.Stream} (can be null).
     * @return an object implementing {@code java.util.stream.Stream} which delegates to
     *         the given value.  If the given value is null then the result is null.  If the
     *         given value is itself an adapter around a {@code java.util.stream.Stream} then
     *         the adapted value is returned.
     */
    public static Stream convert(j$.util.stream.Stream delegate) {
        if (delegate == null) {
            return null;
        }

        // If the given value adapts a java.util.stream.Stream then unwrap it.
        if (delegate instanceof $r8$wrapper$java$util$stream$Stream$_V_WRP) {
            // Round trip example: a java.util.stream.Stream s held by a Stream$_V_WRP v has
            // v.wrappedValue equal to s, so convert(v) returns s itself. Conversions back and
            // forth therefore do not stack wrapper on wrapper. Any other j$ stream gets a fresh
            // wrapper on each call, since nothing is cached.
            return (($r8$wrapper$java$util$stream$Stream$_V_WRP) delegate).wrappedValue;
        }

        // Otherwise create a new wrapper object for it.
        return new $r8$wrapper$java$util$stream$Stream$_WRP(delegate);
    }

    /**
     * Predicate$_V_WRP.convert returns a new adapter around the java predicate, or, when it is a
     * Predicate$_WRP, the j$ predicate that it already holds. A null predicate arrives as null.
     */
    @Override
    public boolean allMatch(Predicate predicate) {
        return wrappedValue
                .allMatch($r8$wrapper$java$util$function$Predicate$_V_WRP.convert(
                        predicate
                ));
    }

    /**
     * Same predicate conversion as allMatch; the boolean result needs no conversion.
     */
    @Override
    public boolean anyMatch(Predicate predicate) {
        return wrappedValue
                .anyMatch($r8$wrapper$java$util$function$Predicate$_V_WRP.convert(
                        predicate
                ));
    }

    @Override
    public void close() {
        wrappedValue.close();
    }

    /**
     * Each of the three callbacks is converted on its own, so the supplier may be unwrapped while
     * the accumulator and combiner get new adapters, or any other mix.
     */
    @Override
    public Object collect(Supplier supplier, BiConsumer accumulator, BiConsumer combiner) {
        return wrappedValue
                .collect($r8$wrapper$java$util$function$Supplier$_V_WRP.convert(
                        supplier
                ), $r8$wrapper$java$util$function$BiConsumer$_V_WRP.convert(
                        accumulator
                ), $r8$wrapper$java$util$function$BiConsumer$_V_WRP.convert(
                        combiner
                ));
    }

    /**
     * The Collector is converted to the j$ type; the collected Object comes back with no
     * conversion.
     */
    @Override
    public Object collect(Collector collector) {
        return wrappedValue
                .collect($r8$wrapper$java$util$stream$Collector$_V_WRP.convert(
                        collector
                ));
    }

    /**
     * A primitive long result, so it is returned straight from the j$ stream.
     */
    @Override
    public long count() {
        return wrappedValue
                .count()
                ;
    }

    /**
     * Intermediate operations share one pattern: call the j$ stream, then pass the j$ Stream it
     * returns through convert. The caller gets either a new wrapper or, when that j$ stream is an
     * adapter, the java stream underneath.
     */
    @Override
    public Stream distinct() {
        return $r8$wrapper$java$util$stream$Stream$_WRP.convert(
                wrappedValue
                        .distinct()
                );
    }

    @Override
    public Stream filter(Predicate predicate) {
        return $r8$wrapper$java$util$stream$Stream$_WRP.convert(
                wrappedValue
                        .filter($r8$wrapper$java$util$function$Predicate$_V_WRP.convert(
                                predicate
                        ))
                );
    }

    /**
     * OptionalConversions.convert turns the j$ result into the java.util.Optional that this
     * method's signature promises.
     */
    @Override
    public Optional findAny() {
        return OptionalConversions.convert(
                wrappedValue
                        .findAny()
                        );
    }

    @Override
    public Optional findFirst() {
        return OptionalConversions.convert(
                wrappedValue
                        .findFirst()
                        );
    }

    /**
     * Only the mapper object is converted, to a j$ Function; the resulting stream is rewrapped as
     * in distinct.
     */
    @Override
    public Stream flatMap(Function mapper) {
        return $r8$wrapper$java$util$stream$Stream$_WRP.convert(
                wrappedValue
                        .flatMap($r8$wrapper$java$util$function$Function$_V_WRP.convert(
                                mapper
                        ))
                );
    }

    /**
     * Primitive-stream results go through the DoubleStream, IntStream or LongStream wrapper that
     * matches the return type, with the mapper converted as in flatMap.
     */
    @Override
    public DoubleStream flatMapToDouble(Function mapper) {
        return $r8$wrapper$java$util$stream$DoubleStream$_WRP.convert(
                wrappedValue
                        .flatMapToDouble($r8$wrapper$java$util$function$Function$_V_WRP.convert(
                                mapper
                        ))
                );
    }

    @Override
    public IntStream flatMapToInt(Function mapper) {
        return $r8$wrapper$java$util$stream$IntStream$_WRP.convert(
                wrappedValue
                        .flatMapToInt($r8$wrapper$java$util$function$Function$_V_WRP.convert(
                                mapper
                        ))
                );
    }

    @Override
    public LongStream flatMapToLong(Function mapper) {
        return $r8$wrapper$java$util$stream$LongStream$_WRP.convert(
                wrappedValue
                        .flatMapToLong($r8$wrapper$java$util$function$Function$_V_WRP.convert(
                                mapper
                        ))
                );
    }

    /**
     * The action becomes a j$ Consumer; there is no return value, so there is no outward
     * conversion.
     */
    @Override
    public void forEach(Consumer action) {
        wrappedValue
                .forEach($r8$wrapper$java$util$function$Consumer$_V_WRP.convert(
                        action
                ))
                ;
    }

    @Override
    public void forEachOrdered(Consumer action) {
        wrappedValue
                .forEachOrdered($r8$wrapper$java$util$function$Consumer$_V_WRP.convert(
                        action
                ))
                ;
    }

    @Override
    public boolean isParallel() {
        return wrappedValue
                .isParallel()
                ;
    }

    /**
     * The iterator from the j$ stream is returned directly with no wrapper, unlike the spliterator
     * further down.
     */
    @Override
    public Iterator iterator() {
        return wrappedValue
                .iterator();
    }

    /**
     * maxSize passes through as a plain long; this wrapper does no range check of its own.
     */
    @Override
    public Stream limit(long maxSize) {
        return $r8$wrapper$java$util$stream$Stream$_WRP.convert(
                wrappedValue
                        .limit(maxSize)
                );
    }

    @Override
    public Stream map(Function mapper) {
        return $r8$wrapper$java$util$stream$Stream$_WRP.convert(
                wrappedValue
                        .map($r8$wrapper$java$util$function$Function$_V_WRP.convert(
                                mapper
                        ))
                );
    }

    @Override
    public DoubleStream mapToDouble(ToDoubleFunction mapper) {
        return $r8$wrapper$java$util$stream$DoubleStream$_WRP.convert(
                wrappedValue
                        .mapToDouble($r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP.convert(
                                mapper
                        ))
                );
    }

    @Override
    public IntStream mapToInt(ToIntFunction mapper) {
        return $r8$wrapper$java$util$stream$IntStream$_WRP.convert(
                wrappedValue
                        .mapToInt($r8$wrapper$java$util$function$ToIntFunction$_V_WRP.convert(
                                mapper
                        ))
                );
    }

    @Override
    public LongStream mapToLong(ToLongFunction mapper) {
        return $r8$wrapper$java$util$stream$LongStream$_WRP.convert(
                wrappedValue
                        .mapToLong($r8$wrapper$java$util$function$ToLongFunction$_V_WRP.convert(
                                mapper
                        ))
                );
    }

    /**
     * The comparator is passed unconverted because the j$ stream accepts java.util.Comparator as
     * it is; only the Optional result is converted.
     */
    @Override
    public Optional max(Comparator comparator) {
        return OptionalConversions.convert(
                wrappedValue
                        .max(comparator)
                        );
    }

    @Override
    public Optional min(Comparator comparator) {
        return OptionalConversions.convert(
                wrappedValue
                        .min(comparator)
                        );
    }

    @Override
    public boolean noneMatch(Predicate predicate) {
        return wrappedValue
                .noneMatch($r8$wrapper$java$util$function$Predicate$_V_WRP.convert(
                        predicate
                ));
    }

    /**
     * The cast narrows the returned BaseStream to the j$ Stream type that convert takes. If the
     * object is not a j$ Stream, a ClassCastException is thrown here, before any wrapping.
     */
    @Override
    public BaseStream onClose(java.lang.Runnable closeHandler) {
        // Wrapped through Stream$_WRP, so the object returned here offers all the Stream
        // methods; parallel, sequential and unordered behave the same way.
        return $r8$wrapper$java$util$stream$Stream$_WRP.convert(
                (j$.util.stream.Stream) wrappedValue
                        .onClose(closeHandler)
                );
    }

    /**
     * Cast and rewrap as in onClose, so the caller keeps a full java Stream after switching to
     * parallel.
     */
    @Override
    public BaseStream parallel() {
        return $r8$wrapper$java$util$stream$Stream$_WRP.convert(
                (j$.util.stream.Stream) wrappedValue
                        .parallel()
                );
    }

    @Override
    public Stream peek(Consumer action) {
        return $r8$wrapper$java$util$stream$Stream$_WRP.convert(
                wrappedValue
                        .peek($r8$wrapper$java$util$function$Consumer$_V_WRP.convert(
                                action
                        ))
                );
    }

    /**
     * identity passes as is; the accumulator becomes a j$ BiFunction and the combiner a j$
     * BinaryOperator, each converted separately.
     */
    @Override
    public Object reduce(Object identity, BiFunction accumulator, BinaryOperator combiner) {
        return wrappedValue
                .reduce(identity, $r8$wrapper$java$util$function$BiFunction$_V_WRP.convert(
                        accumulator
                ), $r8$wrapper$java$util$function$BinaryOperator$_V_WRP.convert(
                        combiner
                ));
    }

    @Override
    public Object reduce(Object identity, BinaryOperator accumulator) {
        return wrappedValue
                .reduce(identity, $r8$wrapper$java$util$function$BinaryOperator$_V_WRP.convert(
                        accumulator
                ));
    }

    /**
     * Unlike the two identity forms, this overload returns an Optional, so the j$ result goes
     * through OptionalConversions.convert.
     */
    @Override
    public Optional reduce(BinaryOperator accumulator) {
        return OptionalConversions.convert(
                wrappedValue
                        .reduce($r8$wrapper$java$util$function$BinaryOperator$_V_WRP.convert(
                                accumulator
                        ))
                        );
    }

    /**
     * Cast and rewrap as in parallel; sequential also returns a full java Stream.
     */
    @Override
    public BaseStream sequential() {
        return $r8$wrapper$java$util$stream$Stream$_WRP.convert(
                (j$.util.stream.Stream) wrappedValue
                        .sequential()
                );
    }

    /**
     * count passes through unchanged, like maxSize in limit.
     */
    @Override
    public Stream skip(long count) {
        return $r8$wrapper$java$util$stream$Stream$_WRP.convert(
                wrappedValue
                        .skip(count)
                );
    }

    /**
     * Natural-order sorting takes no argument to convert, so only the result is rewrapped.
     */
    @Override
    public Stream sorted() {
        return $r8$wrapper$java$util$stream$Stream$_WRP.convert(
                wrappedValue
                        .sorted()
                );
    }

    @Override
    public Stream sorted(Comparator comparator) {
        return $r8$wrapper$java$util$stream$Stream$_WRP.convert(
                wrappedValue
                        .sorted(comparator)
                );
    }

    /**
     * Spliterator$_WRP.convert produces the java.util.Spliterator required by the return type from
     * the j$ spliterator.
     */
    @Override
    public Spliterator spliterator()
    {
        return $r8$wrapper$java$util$Spliterator$_WRP.convert(
                wrappedValue
                        .spliterator()
        );
    }

    @Override
    public Object[] toArray() {
        return wrappedValue
                .toArray()
                ;
    }

    /**
     * Only the generator is converted, to a j$ IntFunction; the array produced is returned
     * unchanged.
     */
    @Override
    public Object[] toArray(IntFunction generator) {
        return wrappedValue
                .toArray($r8$wrapper$java$util$function$IntFunction$_V_WRP.convert(
                        generator
                ));
    }

    /**
     * Cast and rewrap as in parallel and sequential, so any of these three calls yields an object
     * that offers every Stream method.
     */
    @Override
    public BaseStream unordered() {
        return $r8$wrapper$java$util$stream$Stream$_WRP.convert(
                (j$.util.stream.Stream) wrappedValue
                        .unordered()
                );
    }
}

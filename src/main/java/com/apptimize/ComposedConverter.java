/*
 * Chains two converters into one from R to T through an intermediate S. Forward conversion applies
 * the first converter and then the second, while reverse runs them in the opposite order so a
 * round trip mirrors the forward path. Source and target types come from the outer ends of the
 * chain.
 */
package com.apptimize;

/**
 * A converter which composes two converters.
 */
public class ComposedConverter<R, S, T> implements Converter<R, T> {

    private Converter<S, T> secondConverter;
    private Converter<R, S> firstConverter;

    private ComposedConverter(Converter<S, T> secondConverter, Converter<R, S> firstConverter) {
        this.secondConverter = secondConverter;
        this.firstConverter = firstConverter;
    }

    /**
     * The second converter (S to T) comes before the first (R to S), matching how the calls nest
     * in convert().
     */
    public static <R, S, T> ComposedConverter<R, S, T> of(Converter<S, T> secondConverter, Converter<R, S> firstConverter) {
        return new ComposedConverter<R, S, T>(secondConverter, firstConverter);
    }

    @Override
    public T convert(R r) {
        return secondConverter.convert(firstConverter.convert(r));
    }

    @Override
    public R reverse(T t) {
        return firstConverter.reverse(secondConverter.reverse(t));
    }

    @Override
    public Class<R> getSourceType() {
        return firstConverter.getSourceType();
    }

    @Override
    public Class<? extends T> getTargetType() {
        return secondConverter.getTargetType();
    }
}

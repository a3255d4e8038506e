// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Builds an object of T from keyed text fields (a page's event data, an asset's fields). */
public class BuilderCodec<T> {
    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> factory, List<Field<T, ?>> fields) {
        this.factory = factory;
        this.fields = List.copyOf(fields);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) { return new Builder<>(factory); }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory, BuilderCodec<? super T> parent) {
        return new Builder<>(factory);
    }

    /** A new T with every known key of the data set; other keys are ignored. */
    public T decode(Map<String, String> data) {
        T value = factory.get();
        for (Field<T, ?> field : fields) field.set(value, data);
        return value;
    }

    record Field<T, F>(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
        void set(T value, Map<String, String> data) {
            String text = data.get(codec.getKey());
            if (text != null) setter.accept(value, codec.getCodec().decode(text));
        }
    }

    public static class Builder<T> {
        private final Supplier<T> factory;
        final List<Field<T, ?>> fields = new ArrayList<>();

        Builder(Supplier<T> factory) { this.factory = factory; }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(codec, setter, getter));
        }

        public BuilderCodec<T> build() { return new BuilderCodec<>(factory, fields); }
    }
}

// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.codec;

import java.util.function.Function;

/** Turns the text of a field into its value. */
public class Codec<T> {
    public static final Codec<String> STRING = new Codec<>(s -> s);

    private final Function<String, T> decoder;

    public Codec(Function<String, T> decoder) { this.decoder = decoder; }

    public T decode(String text) { return decoder.apply(text); }
}

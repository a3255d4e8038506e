// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public class ArgType<T> {
    private final Function<String, T> parser;

    public ArgType(Function<String, T> parser) { this.parser = parser; }

    public T parse(String word) { return parser.apply(word); }
}

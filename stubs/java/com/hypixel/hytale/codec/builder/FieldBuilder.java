// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.codec.builder;

/** One field being added to a codec builder. */
public class FieldBuilder<T, F> {
    private final BuilderCodec.Builder<T> builder;
    private final BuilderCodec.Field<T, F> field;

    FieldBuilder(BuilderCodec.Builder<T> builder, BuilderCodec.Field<T, F> field) {
        this.builder = builder;
        this.field = field;
    }

    public BuilderCodec.Builder<T> add() {
        builder.fields.add(field);
        return builder;
    }
}

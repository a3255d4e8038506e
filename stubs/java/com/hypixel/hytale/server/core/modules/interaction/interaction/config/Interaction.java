// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

/** An interaction asset's behaviour; its type id picks the codec registered for it. */
public abstract class Interaction {
    public static final Object CODEC = "Interaction";

    public abstract void run(InteractionType type, InteractionContext context, CooldownHandler cooldowns);
}

// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

/** A command only a player in a world can run; it gets the player's store, entity and world. */
public abstract class AbstractPlayerCommand extends AbstractCommand {
    protected AbstractPlayerCommand(String name, String description) { super(name, description); }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world);

    @Override protected CompletableFuture<Void> execute(CommandContext context) {
        if (!(context.sender() instanceof PlayerRef player) || player.getReference() == null || !player.getReference().isValid()) {
            context.sendMessage(Message.raw("This command can only be run by a player in a world."));
            return CompletableFuture.completedFuture(null);
        }
        Store<EntityStore> store = player.getReference().getStore();
        execute(context, store, player.getReference(), player, store.getExternalData().getWorld());
        return CompletableFuture.completedFuture(null);
    }
}

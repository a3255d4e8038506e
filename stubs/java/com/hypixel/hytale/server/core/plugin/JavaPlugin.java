// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.event.EventRegistry;

import java.nio.file.Path;

/** A plug-in the host builds from its manifest and then sets up, starts and shuts down. */
public abstract class JavaPlugin {
    private static final EventRegistry EVENTS = new EventRegistry();
    private final JavaPluginInit init;
    private final CommandRegistry commands = new CommandRegistry();
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final PluginLogger logger;

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = new PluginLogger(getClass().getSimpleName());
    }

    protected abstract void setup();

    protected void start() {}

    protected abstract void shutdown();

    /** The host's calls: set up, start and shut down the plug-in. */
    public final void setupPlugin() { setup(); }
    public final void startPlugin() { start(); }
    public final void shutdownPlugin() { shutdown(); }

    /** The global event registry the host dispatches to. */
    public static EventRegistry events() { return EVENTS; }

    public Path getDataDirectory() { return init.getDataDirectory(); }
    public EventRegistry getEventRegistry() { return EVENTS; }
    public CodecRegistry getCodecRegistry(Object baseCodec) { return CodecRegistry.of(baseCodec); }
    public PluginLogger getLogger() { return logger; }
    public CommandRegistry getCommandRegistry() { return commands; }
    public EntityStoreRegistry getEntityStoreRegistry() { return entityStoreRegistry; }
}

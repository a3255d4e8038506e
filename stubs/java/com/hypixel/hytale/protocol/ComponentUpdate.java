// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.protocol;

/** One change of an entity component sent to a viewer. */
public abstract class ComponentUpdate {
    public abstract ComponentUpdateType getType();
}

// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component.system;

/** An event dispatched on one entity of a store, to the event systems whose query selects it. */
public abstract class EcsEvent {
}

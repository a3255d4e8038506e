// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component.system;

/** Anything a plug-in registers as a system of a store. */
public interface ISystem<ECS> {
}

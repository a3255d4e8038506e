// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.entity.damage;

/** Where a damage came from. */
public class DamageSource {
}

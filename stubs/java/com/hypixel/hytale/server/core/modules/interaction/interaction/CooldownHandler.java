// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

/** Tracks interaction cooldowns (none are used here). */
public class CooldownHandler {
}

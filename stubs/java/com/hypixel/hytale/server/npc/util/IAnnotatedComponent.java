// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.npc.util;

/** A node of an NPC role's instruction tree. */
public interface IAnnotatedComponent {
}

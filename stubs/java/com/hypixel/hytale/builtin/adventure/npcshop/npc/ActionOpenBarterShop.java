// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.builtin.adventure.npcshop.npc;

import com.hypixel.hytale.server.npc.util.IAnnotatedComponent;

/** An instruction that opens a barter shop. */
public class ActionOpenBarterShop implements IAnnotatedComponent {
    public ActionOpenBarterShop(String shopId) {}
}

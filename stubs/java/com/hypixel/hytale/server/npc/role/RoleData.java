// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.npc.role;

import com.hypixel.hytale.builtin.adventure.npcshop.npc.ActionOpenBarterShop;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.npc.util.IAnnotatedComponent;

import java.util.List;

/** A role as written in data: model, attitude to players, speed, states, barter shop. */
public class RoleData {
    public String id;
    public String model;
    public List<String> animations = List.of();
    public Attitude attitude = Attitude.NEUTRAL;
    public double speed = 4;
    public List<String> states = List.of("Idle");
    public String barterShop;

    IAnnotatedComponent instruction() { return barterShop == null ? null : new ActionOpenBarterShop(barterShop); }
}

// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.protocol;

public class NameplateUpdate extends ComponentUpdate {
    public final String text;

    public NameplateUpdate(String text) { this.text = text; }

    @Override public ComponentUpdateType getType() { return ComponentUpdateType.Nameplate; }
}

// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.npc.util;

public interface IAnnotatedComponentCollection extends IAnnotatedComponent {
    int componentCount();
    IAnnotatedComponent getComponent(int index);
}

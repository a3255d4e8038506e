// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.protocol;

public enum AnimationSlot { Movement, Status, Action, Face, Emote, ServerAction }

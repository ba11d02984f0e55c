// Stand-in for Minecraft's InputConstants: only what this mod calls (key types for KeyMapping).
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type {
        /**
         * No SCANCODE here, unlike the real Type.
         */
        KEYSYM,
        MOUSE
    }
}

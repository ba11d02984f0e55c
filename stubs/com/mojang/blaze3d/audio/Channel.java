// Stand-in for Minecraft (Blaze3D)'s audio Channel: only what this mod calls; plays nothing.
package com.mojang.blaze3d.audio;

public class Channel {

    public void m_83677_() {
    }

    public void m_83678_() {
    }
}

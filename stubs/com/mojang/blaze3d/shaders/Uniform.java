// Stand-in for Minecraft (Blaze3D)'s Uniform: only what this mod calls; accepts values and uploads nothing.
package com.mojang.blaze3d.shaders;

public class Uniform {
    public void m_5985_(float x) {
    }

    public void m_7971_(float x, float y) {
    }
}

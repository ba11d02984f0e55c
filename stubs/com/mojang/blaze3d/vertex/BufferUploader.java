// Stand-in for Minecraft (Blaze3D)'s BufferUploader: only what this mod calls; draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}

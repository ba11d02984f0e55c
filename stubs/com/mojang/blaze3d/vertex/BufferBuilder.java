// Stand-in for Minecraft (Blaze3D)'s BufferBuilder: only what this mod calls; accepts vertices and draws nothing,
// and like the game's refuses an explicit colour while a default colour is set.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean defaultColorSet;

    public BufferBuilder(int capacity) {
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
    }

    public RenderedBuffer m_231175_() {
        return new RenderedBuffer();
    }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        if (defaultColorSet) throw new IllegalStateException();
        return this;
    }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() { }
    @Override public void m_7404_(int red, int green, int blue, int alpha) { defaultColorSet = true; }
    @Override public void m_141991_() { defaultColorSet = false; }

    public static final class RenderedBuffer {
    }
}

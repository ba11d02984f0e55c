// Stand-in for Minecraft's MultiBufferSource: only what this mod calls; buffers accept vertices and draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Every render type gets the one shared builder, and both end-batch methods are empty, so nothing
 * is ever drawn, unlike Minecraft, whose BufferSource draws what it collected when a batch ends.
 */
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType renderType);

    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(builder);
    }

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder builder;

        protected BufferSource(BufferBuilder builder) {
            this.builder = builder;
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            return builder;
        }

        public void m_109911_() {
        }

        public void m_109912_(RenderType renderType) {
        }
    }
}

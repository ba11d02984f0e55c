// Stand-in for Minecraft's PostChain: only what this mod calls; loads no shader files and has no named targets.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget,
                     ResourceLocation name) throws IOException {
    }

    public RenderTarget m_110036_(String name) {
        return null;
    }

    public PostPass m_110042_(String name, RenderTarget in, RenderTarget out) throws IOException {
        return new PostPass();
    }

    public void m_110025_(int width, int height) {
    }

    public void m_110023_(float partialTick) {
    }

    @Override
    public void close() {
    }
}

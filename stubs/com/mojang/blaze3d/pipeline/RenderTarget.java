// Stand-in for Minecraft (Blaze3D)'s RenderTarget: only what this mod calls (Forge's stencil flag is kept).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    private boolean stencilEnabled;

    /**
     * useDepth is ignored here; the real RenderTarget keeps it.
     */
    public RenderTarget(boolean useDepth) {
    }

    public void m_83947_(boolean setViewport) {
    }

    public void enableStencil() {
        stencilEnabled = true;
    }

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }
}

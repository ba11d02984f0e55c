// Stand-in for Minecraft's EffectInstance: only what this mod calls; like the host, a missing uniform is a dummy that takes values.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

public class EffectInstance {
    private final Uniform dummy = new Uniform();

    public Uniform m_108960_(String name) {
        return dummy;
    }
}

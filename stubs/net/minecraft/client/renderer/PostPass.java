// Stand-in for Minecraft's PostPass: only what this mod calls.
package net.minecraft.client.renderer;

public class PostPass {
    private final EffectInstance effect = new EffectInstance();

    public EffectInstance m_110074_() {
        return effect;
    }
}

// Stand-in for PlayerAnimator's PlayerAnimationRegistry: no animation file ships, so every lookup finds nothing.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationRegistry {
    private PlayerAnimationRegistry() {
    }

    public static KeyframeAnimation getAnimation(ResourceLocation id) {
        return null;
    }
}

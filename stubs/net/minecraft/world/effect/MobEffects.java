// Stand-in for Minecraft's MobEffects: only what this mod calls.
package net.minecraft.world.effect;

public class MobEffects {
    /** MOVEMENT_SLOWDOWN */
    public static final MobEffect f_19596_ = new MobEffect("effect.minecraft.slowness");
    /** NIGHT_VISION */
    public static final MobEffect f_19611_ = new MobEffect("effect.minecraft.night_vision");
}

// Stand-in for Minecraft's SoundEvents: only the fields this mod calls. Their ids here are named after the fields.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_11668_ = register("f_11668_");
    public static final SoundEvent f_11913_ = register("f_11913_");
    public static final SoundEvent f_11983_ = register("f_11983_");
    public static final SoundEvent f_12316_ = register("f_12316_");
    public static final SoundEvent f_12318_ = register("f_12318_");
    public static final SoundEvent f_12514_ = register("f_12514_");
    public static final SoundEvent f_12515_ = register("f_12515_");
    public static final SoundEvent f_12516_ = register("f_12516_");
    public static final SoundEvent f_12520_ = register("f_12520_");
    public static final SoundEvent f_144203_ = register("f_144203_");

    private static SoundEvent register(String path) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", path));
    }
}

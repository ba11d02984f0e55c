// Stand-in for Minecraft's ConstantValue: only what this mod calls.
package net.minecraft.world.level.storage.loot.providers.number;

public class ConstantValue implements NumberProvider {
    private final float value;

    public ConstantValue(float value) {
        this.value = value;
    }

    public static ConstantValue m_165692_(float value) { return new ConstantValue(value); }
}

// Stand-in for Minecraft's MobEffect: only what this mod calls.
package net.minecraft.world.effect;

public class MobEffect {
    private final String descriptionId;

    MobEffect(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    @Override
    public String toString() { return descriptionId; }
}

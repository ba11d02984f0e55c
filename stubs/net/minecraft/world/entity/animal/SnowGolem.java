// Stand-in for Minecraft's SnowGolem: only what this mod calls.
package net.minecraft.world.entity.animal;

public class SnowGolem {
}

// Stand-in for Minecraft's Animal: only what this mod calls.
package net.minecraft.world.entity.animal;

public class Animal {
}

// Stand-in for Minecraft's EquipmentSlot: only what this mod calls.
package net.minecraft.world.entity;

public class EquipmentSlot {
}

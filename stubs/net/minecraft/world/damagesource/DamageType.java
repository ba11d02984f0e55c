// Stand-in for Minecraft's DamageType: only what this mod calls (the message id and exhaustion of a damage type,
// as a damage_type JSON gives them).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}

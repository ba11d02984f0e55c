// Stand-in for Minecraft's SoundEvents: only what this mod calls.
package net.minecraft.sounds;

public class SoundEvents {
}

// Stand-in for Minecraft's WeighedSoundEvents: the type SoundInstance.resolve returns.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}

// Stand-in for Minecraft's SoundEngine: only what this mod calls.
package net.minecraft.client.sounds;

public class SoundEngine {
}

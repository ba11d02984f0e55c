// Stand-in for Minecraft's AbstractSoundInstance: only what this mod calls.
package net.minecraft.client.resources.sounds;

public class AbstractSoundInstance {
}

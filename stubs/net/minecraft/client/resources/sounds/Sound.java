// Stand-in for Minecraft's Sound: only what this mod calls, and the volume an instance's volume is scaled by.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    private final float volume;

    public Sound(ResourceLocation location, float volume) {
        this.location = location;
        this.volume = volume;
    }

    public ResourceLocation m_119787_() {
        return location;
    }

    /** The game samples this from the sound's definition; here it is fixed. */
    public float volume() {
        return volume;
    }
}

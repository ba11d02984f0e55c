// Stand-in for Minecraft's SoundSource: only what this mod calls, and NEUTRAL for the sounds of other living entities.
package net.minecraft.sounds;

public enum SoundSource {
    /**
     * These ordinals differ from Minecraft's, which has more sources in another order.
     */
    MASTER, PLAYERS, NEUTRAL
}

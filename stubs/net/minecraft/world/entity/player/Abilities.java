// Stand-in for Minecraft's Abilities: only what this mod calls (invulnerable, flying, creative building).
package net.minecraft.world.entity.player;

public class Abilities {
    /** invulnerable */
    public boolean f_35934_;
    /** flying */
    public boolean f_35935_;
    /** instabuild (creative) */
    public boolean f_35937_;
}

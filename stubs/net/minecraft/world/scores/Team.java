// Stand-in for Minecraft's Team: only what this mod calls.
package net.minecraft.world.scores;

public abstract class Team {
    public abstract String m_5758_();
}

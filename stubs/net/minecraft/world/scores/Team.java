// Stand-in for Minecraft's Team: only what this mod calls.
package net.minecraft.world.scores;

public class Team {
}

// Stand-in for Minecraft's MoverType: what this mod calls, and the server's re-run of a player's move.
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER
}

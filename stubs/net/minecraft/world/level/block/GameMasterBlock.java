// Stand-in for Minecraft's GameMasterBlock: only what this mod calls.
package net.minecraft.world.level.block;

public interface GameMasterBlock {
}

// Stand-in for Forge's IEntityAdditionalSpawnData: only what this mod calls.
package net.minecraftforge.entity;

public interface IEntityAdditionalSpawnData {
}

// Stand-in for Forge's PartEntity: only what this mod calls.
package net.minecraftforge.entity;

public class PartEntity {
}

// Stand-in for Forge's EntityMountEvent: only what this mod calls.
package net.minecraftforge.event.entity;

public class EntityMountEvent {
}

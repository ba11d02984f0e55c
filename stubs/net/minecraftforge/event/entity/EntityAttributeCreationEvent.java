// Stand-in for Forge's EntityAttributeCreationEvent: only what this mod calls.
package net.minecraftforge.event.entity;

public class EntityAttributeCreationEvent {
}

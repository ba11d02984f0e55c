// Stand-in for Forge's EntityLeaveLevelEvent: only what this mod calls.
package net.minecraftforge.event.entity;

public class EntityLeaveLevelEvent {
}

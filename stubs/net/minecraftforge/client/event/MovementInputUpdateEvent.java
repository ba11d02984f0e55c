// Stand-in for Forge's MovementInputUpdateEvent: only what this mod calls.
package net.minecraftforge.client.event;

public class MovementInputUpdateEvent {
}

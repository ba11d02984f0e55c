// Stand-in for Forge's TickEvent: only what this mod calls.
package net.minecraftforge.event;

public class TickEvent {
}

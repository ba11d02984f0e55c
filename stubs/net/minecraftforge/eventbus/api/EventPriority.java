// Stand-in for Forge's EventPriority: only what this mod calls.
package net.minecraftforge.eventbus.api;

public class EventPriority {
}

// Stand-in for Forge's BlockEvent: only what this mod calls.
package net.minecraftforge.event.level;

public class BlockEvent {
}
